/*
 * Binds a list of Media items into rows of the item_found_new layout. Each row shows either an
 * article or a lesson, with its image, title and a count, plus the owner's avatar and nickname.
 * getView inflates a row only when no recycled view is given and keeps its views in a ViewHolder
 * stored as the view's tag. It then passes the item at that position to refreshView, which
 * overwrites the views that the item's type sets.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.Article;
import com.bravofen.model.Lesson;
import com.bravofen.model.Media;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MediaAdapter extends BaseListAdapter<Media> {

	public MediaAdapter(Context ctx) {
		super(ctx);
	}

	public MediaAdapter(Context ctx, List<Media> datas) {
		super(ctx, datas);
	}

	@Override
	public int getCount() {
		// Yields 0 for a null or empty list and the list size otherwise, so an adapter built
		// without data shows no rows instead of failing.
		return datas == null ? 0 : (datas.size() > 0 ? datas.size() : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		getItemViewType(position);

		// A recycled view already carries its ViewHolder in its tag, so the findViewById lookups
		// run only once per inflated row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_found_new, parent,
					false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.refreshView(datas.get(position), position);
		return convertView;
	}

	public class ViewHolder {
		public View parent;
		public ImageView imgArticlePic;
		public Media item;
		public Article article;
		public Lesson lesson;
		TextView tvTitle;
		TextView tvRead;
		ImageView ivType;
		TextView tvUserName;
		CircleImageView imgAvatar;

		public ViewHolder(View parent) {
			this.parent = parent;
			imgArticlePic = (ImageView) parent.findViewById(R.id.img);
			tvTitle = (TextView) parent.findViewById(R.id.tvTitle);
			tvRead = (TextView) parent.findViewById(R.id.tvRead);
			ivType = (ImageView) parent.findViewById(R.id.ivType);
			tvUserName = (TextView) parent.findViewById(R.id.tvUserName);
			imgAvatar = (CircleImageView) parent.findViewById(R.id.imgAvatar);

		}

		/**
		 * Type 0 fills the row from the article and type 1 from the lesson. Any other type leaves
		 * the type icon, image, title and count as the recycled row last had them, though the
		 * owner views below are still refreshed.
		 */
		public void refreshView(Media item, int position) {
			this.item = item;
			if (item.getType() == 0) {// 是article
				ivType.setImageResource(R.drawable.icon_found_type_article);

				// Returns before the title, read count and owner are set, so these views are
				// cleared for this row first.
				if(item.getArticle()==null){
					DebugUtils.printLogE("artice为null   ！！！");
					imgArticlePic.setImageDrawable(null);
					tvTitle.setText("");
					tvRead.setText("");
					imgAvatar.setImageDrawable(null);
					tvUserName.setText("");
					return;
				}
				String img = item.getArticle().getImgUrl();
				// The image loader is called only for a non-null, non-empty URL. Otherwise the
				// ImageView is cleared.
				if (img != null && !img.equals(""))
					UserService.displayBigImage(img, imgArticlePic);
				else
					imgArticlePic.setImageDrawable(null);
				tvTitle.setText(item.getArticle().getTitle());
				// An article with read count 12 shows 阅读 12. The lesson branch below shows its
				// join count in the same way.
				tvRead.setText("阅读 " + item.getArticle().getReadCount());

			} else if (item.getType() == 1) {// 是lesson
				ivType.setImageResource(R.drawable.icon_found_type_lesson);
				if (item.getLesson().getType() == 0) {// 是活动

				} else {// 是课
				}
				String img = item.getLesson().getImgUrl();
				if (img != null && !img.equals(""))
					UserService.displayBigImage(img, imgArticlePic);
				else
					imgArticlePic.setImageDrawable(null);
				tvTitle.setText(item.getLesson().getTitle());
				tvRead.setText("参加 " + item.getLesson().getJoinCount());

			}
			// The avatar and nickname are filled only when the media has an owner, and cleared
			// otherwise.
			if (item.getBelongToUser() != null) {
				UserService.loadAvatar(imgAvatar, item.getBelongToUser());
				tvUserName.setText(item.getBelongToUser().getNickname());
			} else {
				imgAvatar.setImageDrawable(null);
				tvUserName.setText("");
			}
		}
	}

}
