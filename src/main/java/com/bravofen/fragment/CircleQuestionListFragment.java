/*
 * Shows a paged, pull-to-refresh list of either Circle posts (type 0) or Question posts (type 1)
 * read from the cloud backend with AVQuery, scoped to one user, one lesson, or the current user's
 * home feed. getInstance stores the type, lesson and user id as arguments; onCreateView reads them
 * and builds the RecyclerView, then onActivityCreated loads page 0 and registers for EventBus
 * events. getData sends each page request to getCircleData or getQuestionData, whose callbacks
 * replace or extend the shared mDatas list that the adapter renders and switch the empty-state
 * view. Scrolling to the last item calls loadNextPage, which uses isNext and mCurrentPage to move
 * through pages, while requestTime keeps later pages consistent with the first. EventBus handlers
 * insert or replace items posted from elsewhere in the app.
 */
package com.bravofen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.CircleRVAdapter;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Circle;
import com.bravofen.model.Company;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.Question;
import com.bravofen.model.message.MsgCircle;
import com.bravofen.service.UserService;
import com.bravofen.ui.MainActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页下面的 圈子和问题的列表页 用来重用的
 */
public class CircleQuestionListFragment extends Fragment {
    public static final String KEY_TYPE = "type";
    public static final String KEY_LESSON = "lesson";
    public static final String KEY_PERSION_ID = "userid";
    public static final String INTENT_KEY_ASSISTANT_ID = "assistantId";
    /**
     * Static, so one list is shared by every instance of this fragment; getIntentData appends the
     * lesson's assistant ids and getCircleData reads them to build the teacher query.
     */
    static ArrayList<String> assistantId = new ArrayList<>();
    private Lesson mLesson;
    /**
     * 0 selects circles and 1 selects questions; any other value loads nothing, because getData's
     * switch has no default branch.
     */
    private int mType;
    private RecyclerView recyclerView;
    private MyColorSwipeRefreshLayout mRefreshLayout;
    private CircleRVAdapter mAdapter;
    private static final int PAGE_SIZE = 10;
    /**
     * Owned by this fragment and handed to the adapter at construction, so the query callbacks and
     * event handlers change it in place and then notify the adapter.
     */
    private ArrayList<AVObject> mDatas = new ArrayList<>();
    /**
     * Page index of the last successful load; loadNextPage asks for mCurrentPage + 1.
     */
    private int mCurrentPage;
    /**
     * True when another page may exist and no load is running; loadNextPage clears it before a
     * request and the query callbacks set it again.
     */
    private boolean isNext = true;
    private LinearLayout mLayoutNull;
    private ImageView ivNull;
    private TextView tvNull;
    LinearLayoutManager linearLayoutManager;

    /**
     * When not empty, getCircleData shows only circles posted by this user and ignores the lesson
     * and feed filters.
     */
    private String mPersionId = "";

    public static CircleQuestionListFragment getInstance(Lesson lesson, int type, String persionId) {
        CircleQuestionListFragment fragment = new CircleQuestionListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        bundle.putParcelable(KEY_LESSON, lesson);
        bundle.putString(KEY_PERSION_ID, persionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_circle_list, container, false);
        // Must run before initView, because the adapter is built from mLesson and mType.
        getIntentData();
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestTime = new Date().getTime();
        // The first load starts here, after initView has created mRefreshLayout and mAdapter,
        // which the query callbacks touch.
        getData(0);
        // EventBus throws if a subscriber registers twice, so registration is skipped when this
        // instance is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering happens in onDestroy rather than onDestroyView, so events can arrive while
        // the view is gone; the handlers check getView() for null before touching the empty
        // layout.
        EventBus.getDefault().unregister(this);
    }

    private void getIntentData() {
        Bundle bundle = getArguments();
        mLesson = bundle.getParcelable(KEY_LESSON);
        mType = bundle.getInt(KEY_TYPE, 0);
        mPersionId = bundle.getString(KEY_PERSION_ID);
        // Assistant ids are only collected when a lesson was passed and it has at least one
        // assistant.
        if(mLesson != null && mLesson.getAssistant() != null && mLesson.getAssistant().size() > 0) {
            for(MLUser user : mLesson.getAssistant()) {
                assistantId.add(user.getObjectId());
            }
        }
    }

    private void initView(View view) {
        // SwipeRefreshLayout进入界面刷新
        mRefreshLayout = (MyColorSwipeRefreshLayout) view.findViewById(R.id.layoutRefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing isNext stops loadNextPage from starting a second request while the
                // refresh of page 0 runs; the callback sets it again from the size of the result.
                isNext = false;
                getData(0);
            }
        });
        // Runs once, after the first layout pass, and then removes itself; it shows the spinner
        // for the first load that onActivityCreated starts.
        mRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mRefreshLayout.setRefreshing(true);
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new CircleRVAdapter(mDatas, mLesson, mType);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more once scrolling stops on the last row: with 10 items and
                // lastVisibleItem 9, 9 + 1 == 10 so loadNextPage is called.
                int itemCount = mAdapter.getItemCount();
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == itemCount) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updated on every scroll step, so the idle check in onScrollStateChanged sees the
                // latest position.
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

            }
        });
        mLayoutNull = (LinearLayout) view.findViewById(R.id.layoutNull);
        ivNull = (ImageView) view.findViewById(R.id.imgNull);
        tvNull = (TextView) view.findViewById(R.id.tvNull);
        if (mLesson != null) {
        }

    }

    private void getData(int page) {
        switch (mType) {
            case 0:
                getCircleData(page);
                break;
            case 1:
                getQuestionData(page);
                break;
        }
    }

    private void getQuestionData(final int page) {
        // A page-0 request takes a new snapshot time, which later pages reuse as their createdAt
        // upper bound.
        if (page == 0) {
            requestTime = new Date().getTime();
        }

        // Question lists are always scoped to a lesson; without one the method only logs and
        // returns.
        if (mLesson == null) {
            DebugUtils.printLogE("程序异常，没有获取到课程");
            return;
        }
        AVQuery<Question> query = new AVQuery<Question>("Question");
        // A Lesson holding only the objectId is enough for the backend to match the pointer field.
        Lesson lesson = new Lesson();
        lesson.setObjectId(mLesson.getObjectId());
        query.whereEqualTo("belongToLesson", lesson);
        query.include("user");
        query.include("images");
        query.setLimit(PAGE_SIZE);
        // Newest first, so page 2 skips 20 rows and returns rows 21 to 30 created no later than
        // requestTime.
        query.setSkip(page * PAGE_SIZE);
        query.orderByDescending("createdAt");
        query.whereLessThanOrEqualTo("createdAt", new Date(requestTime));
        query.findInBackground(new FindCallback<Question>() {
            @Override
            public void done(List<Question> list, AVException e) {
                mRefreshLayout.setRefreshing(false);
                if (e == null && list != null) {
                    // Fewer than PAGE_SIZE rows marks the last page; exactly 10 rows keeps isNext
                    // true, so the next request may come back empty.
                    if (list.size() < PAGE_SIZE) {
                        isNext = false;
                    } else {
                        isNext = true;
                    }
                    DebugUtils.printLogE( " Question size  " + list.size());
                    mCurrentPage = page;
                    // Page 0 replaces the list and later pages append to it.
                    if (page == 0) mDatas.clear();

                    if (list.size() > 0) {
                        // Questions without a user are dropped, so mDatas can grow by fewer rows
                        // than the query returned.
                        for (Question question : list) {
                            //用户为空的不添加
                            if (question.getUser() != null)
                                mDatas.add(question);
                        }
                    } else {
                        mDatas.addAll(list);
                    }

                    mAdapter.notifyDataSetChanged();

                    //空状态的处理
                    if (mLayoutNull != null) {
                        if (mDatas.size() > 0) {
                            mLayoutNull.setVisibility(View.GONE);
                        } else {
                            mLayoutNull.setVisibility(View.VISIBLE);
                            ivNull.setImageResource(R.drawable.icon_null_question);
                            tvNull.setText("没有学员提问过哦");

                        }
                    }
                } else {
                    // On failure isNext is set to true, so the next scroll to the bottom tries the
                    // next page again.
                    isNext = true;
                    DebugUtils.showToastShort(getActivity(), "网络异常");
                    DebugUtils.printLogE(e.getCode() + "   " + e.getMessage());
                }
            }
        });
    }

    private void getCircleData(final int page) {
        if (page == 0) {
            requestTime = new Date().getTime();
        }
        List<AVQuery<Circle>> queries = new ArrayList<AVQuery<Circle>>();
        AVQuery<Circle> query = new AVQuery<Circle>("Circle");

        // Three modes: one person's circles, the home feed when no lesson is given, or one
        // lesson's discussion.
        if (!StringUtils.isEmpty(mPersionId)) {
            //如果是请求某个某个人的圈子页面
            MLUser user = new MLUser();
            user.setObjectId(mPersionId);
            query.whereEqualTo("user", user);
        } else {
            if (mLesson == null) {

                // The company query joins the OR only when MLCache has a company; otherwise the
                // home feed holds just the current user and the users they follow.
                AVQuery<Circle> queryCompany = new AVQuery<Circle>("Circle");
                MLUser mlUser = new MLUser();
                mlUser.setObjectId(UserService.getCurrentUser().getObjectId());
                // The followed users are copied into a new list so that the current user can be
                // added without changing MLApplication.followList.
                ArrayList<MLUser> follwUsers = new ArrayList<>();
                follwUsers.addAll(MLApplication.followList);
                follwUsers.add(mlUser);
                query.whereContainedIn("user", follwUsers);             //加载自己和自己的关注的
                if(MLCache.getMyCompany() != null) {
                    Company company = new Company();
                    // The condition checks MLCache, but the company id is taken from the current
                    // user's own company field.
                    company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
                    queryCompany.whereEqualTo(Circle.BELONG_TO_COMPANY, company);           //公司圈子
                    queries.add(queryCompany);
                }
            } else {
                Lesson lesson = new Lesson();
                lesson.setObjectId(mLesson.getObjectId());
                query.whereEqualTo(Circle.BELONG_TO_LESSON, lesson);
                //展示本公司圈子，非本公司的不显示
                if (UserService.getCurrentUser().getCompany() != null) {
                    Company company = new Company();
                    if(MLCache.getMyCompany() != null) {
                        company.setObjectId(MLCache.getMyCompany().getObjectId());
                        query.whereEqualTo(Circle.BELONG_TO_COMPANY, company);
                    } else {
                        query.whereEqualTo(Circle.BELONG_TO_COMPANY, null);

                    }
                } else {
                    //公司为空的人，只展示空间的圈子
                    query.whereEqualTo(Circle.BELONG_TO_COMPANY, null);
                }
            }
            // In lesson mode a second query matches circles in this lesson posted by the lesson
            // owner or its assistants, whatever their company, and is ORed with the main query.
            List<MLUser> userList = new ArrayList<>();
            AVQuery<Circle> queryTeacher = new AVQuery<Circle>("Circle");
            if (mLesson != null) {
                //获取老师的ID
                MLUser user = new MLUser();
                user.setObjectId(mLesson.getBelongToUser().getObjectId());
                userList.add(user);
                if (assistantId != null && assistantId.size() > 0) {
                    for(String assistant : assistantId) {
                        MLUser assistantUser = new MLUser();
                        assistantUser.setObjectId(assistant);
                        userList.add(assistantUser);
                    }
                }
                DebugUtils.printLogE("getCircleData", "userList:" + userList.size() + " userList:" + userList);

                Lesson lesson = new Lesson();
                lesson.setObjectId(mLesson.getObjectId());
                queryTeacher.whereEqualTo(Circle.BELONG_TO_LESSON, lesson);                  //在进入老师专属课程讨论时，还是必须要看到老师的
                //保证用户id在老师数据中
                if (userList.size() > 0) {
                    queryTeacher.whereContainedIn("user", userList);
                    queries.add(queryTeacher);
                }
            }

        }
        // The main query is always added last, so the OR holds one query in user mode, one or two
        // in the home feed, and two in lesson mode.
        queries.add(query);

        // The include, limit, skip, order and not-null user rules apply to the combined OR query,
        // so paging counts rows across all of its parts.
        AVQuery<Circle> mainQuery = AVQuery.or(queries);
        mainQuery.include("user");
        mainQuery.include("images");
        mainQuery.include(Circle.BELONG_TO_LESSON);
        mainQuery.setLimit(PAGE_SIZE);
        mainQuery.whereNotEqualTo("user", null);
        mainQuery.setSkip(page * PAGE_SIZE);
        mainQuery.orderByDescending("createdAt");
        // Every page after the first reuses the time taken when page 0 was requested. Rows created
        // after that time are left out, so the skip offsets of later pages are not
        // shifted by newer posts.
        mainQuery.whereLessThanOrEqualTo("createdAt", new Date(requestTime));
        mainQuery.findInBackground(new FindCallback<Circle>() {
            @Override
            public void done(List<Circle> list, AVException e) {
                mRefreshLayout.setRefreshing(false);

                if (e != null) {
                    isNext = true;
                    DebugUtils.showToastShort(getActivity(), "网络异常");
                    DebugUtils.printLogE(e.getCode() + "   " + e.getMessage());
                } else {
                    DebugUtils.printLogE( " circle size  " + list.size());
                    // Any successful circle load, on any page, clears the unread label, posts a
                    // MsgCircle with action 341 and resets the count in MLContext.
                    MainActivity.clearCircleUnreadLable();
                    EventBus.getDefault().post(new MsgCircle(341));
                    MLContext.setCircleSizeZero();
                    if (list.size() < PAGE_SIZE) {
                        isNext = false;
                    } else {
                        isNext = true;
                    }
                    mCurrentPage = page;
                    if (page == 0) {
                        mDatas.clear();
                        // For the home feed, page 0 stores the newest row's createdAt in
                        // milliseconds under the key "circleDate".
                        if(mLesson == null && list.size() > 0) {
                            MLContext.saveTime("circleDate", String.valueOf(list.get(0).getCreatedAt().getTime()));
                            DebugUtils.printLogE("circleDate:" + list.get(0).getCreatedAt().getTime());
                        }
                    }

                    if (list.size() > 0) {
                        for (Circle circle : list) {
                            //用户为空的不添加
                            if (circle.getUser() != null)
                                mDatas.add(circle);
                        }
                    } else {
                        mDatas.addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();

                    //通知首页显示最近几张图片
                    if(page == 0 && mLesson == null) {
                        ArrayList<AVObject> circles = new ArrayList<>();
                        if(mDatas.size() > 5) {
                            for (int i = 0; i < 5; i++) {
                                circles.add(mDatas.get(i));
                            }
                        } else {
                            circles.addAll(mDatas);
                        }

                        DebugUtils.printLogE("dataaaaaaaa:" + circles.size());
                            EventBus.getDefault().post(new MsgCircle(circles, 321));

                    }

                    //空状态的处理
                    if (mLayoutNull != null) {
                        if (mDatas.size() > 0) {
                            mLayoutNull.setVisibility(View.GONE);
                        } else {
                            mLayoutNull.setVisibility(View.VISIBLE);
                            ivNull.setImageResource(R.drawable.icon_null_circle);
                            tvNull.setText("还没有人发布过动态哦");

                        }
                    }

                }
            }
        });


    }

    private long requestTime = 0l;


    private void loadNextPage() {
        // When no more pages are expected, a toast appears only while a refresh is running or when
        // more than 10 items are loaded, and only if ToolKits.isAllowClick() returns true.
        if (!isNext) {
            if (mRefreshLayout.isRefreshing() && ToolKits.isAllowClick()) {
                DebugUtils.showToastShort(getActivity(), "别拉了，我还在加载着");

            } else if(mDatas.size()>10&&ToolKits.isAllowClick()){
                DebugUtils.showToastShort(getActivity(), getResources().getString(R.string.not_more_data));
            }
        } else {
            // Cleared before the request so that further idle scroll events cannot start a second
            // load while this one is in flight. The request's callback sets it true again.
            isNext = false;
            mRefreshLayout.setRefreshing(true);
            getData(mCurrentPage + 1);
        }
    }

    /**
     * Only acts in question mode: a question whose objectId is already listed replaces that row;
     * otherwise it is placed at the top with the current user set as its author.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addQuestion(Question newQuestion) {
        if (mType == 1) {
            for (int i = 0; i < mDatas.size(); i++) {
                if (newQuestion.getObjectId().equals(mDatas.get(i).getObjectId())) {
                    mDatas.set(i, newQuestion);
                    mAdapter.notifyItemChanged(i);
                    DebugUtils.printLogE("更新一个问题");
                    return;
                }
            }

            newQuestion.setUser(UserService.getCurrentUser());
            mDatas.add(0, newQuestion);
            mAdapter.notifyDataSetChanged();
            DebugUtils.printLogE("收到一个问题");
            if (getView() != null) {
                // Hides the empty state, because the list now holds at least one item.
                getView().findViewById(R.id.layoutNull).setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCircle(MsgCircle circle) {
        if (mType == 0) {
            switch (circle.getAction()) {
                case 311:
                    mDatas.add(0, circle.getCircle());
                    mAdapter.notifyDataSetChanged();
                    if (getView() != null) {
                        getView().findViewById(R.id.layoutNull).setVisibility(View.GONE);
                    }
                    break;
                case 301:
                    for (int i = 0; i < mDatas.size(); i++) {
                        if (circle.getCircle().getObjectId().equals(mDatas.get(i).getObjectId())) {
                            mDatas.set(i, circle.getCircle());
                            mAdapter.notifyItemChanged(i);
                            return;
                        }
                    }
                    break;
                case 351:
                    DebugUtils.printLogE("收到滚动");
                    recyclerView.smoothScrollToPosition(0);
                    break;
            }
        }
    }


}
