/*
 * Shows the comments on one answer, newest first, ten at a time, with pull to refresh, loading
 * more when the list is scrolled to its end, and a box to post a new comment. The answer comes
 * from the launching intent. getData is the single loader, and it shares mCurrentPage, isNext and
 * maxDate with loadNextPage and the refresh listener. Posting saves the comment, puts it at the
 * top of the list, then increments the answer's comment count on the server and posts the updated
 * answer on the default EventBus.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.bravofen.R;
import com.bravofen.adapter.AnswerCommentRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.MLUser;
import com.bravofen.model.QuestionAnswer;
import com.bravofen.model.QuestionAnswerComment;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 回答评论详情。
 */
public class AnswerCommentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Also the end test: a page shorter than this means no more comments.
     */
    private static final int PAGE_SIZE = 10;

    private RecyclerView mRecyclerView;
    private AnswerCommentRVAdapter mAnswerCommentRVAdapter;
    private ArrayList<QuestionAnswerComment> mComments = new ArrayList<>();
    private QuestionAnswer mAnswer;
    private int mCurrentPage;
    private MyColorSwipeRefreshLayout mRefreshLayout;
    /**
     * True only when the last page came back full or the last load failed, so a further page may
     * be requested.
     */
    private boolean isNext = true;
    private EditText mEtContent;
    /**
     * Upper bound on createdAt, fixed when page 0 loads. Comments posted later are left out of
     * later pages, so skip offsets do not shift. If 3 comments arrive while reading, page 1 (skip
     * 10) would otherwise repeat 3 already shown.
     */
    private long maxDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_details);
        // The dialog is closed by cancelLoading in the getData callback, or by the send callback.
        showLoadingDialog();
        getIntentData();
        // Without an answer nothing is set up and no query runs, because both initView and getData
        // use mAnswer.
        if (mAnswer == null) {
            DebugUtils.showToastShort(this, "系统异常");
        } else {
            initView();
            getData(0);
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // The caller must store the answer under the simple class name as key, or mAnswer stays
        // null.
        mAnswer = intent.getParcelableExtra(QuestionAnswer.class.getSimpleName());
    }

    private void initView() {
        HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.header);
        headerLayout.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        headerLayout.setRightText("");
        headerLayout.setMiddleText("评论详情");
        headerLayout.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                AnswerCommentActivity.this.finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rv);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAnswerCommentRVAdapter = new AnswerCommentRVAdapter(mComments, mAnswer);
        mRecyclerView.setAdapter(mAnswerCommentRVAdapter);
        mRefreshLayout = (MyColorSwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing isNext stops a scroll from starting a next-page load while this refresh
                // is running.
                isNext = false;
                getData(0);
            }
        });

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads when scrolling stops on the last item: with 10 items, the last visible
                // position 9 plus 1 equals the count of 10.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && (lastVisibleItem + 1) == mAnswerCommentRVAdapter.getItemCount()) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Recorded on every scroll so the idle check above sees where the list ended up.
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
        mEtContent = (EditText) findViewById(R.id.etContent);
        findViewById(R.id.tvSend).setOnClickListener(this);
    }

    private void loadNextPage() {
        // isNext also guards against overlapping loads: it is cleared before each request and set
        // again by a full page or a failed load. The "no more" toast appears only once more than a
        // page is shown, and only when the click throttle allows it.
        if (!isNext) {
            if (mComments.size() > PAGE_SIZE && ToolKits.isAllowClick()) {
                DebugUtils.showToastShort(this, getResources().getString(R.string.not_more_data));
            }
            return;
        }
        isNext = false;
        mRefreshLayout.setRefreshing(true);
        getData(mCurrentPage + 1);
    }

    /**
     * 分页获取回答的评论
     **/
    private void getData(final int page) {
        if (page == 0) {
            // Only a fresh start moves the time cap to now; later pages keep the cap set here.
            maxDate = (new Date()).getTime();
        }

        AVQuery<QuestionAnswerComment> query = new AVQuery<>("QuestionAnswerComment");
        query.include("user");
        QuestionAnswer questionAnswer = new QuestionAnswer();
        questionAnswer.setObjectId(mAnswer.getObjectId());
        query.whereEqualTo("beLongToAnswer", questionAnswer);
        query.orderByDescending("createdAt");
        query.setLimit(PAGE_SIZE);
        // Page 2 skips 20 rows and, in the descending order, returns the 21st to 30th newest
        // comments.
        query.setSkip(page * PAGE_SIZE);
        query.whereLessThanOrEqualTo("createdAt", new Date(maxDate));
        query.findInBackground(new FindCallback<QuestionAnswerComment>() {
            @Override
            public void done(List<QuestionAnswerComment> list, AVException e) {
                // Both loading indicators are cleared whatever the result.
                cancelLoading();
                mRefreshLayout.setRefreshing(false);
                if (e != null) {
                    // After a failure, mCurrentPage is unchanged, so scrolling to the end again
                    // retries the same page.
                    isNext = true;
                    showNetExceptionToast();
                    DebugUtils.printLogE(e.getCode() + "   " + e.getMessage());
                } else {
                    // Seven results set isNext to false. Exactly ten leave it true, so one more
                    // request may come back empty.
                    if (list.size() < PAGE_SIZE) {
                        isNext = false;
                    } else {
                        isNext = true;
                    }
                    // The old list is cleared only when a page-0 load succeeds, so a failed
                    // refresh keeps what was shown.
                    if (page == 0) mComments.clear();
                    mCurrentPage = page;
                    mComments.addAll(list);
                    mAnswerCommentRVAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        //点击发送，发送该条评论。
        if (v.getId() == R.id.tvSend) {
            send();
        }
    }

    private void send() {
        // Taps that ToolKits.isAllowClick refuses are ignored, which keeps a quick double tap from
        // saving the comment twice.
        if (ToolKits.isAllowClick()) {
            if (StringUtils.isEmpty(mEtContent.getText().toString())) {
                DebugUtils.showToastShort(this, "不能发表空内容");
            } else {
                showLoadingDialog();
                final QuestionAnswerComment comment = new QuestionAnswerComment();
                comment.setContent(mEtContent.getText().toString());
                // User and answer are pointers holding only object ids, which is all the save
                // needs.
                MLUser user = new MLUser();
                user.setObjectId(UserService.getCurrentUser().getObjectId());
                comment.setUser(user);
                QuestionAnswer answer = new QuestionAnswer();
                answer.setObjectId(mAnswer.getObjectId());
                comment.setAnswer(answer);
                comment.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e != null) {
                            DebugUtils.printLogE("回答评论：" + e.getCode() + e.getMessage());
                            showNetExceptionToast();
                            cancelLoading();
                        } else {
                            addCommentCount();
                            mRecyclerView.scrollToPosition(0);
                            // After saving, the pointer user is swapped for the full current-user
                            // object before the comment enters the list.
                            comment.setUser(UserService.getCurrentUser());
                            // Index 0 keeps the list newest first; maxDate is not moved, so later
                            // pages still use the original cap.
                            mComments.add(0, comment);
                            mAnswerCommentRVAdapter.notifyItemInserted(1);
                            mEtContent.setText("");
                            cancelLoading();
                        }
                    }
                });
            }
        }
    }

    /**
     * 增加回答的评论数
     **/
    private void addCommentCount() {
        // Runs only after the comment is saved. increment() on an id-only object sends a
        // server-side add rather than writing a whole value. The local mAnswer is bumped and
        // posted on EventBus only if that save succeeds, so on failure the comment stays saved and
        // the count is left unchanged.
        final QuestionAnswer answer = new QuestionAnswer();
        answer.setObjectId(mAnswer.getObjectId());
        answer.increment(QuestionAnswer.COMMENT_COUNT);
        answer.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    mAnswer.increment(QuestionAnswer.COMMENT_COUNT);
                    DebugUtils.printLogE("增加一个评论" + mAnswer.getCommentCount());
                    EventBus.getDefault().post(mAnswer);
                }
            }
        });
    }
}
