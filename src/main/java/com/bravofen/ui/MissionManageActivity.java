/*
 * Shows a mission's management screen: a header with the title and start and end times, a grid of
 * enrolled users, and the mission's lessons in order. onCreate binds the views, reads the
 * Parcelable "mission" extra, fills the header, and starts two background AVQuery lookups. Each
 * lookup refills its own shared list (mUserDatas or mLessonDatas) and refreshes the matching view.
 * Tapping a grid cell opens that user's profile, or calls AdminService.addUser when the adapter
 * has no user for the cell. The header layouts open the detail and full user-list screens, and a
 * MsgMission event on the EventBus reloads the users.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.MissionManageUserGVAdapter;
import com.bravofen.adapter.TaskLessonRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.CustomGridView;
import com.bravofen.custom.FullyLinearLayoutManager;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.message.MsgMission;
import com.bravofen.service.AdminService;
import com.bravofen.service.BaseService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MissionManageActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle; //训练主题
    private TextView tvStartDate; //开始时间
    private TextView tvEndDate; //结束时间
    private TextView tvUserCount;
    private CustomGridView gvUser;
    /**
     * getUserList clears and refills mUserDatas in place, without reassigning it, and then calls
     * notifyDataSetChanged on this adapter.
     */
    private MissionManageUserGVAdapter gvAdapter;
    private RecyclerView rvLesson;//课程列表
    private Mission mission;
    private ArrayList<MissionLesson> mLessonDatas = new ArrayList<>();//课程数据仓库动态增加
    private ArrayList<MLUser> mUserDatas = new ArrayList<>();//用户数据仓库动态增加
    /**
     * Used both as the grid's column count and as the limit of the user query. For example, if
     * dip2px gives 48 for 16 and 105 for 35, a 1080-pixel-wide screen yields (1080 - 96) / 105 = 9
     * columns, because integer division truncates.
     */
    private int numColumns;//列数
    /**
     * Refilled with the raw join records on each successful user query, in the same order as the
     * users added to mUserDatas.
     */
    private ArrayList<MissionJoinRecord> missionJoinRecords = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_manage);
        // Registers so that updateUser receives MsgMission events on the main thread; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        // The order matters: initView sets numColumns and the views, and getIntentData sets
        // mission, before initData uses all of them.
        initView();
        getIntentData();
        initData();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvMissionTitle);
        tvStartDate = (TextView) findViewById(R.id.tvStartDate);
        tvEndDate = (TextView) findViewById(R.id.tvEndDate);
        findViewById(R.id.layoutMission).setOnClickListener(this);
        tvUserCount = (TextView) findViewById(R.id.tvUserCount);
        gvUser = (CustomGridView) findViewById(R.id.gvUser);
        int screenWidth = ToolKits.getScreenWidth(this);
        //动态计算列数
        numColumns = (screenWidth - ToolKits.dip2px(this, 16) * 2) / ToolKits.dip2px(this, 35);

        gvUser.setNumColumns(numColumns);
        gvAdapter = new MissionManageUserGVAdapter(numColumns, mUserDatas, this);
        gvUser.setAdapter(gvAdapter);
        findViewById(R.id.layoutUser).setOnClickListener(this);
        gvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A null item takes the add-user branch at the bottom, which passes this mission's
                // objectId.
                MLUser user = gvAdapter.getItem(position);
                if (user != null) {
                    // A user with a notify phone is opened directly by objectId. One with only a
                    // phone is first looked up on the server by that phone. One with neither only
                    // gets a toast showing its nickname.
                    if (StringUtils.isEmpty(user.getNotifyPhone())) {
                        if (StringUtils.isEmpty(user.getPhone())) {
                            DebugUtils.showToastShort(MissionManageActivity.this, "用户不存在" + user.getNickname());
                        } else {
                            // The dialog is cancelled in both the success and the failure
                            // callback, so it does not stay open after the lookup.
                            showLoadingDialog();
                            AdminService.getUserByPhone(user.getPhone(), new BaseService.ServiceListener() {
                                @Override
                                public void onSucceed(Object objects) {
                                    cancelLoading();
                                    // The profile is opened with the objectId of the user fetched
                                    // by phone, not the objectId of the grid item.
                                    MLUser mlUser = (MLUser) objects;
                                    Intent intent = new Intent(MissionManageActivity.this, UserProfile.class);
                                    intent.putExtra("userId", mlUser.getObjectId());
                                    startActivity(intent);
                                }

                                @Override
                                public void onFail(String msg) {
                                    DebugUtils.showToastShort(MissionManageActivity.this, "查询失败" + msg);
                                    cancelLoading();
                                }
                            });
                        }
                    } else {
                        Intent intent = new Intent(MissionManageActivity.this, UserProfile.class);
                        intent.putExtra("userId", user.getObjectId());
                        startActivity(intent);
                    }
                } else {
                    AdminService.addUser(MissionManageActivity.this, mission.getObjectId());
                }

            }
        });

        rvLesson = (RecyclerView) findViewById(R.id.rvLesson);
        FullyLinearLayoutManager linearLayoutManager = new FullyLinearLayoutManager(this);
        rvLesson.setLayoutManager(linearLayoutManager);
        // The adapter is not set here; getLessonList installs a new one each time its query
        // succeeds.
        rvLesson.setNestedScrollingEnabled(false);
    }

    /**
     * 获取上个界面传过来的值
     */
    private void getIntentData() {
        // Callers must put a Parcelable Mission under "mission"; initData dereferences it without
        // a null check.
        mission = getIntent().getParcelableExtra("mission");
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Missions with a company get a training-type prefix (type 0 selects the first label, any
        // other value the second) and a 6dp left margin. Missions without one show the bare name
        // with a 16dp margin.
        if (mission.getCompany() != null) {
            tvTitle.setText(mission.getType() == 0 ? "【内训任务】" : "【外训任务】");
            tvTitle.append(mission.getName());
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
            layoutParams.setMargins(ToolKits.dip2px(this, 6), 0, 0, 0);
        } else {
            tvTitle.setText(mission.getName());
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
            layoutParams.setMargins(ToolKits.dip2px(this, 16), 0, 0, 0);
        }
        tvStartDate.setText(ToolKits.showTime(mission.getStartTime()));
        // When isLimit is 1, a no-time-limit label replaces the end time.
        if (mission.getIsLimit() == (byte) 1) {
            tvEndDate.setText("不限时间");
        } else {
            tvEndDate.setText(ToolKits.showTime(mission.getEndTime()));
        }
        //用户
        getUserList();
        //课程
        getLessonList();

    }

    /**
     * 查询任务下的课程列表
     */
    private void getLessonList() {
        // Fetches the lessons linked to this mission, with their lesson objects included, sorted
        // by "sequence" ascending.
        AVQuery<MissionLesson> lessonAVQuery = new AVQuery<>("MissionLesson");
        lessonAVQuery.whereEqualTo("belongToMission", mission);
        lessonAVQuery.include("lesson");
        lessonAVQuery.orderByAscending("sequence");
        lessonAVQuery.findInBackground(new FindCallback<MissionLesson>() {
            @Override
            public void done(List<MissionLesson> list, AVException e) {
                if (e == null) {
                    DebugUtils.printLogE("查到课程  " + list.size());
                    mLessonDatas.clear();
                    mLessonDatas.addAll(list);
                    // A new adapter is built and set on every successful load, wrapping the
                    // refilled mLessonDatas.
                    TaskLessonRVAdapter taskLessonRVAdapter = new TaskLessonRVAdapter(MissionManageActivity.this, mLessonDatas, mission);
                    rvLesson.setAdapter(taskLessonRVAdapter);
                } else {
                    DebugUtils.printLogE("ddddddddd  " + e.getCode() + e.getMessage());
                    showNetExceptionToast();
                }
            }
        });
    }

    /**
     * 获取任务下用户
     */
    private void getUserList() {
        // Only the user query shows the loading dialog; its callback cancels it first, before
        // checking for errors.
        showLoadingDialog();
        AVQuery<MissionJoinRecord> missionJoinRecord = new AVQuery<>("MissionJoinRecord");
        missionJoinRecord.whereEqualTo("belongToMission", mission);
        missionJoinRecord.include("user");
        missionJoinRecord.include("user." + MLUser.BELONG_TO_DEPARTMENT);
        // Only these four fields are returned, which is all the callback reads from each record.
        missionJoinRecord.selectKeys(Arrays.asList("user", "joinName", "isJoin", "phone"));
        // At most numColumns records come back, newest update first, so the grid holds a single
        // row. The count shown is this returned number, so it is at most numColumns.
        missionJoinRecord.limit(numColumns);
        missionJoinRecord.orderByDescending("updatedAt");
        missionJoinRecord.findInBackground(new FindCallback<MissionJoinRecord>() {
            @Override
            public void done(List<MissionJoinRecord> list, AVException e) {
                cancelLoading();
                if (e == null) {
                    DebugUtils.printLogE("查到学员  " + list.size());
                    missionJoinRecords.clear();
                    missionJoinRecords.addAll(list);
                    mUserDatas.clear();
                    // Each record yields exactly one grid entry. If a record has no linked user, a
                    // placeholder MLUser is built from its joinName and phone.
                    for (MissionJoinRecord missionJoinRecord : list) {
                        if (missionJoinRecord.getUser() != null) {
                            mUserDatas.add(missionJoinRecord.getUser());
                            DebugUtils.printLogE("添加一个  " + missionJoinRecord.getPhone());
                        } else {
                            MLUser mlUser = new MLUser();
                            mlUser.setNickname(missionJoinRecord.getJoinName());
                            mlUser.setJoinPhone(missionJoinRecord.getPhone());
                            mUserDatas.add(mlUser);
                            DebugUtils.printLogE("添加一个" + mlUser.getNickname() + "  " + mlUser.getPhone() + "  " + missionJoinRecord.getPhone());
                        }
                    }
                    gvAdapter.notifyDataSetChanged();
                    // Html.fromHtml renders the count in grey; for example, 5 users show as "学员
                    // (5人)".
                    tvUserCount.setText(Html.fromHtml(String.format("学员 <font color=\"#999999\"> (%d人)</font>", mUserDatas.size())));
                } else {
                    DebugUtils.printLogE("ddddddddd  " + e.getCode() + e.getMessage());
                    showNetExceptionToast();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so a destroyed activity receives no further
        // events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutMission:
                Intent intentMission = new Intent(MissionManageActivity.this, MissionManageDetaileActivity.class);
                intentMission.putExtra("mission", mission);
                startActivity(intentMission);
                break;
            case R.id.layoutUser:
                Intent intent = new Intent(MissionManageActivity.this, MissionManageUserListActivity.class);
                intent.putExtra("mission", mission);
                // The type constant tells the list screen which set of users to show; both targets
                // pass the same mission Parcelable.
                intent.putExtra("type", MissionManageUserListActivity.TYPE_CLASSMATE_USERS);
                startActivity(intent);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUser(MsgMission msgMission) {
        // Only action code 2185 reloads the user grid; any other action is ignored.
        if (msgMission.getAction() == 2185) {
            getUserList();
        }
    }
}
