/*
 * Shows a feed of the newest circle posts by the current user and the users they follow, in a
 * RecyclerView with pull-to-refresh. Loading starts after the first layout pass. The followee list
 * is fetched until one fetch succeeds, then cached in MLApplication.followList behind the
 * MLApplication.isLoadFollow flag. After that the five newest Circle objects by those users are
 * queried. EventBus messages can replace the feed, prepend a circle, or rebuild the adapter so it
 * re-reads whether a company is cached.
 */
package com.bravofen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.CircleRVAdapter;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.FullyLinearLayoutManager;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Circle;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgCircle;
import com.bravofen.model.message.MsgCompany;
import com.bravofen.service.UserService;
import com.bravofen.ui.CreateCircleActivity;
import com.bravofen.ui.MainActivity;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FoundFragment extends Fragment implements View.OnClickListener {

    private MyColorSwipeRefreshLayout mSrl;
    private RecyclerView mCircleRV;
    /**
     * Feed items shared with the adapter. The list is only cleared, refilled or inserted into in
     * place, never reassigned, so the adapter's reference stays valid.
     */
    private ArrayList<AVObject> mDatas = new ArrayList<>();
    private CircleRVAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_new_found, null);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void getFollow() {
        // Once a followee load has succeeded, later refreshes skip it and reuse
        // MLApplication.followList.
        if (MLApplication.isLoadFollow) {
            initData();
        } else {
            UserService.getCurrentUser();
            AVQuery<MLUser> qMLUser = MLUser.followeeQuery(UserService.getCurrentUserId(), MLUser.class);
            qMLUser.include("followee");
            qMLUser.findInBackground(new FindCallback<MLUser>() {
                @Override
                public void done(List<MLUser> avObjects, AVException avException) {
                    if (avException == null) {
                        MLApplication.isLoadFollow = true;
                        // An empty result leaves any earlier followList in place; the feed query
                        // runs either way.
                        if (avObjects.size() != 0) {
                            MLApplication.followList = avObjects;
                        }
                        initData();
                    } else {
                        // The spinner is stopped here on failure, because initData, which normally
                        // stops it, is never reached.
                        mSrl.setRefreshing(false);
                        ToolKits.toast(getActivity(), "网络错误");
                    }
                }
            });
        }
    }

    private void initData() {
        AVQuery<Circle> query = new AVQuery<>("Circle");
        query.include("user");
        MLUser mLUser = new MLUser();
        mLUser.setObjectId(UserService.getCurrentUser().getObjectId());
        List<MLUser> list = new ArrayList<>();
        // The query matches posts whose user is any followee or the current user, added as an
        // id-only MLUser stub. Example: following A and B gives the list [A, B, me].
        list.addAll(MLApplication.followList);
        list.add(mLUser);

        query.whereContainedIn("user", list);
        query.include("images");
        query.include(Circle.BELONG_TO_LESSON);
        query.orderByDescending("createdAt");
        //每页五行数据
        query.setLimit(5);

        query.findInBackground(new FindCallback<Circle>() {
            @Override
            public void done(List<Circle> list, AVException e) {
                mSrl.setRefreshing(false);
                if (e == null) {
                    //如果加载最新的5条圈子成功，让消息缓存里面的数量变为0
                    MainActivity.clearCircleUnreadLable();
                    // Results replace the feed in place, so the adapter keeps working on the same
                    // list.
                    mDatas.clear();
                    mDatas.addAll(list);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void initView(View view) {
        mSrl = (MyColorSwipeRefreshLayout) view.findViewById(R.id.srl);
        // The first load waits for the first global layout, so setRefreshing(true) runs on a
        // laid-out view. The listener removes itself, so this happens once per view.
        mSrl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSrl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mSrl.setRefreshing(true);
                getFollow();
            }
        });
        mSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFollow();
            }
        });
        mCircleRV = (RecyclerView) view.findViewById(R.id.rvCircle);
        FullyLinearLayoutManager linearLayoutManager = new FullyLinearLayoutManager(getActivity());
        mCircleRV.setLayoutManager(linearLayoutManager);
        // The third argument tells the adapter whether a company is cached at creation time;
        // refreshCompany rebuilds the adapter to update it.
        mAdapter = new CircleRVAdapter(mDatas, CircleRVAdapter.TYPE_FOUND, MLCache.getMyCompany() != null);
        mCircleRV.setAdapter(mAdapter);
        mCircleRV.setNestedScrollingEnabled(false);
        HeaderLayout foundHeader = (HeaderLayout) view.findViewById(R.id.foundHeader);
        foundHeader.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                startActivity(new Intent(getActivity(), CreateCircleActivity.class));
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCircle(MsgCircle msgCircle) {
        // Both updateCircle and addCircle receive every MsgCircle, and each filters on its own
        // action code; only code 321 replaces the whole feed with the message's list.
        if (msgCircle.getAction() == 321) {
            mDatas.clear();
            mDatas.addAll(msgCircle.getCircleList());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addCircle(MsgCircle msgCircle) {
        if (msgCircle.getAction() == 311) {
            // Code 311 inserts the new circle at the top, matching the newest-first order of the
            // query.
            mDatas.add(0, msgCircle.getCircle());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshCompany(MsgCompany msgCompany) {
        // For code 295 a new adapter is built over the same mDatas, so the company flag is read
        // from the cache again.
        if (msgCompany.getmAction() == 295) {
            mAdapter = new CircleRVAdapter(mDatas, CircleRVAdapter.TYPE_FOUND, MLCache.getMyCompany() != null);
            mCircleRV.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

}
