/*
 * Shows one mission's details, its lessons and the current user's sign-in state for each lesson.
 * The screen gets its data from a sticky MsgMission event, which arrives when onCreate registers
 * with EventBus; that leads through initData to setData, which fills the header views and builds
 * the adapter, and then to getListData. getListData loads the MissionLesson rows and then the
 * user's MissionLessonSign rows into a map keyed by mission-lesson id, which the adapter reads.
 * adaptationLayout needs both window focus and filled data, so whichever of onWindowFocusChanged
 * and setData comes second calls it. Later MsgMissionLesson events update that map and refresh the
 * list.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.bravofen.R;
import com.bravofen.adapter.TaskLessonRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.FlowLayout;
import com.bravofen.custom.FullyLinearLayoutManager;
import com.bravofen.custom.ListeningScrollView;
import com.bravofen.ease.ui.ChatActivity;
import com.bravofen.exception.WebDataException;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgMission;
import com.bravofen.model.message.MsgMissionLesson;
import com.bravofen.service.MissionService;
import com.bravofen.service.ShareService;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.DialogUtils;
import com.bravofen.util.StatusBarUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MissionDetailedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes for the handler below; they only need to differ from each other.
     */
    private static final int SHOW_LODING = 0x111;
    private static final int HIDE_LODING = 0x222;

    private TextView mTvTaskName;
    private ImageView ivFinish,ivShare;
    private TextView mTvUserCount,mTvLessonCount, mTvDate, mTvTarget, mTvPoint;
    private ImageView mIvTaskBg;
    private FlowLayout layoutObj;
    private LinearLayout linObj;
    private LinearLayout mTitleLayout;
    private LinearLayout mLayoutTask;
    private ListeningScrollView mScrollView;
    private RecyclerView mLessonRV;
    private TaskLessonRVAdapter mAdapter;
    /**
     * isFocus and isSetData gate adaptationLayout, which runs once both are true, from whichever
     * of onWindowFocusChanged or setData sets its flag second.
     */
    private boolean isFocus, isSetData;
    /**
     * Null until the sticky MsgMission event arrives, so setData, getListData and the click
     * handlers depend on that event having been handled first.
     */
    public Mission mission;
    /**
     * Comes from the event and may be replaced by the onJoin result in initData; btnSchoolroom
     * reads getIsJoin from it.
     */
    private MissionJoinRecord missionJoinRecord;
    private int  missionType;
    /**
     * This one list is handed to every adapter built in setData, and getListData clears and
     * refills it in place, so the adapter sees new rows after notifyDataSetChanged.
     */
    private ArrayList<MissionLesson> mDatas = new ArrayList<>();
    /**
     * Key is the objectId of the MissionLesson a sign belongs to, and the value is that sign; the
     * list query, action 144 and action 146 all write here.
     */
    private  HashMap<String,MissionLessonSign> lessonSignHashMap = new HashMap<>();

    private boolean isGetData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are found before EventBus registration because registering delivers the sticky
        // MsgMission at once, and its handler goes on to setData, which writes into these views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        initView();
        DebugUtils.printLogE("收到一个  任务详情注册成功");
        EventBus.getDefault().register(this);
    }

    @Override
    public void finish() {
        // Unregistering here as well as in onDestroy stops event delivery as soon as the screen
        // starts closing.
        EventBus.getDefault().unregister(this);
        DebugUtils.printLogE("收到一个  任务详情解除成功" + this.isFinishing() +"  "+ StringUtils.isEmpty(mTvTaskName.getText().toString()));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // finish() may already have unregistered, so the check avoids a second unregister.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private void initView() {
        mScrollView = (ListeningScrollView) findViewById(R.id.scrollView);
        mTitleLayout = (LinearLayout) findViewById(R.id.layoutTitle);
        // 修改状态栏透明
        if (Build.VERSION.SDK_INT >= 19) {
            StatusBarUtils.from(this)
                    .setTransparentStatusbar(true)
                    .setLightStatusBar(false)
                    .setActionbarView(mTitleLayout)
                    .process();
        }

        mTvTaskName = (TextView) findViewById(R.id.tvTaskName);
        ivFinish = (ImageView) findViewById(R.id.ivFinish);
        ivFinish.setOnClickListener(this);
        ivShare = (ImageView) findViewById(R.id.ivShareMission);
        ivShare.setOnClickListener(this);
        findViewById(R.id.btnSchoolroom).setOnClickListener(this);
        mTvUserCount = (TextView) findViewById(R.id.tvUserCount);
        mTvLessonCount = (TextView) findViewById(R.id.tvLessonCount);
        mIvTaskBg = (ImageView) findViewById(R.id.ivTask);
        mLayoutTask = (LinearLayout) findViewById(R.id.linContent);
        mTvDate = (TextView) findViewById(R.id.tvTaskDate);
        mTvTarget = (TextView) findViewById(R.id.tvTaskTarget);
        layoutObj = (FlowLayout) findViewById(R.id.layoutObj);
        mTvPoint = (TextView) findViewById(R.id.tvTaskPoint);
        linObj =(LinearLayout) findViewById(R.id.linObj);
        //课程列表
        mLessonRV = (RecyclerView) findViewById(R.id.rv);
        // With nested scrolling off, the lesson list scrolls as part of the outer
        // ListeningScrollView, whose scroll position drives the title bar colour.
        FullyLinearLayoutManager linearLayoutManager = new FullyLinearLayoutManager(this);
        mLessonRV.setLayoutManager(linearLayoutManager);
        mLessonRV.setNestedScrollingEnabled(false);
    }

    private void initData() {
        // For missionType 666666 the join state is looked up first, and every listener path still
        // ends in setData. onJoin stores the record before setData so the new adapter gets it, and
        // shows the join button when isJoin is 2. onNull shows the join button. Any other type
        // uses the record that came with the event.
        if (missionType == 666666){
            MissionService.checkIsJoinMission(mission, new MissionService.MissionJoinListener() {
                @Override
                public void onJoin(MissionJoinRecord missionJoinRecord) {
                    MissionDetailedActivity.this.missionJoinRecord = missionJoinRecord;
                    setData();
                    switch (missionJoinRecord.getIsJoin()){
                        case 2:
                            showJoinView();
                            break;
                    }
                }

                @Override
                public void onApply() {
                    setData();
                }

                @Override
                public void onNull() {
                    showJoinView();
                    setData();
                }
            });
        }else{
            setData();
        }
    }

    private void setData(){
        // A fresh adapter shares mDatas and lessonSignHashMap but captures missionJoinRecord as it
        // is at this moment.
        mAdapter = new TaskLessonRVAdapter(this, mDatas,lessonSignHashMap,missionJoinRecord,false);
        mLessonRV.setAdapter(mAdapter);
        mTvTaskName.setText(mission.getName());
        // The date line is written only when both times exist; isLimit 1 puts a no-end-date text
        // where the end time would go.
        if (mission.getStartTime() != null && mission.getEndTime() != null) {
            if (mission.getIsLimit() == 1){
                mTvDate.setText(ToolKits.showTime(mission.getStartTime(), "M月d日 HH:mm") + " - " + "无限期");
            }else{
                mTvDate.setText(ToolKits.showTime(mission.getStartTime(), "M月d日 HH:mm") + " - " + ToolKits.showTime(mission.getEndTime(), "M月d日 HH:mm") );
            }
        }
        // %d requires getCompanyPoint to return an integral type, otherwise String.format throws.
        // Html.fromHtml renders the font tag so the number shows in colour.
        mTvPoint.setText(Html.fromHtml(String.format("完成任务 <font color=\"#ff8c79\">%d</font> 积分", mission.getCompanyPoint())));
        // Each target string becomes one tag view in layoutObj; a null or empty target list hides
        // the whole linObj row.
        if (mission.getTarget() != null && mission.getTarget().size() > 0){
            for (String s : mission.getTarget()){
                layoutObj.addView(createTagView(s));
            }
            linObj.setVisibility(View.VISIBLE);
        } else{
            linObj.setVisibility(View.GONE);
        }
        mTvTarget.setText(mission.getDescription());
        mTvUserCount.setText(mission.getJoinUserCount() + "");
        mTvLessonCount.setText(mission.getLessonCount() + "");
        //图片
        String url = "drawable://2130837595";
        if (mission.getImg() != null){
            url = mission.getImg().getUrl();
            DebugUtils.printLogE("bg is not null");
        }else{
            DebugUtils.printLogE("nullll");
        }
        UserService.displayOptionsBigImage(url, mIvTaskBg);
        // getListData only starts the background queries, so isSetData becomes true before any
        // lessons have loaded.
        getListData();
        DebugUtils.printLogE("setData" + isFocus);
        isSetData = true;
        // If focus came first, its callback skipped the layout because isSetData was false, so the
        // layout is done here instead.
        if (isFocus) {
            adaptationLayout();
        }
    }

    /**
     * 显示加入按钮
     */
    private void showJoinView() {
        findViewById(R.id.tvJoin).setVisibility(View.VISIBLE);
        findViewById(R.id.tvJoin).setOnClickListener(this);
    }

    /**
     * 获取任务下课程的列表
     */
    private void getListData(){
        // Posted through the handler, so if a HIDE is handled before this SHOW, the handler's
        // isHide flag drops the SHOW and no dialog stays open.
        handler.sendEmptyMessageDelayed(SHOW_LODING,1);
        AVQuery<MissionLesson> lessonAVQuery = new AVQuery<>("MissionLesson");
        lessonAVQuery.whereEqualTo("belongToMission",mission);
        lessonAVQuery.include("lesson");
        lessonAVQuery.orderByAscending("sequence");
        lessonAVQuery.findInBackground(new FindCallback<MissionLesson>() {
            @Override
            public void done(List<MissionLesson> list, AVException e) {
                // Lesson rows replace mDatas, and the sign query runs only when there is at least
                // one lesson to match against.
                if (e == null){
                    mDatas.clear();
                    mDatas.addAll(list);

                    if (mDatas.size() > 0){
                        AVQuery<MissionLessonSign> lessonSignQuery = new AVQuery<>("MissionLessonSign");
                        // An MLUser holding only the current user's objectId is enough to match
                        // the user pointer column.
                        MLUser user = new MLUser();
                        user.setObjectId(UserService.getCurrentUserId());
                        lessonSignQuery.whereEqualTo("user",user);
                        lessonSignQuery.whereContainedIn("belongToMissionLesson",mDatas);
                        lessonSignQuery.orderByDescending("createdAt");
                        lessonSignQuery.findInBackground(new FindCallback<MissionLessonSign>() {
                            @Override
                            public void done(List<MissionLessonSign> list, AVException e) {
                                if (e != null){
                                    handler.sendEmptyMessage(HIDE_LODING);
                                    showNetExceptionToast();
                                }else{
                                    // Each sign is stored under its lesson's objectId; keys that
                                    // are not in the results keep their old values.
                                    for (MissionLessonSign ls : list){
                                        lessonSignHashMap.put(ls.getBelongToMissionLesson().getObjectId(),ls);
                                    }
                                    // The adapter is refreshed only here after a load, so lessons
                                    // and signs show up together.
                                    mAdapter.notifyDataSetChanged();
                                    DebugUtils.printLogE("课程数量  "+mAdapter.getItemCount());
                                    handler.sendEmptyMessage(HIDE_LODING);
                                }
                            }
                        });
                    }else{
                        handler.sendEmptyMessage(HIDE_LODING);
                    }

                }else{
                    // When the lesson query fails, the error is only logged and the loading dialog
                    // closed; the list stays as it was.
                    DebugUtils.printLogE("ddddddddd  "+e.getCode()+e.getMessage());
                 handler.sendEmptyMessage(HIDE_LODING);
                }
            }
        });
    }

    /**
     * 动态调整布局
     */
    private void adaptationLayout() {
        //动态计算高度
        int taskLayoutHeight = mLayoutTask.getHeight();
        ViewGroup.LayoutParams lp = mIvTaskBg.getLayoutParams();
        lp.height = taskLayoutHeight;
        mIvTaskBg.setLayoutParams(lp);
        DebugUtils.printLogE("任务背景图高度:" + taskLayoutHeight);
        DebugUtils.printLogE("taskLayoutTop:" + mLayoutTask.getTop());
        DebugUtils.printLogE("taskLayoutBottom:" + mLayoutTask.getBottom());
        DebugUtils.printLogE("taskLayoutY:" + mLayoutTask.getY());
        // The scroll position is reset to 0, so the title bar starts out transparent.
        mScrollView.scrollTo(0, 0);
        //监听滑动距离，实时改变透明度
        mScrollView.setScrollYViewListener(new ListeningScrollView.ScrollYListener() {
            @Override
            public void onScrollChanged(int y) {
                // Maps scroll offset to title opacity. Below 10 it is fully transparent; from 10
                // to 254 the alpha equals y, so y=128 gives about half-opaque blue (97,202,253);
                // from 255 on it is solid colorAccent.
                if (y < 10) {
                    mTitleLayout.setBackgroundColor(0);
                } else if (y < 255) {
                    int alpha = y;
                    mTitleLayout.setBackgroundColor(Color.argb(alpha, 97, 202, 253));
                } else {
                    int color = getResources().getColor(R.color.colorAccent);
                    mTitleLayout.setBackgroundColor(color);
                }
            }
        });
    }



    /**
     * 创建标签
     */
    private TextView createTagView(String strings){
        // Builds one tag chip with 10px right and bottom margins, 13sp text, and padding of 1.5dp
        // vertical and 7.5dp horizontal, converted to px by ToolKits.dip2px.
        TextView tv = new TextView(this);
        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = 10;
        layoutParams.bottomMargin = 10;
        tv.setLayoutParams(layoutParams);
        tv.setText(strings);
        tv.setBackgroundResource(R.drawable.shape_radius_border_white);
       tv.setTextSize(13);
        tv.setTextColor(getResources().getColor(R.color.textColorMainWhite));


        // Copies mTvDate's shadow radius and offsets so tags match the date text; those getters
        // require API 16.
        if (Build.VERSION.SDK_INT >= 16){
            tv.setShadowLayer(mTvDate.getShadowRadius(),mTvDate.getShadowDx(),mTvDate.getShadowDy(),getResources().getColor(R.color.text_shadow));
        }
        int paddingVertical = ToolKits.dip2px(this, 1.5f);
        int paddingHorizontal = ToolKits.dip2px(this, 7.5f);
        tv.setPadding(paddingHorizontal,paddingVertical,paddingHorizontal,paddingVertical);

        return tv;
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DebugUtils.printLogE("onWindowFocusChanged" + isSetData);
        // isFocus becomes true on every focus change, losing focus included, and once data is set
        // each call runs adaptationLayout again.
        isFocus = true;
        if (isSetData) {
            adaptationLayout();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                // Closing goes through finish(), which unregisters from EventBus.
                ActivityCompat.finishAfterTransition(this);
                break;
            case R.id.tvJoin:
                //发出申请
                DialogUtils.showApplyMissionDialog(this, new DialogUtils.DialogListener() {
                    @Override
                    public void onSucceed(String reason) {
                        if (!StringUtils.isEmpty(reason)){
                            //理由不为空
                            MissionService.applyMission(mission, reason, new MissionService.MissionListener() {
                                @Override
                                public void onSucceed() {
                                    DebugUtils.showToastShort(MissionDetailedActivity.this,"申请参加任务成功");
                                    findViewById(R.id.tvJoin).setVisibility(View.GONE);
                                }

                                @Override
                                public void onFail(WebDataException e) {
                                    showNetExceptionToast(e);
                                }
                            });
                        }else{
                            //理由为空
                            DebugUtils.showToastShort(MissionDetailedActivity.this,"请输入申请理由");
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                });
                break;
            case R.id.btnSchoolroom:
                // Entering the group chat requires isJoin 1 and then one of three cases: the
                // mission has no company, the user's company objectId equals the mission's, or the
                // mission type is 1. An empty group id does nothing.
                if (missionJoinRecord.getIsJoin() == 1){
                    //判断是否已经加入公司或者是公开任务
                    if (mission.getCompany() == null || (UserService.getCurrentUser().getCompany() != null && UserService.getCurrentUser().getCompany().getObjectId().equals(mission.getCompany().getObjectId())) || mission.getType() == 1)
                    {
                        String hxId = mission.getHxGroupId();
                        DebugUtils.printLogE("hx群id" + hxId);
                        if (!StringUtils.isEmpty(hxId)) {
                            startActivity(new Intent(this, ChatActivity.class).putExtra("chatType", 2).putExtra("userId", hxId));
                        }
                    }else{
                        DebugUtils.showToastShort(this,"无法进入非本公司群聊");
                    }
                }else{
                    DebugUtils.showToastShort(this,"非该企业成员不能进入同学群");
                }
                break;
            case R.id.ivShareMission:
                ShareService.startShare(this, mission);
                break;

        }
    }

    /**
     * Priority 99 makes this subscriber receive MsgMissionLesson before lower-priority subscribers
     * in the same thread mode.
     */
    @Subscribe(priority = 99,threadMode = ThreadMode.MAIN)
    public void getMissionUpdateMsg(MsgMissionLesson msgMissionLesson){
        DebugUtils.printLogE(getClass().getSimpleName()+"  已收到消息");
        switch (msgMissionLesson.getAction()){
            // Action 144 stores the sign carried in the message, replacing any sign already held
            // for that mission lesson.
            case 144:
                // 刷新课程签到
                lessonSignHashMap.put(msgMissionLesson.getMissionLessonId(),msgMissionLesson.getMissionLessonSign());
                mAdapter.notifyDataSetChanged();
                DebugUtils.printLogE("收到刷新签到"+msgMissionLesson.getLessonId());
                break;
            case 146:
                //刷新完成课程签到
                final String missionLessonId = msgMissionLesson.getMissionLessonId();
                // A lesson with no sign in the map, from the list query or an earlier 144, is
                // skipped.
                final MissionLessonSign missionLessonSign = lessonSignHashMap.get(missionLessonId);
                if (missionLessonSign == null) {
                    break;
                }
                DebugUtils.printLogE("刷新前   "+missionLessonSign.getObjectId()+"   "+missionLessonSign.getProgress());
                String keys = "progress";
                // Action 146 refetches only the progress key of the sign already in the map, and
                // then puts the same object back and refreshes the list so the new progress is
                // shown. A failed fetch changes nothing.
                missionLessonSign.fetchInBackground(keys, new GetCallback<AVObject>() {
                    @Override
                    public void done(AVObject avObject, AVException e) {
                        if (e == null){
                            lessonSignHashMap.put(missionLessonId,missionLessonSign);
                            mAdapter.notifyDataSetChanged();
                            DebugUtils.printLogE("刷后"+missionLessonSign.getProgress());
                        }
                    }
                });
                break;
        }
    }


    /**
     * Created during field initialisation on the main thread, so messages are handled there.
     * isHide only ever goes from false to true: after the first HIDE, every later SHOW and HIDE is
     * ignored, so the loading dialog can appear at most once per activity.
     */
    private Handler handler = new Handler() {

        private boolean isHide = false;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LODING:
                    if (!isHide){
                        showLoadingDialog();
                    }
                    break;
                case HIDE_LODING:
                    if(!isHide){
                        cancelLoading();
                    }
                    isHide = true;
                    break;
            }
        }
    };



    /**
     * Sticky, so the last posted MsgMission is delivered as soon as onCreate registers. Only
     * action 2457 is handled; removing the sticky event stops later registrants from receiving it
     * again. The mission is taken from the join record in the message, and then initData runs.
     */
    @Subscribe(sticky = true , threadMode = ThreadMode.MAIN)
    public void getIntentData(MsgMission msgMission){
        if (msgMission.getAction() == 2457){
            EventBus.getDefault().removeStickyEvent(msgMission);
            mission = msgMission.getMissionJoinRecord().getMission();
            missionJoinRecord = msgMission.getMissionJoinRecord();
            missionType = msgMission.getMissionType();
            DebugUtils.printLogE("收到一个mission"+mission.getObjectId());
            initData();
        }

    }

}
