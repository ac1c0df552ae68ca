/*
 * Shows a company's profile page. It loads the Company record and its founder from the AVOS cloud
 * backend, then fills the header, the follower, followee and open-course counts, and a paged list
 * of missions that have not yet ended. onCreate reads the company id and builds the views. The
 * first layout pass then starts initData, and its callback stores the company and starts the
 * mission, count and follow-state queries. Follow state is kept in isFollowed and isUserFollowMe
 * and in the app-wide MLApplication.followList. Paging state in mCurrentPage, isNext and mDatas is
 * shared by getMissionListData and loadNextPage, which scrolling triggers.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravofen.R;
import com.bravofen.adapter.MissionRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.ListeningScrollView;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Company;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.service.UserService;
import com.bravofen.util.BlurUtil;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the follow button and the three counter layouts that initView
 * registers.
 */
public class CompanyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "companyId" intent extra. It must be present, because initView calls equals on
     * it whenever the user has a cached company.
     */
    private String companyId;
    private TextView tvCompanyName;
    private TextView tvFollower;
    private TextView tvFollow;
    private TextView tvOpenCourse;
    private TextView tvIsFollow;
    private TextView tvIsIndentify;
    private LinearLayout llFollow;
    private CircleImageView ivCompanyAvatar;
    private ListeningScrollView mScrollView;
    private ImageView ivCompanyBg;
    private ImageView imgIsFollow;
    private RecyclerView mMissionRV;
    private MissionRVAdapter mAdapter;
    /**
     * Null until initData's query succeeds. onClick refuses every tap until this is set.
     */
    private Company company;
    private LinearLayout layoutNull;
    /**
     * The adapter is given this same list, so it is changed in place and then notifyDataSetChanged
     * is called. Each entry wraps one Mission in a MissionJoinRecord that has only its mission
     * set.
     */
    private ArrayList<MissionJoinRecord> mDatas = new ArrayList<>();
    /**
     * Page n skips n*8 rows, so page 2 asks for rows 16 to 23.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Index of the last page that loaded successfully. loadNextPage requests mCurrentPage + 1.
     */
    private int mCurrentPage;
    /**
     * True when the last page came back full, so more rows may exist. loadNextPage also sets it to
     * false while a request is in flight, so repeated scroll events do not send duplicate page
     * requests.
     */
    private boolean isNext = true;

    /**
     * -1 means unknown, before setIsFollowUser has run; 0 means not following; 1 means following.
     * The follow button does nothing while the value is -1.
     */
    private int isFollowed = -1;
    /**
     * Set from the _Follower query in initData and used only to choose between the mutual-follow
     * label and the plain followed label.
     */
    private boolean isUserFollowMe = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_company);
        // Must run before initView, because initView reads companyId when it builds the adapter.
        getIntentData();
        initView();

    }

    /**
     * Fetches the company by id and includes the founder pointer so the founder's fields are
     * loaded. The spinner is stopped on every outcome. On an error or a null result nothing else
     * changes, and the views keep their previous contents.
     */
    private void initData() {
        AVQuery<Company> avQuery = new AVQuery<>("Company");
        avQuery.include(Company.FOUNDER);
        avQuery.getInBackground(companyId, new GetCallback<Company>() {
            @Override
            public void done(Company company, AVException e) {
                swipeRefreshLayout.setRefreshing(false);
                if (e == null && company != null) {
                    // The header background comes from the founder's background image. The shade
                    // overlay ivYinying is shown only in that case, and a bundled default image is
                    // used otherwise.
                    if (company.getFounder().getBackground() != null) {
                        findViewById(R.id.ivYinying).setVisibility(View.VISIBLE);
                        UserService.displayOptionsBigImage(company.getFounder().getBackground().getUrl(), ivCompanyBg, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                // Replaces the image view's drawable with a blurred copy of the
                                // downloaded bitmap, passing 8 as the blur argument.
                                ivCompanyBg.setImageDrawable(new BitmapDrawable(BlurUtil.fastblur(CompanyActivity.this, bitmap, 8)));
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    } else {
                        ivCompanyBg.setImageResource(R.drawable.bg_default_company);
                    }
                    tvCompanyName.setText(company.getCompanyName());
                    if (company.getAvatar() != null) {
                        // Requests a 100x100 thumbnail of the avatar rather than the full image.
                        UserService.displayOptionsBigImage(company.getAvatar().getThumbnailUrl(false, 100, 100), ivCompanyAvatar);
                        DebugUtils.printLogE("company avatar:" + company.getAvatar().getUrl());
                    } else {
                        DebugUtils.printLogE("company avatar is nullll:");
                    }
                    if (company.getIsAuthenticate() == 1) {
                        tvIsIndentify.setVisibility(View.GONE);
                    } else {
                        tvIsIndentify.setVisibility(View.GONE);
                    }

                    // Hides the follow button whenever the cached own company's founder is the
                    // current user. It compares the cached company, not this page's company.
                    if (MLCache.getMyCompany() != null && MLCache.getMyCompany().getFounder().getObjectId().equals(UserService.getCurrentUserId())) {
                        llFollow.setVisibility(View.GONE);
                    } else {
                        llFollow.setVisibility(View.VISIBLE);
                    }
                    // When the page shows the user's own company, the freshly loaded object
                    // replaces the copies held by the current user and MLApplication.
                    if (MLCache.getMyCompany() != null && MLCache.getMyCompany().getObjectId().equals(companyId)) {//更新用户和公司信息
                        UserService.getCurrentUser().setCompany(company);
                        MLApplication.company = company;
                    }

                    // Pointers are built from bare object ids, so no fetch is needed. A match
                    // means a _Follower row exists with the current user as user and the founder
                    // as follower, which sets isUserFollowMe.
                    AVQuery<MLUser> followerQuery = new AVQuery<MLUser>("_Follower");
                    MLUser curUser = new MLUser();
                    curUser.setObjectId(UserService.getCurrentUserId());
                    MLUser companyUser = new MLUser();
                    companyUser.setObjectId(company.getFounder().getObjectId());
                    followerQuery.whereEqualTo("user", curUser);
                    followerQuery.whereEqualTo("follower", companyUser);
                    followerQuery.findInBackground(new FindCallback<MLUser>() {
                        @Override
                        public void done(List<MLUser> avObjects, AVException avException) {
                            if (avException == null) {
                                if (avObjects.size() > 0) {
                                    isUserFollowMe = true;
                                } else {
                                    isUserFollowMe = false;
                                }
                                //获取当前用户的关注列表
                                if (MLApplication.isLoadFollow) {
                                    setIsFollowUser();
                                } else {
                                    UserService.getCurrentUser();
                                    AVQuery<MLUser> avQuery = MLUser.followeeQuery(UserService.getCurrentUserId(), MLUser.class);
                                    avQuery.include("followee");
                                    avQuery.findInBackground(new FindCallback<MLUser>() {
                                        @Override
                                        public void done(List<MLUser> avObjects, AVException avException) {
                                            if (avException == null) {
                                                MLApplication.isLoadFollow = true;
                                                if (avObjects.size() != 0) {
                                                    MLApplication.followList = avObjects;
                                                }
                                                setIsFollowUser();
                                            }
                                        }
                                    });
                                }
                            } else {
                                ToolKits.toast(CompanyActivity.this, "网络错误");
                            }
                        }
                    });
                    // Must be assigned before getMissionListData and the lesson counts, because
                    // their queries filter on this field. Assigning it also unlocks onClick.
                    CompanyActivity.this.company = company;
                    // Page 0 replaces the list, so a pull-to-refresh reloads missions from the
                    // start.
                    getMissionListData(0);
                    // getFolloweeInfo declares AVException, so the three count requests share this
                    // catch, and a throw skips any request not yet issued.
                    try {
                        getFolloweeInfo(company.getFounder());
                        getOpenLesson(company.getFounder());
                        getOpenLesson();
                    } catch (AVException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Fetches one page of missions for the loaded company whose endTime is now or later, newest
     * update first, with the user and company pointers included. The callback merges the page into
     * mDatas and updates the paging flags.
     */
    private void getMissionListData(final int page) {
        AVQuery<Mission> avQuery = new AVQuery<Mission>("Mission");
        avQuery.whereEqualTo("company", company);
        avQuery.include("user");
        avQuery.include("company");
        avQuery.setLimit(PAGE_SIZE);
        avQuery.setSkip(page * PAGE_SIZE);
        avQuery.orderByDescending("updatedAt");
        avQuery.whereGreaterThanOrEqualTo("endTime", new Date());
        avQuery.findInBackground(new FindCallback<Mission>() {
            @Override
            public void done(List<Mission> avObjects, AVException e) {
                swipeRefreshLayout.setRefreshing(false);
                if (e == null) {
                    // The list is cleared only after a successful first page, so a failed refresh
                    // keeps the old rows.
                    if (page == 0) {
                        mDatas.clear();
                    }
                    // A short page marks the end. With 5 results, 5 < 8 sets isNext to false.
                    // Exactly 8 keeps it true, and if nothing follows, the next request returns 0
                    // rows and then clears it.
                    if (avObjects.size() < PAGE_SIZE) {
                        isNext = false;
                    } else {
                        isNext = true;
                    }
                    // The empty placeholder appears only when the first page has no rows. Later
                    // empty pages leave the list visible.
                    if (page == 0 && avObjects.size() == 0) {
                        layoutNull.setVisibility(View.VISIBLE);
                    } else {
                        layoutNull.setVisibility(View.GONE);
                    }
                    mCurrentPage = page;
                    for (Mission mission : avObjects) {
                        MissionJoinRecord missionJoinRecord = new MissionJoinRecord();
                        missionJoinRecord.setMission(mission);
                        mDatas.add(missionJoinRecord);
                    }

                    mAdapter.notifyDataSetChanged();
                } else if (page > 0) {
                    isNext = true;
                }
            }
        });
    }

    /**
     * Binds views and listeners. Loading starts only from the global-layout and refresh listeners
     * set at the end of this method.
     */
    private void initView() {
        ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
        llFollow = (LinearLayout) findViewById(R.id.llFollow);

        layoutNull = (LinearLayout) findViewById(R.id.layoutNull);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mScrollView = (ListeningScrollView) findViewById(R.id.scrollView);
        mScrollView.setScrollViewListener(new ListeningScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy, int computeVerticalScrollRange) {
                // Fires when the visible height plus the scroll offset reaches the content range.
                // For example, height 1000 plus y 1500 against range 2500 loads the next page.
                if (mScrollView.getHeight() + y >= computeVerticalScrollRange) {
                    loadNextPage();
                }
            }
        });
        ivCompanyAvatar = (CircleImageView) findViewById(R.id.ivCompanyAvatar);
        ivCompanyBg = (ImageView) findViewById(R.id.ivCompanyBg);
        tvCompanyName = (TextView) findViewById(R.id.tvCompanyName);
        tvFollower = (TextView) findViewById(R.id.tvFollower);
        tvIsIndentify = (TextView) findViewById(R.id.tvIsIndentify);
        tvIsFollow = (TextView) findViewById(R.id.ivIsFollow);
        imgIsFollow = (ImageView) findViewById(R.id.imgIsFollow);

        findViewById(R.id.layoutFollow).setOnClickListener(this);
        tvFollow = (TextView) findViewById(R.id.tvFollow);

        findViewById(R.id.layoutFollower).setOnClickListener(this);

        tvOpenCourse = (TextView) findViewById(R.id.tvOpenCourse);
        findViewById(R.id.layoutOpenCourse).setOnClickListener(this);

        llFollow.setOnClickListener(this);
        mMissionRV = (RecyclerView) findViewById(R.id.rvMission);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        mMissionRV.setLayoutManager(linearLayoutManager);
        // The second argument is true only when the user has a cached company whose id equals
        // companyId. The && short-circuits, so getCompany() is reached only when that cache is
        // non-null.
        mAdapter = new MissionRVAdapter(mDatas,
                MLCache.getMyCompany() != null && companyId.equals(UserService.getCurrentUser().getCompany().getObjectId()),
                666666);
        mMissionRV.setAdapter(mAdapter);
        // Lets the list scroll together with the outer ListeningScrollView, whose listener above
        // also triggers paging.
        mMissionRV.setNestedScrollingEnabled(false);

        mMissionRV.setOnScrollListener(new RecyclerView.OnScrollListener() {

            private int lastVisibleItem;

            @Override

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                // Loads more once scrolling stops with the last adapter item visible.
                // lastVisibleItem is updated in onScrolled below.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == mAdapter.getItemCount()) {
                    loadNextPage();
                }

            }

            @Override

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

            }

        });
        swipeRefreshLayout = (MyColorSwipeRefreshLayout) findViewById(R.id.srl);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        swipeRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first so that only the first layout pass shows the spinner and
                // loads data, and later layouts do not reload.
                swipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                swipeRefreshLayout.setRefreshing(true);
                initData();
            }
        });
    }

    /**
     * Assigned in initView and read by the query callbacks and loadNextPage to show or stop the
     * spinner.
     */
    private MyColorSwipeRefreshLayout swipeRefreshLayout;

    /**
     * When more pages may exist, clears isNext as an in-flight guard, shows the spinner and
     * requests the next page. Otherwise it may show a no-more-data toast when mDatas is shorter
     * than (mCurrentPage+1)*8. With mCurrentPage 1 and 13 rows, 13 < 16 allows the toast, while 16
     * rows suppresses it.
     */
    private void loadNextPage() {
        if (!isNext) {
            if (!swipeRefreshLayout.isRefreshing() || !ToolKits.isAllowClick()) {
                if (mDatas.size() < (mCurrentPage + 1) * PAGE_SIZE) {
                    if (ToolKits.isAllowClick())
                        DebugUtils.showToastShort(this, getResources().getString(R.string.not_more_data));
                }
            }
        } else {
            isNext = false;
            swipeRefreshLayout.setRefreshing(true);
            getMissionListData(mCurrentPage + 1);
        }
    }

    private void getIntentData() {
        // getStringExtra returns null when the extra is missing.
        companyId = getIntent().getStringExtra("companyId");
    }

    /**
     * Counts status-1 lessons that belong to the loaded company and shows the count. On an error
     * it leaves the text unchanged. initData calls this right after the overload below, and both
     * write tvOpenCourse.
     */
    private void getOpenLesson() {
        AVQuery<Lesson> avQuery = new AVQuery<Lesson>("Lesson");
        avQuery.whereEqualTo(Lesson.BELONG_TO_COMPANY, company);
        avQuery.whereEqualTo(Lesson.STATUS, 1);
        avQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e == null) {
                    tvOpenCourse.setText(i + "");
                    DebugUtils.printLogE("getOpenLesson", "size:" + i);
                }
            }
        });
    }

    /**
     * Starts the follower and followee counts for the given user as two independent background
     * queries. Each query shows "0" if its count fails.
     */
    private void getFolloweeInfo(MLUser mlUser) throws AVException {
        AVQuery<MLUser> followerQuery = mlUser.followerQuery(MLUser.class);


        AVQuery<MLUser> followeeQuery = mlUser.followeeQuery(MLUser.class);
        followerQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e == null) {
                    tvFollower.setText(i + "");
                } else {
                    tvFollower.setText("0");
                }
            }
        });
        followeeQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e == null) {
                    tvFollow.setText(i + "");
                } else {
                    tvFollow.setText("0");
                }
            }
        });
    }

    /**
     * Issues the same company-filtered lesson count as the no-argument version. On an error it
     * also sets the count to 0 and shows a network-error toast.
     */
    private void getOpenLesson(MLUser mlUser) {
        AVQuery<Lesson> avQuery = new AVQuery<Lesson>("Lesson");
        avQuery.whereEqualTo(Lesson.BELONG_TO_COMPANY, company);
        avQuery.whereEqualTo(Lesson.STATUS, 1);
        avQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e == null) {
                    tvOpenCourse.setText(i + "");
                    DebugUtils.printLogE("getOpenLesson", "size:" + i);
                } else {
                    tvOpenCourse.setText("0");
                    ToolKits.toast(CompanyActivity.this, "网络错误");
                }
            }
        });
    }

    /**
     * Matches the founder against the cached followee list with List.contains. It sets the label,
     * colour and icon, and records isFollowed as 1 or 0, which decides whether the next tap
     * follows or unfollows.
     */
    private void setIsFollowUser() {
        if (MLApplication.followList.contains(company.getFounder())) {//已经关注了
            tvIsFollow.setTextColor(getResources().getColor(R.color.text_999));

            if (isUserFollowMe) {//互相关注
                tvIsFollow.setText("互相关注");
                imgIsFollow.setImageResource(R.drawable.icon_follow_both);
            } else {
                tvIsFollow.setText("已关注");
                imgIsFollow.setImageResource(R.drawable.ic_yiguanzhu);
            }
            isFollowed = 1;
        } else {
            tvIsFollow.setText("关注");
            tvIsFollow.setTextColor(getResources().getColor(R.color.main_text_color_blue));
            imgIsFollow.setImageResource(R.drawable.ic_data_attention);
            isFollowed = 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch below reads company or its founder, so taps before the load finishes only
        // show a please-wait toast.
        if (company == null) {
            DebugUtils.showToastShort(this, "数据尚未加载完成，请稍后");
            return;
        }
        switch (v.getId()) {
            case R.id.llFollow: {
                // Follows the founder. On success it subscribes to the founder's channel, updates
                // the button as setIsFollowUser would, adds the founder to the shared followList
                // when that list exists, broadcasts a refresh action, and asks the sendSysMsg
                // cloud function to notify the founder.
                if (isFollowed == 0) {
                    showLoadingDialog();
                    UserService.getCurrentUser().followInBackground(company.getFounder().getObjectId(), null, new FollowCallback() {
                        @Override
                        public void done(AVObject avObject, AVException avException) {
                            cancelLoading();
                            if (avException == null) {
                                MLCache.initChannel(company.getFounder().getObjectId());
                                ToolKits.toast(CompanyActivity.this, "关注成功");
                                isFollowed = 1;
                                tvIsFollow.setTextColor(getResources().getColor(R.color.text_999));
                                if (isUserFollowMe) {
                                    tvIsFollow.setText("互相关注");
                                    imgIsFollow.setImageResource(R.drawable.icon_follow_both);
                                } else {
                                    tvIsFollow.setText("已关注");
                                    imgIsFollow.setImageResource(R.drawable.ic_yiguanzhu);
                                }
                                // The founder is added to the shared list in place, so other
                                // screens reading MLApplication.followList see the change. If the
                                // list was never loaded, this step is skipped.
                                List<MLUser> followList = MLApplication.followList;
                                if (followList != null) {
                                    followList.add(company.getFounder());
                                    MLApplication.followList = followList;
                                }
                                Intent intent = new Intent();
                                intent.setAction("action_like_people_refresh");
                                sendBroadcast(intent);
                                Map<String, Object> param = new HashMap<String, Object>();
                                param.put("touserId", company.getFounder().getObjectId());
                                param.put("from", "new_msg_notify");
                                param.put("msg", UserService.getCurrentUser().getNickname() + "关注了你");
                                // The result is ignored, so a failed notification does not affect
                                // the follow that already succeeded.
                                AVCloud.callFunctionInBackground("sendSysMsg", param, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object o, AVException e) {
                                    }
                                });
                            } else {
                                // 关注失败
                                ToolKits.toast(CompanyActivity.this, "请检查网络");
                            }
                        }
                    });
                } else if (isFollowed == 1) {
                    // Mirrors the follow path. The cached follow id is removed only when
                    // followList is non-null, because that call sits inside the same null check.
                    showLoadingDialog();
                    UserService.getCurrentUser().unfollowInBackground(company.getFounder().getObjectId(), new FollowCallback() {
                        @Override
                        public void done(AVObject avObject, AVException avException) {
                            cancelLoading();
                            if (avException == null) {
                                MLCache.cancleChannel(company.getFounder().getObjectId());
                                ToolKits.toast(CompanyActivity.this, "已取消关注");
                                isFollowed = 0;
                                tvIsFollow.setText("关注");
                                tvIsFollow.setTextColor(getResources().getColor(R.color.main_text_color_blue));
                                imgIsFollow.setImageResource(R.drawable.ic_data_attention);
                                List<MLUser> followList = MLApplication.followList;
                                if (followList != null) {
                                    followList.remove(company.getFounder());
                                    MLApplication.followList = followList;
                                    MLCache.removeFollowId(company.getFounder().getObjectId());
                                }
                                Intent intent = new Intent();
                                intent.setAction("action_like_people_refresh");
                                sendBroadcast(intent);
                            } else {
                                // 取消关注失败
                                ToolKits.toast(CompanyActivity.this, "请检查网络");
                            }
                        }
                    });
                }
            }
            break;
            // Opens the founder's followee list. isFans is false here and true for the follower
            // layout below.
            case R.id.layoutFollow:
                startActivity(new Intent(this, FollowerActivity.class).putExtra("isFans", false).putExtra("userId", company.getFounder().getObjectId()));
                break;
            case R.id.layoutFollower:
                startActivity(new Intent(this, FollowerActivity.class).putExtra("isFans", true).putExtra("userId", company.getFounder().getObjectId()));
                break;
            // Opens the course folder for this company, passing a title and the type value 7 with
            // the company id.
            case R.id.layoutOpenCourse:
                startActivity(new Intent(this, CourseFolderActivity.class).putExtra("title", "公开课").putExtra("type", 7).putExtra("companyId", company.getObjectId()));
                break;
        }
    }
}
