/*
 * Shows a task dashboard whose content depends on who is signed in. When MLContext.getIdentify()
 * is 0 it loads the user's in-progress mission records plus waiting and completed counts. For an
 * admin it loads the company's missions that have not ended, plus not-started and ended counts;
 * anyone else only has the refresh spinner stopped. initView binds the views, wires
 * pull-to-refresh and the three count tiles, then calls initData. initData starts background
 * queries whose callbacks fill the count views and the shared static mDatas list that the adapter
 * shows. EventBus messages, handled on the main thread, patch the list or counts in place or
 * re-run queries, and tapping a tile opens MissionListActivity with a list type code.
 */
package com.bravofen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.bravofen.R;
import com.bravofen.adapter.MissionRVAdapter;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.message.MsgMission;
import com.bravofen.model.message.MsgUser;
import com.bravofen.service.MissionService;
import com.bravofen.service.UserService;
import com.bravofen.ui.MissionListActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskFragment extends Fragment implements View.OnClickListener {

    private TextView mTvTitle;
    private TextView mTvJoinOverCount;//已完成任务
    private TextView mTvNoJoinCount;//等待中的任务数量
    /**
     * For admins this view holds the count of missions not yet started, because initData relabels
     * the tile and queryAdminUnstartMissionCount writes here.
     */
    private TextView mTvCompleteMissionCount;//已完成任务
    private NestedScrollView mScrollView;
    private RecyclerView mMissionRV;
    //没有任务的时候显示
    private LinearLayout linMissionNull;

    private LinearLayout layoutMissonFinished;
    private LinearLayout layoutMissionComplete;
    private LinearLayout layoutNoJoinMission;

    //下拉刷新
    private MyColorSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Public and static, so the list outlives each fragment instance and can be read from outside;
     * the adapter is built over this same list, so every change to it must be followed by a notify
     * call before the RecyclerView shows it.
     */
    public static ArrayList<MissionJoinRecord> mDatas = new ArrayList<>();
    private MissionRVAdapter mAdapter;
    private LinearLayout layoutTag;
    private RecyclerView rvMission;

    private MyColorSwipeRefreshLayout srlLearn;
    private TextView tvMissionCompleteTips;

    private TextView tvNewTask;

    private TextView tvFocusable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task, null);
        initView(view);

        // EventBus throws if the same subscriber registers twice, and onCreateView can run again
        // for the same fragment instance when its view is recreated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugUtils.printLogE("TaskFragment onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Chooses one of three branches. Each of the first two starts three independent background
     * requests whose callbacks can finish in any order, and only the main-list callback stops the
     * refresh spinner, so counts may still be loading after it disappears.
     */
    private void initData() {
        DebugUtils.printLogE("initData...");
        if (MLContext.getIdentify() == 0) {//用户身份标识，非0时还需判断是否是管理员
            layoutNoJoinMission.setVisibility(View.VISIBLE);
            // The user branch restores this label in case the tile was relabelled earlier.
            tvMissionCompleteTips.setText("已完成任务");
            queryMainMission();

            queryNoJoinMissionCount();
            queryCompleteMissionCount();
        } else if (UserService.isAdmin()) {
            layoutNoJoinMission.setVisibility(View.GONE);
            // Admins reuse the completed tile for not-started missions, so its label changes with
            // it.
            tvMissionCompleteTips.setText("未开始任务");
            queryAdminMainMission();
            queryAdminUnstartMissionCount();
            queryAdminMissionFinishedCount();
        } else {
            // No queries run for other identities, so a spinner started by pull-to-refresh or
            // getUserMsg is stopped directly.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    //    获取进行中的任务
    private void queryMainMission() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserService.getCurrentUserId());
        AVCloud.rpcFunctionInBackground("getIngMission", params, new FunctionCallback<HashMap<String, Object>>() {

            @Override
            public void done(HashMap<String, Object> object, AVException e) {
                // Stopped before the error check, so the spinner ends on both success and failure.
                swipeRefreshLayout.setRefreshing(false);
                if (e == null) {
                    DebugUtils.printLogE("getIngMission:" + object.toString());
                    // Unboxing cast: a missing key throws NullPointerException, and a number of
                    // another type throws ClassCastException.
                    int finishMissionCount = (int) object.get("finishMissionCount");
                    mTvJoinOverCount.setText("" + finishMissionCount);

                    List<MissionJoinRecord> missionJoinRecords = (List<MissionJoinRecord>) object.get("missionRecords");
                    DebugUtils.printLogE("getIngMission count:" + missionJoinRecords.size());
                    // An empty result hides the list and empties mDatas.
                    if (missionJoinRecords.size() > 0) {
                        mMissionRV.setVisibility(View.VISIBLE);
                        linMissionNull.setVisibility(View.GONE);
                        mDatas.clear();
                        mDatas.addAll(missionJoinRecords);
                        mAdapter.notifyDataSetChanged();

                        //发送进行中任务上报
                        MsgMission mission = new MsgMission();
                        // Action 680 goes to other subscribers; this fragment's own getMissionMsg
                        // has no branch for 680, so it ignores it.
                        mission.setAction(680);
                        EventBus.getDefault().post(mission);

                        DebugUtils.printLogE("====getItemCount=====" + mAdapter.getItemCount());
                    } else {
                        //无任务时显示占位信息
                        mDatas.clear();
                        mAdapter.notifyDataSetChanged();
                        mMissionRV.setVisibility(View.GONE);
                        linMissionNull.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToolKits.toast(getActivity(), "异常:" + e.getMessage());
                    DebugUtils.printLogE("getIngMission error", e.getMessage());
                }
            }
        });
    }

    /**
     * Lists the company's missions whose endTime is now or later and wraps each in a fresh
     * MissionJoinRecord, so the same adapter that shows user records can show them.
     */
    private void queryAdminMainMission() {
        // A Company holding only the objectId is enough for whereEqualTo to match the pointer
        // field.
        Company company = new Company();
        company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
        AVQuery<Mission> query = new AVQuery<>("Mission");
        query.whereEqualTo("company", company);
        query.whereGreaterThanOrEqualTo("endTime", new Date());
        query.findInBackground(new FindCallback<Mission>() {
            @Override
            public void done(List<Mission> list, AVException e) {
                swipeRefreshLayout.setRefreshing(false);
                if (e == null) {
                    // Cleared before the size check so an empty result leaves no old rows; on that
                    // path the list is hidden instead of redrawn.
                    mDatas.clear();
                    if (list.size() <= 0) {
                        mMissionRV.setVisibility(View.GONE);
                        linMissionNull.setVisibility(View.VISIBLE);
                    } else {
                        for (Mission mission : list) {
                            mission.setCompany(MLCache.getMyCompany());
                            MissionJoinRecord missionJoinRecord = new MissionJoinRecord();
                            missionJoinRecord.setMission(mission);
                            mDatas.add(missionJoinRecord);
                        }
                        mAdapter.notifyDataSetChanged();

                        mMissionRV.setVisibility(View.VISIBLE);
                        linMissionNull.setVisibility(View.GONE);
                    }
                } else {
                    ToolKits.toast(getActivity(), "网络错误");
                }
            }
        });
    }

    //    获取等待签到的任务
    private void queryNoJoinMissionCount() {
        Map<String, Object> params = new HashMap<>();
        MLUser user = UserService.getCurrentUser();
        user.setObjectId(UserService.getCurrentUserId());
        params.put("userId", UserService.getCurrentUserId());
        params.put("phone", UserService.getCurrentUser().getNotifyPhone());
        AVCloud.rpcFunctionInBackground("getWaitingMission", params, new FunctionCallback<HashMap<String, Object>>() {

            @Override
            public void done(HashMap<String, Object> object, AVException e) {
                if (e == null) {
                    DebugUtils.printLogE("getWaitingMission:" + object.toString());
                    DebugUtils.printLogE("missionRecords:" + object.get("missionRecords"));
                    // Same unchecked Integer cast as in queryMainMission, with the same failures
                    // on a missing or differently typed value.
                    int waitingMissionCount = (int) object.get("waitingMissionCount");
                    mTvNoJoinCount.setText("" + waitingMissionCount);
                    DebugUtils.printLogE("waitingMissionCount:" + waitingMissionCount);
                    if (waitingMissionCount > 0) {
                        tvNewTask.setVisibility(View.VISIBLE);
                    } else {
                        tvNewTask.setVisibility(View.GONE);
                    }
                } else {
                    ToolKits.toast(getActivity(), "异常:" + e.getMessage());
                    DebugUtils.printLogE("getWaitingMission error", e.getMessage());
                }
            }
        });
    }


    //查询已完成任务
    private void queryCompleteMissionCount() {
        // Code 44444 is the same one onClick passes for the completed tile. The count view is left
        // unchanged on error.
        AVQuery<MissionJoinRecord> query = MissionService.getMissionQuery(44444);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e == null) {
                    mTvCompleteMissionCount.setText("" + i);
                }
            }
        });
    }

    /**
     * Counts the company's missions whose startTime is now or later. It writes into the
     * completed-count view, which admins see labelled as not started.
     */
    private void queryAdminUnstartMissionCount() {
        Company company = new Company();
        company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
        AVQuery<Mission> query = new AVQuery<>("Mission");
        query.whereEqualTo("company", company);
        query.whereGreaterThanOrEqualTo("startTime", new Date());
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e == null) {
                    mTvCompleteMissionCount.setText("" + i);
                }
            }
        });
    }

    /**
     * Reached only from getMissionMsg after a new record is inserted locally; it uses code 33333,
     * the same one onClick passes for the finished tile.
     */
    private void queryMissionFinishedCount() {
        AVQuery<MissionJoinRecord> query = MissionService.getMissionQuery(33333);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                if (e == null) {
                    mTvJoinOverCount.setText("" + count);
                }
            }
        });
    }

    /**
     * Counts company missions whose endTime is already past. With queryAdminMainMission's endTime
     * of now or later, this splits the company's missions at the moment each query is built.
     */
    private void queryAdminMissionFinishedCount() {
        Company company = new Company();
        company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
        AVQuery<Mission> query = new AVQuery<>("Mission");
        query.whereEqualTo("company", company);
        query.whereLessThan("endTime", new Date());
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                if (e == null) {
                    mTvJoinOverCount.setText("" + count);
                }
            }
        });
    }

    private void initView(View view) {

        mTvTitle = (TextView) view.findViewById(R.id.tvTitle);
        // These three ids are the cases handled in onClick.
        view.findViewById(R.id.layoutMissionComplete).setOnClickListener(this);
        view.findViewById(R.id.layoutMissonFinished).setOnClickListener(this);
        mTvJoinOverCount = (TextView) view.findViewById(R.id.mTvJoinOverCount);//已完成任务数量
        mTvCompleteMissionCount = (TextView) view.findViewById(R.id.tvMissionComplete);//已完成签到任务
        linMissionNull = (LinearLayout) view.findViewById(R.id.linMissionNull);
        view.findViewById(R.id.layoutNoJoinMission).setOnClickListener(this);
        mTvNoJoinCount = (TextView) view.findViewById(R.id.tvNewTaskNum);
        tvNewTask = (TextView) view.findViewById(R.id.tvNewTask);

        tvMissionCompleteTips = (TextView) view.findViewById(R.id.tvMissionCompleteTips);

        srlLearn = (MyColorSwipeRefreshLayout) view.findViewById(R.id.srlLearn);
        linMissionNull = (LinearLayout) view.findViewById(R.id.linMissionNull);

        rvMission = (RecyclerView) view.findViewById(R.id.rvMission);

        layoutTag = (LinearLayout) view.findViewById(R.id.layoutTag);
        layoutMissonFinished = (LinearLayout) view.findViewById(R.id.layoutMissonFinished);
        layoutMissionComplete = (LinearLayout) view.findViewById(R.id.layoutMissionComplete);
        layoutNoJoinMission = (LinearLayout) view.findViewById(R.id.layoutNoJoinMission);

        mScrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        // Starts the scroll view at the top.
        mScrollView.scrollTo(0, 0);

        //RecyclerView 的相关配置
        mMissionRV = (RecyclerView) view.findViewById(R.id.rvMission);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mMissionRV.setLayoutManager(linearLayoutManager);
        //显示正在进行中的任务
        mAdapter = new MissionRVAdapter(mDatas, true, 55555);
        mMissionRV.setAdapter(mAdapter);
        //禁用嵌套滚动，由NestedScrollView统一滚动
        mMissionRV.setNestedScrollingEnabled(false);


        // Same view as srlLearn; both fields point at it.
        swipeRefreshLayout = (MyColorSwipeRefreshLayout) view.findViewById(R.id.srlLearn);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Re-runs the branch for the current identity; the callbacks of that branch stop
                // the spinner.
                initData();
            }
        });
        // Shows the spinner once, after the first layout pass, for users who get queries. The listener removes itself so
        // later layouts do not show it again. The main-list callback hides it.
        swipeRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        swipeRefreshLayout.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        // Mirrors initData's branch test, so users for whom initData sends no
                        // query never see the spinner.
                        if (MLContext.getIdentify() == 0 || UserService.isAdmin()) {
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    }
                });


        tvFocusable = (TextView) view.findViewById(R.id.tvFocusable);
        // Giving focus to tvFocusable keeps it away from other views, such as the RecyclerView,
        // when the layout first appears.
        tvFocusable.setFocusable(true);
        tvFocusable.setFocusableInTouchMode(true);
        tvFocusable.requestFocus();
        tvFocusable.requestFocusFromTouch();

        // Runs the first load last, after every view, the adapter and the refresh listener are
        // bound, since the callbacks touch them.
        initData();
    }

    /**
     * Each tile opens MissionListActivity with its own missiontype code; 44444 and 33333 match the
     * codes the count queries pass to MissionService.getMissionQuery.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutNoJoinMission:
                Intent intentNoJoin = new Intent(getActivity(), MissionListActivity.class);
                intentNoJoin.putExtra("missiontype", 11111);
                startActivity(intentNoJoin);
                break;
            case R.id.layoutMissionComplete:
                Intent intentComplete = new Intent(getActivity(), MissionListActivity.class);
                intentComplete.putExtra("missiontype", 44444);
                startActivity(intentComplete);
                break;
            case R.id.layoutMissonFinished:
                Intent intentFinished = new Intent(getActivity(), MissionListActivity.class);
                intentFinished.putExtra("missiontype", 33333);
                startActivity(intentFinished);
                break;
        }
    }

    //接收任务广播
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMissionMsg(MsgMission msg) {
        DebugUtils.printLogE("getMissionMsg", "getMissionMsg msg");
        if (msg.getAction() == 101) {//未领取任务数量
            // Counts of zero or less show 0 and hide the badge.
            if (msg.getmNoJoinCount() > 0) {
                mTvNoJoinCount.setText("" + msg.getmNoJoinCount());
                tvNewTask.setVisibility(View.VISIBLE);
            } else {
                mTvNoJoinCount.setText("0");
                tvNewTask.setVisibility(View.GONE);
            }
        } else if (msg.getAction() == 25942) {
            MissionJoinRecord missionJoinRecord = msg.getMissionJoinRecord();
            mMissionRV.setVisibility(View.VISIBLE);
            linMissionNull.setVisibility(View.GONE);

            mDatas.add(0, missionJoinRecord);
            mAdapter.notifyDataSetChanged();
            queryMissionFinishedCount();
        } else if (msg.getAction() == 2184) {
            //已完成签到
            queryMainMission();//显示的任务列表更新
            queryCompleteMissionCount();
            DebugUtils.printLogE("ACTION_FINISHED_MISSION");
        } else if (msg.getAction() == 34953) {
            queryMainMission();
            DebugUtils.printLogE("任务列表刷新成功");
        }
    }

    //接受用户信息广播
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserMsg(MsgUser msg) {
        // Action 295 shows the spinner and reloads everything; for users who are neither identity
        // 0 nor admin, initData stops the spinner again at once.
        if (msg.getmAction() == 295) {
            //发送请求
            swipeRefreshLayout.setRefreshing(true);
            initData();
        }
    }
}
