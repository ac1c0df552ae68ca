/*
 * A RecyclerView row holder that shows one lesson of a mission and routes its clicks. setData
 * fills the title, a clickable #mission# tag, the join type, the reward points and an icon. The
 * icon state depends on whether the user is an admin and on the sign record held for the lesson in
 * a map the caller passes in. Row clicks, the tag and the sign icon either open activities
 * directly or first post a sticky EventBus message for the activity they start. Both maps are read
 * at click time, not copied, so later changes by their owner are seen. setData and every click
 * rely on the views that initView finds, and only the four-argument constructor calls initView and
 * wires the row listener.
 */
package com.bravofen.holder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.custom.CollapsibleTextView;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyClickableSpan;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgMission;
import com.bravofen.model.message.MsgMissionLesson;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.service.BaseService;
import com.bravofen.service.MissionService;
import com.bravofen.service.UserService;
import com.bravofen.ui.LessonActivity;
import com.bravofen.ui.LessonManageDetaileActivity;
import com.bravofen.ui.MissionDetailedActivity;
import com.bravofen.ui.MissionManageActivity;
import com.bravofen.ui.OffLineSignActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.DialogUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Holds the lesson last bound by setData, so click handlers act on whatever row this recycled
 * holder shows now.
 */
public class LessonLocusViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView tvType;
    private CollapsibleTextView tvName;
    private MissionLesson missionLesson;
    private ImageView imageView;
    private TextView ivIconText;
    /**
     * Keyed by MissionLesson objectId; an entry means the current user has signed that lesson and
     * carries its progress.
     */
    private HashMap<String, MissionLessonSign> lessonSignHashMap;
    /**
     * Created once per holder in initView; shown for the duration of an online sign request and
     * cancelled on success or failure.
     */
    private LoadingDailog loading;
    private String singId;
    private TextView tvReward;
    /**
     * Keyed by Mission objectId; supplies the join record passed on when a member opens the
     * mission tag or signs offline.
     */
    private HashMap<String, MissionJoinRecord> missionJoinRecordHashMap;

    public LessonLocusViewHolder(Context context, View itemView, HashMap<String, MissionLessonSign> lessonSignHashMap, HashMap<String, MissionJoinRecord> missionJoinRecordHashMap) {
        super(itemView);
        this.context = context;
        this.lessonSignHashMap = lessonSignHashMap;
        this.missionJoinRecordHashMap = missionJoinRecordHashMap;
        {
            initView();
            // The icon starts inert; only setNoSign makes it clickable.
            imageView.setClickable(false);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before setData runs missionLesson is null, and rows without a lesson ignore
                    // the click.
                    if (missionLesson != null && missionLesson.getLesson() != null) {
                        if (UserService.isAdmin()) {
                            Intent intent = new Intent(itemView.getContext(), LessonManageDetaileActivity.class);
                            intent.putExtra("missionLesson", missionLesson);
                            intent.putExtra("mission", missionLesson.getMission());
                            context.startActivity(intent);
                        } else {
                            // A member must have signed before viewing; admins skip every sign and
                            // time check.
                            if (lessonSignHashMap.get(missionLesson.getObjectId()) == null) {
                                DebugUtils.showToastShort(context, "签到后才能查看课程");
                            } else {
                                long currentTime = new Date().getTime();
                                // Both ends of the open window are inclusive here, while the icon
                                // checks in setData and setNoSign use strict bounds and also
                                // accept isLimit 1.
                                if (missionLesson.getStartTime() != null && missionLesson.getEndTime() != null && currentTime >= missionLesson.getStartTime().getTime() && currentTime <= missionLesson.getEndTime().getTime()) {
                                    // Each missing link from sign record to lesson to mission gets
                                    // its own toast before the mission permission check.
                                    if (lessonSignHashMap.get(missionLesson.getObjectId()) == null) {
                                        DebugUtils.showToastShort(context, "无法获取签到数据");
                                    } else if (lessonSignHashMap.get(missionLesson.getObjectId()).getBelongToMissionLesson() == null) {
                                        DebugUtils.showToastShort(context, "无法获取课程");
                                    } else if (lessonSignHashMap.get(missionLesson.getObjectId()).getBelongToMissionLesson().getMission() == null) {
                                        DebugUtils.showToastShort(context, "无法获取到任务");
                                    } else if (MissionService.isCanMission(
                                            (lessonSignHashMap.get(missionLesson.getObjectId()).getBelongToMissionLesson().getMission()))) {

                                        Mission mission = lessonSignHashMap.get(missionLesson.getObjectId()).getBelongToMissionLesson().getMission();
                                        // Play is allowed when the mission has a company, the
                                        // lesson has no price list, or its first price is "0". For
                                        // example, prices ["30"] with no company gives false.
                                        boolean isPlay = mission.getCompany() != null || missionLesson.getLesson().getPrices() == null || missionLesson.getLesson().getPrices().get(0).equals("0");

                                        // A fresh sign reuses the stored sign's objectId but
                                        // points at this row's lesson instead of the stored sign's
                                        // lesson.
                                        MissionLessonSign missionLessonSign = new MissionLessonSign();
                                        missionLessonSign.setObjectId(lessonSignHashMap.get(missionLesson.getObjectId()).getObjectId());
                                        missionLessonSign.setBelongToMissionLesson(missionLesson);
                                        MsgSendLesson msgMissionLesson = new MsgSendLesson(103);
                                        msgMissionLesson.setMissionLessonSign(missionLessonSign);
                                        msgMissionLesson.setMission(mission);
                                        msgMissionLesson.setProgress(lessonSignHashMap.get(missionLesson.getObjectId()).getProgress());
                                        msgMissionLesson.setPlay(isPlay);
                                        // Sticky, so LessonActivity, started on the next line, can
                                        // still receive it once it registers.
                                        EventBus.getDefault().postSticky(msgMissionLesson);
                                        Intent intent = new Intent(context, LessonActivity.class);
                                        context.startActivity(intent);
                                    } else {
                                        DebugUtils.showToastShort(context, "非该企业成员不能观看课程");
                                    }


                                } else {
                                    DebugUtils.showToastShort(context, "不在课程开放时间内，无法查看");
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores only the context: the maps stay null, no views are looked up and no listeners are
     * set.
     */
    public LessonLocusViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
    }


    /**
     * Must run before setData or any click, since those use these views and the loading dialog.
     */
    public void initView() {
        loading = ToolKits.createLoadingDialog(context, "请稍等");
        tvType = (TextView) itemView.findViewById(R.id.tvStatus);
        tvName = (CollapsibleTextView) itemView.findViewById(R.id.tvName);
        imageView = (ImageView) itemView.findViewById(R.id.ivIcon);
        ivIconText = (TextView) itemView.findViewById(R.id.ivIconText);
        tvReward = (TextView) itemView.findViewById(R.id.tvReward);
    }

    public void setData(final MissionLesson missionLesson) {
        this.missionLesson = missionLesson;
        imageView.setClickable(false);
        String name = "";
        String mName = "";
        if (missionLesson.getLesson() != null) {
            name = missionLesson.getLesson().getTitle();
            // Titles longer than 14 characters keep their first 13 plus "...". A 20-character
            // title becomes 16 characters.
            if (name.length() > 14) {
                name = name.substring(0, 13);
                name += "...";
            }
        }
        if (missionLesson.getMission() != null && !StringUtils.isEmpty(missionLesson.getMission().getName())) {
            // Mission names longer than 14 characters are cut to 13 inside the # marks, with no
            // ellipsis.
            if (missionLesson.getMission().getName().length() > 14) {
                mName = "#" + missionLesson.getMission().getName().substring(0, 13) + "#";
            } else
                mName = "#" + missionLesson.getMission().getName() + "#";
        } else {
            // With no mission name, mName stays empty and the span below covers zero characters.
            DebugUtils.printLogE("mission", "mission name is nulllllll");
        }


        SpannableString spanttt = new SpannableString(mName);
        // Members need a join record for the mission, which is posted sticky before
        // MissionDetailedActivity opens. Admins go to MissionManageActivity with the mission as an
        // extra.
        ClickableSpan clickspan = new MyClickableSpan(mName, context) {
            @Override
            public void onClick(View widget) {

                if (missionLesson.getMission() != null) {
                    if (!UserService.isAdmin()) {

                        MsgMission msgMission = new MsgMission(2457);
                        if (missionJoinRecordHashMap.get(missionLesson.getMission().getObjectId()) != null) {
                            msgMission.setMissionJoinRecord(missionJoinRecordHashMap.get(missionLesson.getMission().getObjectId()));
                            msgMission.setMissionType(missionLesson.getMission().getType());
                            EventBus.getDefault().postSticky(msgMission);
                            context.startActivity(new Intent(context, MissionDetailedActivity.class));
                        } else {
                            ToolKits.toast(context, "该课程出错了");
                        }

                    } else {
                        context.startActivity(new Intent(context, MissionManageActivity.class).putExtra("mission", missionLesson.getMission()));
                    }
                } else {
                    ToolKits.toast(context, "该课程已经被删除");
                }

            }
        };

        spanttt.setSpan(clickspan, 0, mName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        tvName.setText(name, spanttt);
        // joinType 0 means online study and any other value offline. setNoSign sends joinType 1 to
        // the offline sign flow.
        tvType.setText("参加方式  " + (missionLesson.getJoinType() == 0 ? "在线学习" : "线下学习"));

        {
            String st1 = "";
            Spanned spant1 = new SpannableString(st1);
            boolean isRewardSign = false;
            boolean isRewardTest = false;
            // Points index 0 is the sign reward and index 1 the exam reward, parsed as integers,
            // with a missing entry counting as 0. For example, ["5"] gives sign 5 and test 0, so
            // only the sign text is shown.
            int signPoint = missionLesson.getPoints() != null && missionLesson.getPoints().size() > 0 ? Integer.valueOf(missionLesson.getPoints().get(0)) : 0;
            int testPoint = missionLesson.getPoints() != null && missionLesson.getPoints().size() > 1 ? Integer.valueOf(missionLesson.getPoints().get(1)) : 0;
            if (signPoint > 0) {
                isRewardSign = true;
            }
            if (testPoint > 0) {
                isRewardTest = true;
            }

            if (isRewardSign && isRewardTest) {
                spant1 = Html.fromHtml(String.format("奖励积分：签到 <font color=\"#ff8c79\">%d</font> 积分  考试通过 <font color=\"#ff8c79\">%d</font> 积分", Integer.valueOf(missionLesson.getPoints().get(0)), Integer.valueOf(missionLesson.getPoints().get(1))));

            } else if (isRewardSign && !isRewardTest) {
                spant1 = Html.fromHtml(String.format("奖励积分：签到 <font color=\"#ff8c79\">%d</font> 积分  ", Integer.valueOf(missionLesson.getPoints().get(0))));

            } else if (!isRewardSign && isRewardTest) {
                spant1 = Html.fromHtml(String.format("考试通过 <font color=\"#ff8c79\">%d</font> 积分", Integer.valueOf(missionLesson.getPoints().get(1))));

            }

            // When neither reward is positive spant1 stays empty and the reward line is hidden.
            if (StringUtils.isEmpty(spant1.toString())) {
                tvReward.setVisibility(View.GONE);

            } else {
                tvReward.setVisibility(View.VISIBLE);
                tvReward.setText(spant1);

            }
        }

        // Admins see the lesson thumbnail at 150 by 150, or a default folder icon, and never the
        // progress text.
        if (UserService.isAdmin()) {
            if (missionLesson.getLesson() != null && missionLesson.getLesson().getImg() != null) {
                UserService.displayBgImage(missionLesson.getLesson().getImg().getThumbnailUrl(false, 150, 150), imageView);
            } else {
                imageView.setImageResource(R.drawable.ic_folder_defalut);
            }

            ivIconText.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

        } else {
            // Members who signed see a progress trophy; others get the clickable sign icon.
            MissionLessonSign lessonSign = lessonSignHashMap.get(missionLesson.getObjectId());
            if (lessonSign != null) {
                setProgress(lessonSign.getProgress());
            } else {
                setNoSign();
            }
            if (missionLesson.getStartTime() != null && missionLesson.getEndTime() != null) {
                // Inside the strict open window, or when isLimit is 1, the icon is marked
                // selected. Otherwise it shows the unclickable sign drawable, which also replaces
                // a trophy. When either time is null the icon keeps the state set just above.
                if ((new Date().getTime() > missionLesson.getStartTime().getTime() && new Date().getTime() < missionLesson.getEndTime().getTime()) || missionLesson.getIsLimit() == 1) {
                    imageView.setSelected(true);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setSelected(false);
                    imageView.setImageResource(R.drawable.icon_lesson_locus_sign_unclick);
                }
            }
        }


    }

    /**
     * Progress below 100 shows a percentage with a gray trophy, and 100 or more shows the
     * completed text with a red trophy. For example, 45 shows "45%".
     */
    private void setProgress(int progress) {
        // Turning clickability off stops a listener left by an earlier setNoSign on this recycled
        // holder from firing on touch.
        imageView.setClickable(false);
        ivIconText.setVisibility(View.VISIBLE);
        if (progress < 100) {
            ivIconText.setText(progress + "%");
        } else {
            ivIconText.setText("已完成");
        }
        // Clears any listener from an earlier binding so the progress label does nothing when
        // tapped.
        ivIconText.setOnClickListener(null);


        if (progress < 100) {
            imageView.setImageResource(R.drawable.icon_lesson_trophy_gray_top);
            ivIconText.setBackgroundResource(R.drawable.icon_lesson_trophy_gray_bottom);
        } else {

            imageView.setImageResource(R.drawable.icon_lesson_trophy_red_top);
            ivIconText.setBackgroundResource(R.drawable.icon_lesson_trophy_red_bottom);
        }
    }


    /**
     * Shows the sign icon and makes it clickable. Its listener reads missionLesson when clicked,
     * so it acts on the currently bound lesson.
     */
    private void setNoSign() {
        imageView.setImageResource(R.drawable.icon_lesson_locus_sign);
        imageView.setClickable(true);
        ivIconText.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //是否在时间范围内
                if ((missionLesson.getStartTime() != null && missionLesson.getEndTime() != null && new Date().getTime() > missionLesson.getStartTime().getTime() && new Date().getTime() < missionLesson.getEndTime().getTime()) || missionLesson.getIsLimit() == 1) {
                    lessonSignHashMap.get(missionLesson.getObjectId());
                    //是否有签到
                    if (lessonSignHashMap.get(missionLesson.getObjectId()) == null && MissionService.isCanMission(missionLesson.getMission())) {
                        if (missionLesson.getJoinType() == 1) {
                            offLineSign();
                        } else {
                            onLineSign();
                        }
                    } else {
                        // Reached both when a sign record already exists and when isCanMission
                        // rejects the mission.
                        DebugUtils.showToastShort(context, "非该企业成员不能签到");
                    }
                } else {
                    // The context comes from ivIconText's view, whereas the other toasts use the
                    // stored context.
                    DebugUtils.showToastShort(ivIconText.getContext(), "对不起，当前时间无法签到");
                }

            }
        });
    }

    /**
     * Sends the sign request with a null second argument. On success it parses the reply into a
     * sign record bound to this lesson and hands it to sendMissionLessonSign.
     */
    private void onLineSign() {
        loading.show();
        MissionService.signMissionLesson(missionLesson.getObjectId(), null, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object objects) {
                loading.cancel();
                JSONObject jsonObject = (JSONObject) objects;
                MissionLessonSign missionLessonSign = MissionService.parseMissLessonSign(jsonObject, missionLesson);
                MissionService.sendMissionLessonSign(missionLesson.getObjectId(), missionLessonSign);
                // Experience +50 is always shown, and the sign points are added only when the
                // first entry is positive. For example, points ["10"] gives "经验值+50,积分+10".
                String text = "经验值+50";
                if (missionLesson.getPoints() != null && missionLesson.getPoints().size() > 0) {
                    int point = Integer.parseInt(missionLesson.getPoints().get(0));
                    if (point > 0)
                        text += ",积分+" + point;
                }
                DialogUtils.showExperienceDialog(context, "签到成功", text);


            }

            @Override
            public void onFail(String msg) {
                // The dialog is cancelled on failure too, so it never stays up after a reply.
                loading.cancel();
                DebugUtils.showToastShort(context, msg);
            }
        });
    }

    /**
     * Reads getMission() directly, so the lesson must have a mission. The join record may be null
     * if the map has no entry for it.
     */
    private void offLineSign() {
        Intent intentSetting = new Intent(context, OffLineSignActivity.class);
        context.startActivity(intentSetting);
        MsgMissionLesson msgMissionLesson = new MsgMissionLesson(103);
        msgMissionLesson.setMissionLesson(missionLesson);
        msgMissionLesson.setMissionJoinRecord(missionJoinRecordHashMap.get(missionLesson.getMission().getObjectId()));
        // The activity is started before this post, and the sticky event lets it still pick up the
        // lesson and join record.
        EventBus.getDefault().postSticky(msgMissionLesson);
    }
}
