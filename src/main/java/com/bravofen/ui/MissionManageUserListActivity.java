/*
 * Shows one of several admin lists of mission participants, chosen by the integer "type" intent
 * extra: join records for a mission, sign-ins for a lesson, or users who did not sign in or who
 * missed an exam. onCreate builds the views, reads the type and creates the adapter. The first
 * global layout pass, and each pull-to-refresh, then calls initData, which sets up the header for
 * that type, reads the ids it needs from the intent and loads page 0 through getData. The join and
 * sign lists are paged with isNext and mCurrentPage: scrolling to the bottom calls loadNextPage,
 * which asks for mCurrentPage + 1 and appends the result to the list held by the adapter. A click
 * on the notify label posts an EventBus message that this same activity receives in getMsg.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.MissionUserRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.FullyLinearLayoutManager;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.ListeningScrollView;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgAdmin;
import com.bravofen.service.AdminService;
import com.bravofen.service.BaseService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MissionManageUserListActivity extends BaseActivity {
    /**
     * Values of the "type" intent extra. Each one selects a header setup in initData and a loader
     * in getData; any other value, including the default 0, sets up no view and loads nothing.
     */
    public static final int TYPE_NO_SING_USERS = 111;
    public static final int TYPE_SING_USERS = 333;
    public static final int TYPE_NO_EXAM_USERS = 444;
    public static final int TYPE_EXAM_USERS = 555;
    public static final int TYPE_CLASSMATE_USERS = 1110;
    /**
     * Used as the query limit and as the skip step, so page 2 skips 50 rows. A page shorter than
     * this is taken as the last one.
     */
    private final static int PAGE_SIZE = 25;
    private int type;
    private String missionId;
    private String missionLessonId;
    /**
     * These lists gather results across pages; the first-page branch of each paged loader clears
     * its list when page 0 succeeds.
     */
    private ArrayList<MissionJoinRecord> missionJoinRecords = new ArrayList<>();
    private ArrayList<MLUser> users = new ArrayList<>();
    private List<MissionLessonSign> lessonSigns = new ArrayList<>();
    private MissionUserRVAdapter missionUserRVAdapter;
    /**
     * Set to true only after a full page arrives or a later page fails; loadNextPage requests more
     * only while it is true.
     */
    private boolean isNext;
    /**
     * Index of the last page that loaded successfully; the next request uses this value plus one.
     */
    private int mCurrentPage;
    private MyColorSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvUser;
    private TextView tvCount, tvSignCount, tvTag, tvNotifyNoJoinMember;
    private HeaderLayout headerLayout;
    private Mission mission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_manage_user_list);
        initView();
        // Must run after initView because it attaches the adapter to rvUser. Data is not loaded
        // here; the first load waits for the layout listener.
        getIntentData();
        // Paired with unregister in onDestroy; getMsg only receives events while registered.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        headerLayout = (HeaderLayout) findViewById(R.id.header);
        tvCount = (TextView) findViewById(R.id.tvCount);
        tvSignCount = (TextView) findViewById(R.id.tvSignCount);
        tvTag = (TextView) findViewById(R.id.tvTag);
        tvNotifyNoJoinMember = (TextView) findViewById(R.id.tvNotifyNoJoinMember);
        rvUser = (RecyclerView) findViewById(R.id.rvUser);
        FullyLinearLayoutManager linearLayoutManager = new FullyLinearLayoutManager(this);
        rvUser.setLayoutManager(linearLayoutManager);
        // With nested scrolling off, the list does not consume scroll itself, and paging is driven
        // by the ListeningScrollView listener set up below.
        rvUser.setNestedScrollingEnabled(false);

        tvNotifyNoJoinMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMsg in this activity handles this event on the main thread under action 1619.
                EventBus.getDefault().post(new MsgAdmin(1619));
            }
        });
        swipeRefreshLayout = (MyColorSwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads from page 0 through initData, which also reads the intent
                // extras again.
                initData();
            }
        });
        swipeRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the initial load runs once rather than on
                // every later layout pass.
                swipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                swipeRefreshLayout.setRefreshing(true);
                initData();
            }
        });

        final ListeningScrollView scrollView = (ListeningScrollView) findViewById(R.id.scrollView);
        scrollView.scrollTo(0, 0);
        scrollView.setScrollViewListener(new ListeningScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy, int computeVerticalScrollRange) {
                // The bottom is reached when visible height plus scroll offset reaches the content
                // range. For example, with height 800, y 1200 and range 2000, 2000 ≥ 2000 triggers
                // a load. This fires on every scroll event at the bottom, and isNext stops repeat
                // requests.
                if (scrollView.getHeight() + y >= computeVerticalScrollRange) {
                    loadNextPage();
                }
            }
        });
    }

    private void getIntentData() {
        // A missing extra gives 0, which matches no TYPE_ constant.
        type = getIntent().getIntExtra("type", 0);
        // The adapter is given the type so it can render rows for this kind of list.
        missionUserRVAdapter = new MissionUserRVAdapter(type);
        rvUser.setAdapter(missionUserRVAdapter);
    }

    private void initData() {
        // Each type reads only the extras its loader uses: missionLessonId for the lesson lists,
        // missionId as well for the no-sign list, and the parcelled Mission for the classmate
        // list.
        switch (type) {
            case TYPE_EXAM_USERS:
                setExamView();
                missionLessonId = getIntent().getStringExtra("missionLessonId");
                break;
            case TYPE_NO_EXAM_USERS:
                setNoExamView();
                missionLessonId = getIntent().getStringExtra("missionLessonId");
                break;
            case TYPE_NO_SING_USERS:
                setNoSignView();
                missionId = getIntent().getStringExtra("missionId");
                missionLessonId = getIntent().getStringExtra("missionLessonId");
                break;
            case TYPE_SING_USERS:
                setSignView();
                missionLessonId = getIntent().getStringExtra("missionLessonId");
                break;
            case TYPE_CLASSMATE_USERS:
                setMissionJoinView();
                mission = getIntent().getParcelableExtra("mission");
                break;
            default:
                break;
        }
        // Always starts from page 0, so a successful load replaces the accumulated list instead of
        // appending.
        getData(0);
    }


    private void getData(int page) {
        // The spinner is turned on here, and the loader callbacks turn it off.
        swipeRefreshLayout.setRefreshing(true);
        switch (type) {
            case TYPE_EXAM_USERS:
                setExamData(page);
                break;
            case TYPE_NO_EXAM_USERS:
                setNoExamData(page);
                break;
            case TYPE_NO_SING_USERS:
                setNoSignData( page);
                break;
            case TYPE_SING_USERS:
                setSignData(page);
                break;
            case TYPE_CLASSMATE_USERS:
                setMissionJoinUserData(page);
                break;
            default:
                break;
        }
    }

    private void setMissionJoinView() {
        findViewById(R.id.layoutClassMate).setVisibility(View.VISIBLE);
        headerLayout.setMiddleText("学员录");
    }

    private void loadNextPage() {
        // Without isNext no request is made, either at the last page or while a page is still
        // loading.
        if (!isNext) {
            if (swipeRefreshLayout.isRefreshing() && ToolKits.isAllowClick()) {
            }
        } else {
            // isNext is cleared first so the next page is requested only once
            isNext = false;
            swipeRefreshLayout.setRefreshing(true);
            getData(mCurrentPage + 1);
        }
    }

    private void setMissionJoinUserData(final int page) {
        // The summary counts are fetched only with the first page, so paging does not repeat them.
        if (page == 0) {
            setMissionJoinUserCountData();
        }
        AVQuery<MissionJoinRecord> missionJoinRecord = new AVQuery<>("MissionJoinRecord");
        missionJoinRecord.whereEqualTo("belongToMission", mission);
        // Including the user and the user's department pointer lets each row show them without
        // extra queries; selectKeys limits the fetched fields to these.
        missionJoinRecord.include("user");
        missionJoinRecord.include("user." + MLUser.BELONG_TO_DEPARTMENT);
        missionJoinRecord.selectKeys(Arrays.asList("user", "joinName", "isJoin", "phone", "user." + MLUser.BELONG_TO_DEPARTMENT));
        // Records are sorted by isJoin ascending, then by most recently updated. The skip-based
        // paging relies on this order staying the same between requests.
        missionJoinRecord.addAscendingOrder("isJoin");
        missionJoinRecord.addDescendingOrder("updatedAt");
        missionJoinRecord.limit(PAGE_SIZE);
        // For example, page 3 skips 75 records and returns up to 25.
        missionJoinRecord.skip(page * PAGE_SIZE);
        missionJoinRecord.findInBackground(new FindCallback<MissionJoinRecord>() {
            @Override
            public void done(List<MissionJoinRecord> missionJoinRecords, AVException e) {
                // The spinner is cleared whether the query succeeds or fails.
                swipeRefreshLayout.setRefreshing(false);
                if (e == null) {
                    DebugUtils.printLogE("setMissionJoinUserData", page + "页查到学员  " + missionJoinRecords.size());
                    // Page 0 replaces the accumulated records; later pages append to them.
                    if (page == 0)
                        MissionManageUserListActivity.this.missionJoinRecords.clear();
                    // A full page of 25 leaves paging open, while 24 ends it. When the last page
                    // holds exactly 25, one more request comes back empty and then closes paging.
                    if (missionJoinRecords.size() < PAGE_SIZE) {
                        isNext = false;
                    } else {
                        isNext = true;
                    }
                    // On failure a later page reopens paging, so scrolling sends it again.
                    mCurrentPage = page;
                    MissionManageUserListActivity.this.missionJoinRecords.addAll(missionJoinRecords);
                    // The adapter always receives the whole accumulated list, not only the new
                    // page.
                    missionUserRVAdapter.setMissionJoinRecords(MissionManageUserListActivity.this
                            .missionJoinRecords);
                    missionUserRVAdapter.notifyDataSetChanged();
                } else {
                    // A failure on page 0 leaves isNext as it was.
                    if (page > 0)
                        isNext = true;
                    DebugUtils.printLogE("ddddddddd  " + e.getCode() + e.getMessage());
                    showNetExceptionToast();
                }
            }
        });
    }

    private void setMissionJoinUserCountData() {
        // The total count comes first. The joined count (isJoin == 1) runs only after the total
        // succeeds, so the nested callback can use count. If the first count fails, nothing is
        // shown.
        AVQuery<MissionJoinRecord> allRecord = new AVQuery<>("MissionJoinRecord");
        allRecord.whereEqualTo("belongToMission", mission);
        allRecord.countInBackground(new CountCallback() {
            @Override
            public void done(final int count, AVException e) {
                if (e == null) {
                    AVQuery<MissionJoinRecord> joinRecord = new AVQuery<>("MissionJoinRecord");
                    joinRecord.whereEqualTo("belongToMission", mission);
                    joinRecord.whereEqualTo("isJoin", 1);
                    joinRecord.countInBackground(new CountCallback() {
                        @Override
                        public void done(int i, AVException e) {
                            if (e != null) {
                                showNetExceptionToast();
                                return;
                            }
                            // For example, 40 invited and 31 joined shows 9 not joined, and the
                            // notify label becomes visible.
                            tvCount.setText(String.format("学员统计：已邀请%d人，其中%d人已参加，%d人未参加", count, i, count - i));
                            if (count - i > 0)
                                tvNotifyNoJoinMember.setVisibility(View.VISIBLE);
                            else
                                tvNotifyNoJoinMember.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    private void setSignView() {
        headerLayout.setMiddleText("签到表");
        findViewById(R.id.layoutSign).setVisibility(View.VISIBLE);

    }

    private void setSignData(final int page) {
        if (page == 0) {
            AVQuery<MissionLessonSign> lessonSignAVQuery = new AVQuery<>("MissionLessonSign");
            // A MissionLesson holding only the objectId serves as the pointer value in the query.
            MissionLesson missionLesson = new MissionLesson();
            missionLesson.setObjectId(missionLessonId);
            lessonSignAVQuery.whereEqualTo("belongToMissionLesson", missionLesson);
            lessonSignAVQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, AVException e) {
                    // The label shows the total number of sign records for the lesson, independent
                    // of the pages loaded.
                    if (e == null)
                        tvSignCount.setText("" + i);
                }
            });
        }
        // AdminService fetches one page of sign records, using the same page index and size as the
        // join-record query.
        AdminService.getSignList(missionLessonId, page, PAGE_SIZE, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object objects) {
                swipeRefreshLayout.setRefreshing(false);
                List<MissionLessonSign> list = (List<MissionLessonSign>) objects;
                if (page == 0)
                    lessonSigns.clear();
                // Uses the same rule as the join records: only a full page keeps paging open.
                isNext = list.size() >= PAGE_SIZE;
                mCurrentPage = page;
                lessonSigns.addAll(list);
                missionUserRVAdapter.setMissionLessonSigns(lessonSigns);
                missionUserRVAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg) {
                if (page > 0)
                    isNext = true;
                showNetExceptionToast();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void setNoSignView() {
        headerLayout.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        headerLayout.setRightContentShow(View.GONE);
        headerLayout.setMiddleText("未签到学员");
    }

    private void setNoSignData(final int page) {
        // This list is not paged: page is unused and isNext is never set here, so scrolling to the
        // bottom requests nothing more.
        AdminService.getNoSignList(missionId, missionLessonId, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object objects) {
                JSONObject jsonobject = (JSONObject) objects;
                // The parsed result goes into the shared users list, which is then handed to the
                // adapter.
                AdminService.parseNoSignJson(jsonobject, users);
                missionUserRVAdapter.setUsers(users);
                missionUserRVAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFail(String msg) {
                showNetExceptionToast();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    private void setNoExamView() {
        headerLayout.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        headerLayout.setMiddleText("缺考学员");
        headerLayout.setRightContentShow(View.GONE);
    }

    private void setNoExamData(int page) {
        // Like the no-sign list, this loads everything in one request and ignores page.
        AdminService.getNoExamUsers(missionLessonId, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object objects) {
                JSONObject jsonobject = (JSONObject) objects;
                AdminService.parseNoExamJson(jsonobject, users);
                missionUserRVAdapter.setUsers(users);
                missionUserRVAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFail(String msg) {
                showNetExceptionToast();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    private void setExamView() {
        headerLayout.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
    }

    private void setExamData(int page) {
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMsg(MsgAdmin msgAdmin){
        switch (msgAdmin.getAction()){
            case 1619:
                // mission is set in initData only for TYPE_CLASSMATE_USERS, and its objectId
                // identifies the mission whose users are notified.
                AdminService.notifyNoJoinUser(this,mission.getObjectId(),msgAdmin.getPhones());
                break;
            default:
                break;
        }
    }
}
