/*
 * Binds one mission join record to a list row and handles taps on it. The constructor finds the
 * views. It uses the type to choose the layout: type 11111 shows join and decline buttons and
 * hides the counts. setData fills the title, progress, dates, background thumbnail and owner
 * avatar, and stores the mission and record that every click handler later reads, so it must run
 * before any tap. A row tap sends admins to the management screen. Members are sent to the detail
 * screen through a sticky MsgMission event, and everyone else gets a toast. Join and decline call
 * MissionService.joinMission with flag 0 or 1 and post a MsgMission event on success.
 */
package com.bravofen.holder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.joooonho.SelectableRoundedImageView;
import com.bravofen.R;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.message.MsgMission;
import com.bravofen.service.BaseService;
import com.bravofen.service.MissionService;
import com.bravofen.service.UserService;
import com.bravofen.ui.MissionDetailedActivity;
import com.bravofen.ui.MissionManageActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class MissionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Height-to-width ratio used for every background thumbnail, fixed at construction as 80 dip
     * (via ToolKits.dip2px) divided by baseWidth.
     */
    private final float baseRatio;
    /**
     * Created on each join tap and dismissed in both the success and failure callbacks.
     */
    private LoadingDailog loadingDailog;
    /**
     * Chosen by the caller; only 11111 registers this holder as the click listener for the join
     * and decline buttons.
     */
    private int type;

    private TextView tvStatus;
    private TextView tvUserName;
    private TextView tvTitle;
    private TextView tvUserCount;
    private TextView tvLessonCount;
    private SelectableRoundedImageView ivBg;
    private CircleImageView ivAvatar;
    private TextView tvStartDate;
    private TextView tvEndDate;
    private TextView tvJoin;
    private TextView tvNoJoin;
    private ImageView ivTextAvatar;
    /**
     * Upper bound in pixels for the thumbnail width, 60% of the screen width.
     */
    private int baseWidth;

    /**
     * Both of these are set by setData and read at click time, so a recycled holder always acts on
     * the record it was last bound to.
     */
    private Mission mission;
    private MissionJoinRecord missionJoinRecord;


    public MissionViewHolder(View itemView, final boolean isNext, int type) {
        super(itemView);
        this.type = type;
        tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
        tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        tvUserCount = (TextView) itemView.findViewById(R.id.tvUserCount);
        tvLessonCount = (TextView) itemView.findViewById(R.id.tvLessonCount);
        ivBg = (SelectableRoundedImageView) itemView.findViewById(R.id.ivBg);
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.ivAvatar);
        tvStartDate = (TextView) itemView.findViewById(R.id.tvStartDate);
        tvEndDate = (TextView) itemView.findViewById(R.id.tvEndDate);
        tvJoin = (TextView) itemView.findViewById(R.id.tvJoin);
        tvNoJoin = (TextView) itemView.findViewById(R.id.tvNoJoin);
        ivTextAvatar = (ImageView) itemView.findViewById(R.id.ivTextAvatar);

        if (type == 11111) {
            tvJoin.setOnClickListener(this);
            tvNoJoin.setOnClickListener(this);
            tvJoin.setVisibility(View.VISIBLE);
            tvNoJoin.setVisibility(View.VISIBLE);
            tvUserCount.setVisibility(View.GONE);
            tvLessonCount.setVisibility(View.GONE);
            // The name gets 8 ems in this layout and 10 in the other.
            tvUserName.setMaxEms(8);
        }else {
            tvJoin.setVisibility(View.GONE);
            tvNoJoin.setVisibility(View.GONE);
            tvUserCount.setVisibility(View.VISIBLE);
            tvLessonCount.setVisibility(View.VISIBLE);
            tvUserName.setMaxEms(10);
        }


        // Set once per holder, but the listener reads mission and missionJoinRecord only when
        // tapped, so it follows each rebind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The admin check comes first, so admins reach the management screen even without
                // a join record.
                if (UserService.isAdmin()) {
                    // 是管理员
                    Intent intent = new Intent(itemView.getContext(), MissionManageActivity.class);
                    intent.putExtra("mission", mission);
                    itemView.getContext().startActivity(intent);
                } else if (missionJoinRecord != null &&(isNext || missionJoinRecord.getMission().getType() == 1)) {
                    MsgMission missionMsg = new MsgMission(2457);
                    missionMsg.setMissionJoinRecord(missionJoinRecord);
                    missionMsg.setMissionType(type);
                    // The event is sticky, so the detail activity can still receive it after it
                    // starts and registers, which is after this post.
                    EventBus.getDefault().postSticky(missionMsg);
                    Intent intent = new Intent(itemView.getContext(), MissionDetailedActivity.class);
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // Apply activity transition
                        itemView.getContext().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation((Activity) itemView.getContext()).toBundle());
                    } else {
                        // Swap without transition
                        itemView.getContext().startActivity(intent);
                    }

                } else {
                    // The toast says that non-members of the company cannot view the mission.
                    DebugUtils.showToastShort(itemView.getContext(), "非该企业成员不能查看任务");
                }

            }
        });

        // For example, a screen width of 1080 px gives baseWidth 648.
        baseWidth = (int) (ToolKits.getScreenWidth(ivBg.getContext()) * 0.6);
        // For example, if dip2px returns 240 and baseWidth is 648, the ratio is about 0.37, so
        // thumbnails are about 37% as tall as they are wide.
        baseRatio = ToolKits.dip2px(ivBg.getContext(), 80) * 1.0f / baseWidth;
    }

    /**
     * Overwrites every bound view from the record; data and its mission must be non-null because
     * both are dereferenced directly.
     */
    public void setData(MissionJoinRecord data) {

        missionJoinRecord = data;
        mission = data.getMission();

        // Mission type 0 gets the internal-training prefix and any other type gets the external
        // one; the name is appended after it.
        tvTitle.setText(mission.getType() == 0 ? "【内训任务】" : "【外训任务】");
        tvTitle.append(mission.getName());

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
        layoutParams.setMargins(ToolKits.dip2px(itemView.getContext(), 6), 0, 0, 0);

        // The status shows only for a non-admin whose record has isJoin 1.
        if (UserService.isAdmin()) {
            tvStatus.setVisibility(View.GONE);
        } else if (missionJoinRecord != null && missionJoinRecord.getIsJoin() == 1) {
            int progress = missionJoinRecord.getProgress();
            // Progress is capped for display: 45 shows "45%" and 120 shows "100%".
            tvStatus.setText(new StringBuilder().append(progress > 100 ? 100 : progress).append("%").toString());
            tvStatus.setVisibility(View.VISIBLE);
        } else {
            tvStatus.setVisibility(View.GONE);
        }


        tvStartDate.setText(ToolKits.showTime(mission.getStartTime()));

        // When isLimit is 1, the end date is replaced by a "no time limit" label.
        if (mission.getIsLimit() ==1) {
            tvEndDate.setText("不限时间");
        } else {
            tvEndDate.setText(ToolKits.showTime(mission.getEndTime()));
        }

        AVFile imgFile = mission.getImg();
        if (imgFile != null) {
            DebugUtils.printLogE("imgFile:" + imgFile.getUrl());
            HashMap metaData = imgFile.getMetaData();
            // 有尺寸元数据时按图片宽度取缩略图，否则按默认宽度
            if (metaData != null && metaData.get("baseWidth") != null && metaData.get("height") != null) {

                // The unboxing casts require the metadata values to be Integer objects.
                int width = (int) metaData.get("baseWidth");
                int height = (int) metaData.get("height");

                // A non-positive dimension falls back to baseWidth.
                if (height <1 || width <1) width = baseWidth;

                // The width is clamped to baseWidth, and the height is always recomputed from the
                // ratio, so the stored height only serves as a presence check. For example, width
                // 400 gives 400 by about 148, and width 1000 gives 648 by about 240.
                width = width > baseWidth? baseWidth:width;
                height = (int) (width * baseRatio);
                DebugUtils.printLogE("mission item", "Width" + width + "   height" + height);
                UserService.displayOptionsBigImage(imgFile.getThumbnailUrl(false, width, height), ivBg);
            } else {
                // With no usable metadata, the thumbnail is baseWidth wide with the height derived
                // from the same ratio.
                DebugUtils.printLogE("missionbg URL", imgFile.getThumbnailUrl(false, baseWidth, (int) (baseWidth * baseRatio)));
                UserService.displayOptionsBigImage(imgFile.getThumbnailUrl(false, baseWidth, (int) (baseWidth * baseRatio)), ivBg);

            }
        } else {
            DebugUtils.printLogE("no pic");
            // Missions without an image show a bundled default background.
            ivBg.setImageResource(R.drawable.bg_company_server);
        }

        // A company owner takes priority over the mission's user for both the name and the avatar.
        if (mission.getCompany() != null) {
            tvUserName.setText(mission.getCompany().getCompanyName());
            if (mission.getCompany().getAvatar() != null) {
                UserService
                        .displayOptionsBigImage(
                                mission.getCompany().getAvatar().getThumbnailUrl(false, 100, 100), ivAvatar);
                ivAvatar.setVisibility(View.VISIBLE);
                ivTextAvatar.setVisibility(View.GONE);
            } else {

                String companyName = mission.getCompany().getCompanyName();

                // Without a company avatar, a text drawable is built from the company name.
                // ivAvatar becomes INVISIBLE rather than GONE, so it keeps its layout space.
                UserService.setTextDrawable(ivAvatar.getContext(), ivTextAvatar, companyName, 10);
                ivAvatar.setVisibility(View.INVISIBLE);
                ivTextAvatar.setVisibility(View.VISIBLE);
            }
        } else {
            // Only reached when there is no company, so mission.getUser() must be non-null here.
            tvUserName.setText(mission.getUser().getNickname());
            UserService.loadAvatar(ivAvatar, mission.getUser());
            ivAvatar.setVisibility(View.VISIBLE);
            ivTextAvatar.setVisibility(View.GONE);
        }

        // Concatenating with "" passes a String, because setText(int) would treat the number as a
        // resource id.
        tvLessonCount.setText("" + mission.getLessonCount());
        tvUserCount.setText(""+mission.getJoinUserCount());

    }

    /**
     * Only the join and decline buttons use this listener, and only when type is 11111.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvJoin:
                // Joining is blocked when the mission belongs to a company, is type 0, and the
                // current user has no company or a different one.
                if (mission.getCompany() != null
                        && mission.getType() == 0
                        && (UserService.getCurrentUser().getCompany() == null || !mission.getCompany().getObjectId().equals(UserService.getCurrentUser().getCompany().getObjectId()))) {
                    DebugUtils.showToastShort(v.getContext(), "非该企业成员不能参加任务");
                } else {

                    loadingDailog = ToolKits.createLoadingDialog(itemView.getContext(), "请稍等");
                    loadingDailog.show();

                    // Flag 0 means join; the request uses the phone stored on the join record.
                    MissionService.joinMission(mission.getObjectId(), missionJoinRecord.getPhone(), 0, new BaseService.ServiceListener() {
                        @Override
                        public void onSucceed(Object objects) {

                            DebugUtils.showToastShort(itemView.getContext(), "参加任务成功，增加100经验");

                            // The toast reports success with 100 experience points. The local
                            // record is marked joined and given the current user before posting,
                            // so subscribers see the updated state.
                            MsgMission msg = new MsgMission(25942);
                            missionJoinRecord.setIsJoin(1);
                            missionJoinRecord.setUser(UserService.getCurrentUser());
                            msg.setMissionJoinRecord(missionJoinRecord);
                            EventBus.getDefault().post(msg);
                            loadingDailog.dismiss();
                        }

                        @Override
                        public void onFail(String msg) {
                            loadingDailog.dismiss();
                            DebugUtils.showToastShort(itemView.getContext(), "参加任务失败：" + msg);
                        }
                    });

                }
                break;
            case R.id.tvNoJoin:
                // Declining goes through a confirmation dialog; the negative button's listener has
                // no action of its own.
                MyAlertDialog alertDialog = new MyAlertDialog(itemView.getContext())
                        .builder().setMsg("是否不参加？").setTitle("提示")
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                alertDialog.setPositiveButton("确定",new View.OnClickListener() {
                            @Override
                            @SuppressLint("SimpleDateFormat")
                            public void onClick(View v) {
                                // Flag 1 means decline; unlike joining, no loading dialog is
                                // shown.
                                MissionService.joinMission(mission.getObjectId(), missionJoinRecord.getPhone(), 1, new BaseService.ServiceListener() {
                                    @Override
                                    public void onSucceed(Object objects) {
                                        // The record is posted unchanged on success.
                                        MsgMission msg = new MsgMission(26758);
                                        msg.setMissionJoinRecord(missionJoinRecord);
                                        EventBus.getDefault().post(msg);
                                    }
                                    @Override
                                    public void onFail(String msg) {
                                        // The failure toast asks the user to retry because of a
                                        // network error.
                                        DebugUtils.showToastShort(tvJoin.getContext(), "网络异常，请重试");
                                    }
                                });
                            }
                        });

                alertDialog.show();

                break;

        }
    }
}
