/*
 * Shows one question's answers, page by page. Question and Lesson arrive as parcelable extras
 * keyed by their simple class names. getData queries ten QuestionAnswer records at a time from
 * LeanCloud, newest first, limited to those created at or before the time page 0 was loaded, and
 * fills mAnswers, which the adapter shares. Pull-to-refresh reloads page 0, while scrolling to the
 * last row calls loadNextPage, with isNext gating further requests. refreshList receives answers
 * over EventBus: it replaces an answer with a matching id, or otherwise inserts it at the top and
 * reposts the question with a raised answer count.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.QuestionDetailRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Lesson;
import com.bravofen.model.Question;
import com.bravofen.model.QuestionAnswer;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 提问详情界面。
 */
public class QuestionDetailActivity extends BaseActivity {

    /**
     * Used both as the query limit and as the skip stride between pages.
     */
    private static final int PAGE_SIZE = 10;
    private RecyclerView mRecyclerView;
    private MyColorSwipeRefreshLayout mRefreshLayout;
    /**
     * True only when another page may be requested. A page shorter than PAGE_SIZE sets it false,
     * and a failed request sets it back to true.
     */
    private boolean isNext = true;
    /**
     * Millisecond cutoff taken when page 0 is requested. Later pages use the same cutoff, so
     * answers created meanwhile do not shift the skip offsets.
     */
    private long maxDate;
    private ArrayList<QuestionAnswer> mAnswers = new ArrayList<>();
    private QuestionDetailRVAdapter mAdapter;
    private Question mQuestion;
    /**
     * Last page whose result was applied; loadNextPage requests the page after it.
     */
    private int mCurrentPage;
    private Lesson mLesson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        showLoadingDialog();
        getIntentData();
        // Without a question the screen only shows a toast: no views are set up, no data is loaded
        // and nothing is registered with EventBus.
        if (mQuestion == null) {
            DebugUtils.showToastShort(this, "系统异常");
        } else {
            initView();
            getData(0);
            EventBus.getDefault().register(this);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // Both extras are looked up under the simple class name of their type, so a caller must
        // put them under the same keys.
        mQuestion = intent
                .getParcelableExtra(Question.class.getSimpleName());
        mLesson = intent
                .getParcelableExtra(Lesson.class.getSimpleName());
    }

    private void initView() {
        HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.header);
        headerLayout.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        headerLayout.setRightText("");
        headerLayout.setMiddleText("回答");
        headerLayout.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rv);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is given mAnswers itself, which is why later changes to the list only need
        // notifyDataSetChanged.
        mAdapter = new QuestionDetailRVAdapter(mAnswers, mQuestion, mLesson);
        mRecyclerView.setAdapter(mAdapter);


        mRefreshLayout = (MyColorSwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared before reloading so that scrolling cannot start a next-page load while
                // the refresh is running; the callback sets it again.
                isNext = false;
                getData(0);
            }
        });
        // 为RecyclerView添加滑动事件监听器，实现分页查询数据
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            private int lastVisibleItem;

            // 滚动状态改变
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A next page is requested only when scrolling stops with the adapter's last item
                // visible. With 10 items, the last visible position 9 gives 9 + 1 == 10.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == mAdapter.getItemCount()) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Tracked on every scroll so the idle check above has the latest last-visible
                // position.
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });

        findViewById(R.id.tvAnswer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuestionDetailActivity.this, CreateCircleActivity.class);
                // Opens CreateCircleActivity in answer mode with the question id, the asker's id
                // and the lesson title.
                intent.putExtra("type", CreateCircleActivity.TYPE_ANSWER);
                intent.putExtra("questionid", mQuestion.getObjectId());
                intent.putExtra("userid", mQuestion.getUser().getObjectId());
                intent.putExtra("name", mLesson.getTitle());
                startActivity(intent);
            }
        });
    }

    private void getData(final int page) {
        if (page == 0) {
            maxDate = new Date().getTime();
        }

        AVQuery<QuestionAnswer> query = new AVQuery<>("QuestionAnswer");
        query.include("user");
        query.include("images");
        Question question = new Question();
        question.setObjectId(mQuestion.getObjectId());
        query.whereEqualTo("belongToQuestion", question);
        query.orderByDescending("createdAt");
        query.setLimit(PAGE_SIZE);
        // Skips page × 10 records, so page 2 starts at the 21st answer. The createdAt ceiling
        // below keeps those offsets stable across pages.
        query.setSkip(page * PAGE_SIZE);
        query.whereLessThanOrEqualTo("createdAt", new Date(maxDate));
        query.findInBackground(new FindCallback<QuestionAnswer>() {
            @Override
            public void done(List<QuestionAnswer> list, AVException e) {
                cancelLoading();
                mRefreshLayout.setRefreshing(false);
                // On failure mCurrentPage and mAnswers are left as they were and isNext is
                // restored, so scrolling to the end again retries the same page.
                if (e != null) {
                    isNext = true;
                    showNetExceptionToast();
                    DebugUtils.printLogE(e.getCode() + "   " + e.getMessage());
                } else {
                    if (list.size() < PAGE_SIZE) {
                        isNext = false;
                    } else {
                        isNext = true;
                    }
                    // Page 0 replaces the list; any later page is appended after what is already
                    // loaded.
                    if (page == 0) {
                        mAnswers.clear();
                    }

                    mCurrentPage = page;
                    if (list.size() > 0) {
                        for (QuestionAnswer circle : list) {
                            // Answers whose user is null are left out.
                            if (circle.getUser() != null) {
                                mAnswers.add(circle);
                            }
                        }
                    } else {
                        mAnswers.addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void loadNextPage() {
        if (!isNext) {
            // The "no more data" toast appears only once more than one page's worth of answers is
            // loaded, and only when ToolKits.isAllowClick permits it.
            if (mAnswers.size() > PAGE_SIZE) {
                if (ToolKits.isAllowClick()) {
                    DebugUtils.showToastShort(this, getResources().getString(R.string.not_more_data));
                }
            }
        } else {
            // Cleared before the request so further scroll events cannot start a second load. The
            // callback sets it again from the returned page size, or on failure.
            isNext = false;
            mRefreshLayout.setRefreshing(true);
            getData(mCurrentPage + 1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshList(QuestionAnswer answer) {
        for (int i = 0; i < mAnswers.size(); i++) {
            if (answer.getObjectId().equals(mAnswers.get(i).getObjectId())) {
                mAnswers.set(i, answer);
                mAdapter.notifyDataSetChanged();
                DebugUtils.printLogE("更新一个回答" + answer.getCommentCount());
                return;
            }
        }
        answer.setUser(UserService.getCurrentUser());
        mAnswers.add(0, answer);
        mAdapter.notifyDataSetChanged();
        DebugUtils.printLogE("增加一个回答");
        mQuestion.increment("answerCount");
        EventBus.getDefault().post(mQuestion);
    }
}
