/*
 * Opens the Umeng share panel for articles, companies, lessons and missions through overloaded
 * startShare methods. Each builds a ShareAction with a title, a target URL, text and an optional
 * image, then calls open(). All share actions report to one static listener that only logs the
 * result. Every overload casts the context to Activity, so callers must pass an Activity.
 */
package com.bravofen.service;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.bravofen.model.Article;
import com.bravofen.model.Company;
import com.bravofen.model.Lesson;
import com.bravofen.model.Mission;
import com.bravofen.model.Section;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;

public class ShareService {
	public final static String CONTEXT = "拾课-高效的零售行业培训工具";
	/**
	 * Targets offered in the share panel. Mission shares use their own array, which holds the same
	 * two targets.
	 */
	public final static SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE};
	public final static SHARE_MEDIA[] missionDisplaylist = new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE};
	private static UMShareListener shareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			DebugUtils.printLogE("分享成功拉");
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			DebugUtils.printLogE("分享失败拉");
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			DebugUtils.printLogE("分享取消拉");
		}
	};

	public static void startShare(Context context,Article article){
		ShareAction shareAction = new ShareAction((Activity) context).setDisplayList(displaylist)
				.withTitle(article.getTitle())
				.withTargetUrl(article.getAddress())
				.setListenerList(shareListener);
		if (!StringUtils.isEmpty(article.getImgUrl())) {
			UMImage umImage = new UMImage(context,article.getImgUrl());
			shareAction.withMedia(umImage);
		}
		// Falls back to the title when the intro is empty or is the literal string "null".
		if (StringUtils.isEmpty(article.getIntro()) || article.getIntro().equals("null")) {
			shareAction.withText(article.getTitle());
		}else{
			shareAction.withText(article.getIntro());
		}
					
		shareAction.open();
	}
	
	public static void startShare(Context context,Company company){
		// The title joins the current user's nickname with the company name. The text is always
		// the fixed CONTEXT slogan, and the company avatar is attached when present.
		ShareAction shareAction = new ShareAction((Activity) context).setDisplayList(displaylist)
				.withTitle(UserService.getCurrentUser().getNickname()+"邀请你加入企业"+company.getCompanyName())
				.withTargetUrl("http://www.app.example/company/share/jump?companyId=" + company.getObjectId())
				.setListenerList(shareListener);
					shareAction.withText(CONTEXT);
		if (!StringUtils.isEmpty(company.getAvatarUrl())) {
			UMImage umImage = new UMImage(context,company.getAvatarUrl());
			shareAction.withMedia(umImage);
		}
		shareAction.open();
	}
	
	public static void startShare(Context context,Lesson lesson,Section section){
		ShareAction shareAction = new ShareAction((Activity) context).setDisplayList(displaylist)
				.withTitle(lesson.getTitle())
				.withTargetUrl(String.format("http://www.app.example/lesson/wap?cu=%s&check_code=%s", section.getObjectId(),lesson.getObjectId()))
				.setListenerList(shareListener);
		// Unlike the article share, no fallback text is set when the intro is empty or "null".
		if (!StringUtils.isEmpty(lesson.getIntro()) && !lesson.getIntro().equals("null")) {
			shareAction.withText(lesson.getIntro());
		}
		if(!StringUtils.isEmpty(lesson.getImgUrl())){
			UMImage umImage = new UMImage(context,lesson.getImgUrl());
			shareAction.withMedia(umImage);
		}
		shareAction.open();
	}
	
	
	public static void startShare(Context context,Mission mission){
		ShareAction shareAction = new ShareAction((Activity) context).setDisplayList(missionDisplaylist).
				withTitle(UserService.getCurrentUser().getNickname()+"邀请你参加任务"+mission.getName())
				.withTargetUrl(String.format("http://www.app.example/wx/mission/jump?missionId=%s", mission.getObjectId())).setListenerList(shareListener);
					shareAction.withText(CONTEXT);
		// Checks only that the image object exists before reading its URL.
		if(mission.getImg()!= null){
			UMImage umImage = new UMImage(context,mission.getImg().getUrl());
			shareAction.withMedia(umImage);
		}
		shareAction.open();
		
	} 

}
