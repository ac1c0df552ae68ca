/*
 * Shows a paged list of the users who follow, or are followed by, the user whose id comes in the
 * intent; the "isFans" extra picks which. onCreate picks a loading path. The current user's own
 * followee list pages straight through getUserList. Every other case first fills the
 * application-wide follow/follower lists in batches of 1000: getFollowerList chains into
 * getMyFollowList, which ends in getUserList(0). Scrolling to the last row asks for the next page
 * of 30. Pull-to-refresh resets the batch counters, reruns the same path, and calls refreshCount
 * to push the current user's counts to SelfFragment.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.FollowerAdapter;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.fragment.SelfFragment;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgUser;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ContentView(R.layout.activity_follower)
public class FollowerActivity extends Activity {
	@ViewInject(R.id.testLoverHeader)
	private HeaderLayout mainHeader;
	/**
	 * Shared with the adapter: getUserList clears it for page 0, appends later pages, then
	 * notifies the adapter.
	 */
	private ArrayList<MLUser> userList = new ArrayList<MLUser>();
	/**
	 * True while the last page came back full, so another page may exist; loadNextPage clears it
	 * before asking, so repeated scroll events send only one request.
	 */
	private boolean isNext = true;
	/**
	 * Index of the last page loaded successfully; the next page is this plus one.
	 */
	private int mCurrentPage;
	private FollowerAdapter onLineListAdapter;
	private boolean isFans = false;
	/**
	 * Pull-to-refresh does nothing while this is true. The first getUserList callback or a failed
	 * batch load clears it.
	 */
	private boolean isFirstLoading = true;
	/* get == 30 loadmore */
	public static final int PAGE_SIZE = 30;
	@ViewInject(R.id.recycleView)
	private RecyclerView recycleView;
	@ViewInject(R.id.srl)
	private MyColorSwipeRefreshLayout mRefreshLayout;
	@ViewInject(R.id.layoutNull)
	private LinearLayout layoutNull;
	private MLUser user;
	/**
	 * Batch state for getMyFollowList: friendMultiple counts full batches already fetched, and
	 * each query skips limitCount*friendMultiple rows, so after two full batches the third skips
	 * 2000.
	 */
	private boolean isFriendOver1000 = false;
	private int friendMultiple = 0;
	private int limitCount = 1000;
	/**
	 * Same batch scheme for getFollowerList, using followerMultiple and FolloweLimitCount.
	 */
	private boolean isFollowerOver1000 = false;
	private int followerMultiple = 0;
	private int FolloweLimitCount = 1000;
	String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		EventBus.getDefault().register(this);
		isFans = getIntent().getBooleanExtra("isFans", false);
		userId = getIntent().getStringExtra("userId");
		// Holds only the object id, so that getUserList can build follower or followee queries for
		// this user.
		user = new MLUser();
		user.setObjectId(userId);
		mainHeader = (HeaderLayout) findViewById(R.id.testLoverHeader);
		mainHeader.init(HeaderLayout.HeaderStyle.IMG_TITLE_IMG);
		if (isFans) {
			if (userId.equals(UserService.getCurrentUserId()))
				mainHeader.setMiddleText("我的粉丝");
			else
				mainHeader.setMiddleText("粉丝");
		} else {
			if (userId.equals(UserService.getCurrentUserId()))
				mainHeader.setMiddleText("我的关注");
			else
				mainHeader.setMiddleText("关注");
		}
		mainHeader.setRightContentShow(View.GONE);
		mainHeader.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

			@Override
			public void onClick() {
				finish();
			}
		});
		// The last argument is true when the list belongs to someone other than the current user.
		onLineListAdapter = new FollowerAdapter(this, userList, isFans,
				!userId.equals(UserService.getCurrentUserId()));
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recycleView.setLayoutManager(linearLayoutManager);
		recycleView.setAdapter(onLineListAdapter);
		// Own followees page directly; own followers and any other user's lists run the batch
		// loads first.
		if (isFans == false && userId.equals(UserService.getCurrentUserId())) {
			getUserList(0);
		}
		else if (isFans && userId.equals(UserService.getCurrentUserId())) {
			getMyFollowList();

		}
		else {
			getFollowerList();

		}
		recycleView
				.setOnScrollListener(new RecyclerView.OnScrollListener() {
					private int lastVisibleItem;

					@Override
					public void onScrollStateChanged(RecyclerView recyclerView,
							int newState) {
						super.onScrollStateChanged(recyclerView, newState);
						// Loads more only once scrolling stops with the adapter's last row
						// visible; onScrolled keeps lastVisibleItem current.
						if (newState == RecyclerView.SCROLL_STATE_IDLE
								&& lastVisibleItem + 1 == onLineListAdapter
										.getItemCount()) {
							loadNextPage();
						}

					}

					@Override
					public void onScrolled(RecyclerView recyclerView, int dx,
							int dy) {
						super.onScrolled(recyclerView, dx, dy);
						lastVisibleItem = linearLayoutManager
								.findLastVisibleItemPosition();
					}
				});
		mRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {

						// Resets the batch counters so the batch loads start again at skip 0.
						isFriendOver1000 = false;
						isFollowerOver1000 = false;
						friendMultiple = 0;
						followerMultiple = 0;
						if (isFirstLoading == false) {
							if (isFans == false
									&& userId
											.equals(UserService.getCurrentUserId())) {

								getUserList(0);
							} else if (isFans
									&& userId
											.equals(UserService
													.getCurrentUserId())) {
								getMyFollowList();
							} else {
								getFollowerList();
							}
							refreshCount();

						}
					}
				});
		// 布局完成后显示刷新状态
		mRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Removed at once so the spinner is started only once, after the first
						// layout pass.
						mRefreshLayout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						mRefreshLayout.setRefreshing(true);
					}
				});
		refreshCount();
	}

	/**
	 * Counts belong to the current user, whatever userId is. followerQuery and followeeQuery can
	 * throw AVException; the exception is printed and SelfFragment keeps its old counts.
	 */
	private void refreshCount() {
		try {
			/* 粉丝 */
			if (isFans) {
				AVQuery<MLUser> followerQuery = UserService.getCurrentUser()
						.followerQuery(MLUser.class);
				followerQuery.countInBackground(new CountCallback() {
					@Override
					public void done(int count, AVException e) {
						if (e == null) {
							SelfFragment.setFollowerCount(count);
						}
					}
				});
			}/* 关注 */
			else {
				AVQuery<MLUser> followQuery = UserService.getCurrentUser()
						.followeeQuery(MLUser.class);
				followQuery.countInBackground(new CountCallback() {
					@Override
					public void done(int count, AVException e) {
						if (e == null) {
							SelfFragment.setFollowCount(count);
						}
					}
				});
			}
		} catch (AVException e1) {
			e1.printStackTrace();
		}
	}

	// 粉丝，关注列表
	private void getUserList(final int page) {
		// Fetches one page of `user`'s followers or followees, newest first, and merges it into
		// userList.
		DebugUtils.printLogE("getUserList...");
		AVQuery<MLUser> avq = null;
		// Includes the related user and its company pointer, so each row arrives with the nested
		// objects filled in.
		if(isFans){
			avq = MLUser.followerQuery(user.getObjectId(),
					MLUser.class);
			avq.include("follower");
			avq.include("follower." + MLUser.BELONG_TO_COMPANY);
		}else{
			avq = MLUser.followeeQuery(user.getObjectId(),
					MLUser.class);
			avq.include("followee");
			avq.include("followee." + MLUser.BELONG_TO_COMPANY);
		}
		avq.setSkip(page * PAGE_SIZE);
		avq.limit(PAGE_SIZE);
		avq.orderByDescending("createdAt");
		avq.findInBackground(new FindCallback<MLUser>() {
			@Override
			public void done(List<MLUser> users, AVException e) {
				// Both success and failure stop the spinner and end first loading.
				mRefreshLayout.setRefreshing(false);
				if (isFirstLoading == true)
					isFirstLoading = false;
				if (e == null) {
					DebugUtils.printLogE("==usersize",
							"" + users.size());
					// The empty view shows only when the first page is empty; an empty later page
					// leaves the list visible.
					if (users.size() == 0 && page == 0)
						layoutNull.setVisibility(View.VISIBLE);
					else
						layoutNull.setVisibility(View.GONE);

					// A short page means the end: 12 rows sets isNext false, and 30 rows allows
					// another request.
					if (users.size() < PAGE_SIZE) {
						isNext = false;
					} else {
						isNext = true;
					}
					// Page 0 replaces the list, which is the refresh case; later pages append.
					if (page == 0) {
						userList.clear();
					}
					mCurrentPage = page;
					userList.addAll(users);
					DebugUtils.printLogE("==getItemCount", ""
							+ onLineListAdapter.getItemCount());
					onLineListAdapter.notifyDataSetChanged();
					DebugUtils.printLogE("==setData", ""
							+ onLineListAdapter.getItemCount());

				} else {
					// A failed later page restores isNext, so the next scroll to the end retries
					// the same page, because mCurrentPage is unchanged.
					if (page > 0)
						isNext = true;
					ToolKits.toast(FollowerActivity.this, "网络错误");
				}
			}
		});
	}

	/**
	 * Loads the current user's followees into MLApplication.followList in batches, caching each id
	 * through MLCache, then shows page 0.
	 */
	private void getMyFollowList() {
		DebugUtils.printLogE("getMyFollowList " + (friendMultiple) + "页");
		// If the list was already loaded, this skips straight to the first page.
		if (MLApplication.followList != null && MLApplication.isLoadFollow) {
			getUserList(0);
		} else {
			UserService.getCurrentUser();
			AVQuery<MLUser> followeeQuery = MLUser.followeeQuery(
					UserService.getCurrentUserId(), MLUser.class);
			followeeQuery.include("followee");
			followeeQuery.setLimit(limitCount);
			followeeQuery.setSkip(limitCount * friendMultiple);
			followeeQuery.findInBackground(new FindCallback<MLUser>() {
				@Override
				public void done(List<MLUser> avObjects, AVException e) {
					if (e == null) {
						// A full batch means more may remain: 1000 rows raises friendMultiple to 1
						// and recurses with skip 1000, while 400 rows ends the loop.
						if (avObjects.size() >= limitCount) {
							friendMultiple++;
							isFriendOver1000 = true;
						} else {
							isFriendOver1000 = false;
						}
						if (avObjects.size() != 0) {
							MLApplication.followList.addAll(avObjects);
							for (MLUser user : avObjects) {
								MLCache.saveFollowId(user.getObjectId());
							}
						}

						if (!isFriendOver1000) {
							DebugUtils.printLogE(
									"getFollow 最后一页，getMyFollowList:"
											+ MLApplication.followList.size());
							// Marks the list loaded, so later calls go straight to getUserList.
							MLApplication.isLoadFollow = true;
							getUserList(0);
						} else {
							getMyFollowList();
						}
					} else {
						ToolKits.toast(FollowerActivity.this, "网络错误");
						mRefreshLayout.setRefreshing(false);
						isFirstLoading = false;
						// Drops the partly filled list; friendMultiple keeps its value until a
						// refresh resets it.
						MLApplication.followList.clear();
					}

				}
			});
		}
	}

	/**
	 * Loads the current user's followers into MLApplication.followerList in batches of
	 * FolloweLimitCount, then continues into getMyFollowList. Once isLoadFollower is set and
	 * followList exists, it goes straight there.
	 */
	private void getFollowerList() {
		if (MLApplication.followList != null && MLApplication.isLoadFollower) {
			getMyFollowList();
		} else {
			DebugUtils.printLogE("getFollowerList " + (followerMultiple)
					+ "页");
			// 查询粉丝
			UserService.getCurrentUser();
			AVQuery<MLUser> followeeQuery = MLUser.followerQuery(
					UserService.getCurrentUserId(), MLUser.class);
			followeeQuery.include("follower");
			followeeQuery.setLimit(FolloweLimitCount);
			followeeQuery.setSkip(FolloweLimitCount * followerMultiple);
			followeeQuery.findInBackground(new FindCallback<MLUser>() {
				@Override
				public void done(List<MLUser> users, AVException e) {
					if (e == null) {
						// Same recursion rule as getMyFollowList: a full batch advances
						// followerMultiple and fetches again.
						if (users.size() >= FolloweLimitCount) {
							followerMultiple++;
							isFollowerOver1000 = true;
						} else {
							isFollowerOver1000 = false;
						}
						if (users.size() != 0) {
							MLApplication.followerList.addAll(users);
						}

						if (!isFollowerOver1000) {
							DebugUtils.printLogE(
									"getFollow 最后一页，getFollowerList:"
											+ MLApplication.followerList.size());
							MLApplication.isLoadFollower = true;
							getMyFollowList();
						} else {
							getFollowerList();
						}
					} else {
						mRefreshLayout.setRefreshing(false);
						ToolKits.toast(FollowerActivity.this, "网络错误");
						isFirstLoading = false;
						// Clears the partial follower list; followerMultiple is reset only by
						// pull-to-refresh.
						MLApplication.followerList.clear();
					}
				}
			});
		}
	}

	private void loadNextPage() {

		// isNext is cleared before the request goes out and set again by the callback.
		if (isNext) {
			isNext = false;
			mRefreshLayout.setRefreshing(true);
			getUserList(mCurrentPage + 1);
		} else {
			// With no more data, the hint appears only if more than one page is shown and
			// ToolKits.isAllowClick permits it.
			if (userList.size() > PAGE_SIZE && ToolKits.isAllowClick())
		DebugUtils.showToastShort(FollowerActivity.this, getResources()
						.getString(R.string.not_more_data));

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds every row whenever the activity returns to the foreground.
		onLineListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);

	}

	/**
	 * MsgUser events arrive on the main thread and redraw the list; the subscription lives from
	 * onCreate to onDestroy.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updatefollower(MsgUser msg) {
		onLineListAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

}
