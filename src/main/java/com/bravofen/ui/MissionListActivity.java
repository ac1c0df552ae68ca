/*
 * Shows a list of mission join records for a mission type taken from the launching intent, and
 * keeps that list in step with the server. onCreate registers with EventBus and reads the type
 * before building views, so initView and every load see it. The first global layout starts the
 * first load, and pull-to-refresh repeats it. initData picks a source by type and user identity: a
 * join-record query, a cloud function, an admin mission query, or the paged company mission query
 * used for type 999999. The result paths clear or extend mDatas, the list shared with the adapter,
 * and toggle the empty layout. For type 11111, EventBus messages remove rows and can open the
 * detail screen.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.bravofen.R;
import com.bravofen.adapter.MissionRVAdapter;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Company;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.message.MsgMission;
import com.bravofen.service.MissionService;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MissionListActivity extends Activity {
    /**
     * Rows requested per page by getMissionListData. The skip for page n is n * PAGE_SIZE, so page
     * 2 skips 16 rows. A page shorter than this marks the end of the list.
     */
    private static final int PAGE_SIZE = 8;

    private HeaderLayout mHeader;
    private RecyclerView mMissionRV;
    private LinearLayout layoutNull; // 空布局

    private MissionRVAdapter mAdapter;
    /**
     * Handed to the adapter at construction. Loads change this list in place and then notify the
     * adapter.
     */
    private ArrayList<MissionJoinRecord> mDatas = new ArrayList<>();
    private int type; // 列表类型
    private MyColorSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Zero-based index of the last page that loaded successfully; loadNextPage asks for the page
     * after it.
     */
    private int mCurrentPage; // 已获取到的最大页数
    /**
     * Set false when a page comes back shorter than PAGE_SIZE. loadNextPage also sets it false
     * while a request is in flight, so further scroll-end events start no new loads.
     */
    private boolean isNext = true; // 是否还有下一页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_mission);
        // Registering here and unregistering in onDestroy limits getMissionMsg to the activity's
        // lifetime.
        EventBus.getDefault().register(this);
        // The type has to be read before initView, because the header title and the adapter both
        // take it.
        getIntentData();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // If the extra is absent, the type falls back to 22222. That value is neither 999999,
        // 11111 nor 33333, so for identity 0 it goes down the plain join-record query path in
        // initData.
        type = intent.getIntExtra("missiontype", 22222);
    }

    private void initView() {
        mHeader = (HeaderLayout) findViewById(R.id.header);
        mHeader.setMiddleText(MissionService.getTypeNName(type));
        layoutNull = (LinearLayout) findViewById(R.id.layoutNull);

        mMissionRV = (RecyclerView) findViewById(R.id.rvMission);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mMissionRV.setLayoutManager(linearLayoutManager);

        // The adapter receives the same mDatas instance and the type, which is used together with
        // the boolean flag.
        mAdapter = new MissionRVAdapter(mDatas, true, type);

        mMissionRV.setAdapter(mAdapter);

        mSwipeRefreshLayout = (MyColorSwipeRefreshLayout) findViewById(R.id.srl);

        // Pull-to-refresh reloads from the start; for type 999999 that means page 0.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

        // The first load waits until the first layout pass, so the refresh view has been measured
        // when setRefreshing(true) is called.
        mSwipeRefreshLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so this initial load runs
                        // only once.
                        mSwipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mSwipeRefreshLayout.setRefreshing(true);
                        initData();
                    }
                });

        // Paging is used only for type 999999. When scrolling stops with the last adapter item
        // visible, the next page loads. For example, with 8 items and last visible position 7, 7 +
        // 1 == 8 triggers a load.
        mMissionRV.setOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && (lastVisibleItem + 1) == mAdapter
                        .getItemCount() && type == 999999) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The position is captured on every scroll because onScrollStateChanged receives
                // no position of its own.
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void initData() {
        // Route: type 999999 goes to getMissionListData(0). Otherwise identity 0 uses a
        // join-record query or a cloud function, admins use a mission query, and any other user
        // only has the spinner stopped.
        if (type != 999999) {
            if (MLContext.getIdentify() == 0) {
                String fuction = "";
                Map<String, Object> params = new HashMap<>();

                if (type != 11111
                        && type != 33333) {
                    // Includes the mission together with its user and its company, so each record
                    // arrives with those objects filled in.
                    AVQuery<MissionJoinRecord> missionQuery = MissionService.getMissionQuery(type);
                    missionQuery.include("belongToMission");
                    missionQuery.include("belongToMission.user");
                    missionQuery.include("belongToMission.company");
                    missionQuery.findInBackground(new FindCallback<MissionJoinRecord>() {
                        @Override
                        public void done(List<MissionJoinRecord> list, AVException e) {
                            // Stopped before the result is checked, so the spinner stops on
                            // success and on error alike.
                            mSwipeRefreshLayout.setRefreshing(false);
                            if (e != null) {
                                // On error the empty layout is shown, but rows from earlier loads
                                // stay in mDatas.
                                layoutNull.setVisibility(View.VISIBLE);
                                DebugUtils.printLogE("参加任务",
                                        e.getCode() + e.getMessage());
                            } else {
                                DebugUtils.printLogE("参加任务", list == null ? "没有查到数据" : list
                                        .size() + "条参加课程");
                                if (list.size() > 0) {
                                    layoutNull.setVisibility(View.GONE);
                                    // A non-empty result replaces the rows. An empty result
                                    // clears the rows and shows the empty layout.
                                    mDatas.clear();
                                    mDatas.addAll(list);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    mDatas.clear();
                                    mAdapter.notifyDataSetChanged();
                                    layoutNull.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                } else { // 通过云函数获取任务
                    // Types 11111 and 33333 call different cloud functions. Only 11111 also sends
                    // the current user's notify phone; both send userId.
                    if (type == 11111) { // 待习课程
                        fuction = "getWaitingMission";
                        params.put("phone", UserService.getCurrentUser().getNotifyPhone());
                    } else if (type == 33333) { // 已完成课程
                        fuction = "getFinishedMission";
                    }
                    params.put("userId", UserService.getCurrentUserId());
                    AVCloud.rpcFunctionInBackground(fuction, params, new
                            FunctionCallback<HashMap<String, Object>>() {
                                @Override
                                public void done(HashMap<String, Object> result,
                                                 AVException e) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    if (e == null) {
                                        DebugUtils.printLogE("getFinishedMission:" + result
                                                .toString());
                                        List<MissionJoinRecord> missionJoinRecords
                                                = (List<MissionJoinRecord>) result
                                                .get("missionRecords");
                                        DebugUtils.printLogE("getFinishedMission count:" +
                                                missionJoinRecords.size());
                                        DebugUtils.printLogE("参加任务", missionJoinRecords == null
                                                ? "没有查到数据" : missionJoinRecords.size() + "条参加课程");
                                        if (missionJoinRecords.size() > 0) {
                                            layoutNull.setVisibility(View.GONE);
                                            mDatas.clear();
                                            mDatas.addAll(missionJoinRecords);
                                            mAdapter.notifyDataSetChanged();
                                        } else {
                                            mDatas.clear();
                                            mAdapter.notifyDataSetChanged();
                                            layoutNull.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        layoutNull.setVisibility(View.VISIBLE);
                                        DebugUtils.printLogE("getIngMission error", e
                                                .getMessage());
                                    }
                                }
                            });
                }
            } else if (UserService.isAdmin()) {
                Company company = new Company();
                company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
                // Admin path: the missions of this type are fetched directly, not their join
                // records.
                AVQuery<Mission> query = MissionService.getMission(type);
                query.findInBackground(new FindCallback<Mission>() {
                    @Override
                    public void done(List<Mission> list, AVException e) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (e == null) {
                            mDatas.clear();
                            if (list.size() <= 0) {
                                // An empty result hides the RecyclerView as well. The non-empty
                                // branch makes it visible again, so a later refresh restores it.
                                mMissionRV.setVisibility(View.GONE);
                                layoutNull.setVisibility(View.VISIBLE);
                            } else {
                                for (Mission mission : list) {
                                    // Every mission gets the current user's cached company before
                                    // it is wrapped.
                                    mission.setCompany(MLCache.getMyCompany());
                                    // Wrapping each Mission in an otherwise empty
                                    // MissionJoinRecord lets the same adapter, typed on join
                                    // records, show plain missions.
                                    MissionJoinRecord missionJoinRecord = new MissionJoinRecord();
                                    missionJoinRecord.setMission(mission);
                                    mDatas.add(missionJoinRecord);
                                }
                                mAdapter.notifyDataSetChanged();
                                mMissionRV.setVisibility(View.VISIBLE);
                                layoutNull.setVisibility(View.GONE);
                            }
                        } else {
                            // On error the rows and the view visibilities are left as they were.
                            ToolKits.toast(MissionListActivity.this, "网络错误");
                        }
                    }
                });
            } else {
                // For a user who is neither identity 0 nor admin nothing is fetched; only the
                // spinner started by the caller is stopped.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } else {
            getMissionListData(0);
        }


    }

    /**
     * 获取任务信息
     *
     * @param page 从第几页开始获取
     */
    private void getMissionListData(final int page) {
        DebugUtils.printLogE("getMissionListData");
        Company company = new Company();
        // The filter is a Company pointer built only from the cached company's objectId. Results
        // include user and company and are sorted newest update first.
        company.setObjectId(MLCache.getMyCompany().getObjectId());
        AVQuery<Mission> query = new AVQuery<>("Mission");
        query.whereEqualTo("company", company);
        query.include("user");
        query.include("company");
        query.setLimit(PAGE_SIZE);
        // For example, page 0 skips 0 rows and page 3 skips 24.
        query.setSkip(page * PAGE_SIZE);
        query.orderByDescending("updatedAt");
        query.findInBackground(new FindCallback<Mission>() {
            @Override
            public void done(List<Mission> list, AVException e) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (e == null) {
                    // Page 0 replaces the list; later pages append to it.
                    if (page == 0) {
                        mDatas.clear();
                    }
                    // A full page of 8 keeps isNext true, and 5 rows set it false. If the last
                    // page is exactly full, the next request returns 0 rows and then clears the
                    // flag.
                    if (list.size() < PAGE_SIZE) { //不足PAGESIZE没有下一页
                        isNext = false;
                    } else {
                        isNext = true;
                    }
                    // The empty layout appears only when the first page is empty. An empty later
                    // page keeps the existing rows visible.
                    if (page == 0 && list.size() == 0) {
                        layoutNull.setVisibility(View.VISIBLE);
                    } else {
                        layoutNull.setVisibility(View.GONE);
                    }
                    DebugUtils.printLogE("getMissionListData size:" + list.size());
                    // Recorded only on success, so after a failure the same page index is
                    // requested again.
                    mCurrentPage = page;
                    for (Mission mission : list) {
                        MissionJoinRecord missionJoinRecord = new MissionJoinRecord();
                        missionJoinRecord.setMission(mission);
                        mDatas.add(missionJoinRecord);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Restores the flag that loadNextPage cleared, so the next scroll to the end
                    // can retry the failed page. A failure on page 0 leaves isNext unchanged.
                    if (page > 0) {
                        isNext = true;
                    }
                    ToolKits.toast(MissionListActivity.this, "网络错误");
                }
            }
        });
    }

    private void loadNextPage() {
        // Cleared before the request is sent; the callback sets it again once the page size is
        // known.
        if (isNext) {
            // Cleared before the request so repeated idle scroll events can't fetch the same page
            // twice; the callback sets it again.
            isNext = false;
            mSwipeRefreshLayout.setRefreshing(true);
            getMissionListData(mCurrentPage + 1);
        } else {
            if (mSwipeRefreshLayout.isRefreshing() && ToolKits.isAllowClick()) {

            } else {
                // The "no more data" toast appears only once more than one page is loaded, and
                // only when ToolKits.isAllowClick() permits it.
                if (mDatas.size() > PAGE_SIZE && ToolKits.isAllowClick()) {
                    DebugUtils.showToastShort(this, getResources().getString(R.string
                            .not_more_data));
                }
            }
        }
    }


    /**
     * 更新任务列表
     *
     * @param missionJoinRecord
     */
    private void updateMissionList(MissionJoinRecord missionJoinRecord) {
        // The index is taken before removal because notifyItemRemoved needs the old position.
        // Matching uses MissionJoinRecord equality, and a record not in the list is ignored.
        int index = mDatas.indexOf(missionJoinRecord);
        if (index >= 0) {
            mDatas.remove(missionJoinRecord);
            mAdapter.notifyItemRemoved(index);
            // Posts action 101 with the remaining row count. This activity also receives that
            // event, but neither branch of getMissionMsg handles 101.
            EventBus.getDefault().post(new MsgMission(101, mDatas.size
                    ()));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMissionMsg(MsgMission message) {
        // Only lists of type 11111 react. Action 26758 just removes the record. Action 25942
        // removes it, posts the record as sticky action 2457 and opens MissionDetailedActivity.
        switch (type) {
            case 11111:
                if (message.getAction() == 26758) {
                    MissionJoinRecord missionJoinRecord = message.getMissionJoinRecord();
                    updateMissionList(missionJoinRecord);

                } else if (message.getAction() == 25942) {
                    MissionJoinRecord missionJoinRecord = message.getMissionJoinRecord();
                    updateMissionList(missionJoinRecord);
                    MsgMission msgMission = new MsgMission(2457);
                    msgMission.setMissionJoinRecord(missionJoinRecord);
                    // A sticky post stays available to subscribers that register later, such as a
                    // screen started afterwards.
                    EventBus.getDefault().postSticky(msgMission);
                    Intent intent = new Intent(this, MissionDetailedActivity.class);
                    startActivity(intent);
                    // Closes this list when that removal left it empty.
                    if (mDatas.size() == 0) {
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }


}
