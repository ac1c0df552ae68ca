/*
 * Loads a paged leaderboard of users from the _User class through AVQuery and shows it in a
 * pull-to-refresh RecyclerView. The flag passed to newInstance picks the ranking field and is also
 * handed to the adapter. getData fetches one page of 15 users and, on success, replaces the list
 * for page 0 or appends for later pages; a refresh gesture reloads page 0, and reaching the last
 * row while idle calls loadNextPage. The fragment stays registered on EventBus from onCreateView
 * to onDestroy and redraws rows when a follow message names one of its users.
 */
package com.bravofen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.RankRVAdapter;
import com.bravofen.base.MLCache;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgFollow;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 排行榜
 */
public class RankFragment extends Fragment {

    /**
     * Arguments key under which newInstance stores the ranking flag and getIntentData reads it
     * back.
     */
    private static final String IS_FLAG = "isSelectedFlag";
    private static final int PAGE_SIZE = 15;
    /**
     * 0, 1 or 2 order the query by experience, company score or praise count; any other value
     * leaves the query unsorted.
     */
    private int isSelectedFlag = 0;
    private RecyclerView recycleView;
    private MyColorSwipeRefreshLayout rankRefresh;
    private ArrayList<MLUser> userList = new ArrayList<>();
    private RankRVAdapter adapter;
    /**
     * Index of the last page loaded successfully; loadNextPage asks for mCurrentPage + 1.
     */
    private int mCurrentPage;
    /**
     * True while another full page may exist and no page load is running; loadNextPage clears it
     * before a request and the query callback sets it again.
     */
    private boolean isNext = true;


    public static RankFragment newInstance(int isSelectedFlag) {
        RankFragment rankFragment = new RankFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(IS_FLAG, isSelectedFlag);
        rankFragment.setArguments(bundle);
        return rankFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Guarded because onCreateView can run again for the same instance when its view is
        // recreated, while unregistering happens only in onDestroy, and EventBus throws on a
        // second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        View view = inflater.inflate(R.layout.public_recycleview, container, false);
        rankRefresh = (MyColorSwipeRefreshLayout) view.findViewById(R.id.srl);
        recycleView = (RecyclerView) view.findViewById(R.id.recycleView);
        // Arguments are read before initView, since initView passes isSelectedFlag to the adapter
        // and to the first query.
        getIntentData();
        initView();


        return view;
    }

    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void getIntentData() {
        Bundle arguments = getArguments();
        isSelectedFlag = arguments.getInt(IS_FLAG, 0);
    }


    private void initView() {
        rankRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                rankRefresh.setRefreshing(true);
                // A refresh always requests page 0, which makes the callback clear the list before
                // adding results.
                getData(isSelectedFlag, 0);
            }
        });

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recycleView.setLayoutManager(linearLayoutManager);
        recycleView.setItemAnimator(new DefaultItemAnimator());
        adapter = new RankRVAdapter(getActivity(), userList);
        adapter.setIsSelectedFlag(isSelectedFlag);
        recycleView.setAdapter(adapter);

        // Turns the spinner on at each layout pass; the listener removes itself on a pass where
        // userList is still empty, and sets refreshing on that pass as well.
        rankRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rankRefresh != null && rankRefresh.getViewTreeObserver() != null && userList.size() == 0) {
                    rankRefresh.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                rankRefresh.setRefreshing(true);
            }
        });

        recycleView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A next page is requested only when scrolling stops with the adapter's last
                // position visible, e.g. 15 rows and last visible position 14.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updated on every scroll so the idle check compares against the latest visible
                // position.
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });

        getData(isSelectedFlag, 0);
    }

    private void getData(final int isSelectedFlag, final int page) {
        AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
        // Limits results to the cached company, using a Company that carries only its objectId;
        // with no company cached, null is passed as the company value.
        if (MLCache.getMyCompany() != null) {
            Company company = new Company();
            company.setObjectId(MLCache.getMyCompany().getObjectId());
            query.whereEqualTo(MLUser.BELONG_TO_COMPANY, company);
        } else {
            query.whereEqualTo(MLUser.BELONG_TO_COMPANY, null);

        }
        switch (isSelectedFlag) {
            case 0://经验值
                query.orderByDescending(MLUser.EXPERIENCE);
                break;
            case 1://积分值
                query.orderByDescending(MLUser.COMPANY_SCORE);
                break;
            case 2://点赞
                query.orderByDescending(MLUser.PRAISED_COUNT);
                break;
        }
        // Leaves out users of type 2 and users without a notify phone number, and keeps only users
        // whose profile is initialised.
        query.whereNotEqualTo(MLUser.TYPE, 2);
        query.whereNotEqualTo(MLUser.NOTIFY_PHONE_NUM, null);
        query.whereEqualTo(MLUser.ISUSERINITED, true); //只显示完善了用户信息的

        query.setLimit(PAGE_SIZE);
        // Skip is page times 15, so page 2 asks for results 30 to 44 in the chosen order.
        query.setSkip(page * PAGE_SIZE);

        query.findInBackground(new FindCallback<MLUser>() {
            @Override
            public void done(List<MLUser> list, AVException e) {
                // The spinner is stopped before checking the outcome, so it ends on both success
                // and failure.
                if (rankRefresh.isRefreshing()) {
                    rankRefresh.setRefreshing(false);
                }
                if (e == null) {
                    // A short page marks the end: 15 results keep isNext true, while 9 set it
                    // false, so later scrolls stop requesting.
                    if (list.size() < PAGE_SIZE) {
                        isNext = false;
                    } else {
                        isNext = true;
                    }
                    mCurrentPage = page;
                    // Page 0 clears the list first, so a refresh replaces earlier rows instead of
                    // adding duplicates.
                    if (page == 0) {
                        userList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    if (list.size() > 0) {
                        userList.addAll(list);
                        adapter.notifyDataSetChanged();
                        DebugUtils.printLogE("rankAdapter size：" + adapter.getItemCount());
                        DebugUtils.printLogE("isSelectedFlag：" + isSelectedFlag);
                    }
                } else {
                    ToolKits.toast(getActivity(), "网络错误");
                    // A failed later page sets isNext back to true so scrolling can retry it;
                    // mCurrentPage still points at the last good page.
                    if (page > 0) {
                        isNext = true;
                    }
                    DebugUtils.printLogE(e.getCode() + "   " + e.getMessage());

                }
            }
        });

    }

    private void loadNextPage() {
        // isNext is false either when no more data exists or while a load runs; with more than one
        // page listed and ToolKits.isAllowClick allowing it, a no-more-data toast may show, and
        // the method returns without querying.
        if (!isNext) {
            //防止 isNext 为false 时一直在加载
            if (rankRefresh.isRefreshing() && ToolKits.isAllowClick()) {
            } else if (userList.size() > PAGE_SIZE &&
                    ToolKits.isAllowClick()) {
                DebugUtils.showToastShort(getActivity(), getResources().getString(R.string.not_more_data));
            }
            return;
        }
        // Cleared before the request so scroll events arriving while it runs are stopped by the
        // guard above.
        isNext = false;
        rankRefresh.setRefreshing(true);
        getData(isSelectedFlag, mCurrentPage + 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getFollowMsg(MsgFollow msgFollow) {
        // Only action 291 is handled; every row whose objectId equals the message's user id is
        // redrawn, and an empty id is logged and ignored.
        switch (msgFollow.getmAction()) {
            case 291:
                String userId = msgFollow.getUserId();
                if (StringUtils.isEmpty(userId)) {
                    DebugUtils.printLogE("userid null");
                    return;
                }
                for (int i = 0; i < userList.size(); i++) {
                    if (userId.equals(userList.get(i).getObjectId())) {
                        adapter.notifyItemChanged(i);
                    }
                }
                break;
            default:
                break;
        }
    }
}
