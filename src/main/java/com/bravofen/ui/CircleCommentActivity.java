/*
 * Shows the comments of one circle post, newest first and ten per page, and lets the user add a
 * comment. onCreate only registers for a sticky MsgCircle; action 291 supplies mCircle,
 * unregisters, and only then builds the views and loads page 0. getData fills mCircleComments for
 * pull-to-refresh and for scrolling to the end, with isNext and maxDate keeping pages consistent.
 * send saves a new comment, may notify the post's author through the sendSysMsg cloud function,
 * raises the server comment count and posts action 301 with the updated circle.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.bravofen.R;
import com.bravofen.adapter.CircleCommentRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Circle;
import com.bravofen.model.CircleComment;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgCircle;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CircleCommentActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Last page index merged into mCircleComments; set only when a load succeeds, so a failed page
     * is requested again next time.
     */
    private int mCurrentPage;
    /**
     * Time taken when page 0 loads. Later pages only match rows created up to this time, so
     * comments added while paging do not shift the skip offsets.
     */
    private long maxDate;
    private RecyclerView mRecyclerView;
    private CircleCommentRVAdapter mCircleCommentRVAdapter;
    private ArrayList<CircleComment> mCircleComments = new ArrayList<>();
    /**
     * True when another page may exist and no load is running; loadNextPage clears it before
     * requesting, so repeated idle scroll events start one query at a time.
     */
    private boolean isNext = true;
    private MyColorSwipeRefreshLayout mRefreshLayout;
    private EditText mEtContent;
    private static final int PAGE_SIZE = 10;
    private Circle mCircle;
    private String mLessonName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_details);
        EventBus.getDefault().register(this);

    }

    /**
     * 初始化页面
     */
    private void initView() {
        HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.header);
        headerLayout.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        headerLayout.setRightText("");
        headerLayout.setMiddleText("评论详情");
        headerLayout.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });


        mRecyclerView = (RecyclerView) findViewById(R.id.rv);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // mCircle must already be set because the adapter receives it here; getCircle assigns it
        // before calling initView.
        mCircleCommentRVAdapter = new CircleCommentRVAdapter(mCircleComments,mCircle);
        mRecyclerView.setAdapter(mCircleCommentRVAdapter);
        mRefreshLayout = (MyColorSwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Paging is held off until the refresh finishes; its result sets isNext again.
                isNext = false;
                getData(0);
            }
        });
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging starts when scrolling stops with the last adapter item visible;
                // lastVisibleItem is refreshed in onScrolled.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == mCircleCommentRVAdapter.getItemCount())
                    loadNextPage();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
        mEtContent = (EditText) findViewById(R.id.etContent);
        findViewById(R.id.tvSend).setOnClickListener(this);
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // With isNext false the request is dropped; the toast shows only when more than PAGE_SIZE
        // comments are listed and isAllowClick permits, so a short list never shows it.
        if (!isNext) {
            if (mCircleComments.size() > PAGE_SIZE && ToolKits.isAllowClick())
                DebugUtils.showToastShort(this, getResources().getString(R.string.not_more_data));
            return;
        }
        isNext = false;
        mRefreshLayout.setRefreshing(true);
        getData(mCurrentPage + 1);
    }

    /**
     * 获取评论
     * @param page 当前页
     */
    private void getData(final int page) {
        // Page 0, whether the first load or a refresh, renews the cutoff time used by every later
        // page.
        if(page==0) {
            maxDate = new Date().getTime();
        }
        AVQuery<CircleComment> query = new AVQuery<>("CircleComment");
        query.include("user");
        Circle c = new Circle();
        c.setObjectId(mCircle.getObjectId());
        query.whereEqualTo("beLongToCircle", c);
        query.orderByDescending("createdAt");
        query.setLimit(PAGE_SIZE);
        // Skip counts whole pages: page 2 skips 20 rows and returns rows 21 to 30 of those not
        // newer than maxDate.
        query.setSkip(page * PAGE_SIZE);
        if (maxDate > 0) query.whereLessThanOrEqualTo("createdAt", new Date(maxDate));

        query.findInBackground(new FindCallback<CircleComment>() {
            @Override
            public void done(List<CircleComment> list, AVException e) {
                cancelLoading();
                mRefreshLayout.setRefreshing(false);
                // On failure isNext is set back so the same page can be requested again;
                // mCurrentPage stays unchanged.
                if (e != null) {
                    isNext = true;
                    showNetExceptionToast();
                    DebugUtils.printLogE(e.getCode()+"   "+e.getMessage());
                } else {
                    DebugUtils.printLogE("getData", "list size:" + list.size());
                    // A page shorter than PAGE_SIZE means the end was reached, so further paging
                    // is refused until a refresh.
                    if (list.size() < PAGE_SIZE) {
                        isNext = false;
                    } else isNext = true;
                    if (page == 0) {
                        mCircleComments.clear();
                    }
                    mCurrentPage = page;
                    if (list.size() > 0) {
                        // Comments whose included user is null are skipped, so a page may add
                        // fewer rows than it fetched while the skip offsets still count them.
                        for (CircleComment circle : list) {
                            if(circle.getUser()!=null) mCircleComments.add(circle);
                        }
                    } else {
                        mCircleComments.addAll(list);
                    }
                    mCircleCommentRVAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvSend:
                send();
                break;
        }
    }

    /**
     * 发送评论
     */
    private void send(){
        // Taps that isAllowClick rejects are ignored, then empty text is refused before any
        // network call.
        if(!ToolKits.isAllowClick())return;
        if (StringUtils.isEmpty(mEtContent.getText().toString())) {
            DebugUtils.showToastShort(this, "不能发表空内容");
            return;
        }
        showLoadingDialog();
        final CircleComment circleComment = new CircleComment();
        circleComment.setContent(mEtContent.getText().toString());
        // The user and circle are set as id-only objects, which is enough to store the references.
        MLUser user = new MLUser();
        user.setObjectId(UserService.getCurrentUser().getObjectId());
        circleComment.setUser(user);
        Circle currCircle = new Circle();
        currCircle.setObjectId(mCircle.getObjectId());
        circleComment.setCircle(currCircle);
        // Asks the server to return its fields after saving, so the local comment carries
        // server-set values such as its creation time.
        circleComment.setFetchWhenSave(true);
        circleComment.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    cancelLoading();
                    showNetExceptionToast();
                } else {
                    // The author is notified only when someone else comments; the text names the
                    // lesson when the post belongs to one and its title is not empty.
                    if(!mCircle.getUser().getObjectId().equals(UserService.getCurrentUserId())){
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("touserId", mCircle.getUser().getObjectId());
                        params.put("from", "new_msg_notify");
                        String msg;
                        if (mCircle.getBelongToLesson()!=null&&!StringUtils.isEmpty(mLessonName)) {
                            msg=UserService.getCurrentUser().getNickname()+"在你发表的课程“"+mLessonName+"“的动态中回复";
                        } else {
                            msg=UserService.getCurrentUser().getNickname()+"回复了你的动态";
                        }
                        params.put("msg",msg);
                        // A failed notification only shows a toast; the comment is already saved.
                        AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object arg0, AVException arg1) {
                                if (arg1 != null) {
                                    ToolKits.toast(CircleCommentActivity.this, "网络错误，请检查网络");
                                }
                            }

                        });
                    }

                    // The count is raised separately from saving the comment, so a failure there
                    // leaves the saved comment with an unchanged count.
                    addCommentCount();
                    mRecyclerView.scrollToPosition(0);
                    // The id-only user used for saving is replaced by the full current user so the
                    // new row can be displayed without a fetch.
                    circleComment.setUser(UserService.getCurrentUser());
                    // Inserted locally at the top; being newer than maxDate, later pages never
                    // return it again, and only a refresh reloads it from the server.
                    mCircleComments.add(0,circleComment);
                    mCircleCommentRVAdapter.notifyItemInserted(1);
                    mEtContent.setText("");
                    cancelLoading();
                }
            }
        });
    }
    /**
     * Raises the circle's comment counter on the server through an id-only Circle, as an increment
     * operation rather than writing a locally computed value.
     */
    private void addCommentCount(){

        DebugUtils.printLogE("评论+1前   userid： "+mCircle.getUser().getObjectId()+" name:"+mCircle.getUser().getNickname());
        Circle c = new Circle();
        c.setObjectId(mCircle.getObjectId());
        c.setFetchWhenSave(true);
        c.increment(Circle.COMMENT_COUNT);
        c.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    DebugUtils.printLogE(e.getCode()+e.getMessage());
                } else {
                    // The local count follows only after the server accepts; action 301 then
                    // carries the updated circle to other subscribers, not to this screen, which
                    // unregistered in getCircle.
                    mCircle.setCommentCount(mCircle.getCommentCount()+1);
                    EventBus.getDefault().post(new MsgCircle(mCircle,301));
                    DebugUtils.printLogE("评论+1后   userid："+mCircle.getUser().getObjectId()+"name"+mCircle.getUser().getNickname());
                }
            }
        });
    }

    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void getCircle(MsgCircle circle){
        // Only action 291 is handled; the sticky event is removed and this screen unregisters, so
        // the post is taken once and later MsgCircle events, including its own 301 posts, do not
        // reach it.
        if (circle.getAction()== 291){
            EventBus.getDefault().removeStickyEvent(circle);
            showLoadingDialog();
            DebugUtils.printLogE("评论","收到circle");
            EventBus.getDefault().unregister(this);
            mCircle=circle.getCircle();
            if (mCircle.getBelongToLesson()!=null){
                mLessonName = mCircle.getBelongToLesson().getTitle();
            }
            initView();
            getData(0);
        }

    }

}
