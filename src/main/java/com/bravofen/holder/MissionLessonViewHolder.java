/*
 * Binds one mission lesson row in a RecyclerView and handles two actions on it: opening the lesson
 * and signing in. setData must run before any click, because both click handlers read the
 * missionLesson field it stores, along with the sign map and join record given to the constructor.
 * Opening a lesson passes its data to LessonActivity through a sticky EventBus message. Signing in
 * works in one of two ways. Online lessons call MissionService while a progress bar replaces the
 * button. Offline lessons start OffLineSignActivity with another sticky message.
 */
package com.bravofen.holder;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Lesson;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgMissionLesson;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.service.BaseService;
import com.bravofen.service.MissionService;
import com.bravofen.service.UserService;
import com.bravofen.ui.LessonActivity;
import com.bravofen.ui.OffLineSignActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.DialogUtils;
import com.bravofen.util.ToolKits;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The constructor's context is used for toasts, dialogs and the offline sign screen. The
 * lesson-opening path instead uses itemView's context, and casts it to Activity on API 21 and
 * above.
 */
public class MissionLessonViewHolder extends RecyclerView.ViewHolder {

    private MissionLesson missionLesson;
    private TextView tvStartDate;
    private TextView tvEndDate;
    private TextView tvType;
    private TextView tvName;
    private final TextView tvInfo;
    private final TextView tvTrophy;
    private LinearLayout mLayoutDate;
    private Button btnSign;
    /**
     * Sign records keyed by mission lesson objectId. A missing key means the lesson is unsigned,
     * which blocks opening it and shows the sign button.
     */
    private HashMap<String, MissionLessonSign> lessonSignHashMap;
    private String singId;
    private Context context;
    /**
     * Join record for the whole list. Its isJoin value and its mission drive every sign and open
     * check below.
     */
    private MissionJoinRecord missionJoinRecord;
    private LoadingDailog loading;
    private ImageView ivTrophy;
    private ProgressBar progressBar;
    private Mission mission;

    public MissionLessonViewHolder(Context context,
                                   final View itemView,
                                   HashMap<String, MissionLessonSign> lessonSignHashMap,
                                   MissionJoinRecord missionJoinRecord) {
        super(itemView);
        this.context = context;
        this.lessonSignHashMap = lessonSignHashMap;
        this.missionJoinRecord = missionJoinRecord;
        this.loading = ToolKits.createLoadingDialog(context, "请稍等");

        tvStartDate = (TextView) itemView.findViewById(R.id.tvStartDate);
        tvEndDate = (TextView) itemView.findViewById(R.id.tvStopDate);
        tvType = (TextView) itemView.findViewById(R.id.tvType);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvInfo = (TextView) itemView.findViewById(R.id.tvInfo);
        tvTrophy = (TextView) itemView.findViewById(R.id.tvTrophy);
        mLayoutDate = (LinearLayout) itemView.findViewById(R.id.layoutDate);
        btnSign = (Button) itemView.findViewById(R.id.btnSign);
        ivTrophy = (ImageView) itemView.findViewById(R.id.ivTrophy);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before setData, or on a lesson with no Lesson object, does nothing.
                if (missionLesson != null && missionLesson.getLesson() != null) {
                    // Admins skip the sign, time and membership checks. Message code 102 carries
                    // only the lesson id, with play and expired both set to true.
                    if (UserService.isAdmin()) {
                        itemView.getContext().startActivity(new Intent(itemView.getContext(), LessonActivity.class));
                        MsgSendLesson msgMissionLesson = new MsgSendLesson(102);
                        msgMissionLesson.setLessonId(missionLesson.getLesson().getObjectId());
                        msgMissionLesson.setPlay(true);
                        msgMissionLesson.setExpired(true);
                        // The post is sticky so that LessonActivity, which starts asynchronously,
                        // still receives the message once it registers.
                        EventBus.getDefault().postSticky(msgMissionLesson);
                        return;
                    }
                    // A lesson can only be opened after it has been signed, meaning a sign record
                    // exists in the map.
                    if (lessonSignHashMap.get(missionLesson.getObjectId()) == null) {
                        DebugUtils.showToastShort(itemView.getContext(), "签到后才能查看课程");
                    } else {
                        if (MissionService.isCanMission(missionJoinRecord.getMission())) {
                            long currentTime = (new Date()).getTime();
                            // A signed lesson still can't be opened before its start time. The end
                            // time never blocks opening; it only marks the message as expired.
                            if (currentTime < missionLesson.getStartTime().getTime()) {
                                DebugUtils.showToastShort(itemView.getContext(), "无法查看未开始课程");
                            } else {
                                boolean isPlay;
                                // Playback is refused only for a mission with no company whose
                                // lesson has a price list starting with something other than "0".
                                // For example, prices ["30"] on such a mission gives false, while
                                // ["0"] or null prices give true.
                                if (missionJoinRecord.getMission().getCompany() == null
                                        && missionLesson.getLesson().getPrices() != null
                                        && !missionLesson.getLesson().getPrices().get(0).equals("0")) {
                                    isPlay = false;
                                } else {
                                    isPlay = true;
                                }
                                // A new sign object is sent holding only the stored sign id and
                                // this lesson, not the map entry itself. The entry's progress is
                                // passed separately.
                                MissionLessonSign missionLessonSign = new MissionLessonSign();
                                missionLessonSign.setObjectId(lessonSignHashMap.get(missionLesson.getObjectId()).getObjectId());
                                missionLessonSign.setBelongToMissionLesson(missionLesson);
                                MsgSendLesson msgMissionLesson = new MsgSendLesson(103);
                                msgMissionLesson.setMissionLessonSign(missionLessonSign);
                                msgMissionLesson.setPlay(isPlay);
                                msgMissionLesson.setMission(missionJoinRecord.getMission());
                                msgMissionLesson.setProgress(lessonSignHashMap.get(missionLesson.getObjectId()).getProgress());
                                // The lesson counts as expired once the current time is past
                                // endTime, even when isLimit marks it as unlimited.
                                msgMissionLesson.setExpired(currentTime > missionLesson.getEndTime().getTime());
                                EventBus.getDefault().postSticky(msgMissionLesson);
                                DebugUtils.printLogE("missionLessonsign" + lessonSignHashMap.get(missionLesson.getObjectId()).getObjectId());
                                Intent intent=new Intent(itemView.getContext(), LessonActivity.class);
                                // Scene transition animations need API 21.
                                if (Build.VERSION.SDK_INT >= 21) {
                                    itemView.getContext().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation((Activity)itemView.getContext()).toBundle());
                                } else {
                                    itemView.getContext().startActivity(intent);
                                }
                            }
                        } else {
                            DebugUtils.showToastShort(itemView.getContext(), "非该企业成员不能观看课程");
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills the row and stores the lesson and mission for the click handlers. The status tag is
     * picked in this order: not started before startTime; ended at or after endTime unless isLimit
     * is 1; otherwise in progress. A sign progress of 100 or more then overrides it to completed,
     * so a finished lesson whose window has closed shows completed.
     */
    public void setData(MissionLesson missionLesson, Mission mission) {
        this.missionLesson = missionLesson;
        this.mission = mission;
        String date = "【进行中】";
        if ((new Date()).getTime() < missionLesson.getStartTime().getTime()) {
            date = "【未开始】";
        } else {
            if ((new Date()).getTime() >= missionLesson.getEndTime().getTime()
                    && missionLesson.getIsLimit() != 1) {
                date = "【已结束】";
            }
        }
        Lesson lesson = missionLesson.getLesson();
        if (lesson != null) {
            tvName.setText(lesson.getTitle());
        }
        // joinType 0 is shown as online study, and any other value as offline.
        tvType.setText("参加方式: " + (missionLesson.getJoinType() == 0 ? "在线学习" : "线下学习"));

        // The sign record decides between the progress badge and the sign button.
        MissionLessonSign lessonSign = lessonSignHashMap.get(missionLesson.getObjectId());
        if (lessonSign != null) {
            DebugUtils.printLogE("lessonSign" + lessonSign.getObjectId() + "   " + lessonSign.getProgress());
            setProgress(lessonSign.getProgress());
            if (lessonSign.getProgress() >= 100) {
                date = "【已完成】";
            }
        } else {
            setNoSign();
        }
        String info = "";
        List<String> points = missionLesson.getPoints();
        // points[0] is the sign reward and points[1] the exam-pass reward, each highlighted
        // through HTML. For example, ["5","10"] renders both parts and ["5"] only the sign part.
        if (points != null && points.size() >= 1) {
            info += String.format("签到 <font color=\"#ff8c79\">%s</font> 积分", points.get(0));
            if (points.size() >= 2) {
                info += String.format("   考试通过 <font color=\"#ff8c79\">%s</font> 积分", points.get(1));
            }
            tvInfo.setText(Html.fromHtml(info));
            tvInfo.setVisibility(View.VISIBLE);
        } else {
            tvInfo.setVisibility(View.GONE);
            tvType.setGravity(Gravity.BOTTOM);
        }
        tvStartDate.setText(date + ToolKits.showTime(missionLesson.getStartTime(), "M月dd日 HH:mm"));

        //是否限时间
        if (missionLesson.getIsLimit() == 1) {
            tvEndDate.setText("不限时间");
        } else {
            tvEndDate.setText(ToolKits.showTime(missionLesson.getEndTime(), "M月dd日 HH:mm"));
        }
        //不在课程规定时间内为灰色
        if ((new Date()).getTime() > missionLesson.getStartTime().getTime()
                && (new Date()).getTime() < missionLesson.getEndTime().getTime()
                || missionLesson.getIsLimit() == 1) {
            mLayoutDate.setSelected(true);
            btnSign.setSelected(true);
            btnSign.setBackgroundResource(R.drawable.shape_rectangle_blue_selector);
        } else {
            mLayoutDate.setSelected(false);
            btnSign.setSelected(false);
            btnSign.setBackgroundResource(R.drawable.shape_sign_gray);
        }
    }

    /**
     * 设置进度
     *
     * @param progress
     */
    private void setProgress(int progress) {
        // Signed rows never show the sign button. A progress of 40 shows "40%" on the plain
        // trophy, and 100 or more shows the selected trophy with the completed text.
        btnSign.setVisibility(View.GONE);
        //小于100就是没完成
        if (progress < 100) {
            tvTrophy.setBackgroundResource(R.drawable.icon_trophy);
            tvTrophy.setText(progress + "%");
        } else {
            tvTrophy.setBackgroundResource(R.drawable.icon_trophy_select);
            tvTrophy.setText("已完成");
        }
    }


    /**
     * 设置未签到
     */
    private void setNoSign() {
        // Unsigned rows show 0% and the sign button. Its listener is replaced on every bind, so it
        // always reads the current lesson.
        tvTrophy.setBackgroundResource(R.drawable.icon_trophy);
        tvTrophy.setText("0%");
        btnSign.setVisibility(View.VISIBLE);
        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and the first one that fails shows a toast. They are:
                // not joined; outside the window for time-limited lessons; a company mission (type
                // 0) where the cached company is missing or differs from the mission's company;
                // then MissionService's eligibility check.
                if (missionJoinRecord.getIsJoin() != 1) {
                    DebugUtils.showToastShort(btnSign.getContext(), "未参加的课程无法签到");
                } else if (missionLesson.getIsLimit() != 1 &&
                        ((new Date()).getTime() < missionLesson.getStartTime().getTime() || (new Date()).getTime() > missionLesson.getEndTime().getTime())) {
                    DebugUtils.showToastShort(btnSign.getContext(), "不在课程学习时间内，无法签到");
                } else if ((missionJoinRecord.getMission().getType() == 0)
                        && (MLCache.getMyCompany() == null || missionJoinRecord.getMission().getCompany() == null
                        || ((missionJoinRecord.getMission().getCompany() != null && !MLCache.getMyCompany().getObjectId().equals(missionJoinRecord.getMission().getCompany().getObjectId()))))) { //企业任务判断是否是该企业的员工
                    DebugUtils.showToastShort(itemView.getContext(), "非该企业成员不能签到");
                } else if (MissionService.isCanMission(missionJoinRecord.getMission())) {
                    // joinType 1 goes to the offline sign screen, and every other value signs
                    // online.
                    if (missionLesson.getJoinType() == 1) {
                        offLineSign();
                    } else {
                        onLineSign();
                    }
                } else {
                    DebugUtils.showToastShort(itemView.getContext(), "非该企业成员不能签到");
                }
            }
        });
    }

    /*
     * 在线学习的签到
     */
    private void onLineSign() {
        // The request is sent with the lesson id and a null second argument. The sign button is
        // hidden until either callback runs.
        showLoding();
        MissionService.signMissionLesson(missionLesson.getObjectId(), null, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object objects) {
                cancelLoding();
                JSONObject jsonObject = (JSONObject) objects;
                // This holder leaves lessonSignHashMap unchanged. The parsed sign goes to
                // MissionService.sendMissionLessonSign keyed by the lesson id.
                MissionLessonSign missionLessonSign = MissionService.parseMissLessonSign(jsonObject, missionLesson);
                MissionService.sendMissionLessonSign(missionLesson.getObjectId(), missionLessonSign);
                // The toast always shows +50 experience. The first point entry is appended only
                // when it parses above zero, so ["5"] gives experience +50 and points +5.
                String toast = "经验值+50";
                if (missionLesson.getPoints() != null && missionLesson.getPoints().size() > 0) {
                    int point = Integer.parseInt(missionLesson.getPoints().get(0));
                    if (point > 0)
                        toast += ",积分+" + point;
                }
                DialogUtils.showExperienceDialog(context, "签到成功", toast);
            }

            @Override
            public void onFail(String msg) {
                DebugUtils.showToastShort(context, msg);
                cancelLoding();
            }
        });
    }


    private void showLoding() {
        // Hiding the button during a request stops it from being tapped again. cancelLoding shows
        // it again after both success and failure.
        btnSign.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void cancelLoding() {
        progressBar.setVisibility(View.GONE);
        btnSign.setVisibility(View.VISIBLE);
    }

    /*
     * 线下签到  传值到签到界面
     */
    private void offLineSign() {
        // The activity starts first, and then sticky message 103 with the lesson and join record
        // is posted. Stickiness lets the new screen receive it once it subscribes.
        Intent intentSetting = new Intent(context, OffLineSignActivity.class);
        context.startActivity(intentSetting);

        MsgMissionLesson msgMissionLesson = new MsgMissionLesson(103);
        msgMissionLesson.setMissionLesson(missionLesson);
        msgMissionLesson.setMissionJoinRecord(missionJoinRecord);
        EventBus.getDefault().postSticky(msgMissionLesson);

    }
}
