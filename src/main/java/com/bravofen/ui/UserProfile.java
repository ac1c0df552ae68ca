/*
 * Shows a user profile screen: the signed-in user's own profile, or another user's when an intent
 * extra "userId" names someone else. onCreate takes the own user from UserService at once, or
 * fetches the other user in the background. Either way it then calls initView, which fills the
 * labels and starts count and follow queries, and initRecycleView, which sets up a list of that
 * user's Circle posts loaded ten at a time. The paging state isNext and mCurrentPage is shared by
 * the refresh listener, two scroll listeners and the query callback. onClick toggles follow state,
 * updates MLApplication.followList and MLCache, and posts EventBus events. On the own profile,
 * onActivityResult replaces the background image by picking, cropping, compressing and saving it.
 */
package com.bravofen.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravofen.R;
import com.bravofen.adapter.CircleRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.FullyLinearLayoutManager;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.ListeningScrollView;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.ease.ui.ChatActivity;
import com.bravofen.model.Circle;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgUser;
import com.bravofen.service.UserService;
import com.bravofen.util.BlurUtil;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.PhotoUtil;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;
import com.bravofen.util.selectPicUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ContentView supplies the layout, and ViewUtils.inject in onCreate binds every ViewInject field,
 * so no view field may be used before that call.
 */
@ContentView(R.layout.activity_user_profile)
public class UserProfile extends BaseActivity implements View.OnClickListener {
    public static int status = 0;
    /**
     * Holds the most recently created profile screen; onCreate assigns it.
     */
    public static UserProfile userProfileInstance = null;
    /**
     * Static dialog, rebuilt in each onCreate and, when not showing, in onResume, so it belongs to
     * the profile on screen. It is dismissed by the first page load, by a failed user fetch, or by
     * a follow or upload callback.
     */
    public static LoadingDailog loading;

    /**
     * Gates the avatar load and the lesson count in initView. onCreate sets it true and initView
     * clears it after the first load, so the initView call from onResume skips both unless
     * something sets the flag again.
     */
    public static boolean needUpdate = true;
    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;
    @ViewInject(R.id.imgIsFollow)
    private ImageView imgIsFollow;
    @ViewInject(R.id.llFollow)
    private LinearLayout llFollow;
    @ViewInject(R.id.llOtherView)
    private LinearLayout llOtherView;
    @ViewInject(R.id.linFollow)
    private LinearLayout linFollow;
    @ViewInject(R.id.linFans)
    private LinearLayout linFans;
    @ViewInject(R.id.linCall)
    private LinearLayout linCall;
    @ViewInject(R.id.imgBgPicProfile)
    private ImageView imgBgPicProfile;
    @ViewInject(R.id.imgAvatar)
    private ImageView imgAvatar;
    @ViewInject(R.id.tvName)
    private TextView tvName;
    @ViewInject(R.id.tvAfter)
    private TextView tvAfter;

    @ViewInject(R.id.tvIdentifyTeacher)
    private TextView tvIdentifyTeacher;
    @ViewInject(R.id.tvLevel)
    private TextView tvLevel;
    @ViewInject(R.id.ivIsFollow)
    private TextView tvIsFollow;
    @ViewInject(R.id.tvFollow)
    private TextView tvFollow;
    @ViewInject(R.id.tvFollower)
    private TextView tvFollower;
    @ViewInject(R.id.tvCompany)
    private TextView tvCompany;
    @ViewInject(R.id.tvOpenCourse)
    private TextView tvOpenCourse;
    @ViewInject(R.id.tvLoading)
    private TextView tvLoading;
    @ViewInject(R.id.linOpenCourse)
    private LinearLayout linOpenCourse;
    @ViewInject(R.id.tvImg)
    private TextView tvImg;
    @ViewInject(R.id.tvLine)
    private TextView tvLine;
    @ViewInject(R.id.tvExperienceLine)
    private TextView tvExperienceLine;
    @ViewInject(R.id.linExperience)
    private LinearLayout linExperience;
    @ViewInject(R.id.tvExperience)
    private TextView tvExperience;

    /**
     * Replaced in onCreate by the fetched user or the current user; the count queries, the follow
     * calls and the click handlers read it from then on.
     */
    private MLUser mlUser = new MLUser();
    /**
     * File built from the compressed crop and attached to mlUser before the save in
     * onActivityResult.
     */
    private AVFile background;
    /**
     * The same code is sent by askForTakePhotoPermission and checked in doNext, which is how the
     * permission result is matched to the camera request.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    /**
     * -1 until setIsFollowUser runs, then 1 when following and 0 when not. The llFollow click acts
     * only on 0 or 1, so taps before the follow lookup finishes do nothing.
     */
    private int isFollowed=-1;

    /**
     * True when the shown user follows the current user; it picks the mutual label over the
     * one-way label.
     */
    private boolean isUserFollowMe=false;
    private MLApplication mlApplication;
    /**
     * Compared with the current user's id in onCreate, onResume, linCall and linExperience to
     * choose own-profile or other-profile behaviour.
     */
    String userId;

    private MyColorSwipeRefreshLayout mRefreshLayout;
    /**
     * Both row limit and skip unit for the Circle query; page 2, for example, skips 20 rows and
     * returns at most 10.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Last page that loaded without error; loadNextPage asks for the page after it.
     */
    private int mCurrentPage;
    /**
     * Same list object handed to CircleRVAdapter, so the query callback only has to change it and
     * call notifyDataSetChanged.
     */
    private ArrayList<AVObject> mDatas = new ArrayList<AVObject>();
    private CircleRVAdapter mAdapter;
    /**
     * Opens paging when the last page came back full and closes it while a request is pending or
     * when a short page shows the end.
     */
    private boolean isNext = true;
    private ListeningScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before tvLoading and the other injected views are touched below.
        ViewUtils.inject(this);
        UserProfile.userProfileInstance = this;

        tvLoading.setVisibility(View.VISIBLE);
        setHeaderFunction();
        // Created with one text and then relabelled to "加载中" before showing; initCircleData's
        // first callback or a failed user fetch dismisses it.
        loading = ToolKits.createLoadingDialog(this, "提交中..");
        loading.setText("加载中");
        loading.show();
        if (null == mlApplication) {
            mlApplication = MLApplication.getInstance();
        }
        // When no user id is passed, the screen shows the signed-in user.
        userId = getIntent().getStringExtra("userId");
        if (null == userId) {
            userId = UserService.getCurrentUserId();
        }
        // Forces the first initView to load the avatar and lesson count for this profile.
        needUpdate=true;
        // Another user's profile needs a network fetch; the own profile is read from UserService
        // without one.
        if (!userId.equals(UserService.getCurrentUserId())) {

            AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
            // The company pointer is included so initView can read the company name and id without
            // a second fetch.
            query.include(MLUser.BELONG_TO_COMPANY);
            query.getInBackground(userId, new GetCallback<MLUser>() {
                @Override
                public void done(MLUser mlUser1, AVException e) {
                    if (e == null) {
                        mlUser = mlUser1;
                        mlUser.setObjectId(mlUser1.getObjectId());
                        // Caches the user so that the linCall handler finds it as JSON when
                        // opening a chat.
                        MLCache.saveStranger(mlUser1);
                        initView(true);
                        initRecycleView();
                    } else {
                        // On failure only the dialog is dismissed; neither initView nor
                        // initRecycleView runs for this screen.
                        if (loading.isShowing())
                            loading.dismiss();
                    }
                }
            });

        } else {
            mlUser = UserService.getCurrentUser();
            // The object id is set from UserService so that queries built from mlUser point at the
            // right row.
            mlUser.setObjectId(UserService.getCurrentUserId());
            initView(false);
            initRecycleView();
        }

    }

    /**
     * Wires pull-to-refresh, two end-of-list triggers and the adapter, then asks for page 0. Runs
     * only after mlUser is known, from onCreate or the fetch callback.
     */
    private void initRecycleView() {
        mRefreshLayout = (MyColorSwipeRefreshLayout) findViewById(R.id.srl);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads page 0 and keeps paging closed until it returns. The
                // page-0 result clears mDatas before adding.
                isNext = false;
                initCircleData(0);
            }
        });
        mScrollView = (ListeningScrollView) findViewById(R.id.scrollView);
        // The bottom is taken as reached when the view height plus the scroll offset reaches
        // scrollViewHeight; with a height of 800 and an offset of 1200, a value of 2000 triggers a
        // load.
        mScrollView.setScrollViewListener(new ListeningScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy, int scrollViewHeight) {
                if (mScrollView.getHeight() + y >= scrollViewHeight) {
                    loadNextPage();
                }
            }
        });


        //1.RecyclerView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv);

        //3.创建适配器
        final FullyLinearLayoutManager linearLayoutManager = new FullyLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter reads mDatas directly, so later changes to that list show after
        // notifyDataSetChanged.
        mAdapter = new CircleRVAdapter(mDatas, null, 0);
        recyclerView.setAdapter(mAdapter);
        // Nested scrolling is turned off so that scrolling is handled by the enclosing scroll
        // view, whose listener above also asks for pages.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Second trigger: the list came to rest with its last item visible. Both triggers
                // may fire for one gesture; isNext stops the second request.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == mAdapter.getItemCount()) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
        // First load; its callback also dismisses the loading dialog started in onCreate.
        initCircleData(0);
    }

    /**
     * 加载下一页朋友圈数据
     */
    private void loadNextPage() {
        // With paging closed, only a toast may show: one while a refresh runs, or "no more data"
        // once more than one page's worth of rows is listed. With ten rows or fewer, nothing
        // shows.
        if (!isNext) {
            if (mRefreshLayout.isRefreshing() && ToolKits.isAllowClick()) {
                DebugUtils.showToastShort(this, "别拉了，我还在加载着");
            } else if (mDatas.size() > PAGE_SIZE && ToolKits.isAllowClick()) {
                DebugUtils.showToastShort(this, getResources().getString(R.string.not_more_data));
            }
        } else {
            // Paging is closed before the request so that later scroll events do not send the same
            // page again; the callback reopens it.
            isNext = false;
            mRefreshLayout.setRefreshing(true);
            initCircleData(mCurrentPage + 1);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Replaces a dialog that is not showing with a new one built on this activity, so later
        // show and dismiss calls use the current screen.
        if (!loading.isShowing()) {
            loading = ToolKits.createLoadingDialog(this, "提交中..");
        }
        // The own profile is re-read from UserService when the screen returns. needUpdate is false
        // by then, so the avatar and lesson count are not reloaded.
        if (userId.equals(UserService.getCurrentUserId())) {
            mlUser = UserService.getCurrentUser();
            initView(false);
            DebugUtils.printLogE("onResume");
        }
    }

    // 设置页眉和页眉点击事件
    public void setHeaderFunction() {
        header = (HeaderLayout) findViewById(R.id.mainHeader);

        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setMiddleText("");
        header.setRelBgAlpha();
        header.setRightText("");

        // The left header area closes the screen.
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

            @Override
            public void onClick() {
                UserProfile.this.finish();
            }
        });

    }

    /**
     * Fills labels and listeners from mlUser; isOther picks the layout for someone else's profile.
     * Counts, lesson count and follow state arrive later through background callbacks that write
     * straight to the views.
     */
    private void initView(boolean isOther) {

        // The real name is added in brackets only when both users have the same company and the
        // real name differs from the nickname. The same test runs again further down with
        // full-width brackets, and that later text is what stays.
        if (null != MLCache.getMyCompany() && null != mlUser.getCompany() && MLCache.getMyCompany().getObjectId().equals(mlUser.getCompany().getObjectId()) && !mlUser.getNickname().equals(mlUser.getRealName()))
            tvName.setText(mlUser.getNickname() + "(" + mlUser.getRealName() + ")");
        else
            tvName.setText(mlUser.getNickname());
        AVQuery<MLUser> followerQuery;
        AVQuery<MLUser> followQuery;
        // Building the follower and followee queries can throw AVException; in that case neither
        // count is requested and the labels keep their layout text.
        try {
            followerQuery = mlUser.followerQuery(MLUser.class);
            followQuery = mlUser.followeeQuery(MLUser.class);
            followerQuery.countInBackground(new CountCallback() {
                public void done(int count, AVException e) {
                    if (e == null) {
                        // A failed count shows "0" instead of leaving the old number.
                        tvFollower.setText(count + "");
                    } else {
                        tvFollower.setText("0");
                    }

                }
            });
            //查询用户关注的人数
            followQuery.countInBackground(new CountCallback() {
                public void done(int count, AVException e) {
                    if (e == null) {
                        tvFollow.setText(count + "");
                    } else {
                        tvFollow.setText("0");
                    }
                }
            });
        } catch (AVException e) {
            e.printStackTrace();
        }

        // 加载头像
        if (UserProfile.needUpdate) {
            // A non-empty sub-avatar is shown in preference to the main avatar URL.
            if (!StringUtils.isEmpty(mlUser.getSubAvatar())) {
                UserService.displayAvatar(mlUser.getSubAvatar(), imgAvatar);
            } else
                UserService.displayAvatar(mlUser.getAvatarUrl(), imgAvatar);
            UserProfile.needUpdate = false;
            getUserLesson();
        }

        // 设置等级
        tvLevel.setText("" + UserService.getLevel(mlUser));

        // Only lecturers (value 1) get the open-course row and its listener. The badge text set
        // here is not seen, because tvIdentifyTeacher is hidden at the end of this method.
        if (mlUser.getIsLecturer() == 1) {
            tvIdentifyTeacher.setText("讲师");
            linOpenCourse.setVisibility(View.VISIBLE);
            tvExperienceLine.setVisibility(View.VISIBLE);
            linOpenCourse.setOnClickListener(this);
            tvIdentifyTeacher.setSelected(true);
            tvIdentifyTeacher.setTextColor(getResources().getColor(R.color.level));
        } else {
            tvIdentifyTeacher.setText("未认证");
            linOpenCourse.setVisibility(View.GONE);
            tvExperienceLine.setVisibility(View.GONE);
            tvIdentifyTeacher.setSelected(false);
            tvIdentifyTeacher.setTextColor(getResources().getColor(R.color.white));
        }
        // 公司员工并且真实姓名不一致
        if (null != MLCache.getMyCompany() && null != mlUser.getCompany() && MLCache.getMyCompany().getObjectId().equals(mlUser.getCompany().getObjectId()) && !mlUser.getNickname().equals(mlUser.getRealName()))
            tvName.setText(mlUser.getNickname() + "（" + mlUser.getRealName() + "）");
        else
            tvName.setText(mlUser.getNickname());
        tvExperience.setText(mlUser.getExperience() + "");

        // 设置背景
        final String backgroundUrl = mlUser.getBackgroundUrl();
        // The loaded background is blurred with radius 8 before display. On failure or cancel the
        // view keeps what it already had; with no URL the default image is used.
        if (backgroundUrl != null && !StringUtils.isEmpty(backgroundUrl)) {
            UserService.displayOptionsBigImage(backgroundUrl,
                    imgBgPicProfile, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            imgBgPicProfile.setImageDrawable(new BitmapDrawable(BlurUtil.fastblur(UserProfile.this,
                                    loadedImage, 8)));
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
        } else {
            imgBgPicProfile.setImageResource(R.drawable.bg_default_user);
        }

        tvCompany.setOnClickListener(this);

        // Own profile: the company comes from MLCache, the follow button is hidden, and only here
        // does tapping the background open addPhoto.
        if (!isOther) {
            if (MLCache.getMyCompany() == null) {
                tvCompany.setVisibility(View.GONE);
            } else {
                tvCompany.setText(MLCache.getMyCompany().getCompanyName());
                tvCompany.setVisibility(View.VISIBLE);
            }
            llOtherView.setVisibility(View.VISIBLE);
            llFollow.setVisibility(View.GONE);
            tvImg.setVisibility(View.GONE);
            tvLine.setVisibility(View.GONE);
            tvAfter.setText("编辑资料");
            imgBgPicProfile.setOnClickListener(this);
        } else {
            if (mlUser.getCompany() == null) {
                tvCompany.setVisibility(View.GONE);
            } else {
                tvCompany.setText(mlUser.getCompany().getCompanyName());
                tvCompany.setVisibility(View.VISIBLE);
            }
            llOtherView.setVisibility(View.VISIBLE);
            tvAfter.setText("聊天");
            // A _Follower row with user set to the current user and follower set to mlUser means
            // the shown user follows the current user; any match sets isUserFollowMe.
            AVQuery<MLUser> query = new AVQuery<MLUser>("_Follower");
            MLUser curUser = new MLUser();
            curUser.setObjectId(UserService.getCurrentUserId());
            query.whereEqualTo("user", curUser);
            query.whereEqualTo("follower", mlUser);
            query.findInBackground(new FindCallback<MLUser>() {
                @Override
                public void done(List<MLUser> list, AVException e) {
                    if (e == null) {
                        if (0 < list.size()) {
                            isUserFollowMe = true;
                        } else {
                            isUserFollowMe = false;
                        }
                        // The current user's followees are fetched once per app run and kept in
                        // MLApplication.followList; later profiles reuse that list.
                        if (MLApplication.isLoadFollow) {
                            setIsFollowUser();
                        } else {
                            UserService.getCurrentUser();
                            AVQuery<MLUser> followeeQuery = MLUser
                                    .followeeQuery(
                                            UserService.getCurrentUserId(),
                                            MLUser.class);
                            followeeQuery.include("followee");
                            followeeQuery.findInBackground(new FindCallback<MLUser>() {
                                @Override
                                public void done(List<MLUser> followees, AVException e) {
                                    if (e == null) {
                                        MLApplication.isLoadFollow = true;
                                        // An empty result leaves followList as it was, but
                                        // isLoadFollow is still set, so the fetch is not repeated.
                                        if (followees.size() != 0)
                                            MLApplication.followList = followees;
                                        setIsFollowUser();
                                    }
                                }
                            });
                        }
                    } else {
                        // On this error, follow state stays -1, so the follow button does nothing
                        // for this visit.
                        ToolKits.toast(UserProfile.this, "网络错误");
                    }
                }
            });
            llFollow.setOnClickListener(this);
        }
        linExperience.setOnClickListener(this);
        linCall.setOnClickListener(this);
        // Hides the loading text once the static fields have been filled, before the background
        // results arrive.
        tvLoading.setVisibility(View.GONE);
        tvIdentifyTeacher.setVisibility(View.GONE);
        linFollow.setOnClickListener(this);
        linFans.setOnClickListener(this);
    }

    /**
     * Sets the follow label, icon and isFollowed. It reads MLApplication.followList without a null
     * check, so it relies on that list having been set, and it should run after isUserFollowMe is
     * known so the mutual label is correct.
     */
    private void setIsFollowUser() {
        if (MLApplication.followList.contains(mlUser)) {
            tvIsFollow.setTextColor(getResources().getColor(R.color.text_999));
            if (isUserFollowMe) {
                tvIsFollow.setText("互相关注");
                imgIsFollow.setImageResource(R.drawable.icon_follow_both);
            } else {
                tvIsFollow.setText("已关注");
                imgIsFollow.setImageResource(R.drawable.ic_yiguanzhu);
            }
            this.isFollowed = 1;
        } else {
            tvIsFollow.setText("关注");
            tvIsFollow.setTextColor(getResources().getColor(R.color.main_text_color_blue));
            imgIsFollow.setImageResource(R.drawable.ic_data_attention);
            this.isFollowed = 0;
        }
    }

    // 获取用户公开课数目
    private void getUserLesson() {
        // Counts lessons owned by the shown user that have no company and status 1, and shows the
        // number in tvOpenCourse.
        AVQuery<Lesson> query = new AVQuery<>("Lesson");
        // A bare MLUser carrying only the object id serves as the pointer value for the equality
        // filter.
        MLUser user = new MLUser();
        user.setObjectId(mlUser.getObjectId());
        query.whereEqualTo(Lesson.BELONG_TO_USER, user);
        query.whereEqualTo(Lesson.BELONG_TO_COMPANY, null);
        query.whereEqualTo(Lesson.STATUS, 1);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e == null) {
                    tvOpenCourse.setText("" + i);
                    DebugUtils.printLogE("getUserLesson","size:"+i);
                } else {
                    ToolKits.toast(UserProfile.this, "网络错误");
                }
            }
        });
    }

    /**
     * Loads one page of the user's Circle posts, newest first, with the user, images and lesson
     * included. Page 1 skips 10 rows and returns rows 10 to 19.
     */
    private void initCircleData(final int page) {
        AVQuery<Circle> query = new AVQuery<Circle>("Circle");
        // With an empty userId no user filter is added, and the query is not limited to one user.
        if (!StringUtils.isEmpty(userId)) {
            MLUser user = new MLUser();
            user.setObjectId(userId);
            query.whereEqualTo("user", user);
        }
        query.include("user");
        query.include("images");
        query.include(Circle.BELONG_TO_LESSON);
        query.setLimit(PAGE_SIZE);
        query.setSkip(page * PAGE_SIZE);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<Circle>() {
            @Override
            public void done(List<Circle> list, AVException e) {
                // Stops the refresh spinner and closes the dialog on both success and failure.
                // A failed later page reopens paging, so the next scroll sends it again.
                mRefreshLayout.setRefreshing(false);
                if (loading.isShowing())
                    loading.dismiss();
                if (e != null) {
                    if (page > 0)
                        isNext = true;
                    DebugUtils.showToastShort(UserProfile.this, "网络异常");
                    DebugUtils.printLogE(e.getCode() + "   " + e.getMessage());
                } else {
                    DebugUtils.printLogE("circle size:" + list.size());
                    // A short page ends paging: 7 rows means no page after this one, while exactly
                    // 10 leaves it open.
                    if (list.size() < PAGE_SIZE) {
                        isNext = false;
                    } else {
                        isNext = true;
                    }
                    // Only successful pages advance mCurrentPage, so a failed page is asked for
                    // again on the next scroll.
                    mCurrentPage = page;
                    if (page == 0) {
                        // Page 0 replaces the list, both on first load and on refresh, rather than
                        // appending to it.
                        mDatas.clear();
                    }
                    mDatas.addAll(list);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, camera or crop ends here with no change.
        if (resultCode== Activity.RESULT_CANCELED){
            return;
        }
        switch (requestCode) {
            case 5001://拍照
                Uri uriCamera = selectPicUtils.imageUriFromCamera;
                if (null != uriCamera) {
                    // A camera photo is cropped to 3:2 at 600 by 400.
                    selectPicUtils.cropBgImage(this, selectPicUtils.imageUriFromCamera, 3, 2, 600, 400);
                }
                break;
            case 5002://从相册选择
                if (data != null) {
                    ArrayList<String> path = data.getStringArrayListExtra("select_result");
                    DebugUtils.printLogE("从相册添加" + path.size());
                    // Only the first selected path is used, matching the single-selection request
                    // in addPhoto, and it is cropped square at 600 by 600.
                    Uri uriFromPath = Uri.fromFile(new File(path.get(0)));
                    if (null != uriFromPath)
                        selectPicUtils.cropBgImage(this, uriFromPath, 1, 1, 600, 600);
                }
                break;

            case 5003://裁剪

                if(selectPicUtils.cropImageUri!=null){
                    final File avatarCrop = selectPicUtils.createFileFromUri(selectPicUtils.cropImageUri, this);
                    try {
                        //压缩图片
                        String copressPath = avatarCrop.getAbsolutePath().substring(0,avatarCrop.getAbsolutePath().lastIndexOf("/"))+ "/AndroidCompressPhoto.jpg";
                        PhotoUtil.compressImage(avatarCrop.getAbsolutePath(),copressPath);

                        // 准备上传服务器
                        background = AVFile.withAbsoluteLocalPath(
                                avatarCrop.getName(), copressPath);
                        mlUser.setBackground(background);
                        loading.show();
                        ToolKits.toast(UserProfile.this, "正在上传中...");
                        mlUser.saveInBackground(new SaveCallback() {
                            public void done(AVException e) {
                                loading.dismiss();
                                if (e == null) {
                                    ToolKits.toast(UserProfile.this, "上传成功");
                                    // The local cropped file is shown at once instead of
                                    // downloading the uploaded copy.
                                    UserService
                                            .displayBgImage(
                                                    "file://" + avatarCrop
                                                            .getAbsolutePath(),
                                                    imgBgPicProfile);
                                    // bg is the background read in addPhoto before the new one was
                                    // chosen, so the old file is deleted only after the new one
                                    // saves.
                                    if (null != bg) {
                                        bg.deleteInBackground();// 删除服务器上保存的原背景图
                                    }
                                } else {
                                    ToolKits.toast(UserProfile.this, "网络错误，请重试");
                                }
                            }
                        });

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Background file of the current user, read when the photo sheet opens and deleted after a
     * successful upload.
     */
    AVFile bg;

    /**
     * 点击背景图事件
     */
    public void addPhoto() {
        bg = UserService.getCurrentUser().getBackground();
        new ActionSheetDialog(this).builder().setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("从相册选择", ActionSheetDialog.SheetItemColor.Gray,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // Album picker with no camera tile and at most one image; the
                                // result comes back as request 5002.
                                Intent intent = new Intent(UserProfile.this, MultiImageSelectorActivity.class);
                                intent.putExtra("show_camera", false);
                                intent.putExtra("max_select_count", 1);
                                intent.putExtra("select_count_mode", 1);
                                startActivityForResult(intent, 5002);
                            }
                        })
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Gray,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                try {
                                    // If opening the camera throws, the permission path takes
                                    // over.
                                    selectPicUtils.openCameraImage(UserProfile.this);
                                } catch (Exception err) {
                                    askForTakePhotoPermission();
                                }
                            }
                        }).show();
    }

    /**
     * 处理权限申请结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * Opens the camera again when the camera request was granted; a denial or an empty result
     * array only shows a toast pointing to system settings.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectPicUtils.openCameraImage(this);
            } else {
                ToolKits.toast(this, "请去系统设置-权限管理允许拾课拍照权限");
            }
        }
    }

    private void askForTakePhotoPermission() {
        // Asks for camera permission only when it is missing; if it is already granted, the
        // failure had another cause and only a toast is shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        } else {
            ToolKits.toast(this, "无法打开相机");
        }
    }


    @Override
    public void onClick(View v) {
        // Routes every tap of the screen by view id; the same listener is set on the company,
        // follow, counts, chat or edit, experience, open-course and background views.
        switch (v.getId()) {
            case R.id.tvCompany:
                Intent intentCompany = new Intent(this, CompanyActivity.class);
                // Uses the shown user's company id.
                intentCompany.putExtra("companyId", mlUser.getCompany().getObjectId());
                startActivity(intentCompany);
                break;
            case R.id.llFollow:
                // 0 follows and 1 unfollows; -1, before the follow state is known, does nothing.
                if (isFollowed == 0) {
                    loading.show();
                    UserService.getCurrentUser().followInBackground(mlUser.getObjectId(), null, new FollowCallback() {
                        @Override
                        public void done(AVObject avObject, AVException e) {
                            if (loading.isShowing())
                                loading.dismiss();
                            if (e == null) {
                                MsgUser msgUser;
                                // On success the channel and cache are updated, the label changes,
                                // and an EventBus event carrying mlUser is posted whose MsgUser
                                // code differs for mutual and one-way follows.
                                MLCache.initChannel(mlUser.getObjectId());
                                ToolKits.toast(UserProfile.this, "关注成功");
                                isFollowed = 1;
                                tvIsFollow.setTextColor(getResources().getColor(R.color.text_999));
                                if (isUserFollowMe) {
                                    tvIsFollow.setText("互相关注");
                                    imgIsFollow.setImageResource(R.drawable.icon_follow_both);
                                    msgUser = new MsgUser(294);
                                } else {
                                    tvIsFollow.setText("已关注");
                                    imgIsFollow.setImageResource(R.drawable.ic_yiguanzhu);
                                    msgUser = new MsgUser(293);
                                }
                                List<MLUser> followList = MLApplication.followList;
                                // When the followee list was never loaded, neither it nor the
                                // cached follow id is updated.
                                if (null != followList) {
                                    followList.add(mlUser);
                                    MLApplication.followList = followList;
                                    MLCache.saveFollowId(mlUser.getObjectId());
                                }
                                msgUser.setMlUser(mlUser);
                                EventBus.getDefault().post(msgUser);
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("touserId", mlUser.getObjectId());
                                params.put("from", "new_msg_notify");
                                params.put("msg", UserService.getCurrentUser().getNickname() + "关注了你");
                                // Asks the cloud function sendSysMsg to notify the followed user;
                                // its result is not checked.
                                AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object o, AVException e) {

                                    }
                                });

                            } else
                                ToolKits.toast(UserProfile.this, "请检查网络");
                        }
                    });
                } else if (isFollowed == 1) {
                    loading.show();
                    // Mirrors the follow path: channel removed, label reset to follow, user
                    // removed from followList and cache, and an event posted.
                    UserService.getCurrentUser().unfollowInBackground(mlUser.getObjectId(), new FollowCallback() {
                        @Override
                        public void done(AVObject avObject, AVException e) {
                            if (loading.isShowing())
                                loading.dismiss();
                            if (e == null) {
                                MLCache.cancleChannel(mlUser.getObjectId());
                                ToolKits.toast(UserProfile.this, "已取消关注");
                                isFollowed = 0;
                                tvIsFollow.setText("关注");
                                tvIsFollow.setTextColor(getResources().getColor(R.color.main_text_color_blue));
                                imgIsFollow.setImageResource(R.drawable.ic_data_attention);
                                List<MLUser> followList = MLApplication.followList;
                                if (null != followList) {
                                    followList.remove(mlUser);
                                    MLApplication.followList = followList;
                                    MLCache.removeFollowId(mlUser.getObjectId());
                                }
                                MsgUser msgUser = new MsgUser(292);
                                msgUser.setMlUser(mlUser);
                                EventBus.getDefault().post(msgUser);
                            } else
                                ToolKits.toast(UserProfile.this, "请检查网络");
                        }
                    });

                }
                break;
            case R.id.linFollow:
                // Both count rows open FollowerActivity for the shown user; isFans false lists
                // followees and true lists fans.
                startActivity(new Intent(this,FollowerActivity.class).putExtra("isFans",false).putExtra("userId",mlUser.getObjectId()));
                break;
            case R.id.linCall:
                // For another user this opens chat using the cached JSON copy of the user. When
                // the cache has none, the user is saved and read back once; a second miss shows an
                // error toast.
                if (!userId.equals(UserService.getCurrentUserId())) {
                    JSONObject mlUser1 = MLCache.getCache().getAsJSONObject(mlUser.getObjectId());

                    if (mlUser1 != null) {
                        try {
                            Intent intent = new Intent(this, ChatActivity.class);
                            intent.putExtra("userId", mlUser1.getString("objectId"));
                            intent.putExtra("nickName", mlUser1.getString("nickname"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("UserP", "click ex" + e.getMessage());
                        }
                    } else {
                        MLCache.saveStranger(mlUser);
                        JSONObject mlUser2 = MLCache.getCache().getAsJSONObject(mlUser.getObjectId());
                        if (mlUser2 != null) {
                            try {
                                Intent intent = new Intent(this, ChatActivity.class);
                                intent.putExtra("userId", mlUser2.getString("objectId"));
                                intent.putExtra("nickName", mlUser2.getString("nickname"));
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToolKits.toast(this, "抱歉，出错啦。请重新打开应用～");
                        }
                    }
                } else {
                    // 编辑资料
                    Intent intent = new Intent(this, ProfileEdit.class);
                    startActivity(intent);
                }
                break;
            case R.id.imgBgPicProfile:
                addPhoto();
                break;
            case R.id.linFans:
                startActivity(new Intent(this,FollowerActivity.class).putExtra("isFans",true).putExtra("userId",mlUser.getObjectId()));
                break;
            case R.id.linExperience:
                Intent intentE = new Intent(this, ExperienceActivity.class);
                // Experience and level are passed only for another user; the own profile passes no
                // extras.
                if (!userId.equals(UserService.getCurrentUserId())) {
                    intentE.putExtra("experience",mlUser.getExperience());
                    intentE.putExtra("level",UserService.getLevel(mlUser));
                }
                startActivity(intentE);
                break;
            case R.id.linOpenCourse:
                // Opens the shown user's public course folder; the type value -4 is passed as it
                // stands.
                startActivity(new Intent(this,CourseFolderActivity.class).putExtra("title","公开课").putExtra("type",-4).putExtra("userId",mlUser.getObjectId()));
                break;
            default:
                break;

        }
    }

    /**
     * Both overrides only call the superclass, so no profile, page or follow state is saved here;
     * onCreate rebuilds it from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
