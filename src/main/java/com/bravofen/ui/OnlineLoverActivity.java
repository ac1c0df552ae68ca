/*
 * Shows a list of users ordered by most recent login and opens UserProfile for a tapped entry. The
 * list is cached in MLApplication.userList and in the static userList. On the first load
 * getUserList reuses a non-empty cache; otherwise it queries the _User class in the background and
 * puts a non-empty result into both the adapter and the cache. onTouch treats two presses within
 * one second as a double tap and scrolls the list to the top.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.OnLineLoverAdapter;
import com.bravofen.base.MLApplication;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.MLUser;
import com.bravofen.service.LoginService;

import java.util.ArrayList;
import java.util.List;

/***
 * 在线用户界面
 * */
@ContentView(R.layout.activity_newonline)
public class OnlineLoverActivity extends Activity implements AdapterView.OnItemClickListener, View.OnTouchListener {
	@ViewInject(R.id.testLoverHeader)
	private HeaderLayout mainHeader; // 主页面上的头部信息

	private static final String ACTION_CHOOSE_CHANGE = "action_choose_change";
	/**
	 * Handed to the adapter at construction. getUserList later replaces it with the application
	 * cache or the query result, and passes only query results to the adapter through setDatas.
	 */
	public static List<MLUser> userList = new ArrayList<MLUser>(); // 用户列表
	public final static int REFRESH = 0;// 下拉刷新
	public final static int LOAD = 1;// 上拉获取更多
    /**
     * Marks the first load: cached data may be reused, and a failed query is retried once as
     * REFRESH.
     */
    private static final int BEGIN_TO_LOADING = -1;
	// 默认每次加载更多的数据量
	private static final int MORE_DATA_MAX_COUNT = 50;
	/**
	 * Paging offset. LOAD adds MORE_DATA_MAX_COUNT (50) and any other mode resets it to 0, so two
	 * LOAD calls after a refresh give 50 and then 100.
	 */
	private int skipDataCount = 0;
	/**
	 * Forces a query even when the cache is filled. It is set for any mode other than
	 * BEGIN_TO_LOADING and cleared only after a successful query.
	 */
	private boolean isUpdateList = false;

	private OnLineLoverAdapter onLineListAdapter;
	private LoginService loginService;

	/**
	 * Double-tap state for onTouch: the tap count and the two tap times, held as int milliseconds.
	 */
	private int count = 0;
	private int firClick = 0;
	private int secClick = 0;
	/** 防止再在下个页面时,重复点击 */
	private boolean isClicked = false;
	@ViewInject(R.id.lvOnLine)
    private ListView onlineList;
	private MLUser mlUser;

	private MLApplication mlApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mlApplication = MLApplication.getInstance();
		setHeaderFunction();
		initView();
	}

	private void initView() {
		loginService = new LoginService(this);
		onLineListAdapter = new OnLineLoverAdapter(this, userList);
		onlineList.setAdapter(onLineListAdapter);
		onLineListAdapter.notifyDataSetChanged();
		onlineList.setOnItemClickListener(this);
		
		getUserList(BEGIN_TO_LOADING);
		
	}
	/**
	 * 设置头部响应效果
	 */
	public void setHeaderFunction() {
		mainHeader = (HeaderLayout) findViewById(R.id.testLoverHeader);
		mainHeader.init(HeaderLayout.HeaderStyle.IMG_TITLE_IMG);
		mainHeader.setMiddleText("\u5728\u7ebf");
		mainHeader.setRightContentShow(View.GONE);
		mainHeader.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

			@Override
			public void onClick() {
				finish();
			}
		});

	}
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Clears isClicked each time the screen returns to the front.
	 */
	public void onResume() {
		isClicked = false;
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 获取在线人员列表
	 */
	private void getUserList(final int what) {
		// Starts from the application-wide cache, which may be null.
		userList = mlApplication.userList;
		if (what != BEGIN_TO_LOADING) {
			isUpdateList = true;
		}
		// A query runs when the cache is null or empty, or when this call is not the first load.
		if (null == userList || userList.size() <= 0 || isUpdateList) {
			AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
			skipDataCount += MORE_DATA_MAX_COUNT;// 50条数据一次 ,加载更多
			
			if(what != LOAD) {
				skipDataCount = 0; // 第一次加载的数据
			}
			query.orderByDescending(MLUser.LASTLOGIN);
			query.findInBackground(new FindCallback<MLUser>() {
				@Override
				public void done(List<MLUser> list, AVException e) {
					if (e == null) {
						// An empty result keeps the previous list and cache, but the adapter is
						// still notified.
						if (list.size() == 0) {
						} else {
							userList = list;
							onLineListAdapter.setDatas(userList);
							mlApplication.userList = userList;
						}
						onLineListAdapter.notifyDataSetChanged();
						isUpdateList = false;
					} else {
						// The first load retries once as a refresh, which always queries; a failed
						// retry is not repeated.
						if (what == BEGIN_TO_LOADING) {
							getUserList(REFRESH);
						}
					}
				}

			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position >= 0) {
			if (onLineListAdapter.getCount() > 0) {
				mlUser = onLineListAdapter.getItem(position);
				// The selected user's objectId and nickname go to UserProfile as the extras userId
				// and nickname.
				String selectedUserId = onLineListAdapter.getItem(position).getObjectId();
				Intent intent = new Intent(this, UserProfile.class);
				intent.putExtra("userId", selectedUserId);
				intent.putExtra("nickname", mlUser.getNickname());
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (MotionEvent.ACTION_DOWN == event.getAction()) {

			// A press more than 1000 ms after the first recorded tap starts over. For example,
			// presses 600 ms apart scroll to the top, while presses 1200 ms apart count as two
			// separate first taps.
			if (((int) System.currentTimeMillis()) - firClick > 1000) {
				count = 0;
				firClick = 0;
				secClick = 0;
			}

			count++;
			if (count == 1) {
				firClick = (int) System.currentTimeMillis();
			} else if (count == 2) {
				secClick = (int) System.currentTimeMillis();
				if (secClick - firClick < 1000) {
					onlineList.setSelection(0);
				}
			
				count = 0;
				firClick = 0;
				secClick = 0;
			}
		}
		// Returns true, so every touch event passed here is consumed.
		return true;
	}
}
