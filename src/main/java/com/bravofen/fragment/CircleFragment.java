/*
 * Shows the current user's followees in a list and, once they have loaded, adds a circle question
 * list beside it. onActivityCreated looks up the views, sets up the header and click listeners,
 * then starts a paged followee query. Each query callback appends its page and requests the next
 * one until a short page arrives. The full list is then given to the adapter, the application
 * object and the cache. A broadcast receiver registered in onStart reloads the adapter from the
 * application's followList.
 */
package com.bravofen.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.OnLineLoverAdapter;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.ease.ui.GroupsActivity;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.CompanyContact;
import com.bravofen.ui.CreateCircleActivity;
import com.bravofen.ui.FollowerActivity;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

public class CircleFragment extends Fragment implements
        View.OnClickListener,AdapterView.OnItemClickListener {

	private HeaderLayout rvHeader;

	private static Context mContext;
	private LinearLayout lin_group, lin_contact, lin_follower, lin_adviser,
			layoutNull;
	private ListView lvFollow;
	private MLApplication mlApplication;
	public static OnLineLoverAdapter onLineListAdapter;
	public List<MLUser> followList = new ArrayList<MLUser>();
	
	/**
	 * Static, so its value is shared by every instance of this fragment.
	 */
	private static boolean isFriendOver1000 = false; // 上一页是否已取满，还需取下一页
	/**
	 * Multiplied by limitCount to give the skip offset: after two full pages of 2, the next query
	 * skips 4.
	 */
	private int friendMultiple = 0; // 已取满的页数
	/**
	 * Page size: with 5 followees the queries return 2, 2 and then 1, so three requests are made.
	 */
	private static int limitCount = 2;
	private boolean isCreatedFlag = false;
	
    /**
     * On the refresh action, a non-empty application followList replaces the adapter data and
     * hides the empty view; an empty one shows the empty view but leaves the adapter's old rows in
     * place.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
       
        @Override
        public void onReceive(Context context, Intent intent) {
              
                if (intent.getAction().equals("action_like_people_refresh")) {
                    if (mlApplication.followList.size() > 0) {
                    	layoutNull.setVisibility(View.GONE);
                        onLineListAdapter.setDatas(mlApplication.followList);
                        onLineListAdapter.notifyDataSetChanged();
                    }else{
                    	layoutNull.setVisibility(View.VISIBLE);
                    }
                  
                }
            
          
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter=new IntentFilter();
        filter.addAction("action_like_people_refresh");
        getActivity().registerReceiver(receiver, filter);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same activity that onStart registered with, so getActivity must
        // still return it here.
        getActivity().unregisterReceiver(receiver);
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_circle, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initView must run before getFollowList, because the query callback uses
		// onLineListAdapter and layoutNull.
		initView();
		setHeaderFunction();
		initListener();
        DebugUtils.printLogE("getFollowList ");
		getFollowList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Each call adds a new question list fragment into layoutCircle. commitAllowingStateLoss lets
	 * the commit go ahead from the async query callback even after the activity's state has been
	 * saved.
	 */
	private void setCircle() {
		Fragment fragment = CircleQuestionListFragment.getInstance(null, 0,
				null);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.layoutCircle, fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * 关联视图ID，控件初始化
	 */
	private void initView() {

		mlApplication = MLApplication.getInstance();
		mContext = this.getActivity();

		lvFollow = (ListView) this.getActivity().findViewById(R.id.lvFollow);
		lin_group = (LinearLayout) this.getActivity().findViewById(R.id.lin_group);
		lin_contact = (LinearLayout) this.getActivity().findViewById(
				R.id.lin_contact);
		lin_follower = (LinearLayout) this.getActivity().findViewById(
				R.id.lin_follower);
		lin_adviser = (LinearLayout) this.getActivity().findViewById(R.id.lin_adviser);
		layoutNull = (LinearLayout) this.getActivity().findViewById(R.id.layoutNull);
		
		// The adapter is built on the same followList instance that the query callback later
		// appends to.
		onLineListAdapter = new OnLineLoverAdapter(this.getActivity(), followList);
		lvFollow.setAdapter(onLineListAdapter);
		onLineListAdapter.notifyDataSetChanged();
		lvFollow.setOnItemClickListener(this);

	}

	/**
	 * 初始化Listener
	 */
	private void initListener() {
		lin_group.setOnClickListener(this);
		lin_contact.setOnClickListener(this);
		lin_follower.setOnClickListener(this);
		lin_adviser.setOnClickListener(this);
	}

    public void setHeaderFunction() {
    	rvHeader = (HeaderLayout) this.getActivity().findViewById(R.id.circleHeader);
        rvHeader.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
    	rvHeader.InitCircleView();
    	rvHeader.setTvDynamic("动态");
    	rvHeader.setTvContact("联系人");
    	// Contacts starts selected, matching the followee list shown on entry.
    	rvHeader.setContactSelected();
    	rvHeader.setLeftContentShow(View.GONE);
        rvHeader.setRightText("发布");
        rvHeader.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
			
			@Override
			public void onClick() {
				startActivity(new Intent(getActivity(), CreateCircleActivity.class));
			}
		});
        rvHeader.setOnMiddleContentLeftClickListener(new HeaderLayout.onMiddleContentLeftClickListener(){
			@Override
			public void onClick() {
				// The two middle header buttons switch which of layoutCircle and layoutContacts is
				// visible.
				getActivity().findViewById(R.id.layoutCircle).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.layoutContacts).setVisibility(View.GONE);
			}
        });
        rvHeader.setOnMiddleContentRightClickListener(new HeaderLayout.onMiddleContentRightClickListener(){
			@Override
			public void onClick() {
				getActivity().findViewById(R.id.layoutContacts).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.layoutCircle).setVisibility(View.GONE);
			}
        });
    }
    
	private void getFollowList() {
		DebugUtils.printLogE("getFollow " + friendMultiple + "页");
		UserService.getCurrentUser();
		AVQuery<MLUser> query = MLUser.followeeQuery(UserService.getCurrentUserId(),
				MLUser.class);
		// Includes the referenced followee objects in the results, so they come back fully fetched
		// rather than as bare pointers.
		query.include("followee");
		query.setLimit(limitCount);
		query.setSkip(friendMultiple * limitCount);
		query.findInBackground(new FindCallback<MLUser>() {

			@Override
			public void done(List<MLUser> avObjects, AVException e) {
				// The screen was left before the answer came: it has no activity to show it in.
				if (getActivity() == null) {
					return;
				}
				if (e == null) {
					// A page counts as full when it is at least the page size. With exactly 4
					// followees, the third request returns 0 items and becomes the last page.
					if (avObjects.size() >= limitCount) {
						friendMultiple = friendMultiple + 1;
						isFriendOver1000 = true;
					} else {
						isFriendOver1000 = false;
					}
					if (!isFriendOver1000) {
						DebugUtils.printLogE("getFollow 最后一页");
						// Publishing happens only on the last page, so the application list and
						// the cache always get every page gathered so far.
						followList.addAll(avObjects);
						onLineListAdapter.setDatas(followList);
						mlApplication.followList = followList;
						MLCache.saveFollowId(mlApplication.followList);
						isCreatedFlag = true;
						layoutNull.setVisibility(View.GONE);
						setCircle();// 通知添加完毕，加载数据
						onLineListAdapter.notifyDataSetChanged();
					} else {
						followList.addAll(avObjects);
						// Recursing from the callback chains requests one after another, so pages
						// are appended in order.
						getFollowList();
					}
					// This runs after the branch above has hidden the empty view, so the order is
					// needed. friendMultiple is still 0 only if no full page ever came back, so an
					// empty first page means the user follows no one.
					if (friendMultiple == 0 && avObjects.size() == 0) {
						layoutNull.setVisibility(View.VISIBLE);

					}
				} else {
					// On error, paging stops. The pages gathered so far stay in followList but are
					// never published, and setCircle is not called.
					ToolKits.toast(getActivity(), "网络错误");
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(position>=0&&onLineListAdapter.getCount()>0)
		{
			// The clicked user's objectId is passed to UserProfile as the userId extra.
			String userId = onLineListAdapter.getItem(position)
					.getObjectId();
			Intent intent = new Intent(this.getActivity(),
					UserProfile.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_group:
			Intent intent = new Intent(this.getActivity(),
					GroupsActivity.class);
			this.getActivity().startActivity(intent);
			break;
		case R.id.lin_contact:
			Intent intent2 = new Intent(this.getActivity(),
					CompanyContact.class);
			this.getActivity().startActivity(intent2);
			break;
		case R.id.lin_follower:
			Intent intent3 = new Intent(this.getActivity(),
					FollowerActivity.class);
			this.getActivity().startActivity(intent3);
			break;
		// The adviser entry only shows a toast; it opens no screen.
		case R.id.lin_adviser:
			ToolKits.toast(this.getActivity(), "顾问");
			break;
		}
	}
}
