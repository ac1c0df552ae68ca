/*
 * Shows a checkbox list of users for picking group chat members, in a mode chosen by the "type"
 * extra: add (0), remove (3) or view all (anything else). onCreate reads the group's member ids
 * from EMClient, then fills the list from one of three sources: the current user's followees, the
 * company staff (paged and kept in MLApplication.companyList), or cached JSON for each group
 * member. Each source is filtered, sorted by initial letter and handed to a new
 * PickContactAdapter, whose isCheckedArray holds one checked flag per row. The header's confirm
 * button collects the checked ids through getToBeAddMembers and returns them as the "newmembers"
 * result.
 */
package com.bravofen.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.widget.EaseSidebar;
import com.hyphenate.util.HanziToPinyin;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.ease.adapter.EaseContactAdapter;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPickContactsActivity extends BaseActivity {
	/**
	 * These codes are matched against the "type" extra; any other value, including the default -1,
	 * gets the view-all title and list, but only 333 hides the confirm button.
	 */
	private static final int REQUEST_CODE_ADD_USER = 0;
	private static final int REQUEST_CODE_DELETE_USER = 3;
	public static final int REQUEST_CODE_CHECK_USER = 333;

	private ListView listView;
	/**
	 * In add mode this holds the group's current members, whose rows are shown checked, grayed and
	 * locked, and which are left out of the result; in other modes it is an empty list.
	 */
	private List<String> exitingMembers;
	protected boolean isCreatingNewGroup;
	private String groupId;
	private LoadingDailog mLoadingDialog;
	private int type;
	private PickContactAdapter contactAdapter;
	/**
	 * Every member id of the group; it is the row source in remove and view modes and the filter
	 * for removal results.
	 */
	private List<String> groupMembers;
	private HeaderLayout header;
	/**
	 * Page index for the company staff query; each page skips staffMultiple * 1000 rows.
	 */
	private int staffMultiple=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_activity_group_pick_contacts);
		groupId = getIntent().getStringExtra("groupId");

		type = getIntent().getIntExtra("type", -1);
		header = (HeaderLayout) findViewById(R.id.mainHeader);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		if (type == REQUEST_CODE_ADD_USER) {
			header.setMiddleText("添加成员");
		} else if (type == REQUEST_CODE_DELETE_USER) {
			header.setMiddleText("移除成员");
		} else {
			header.setMiddleText("查看全部成员");
		}
		if(type!= REQUEST_CODE_CHECK_USER)
		{
			header.setRightText("确定");
			header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
				@Override
				public void onClick() {
					// The result is only set when something new is picked; otherwise finish()
					// leaves the default RESULT_CANCELED.
					if (getToBeAddMembers().size() > 0) {
						setResult(RESULT_OK, new Intent().putStringArrayListExtra("newmembers",
								getToBeAddMembers()));
					}
					finish();
				}
			});
		}
		else
		{
			header.setRightText("");
		}
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		// Without a groupId no group is looked up, so both member lists end up empty.
		if (groupId == null) { // create new group
			isCreatingNewGroup = true;
		} else {
			// get group chat member from easemob
			EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
			if (group != null) {
				groupMembers = group.getMembers();
				if(type == REQUEST_CODE_ADD_USER)
				{
					exitingMembers=group.getMembers();
				}
			}
			DebugUtils.printLogE("==group", "group:"+group);
		}
		DebugUtils.printLogE("==groupMembers", (groupMembers == null ? 0 : groupMembers.size())+" ");
		// Swapping nulls for empty lists lets the adapter and getToBeAddMembers call contains()
		// without null checks.
		if (exitingMembers == null) {
			//current member list
			exitingMembers = new ArrayList<String>();
		}
		if (groupMembers == null) {
			groupMembers = new ArrayList<String>();
		}
		
		/**
		 * 查询添加群成员可以添加的联系人列表
		 */
		if(type==REQUEST_CODE_ADD_USER)
		{
			// Falls back to the followee list when either the user's company or the group's
			// company is missing; otherwise company staff is shown, passing true so a filled cache
			// is reused.
			if (MLCache.getMyCompany()==null||MLCache.getMyGroup(groupId).getCompany() == null) {
				getFollowerList();
			} else {
				getCompanyContactList(true);
			}
		}
		/**
		 * 查询群聊的成员列表
		 */
		else if(type == REQUEST_CODE_DELETE_USER)
		{
			// Remove mode passes false so the current user is not offered for removal; view mode
			// passes true and lists everyone.
			getGroupMemberList(false);
		}
		/**
		 * 查询群聊的成员列表,显示群聊里的所有成员
		 */
		else
		{
			getGroupMemberList(true);
		}
	}
	/**
	 * 查询我关注的用户列表
	 */
	private void getFollowerList() {
		// The dialog stays up until the query callback dismisses it, on success or on error.
		mLoadingDialog = ToolKits.createLoadingDialog(GroupPickContactsActivity.this, "注册中...");
		mLoadingDialog.setText("请稍等");
		mLoadingDialog.show();
		UserService.getCurrentUser();
		AVQuery<MLUser> followeeQuery = MLUser.followeeQuery(UserService.getCurrentUserId(), MLUser.class);
		followeeQuery.include("followee");
		followeeQuery.findInBackground(new FindCallback<MLUser>() {
			@Override
			public void done(List<MLUser> avObjects, AVException e) {
				mLoadingDialog.dismiss();
				if (e == null) {
					List<MLUser> alluserList = new ArrayList<MLUser>();
					// Each followee is cached as a stranger and given its cached nickname, then
					// kept only if it is not type 2, not already in the list and not one of the
					// reserved list-item usernames.
					for (MLUser user : avObjects) {
						String userId = user.getObjectId();
						MLCache.saveStranger(user);
						user.setNickname(MLCache.getNickById(userId));
						if (user != null && user.getType() != 2
								&& !alluserList.contains(user)) {
							boolean b = (!user.getUsername().equals(
									"NEW_FRIEND"));
							b &= (!user.getUsername().equals(
									"item_groups"));
							b &= (!user.getUsername().equals(
									"item_chatroom"));
							b &= (!user.getUsername().equals(
									"item_robots"));
							if (b)
								alluserList.add(user);
						}
					}
					
					//排序改变量
					System.setProperty(
							"java.util.Arrays.useLegacyMergeSort", "true");
					// Same initial letter sorts by full nickname; "#" entries go last; other
					// letters sort alphabetically. For example "Anna" (A), "张" (Z) and "9x" (#)
					// end up in the order Anna, 张, 9x.
					Collections.sort(alluserList, new Comparator<MLUser>() {

						@Override
						public int compare(MLUser lhs, MLUser rhs) {
							if (getInitialLetter(lhs.getNickname()).equals(
									getInitialLetter(rhs.getNickname()))) {
								return lhs.getNickname().compareTo(
										rhs.getNickname());
							} else {
								if ("#".equals(getInitialLetter(lhs.getNickname()))) {
									return 1;
								} else if ("#"
										.equals(getInitialLetter(rhs.getNickname()))) {
									return -1;
								}
								return getInitialLetter(lhs.getNickname())
										.compareTo(getInitialLetter(rhs.getNickname()));
							}
						}
					});
					listView = (ListView) findViewById(R.id.list);
					contactAdapter = new PickContactAdapter(GroupPickContactsActivity.this,
							R.layout.em_row_contact_with_checkbox,
							alluserList);
					listView.setAdapter(contactAdapter);
					((EaseSidebar) findViewById(R.id.sidebar)).setListView(listView);
					// Toggling the checkbox fires its change listener, which is what records the
					// pick in isCheckedArray.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							DebugUtils.printLogE("点了一个人");
							CheckBox checkBox = ((CheckBox) view.findViewById(R.id.checkbox));
							checkBox.toggle();
						}
					});
				} else {
					ToolKits.toast(GroupPickContactsActivity.this, "网络错误");
				}
			}
		});
	}
	
	private class PickContactAdapter extends EaseContactAdapter {

		/**
		 * Sized once from the list passed in, so index i is the checked state of adapter position
		 * i.
		 */
		private boolean[] isCheckedArray;

		public PickContactAdapter(Context context, int resource, List<MLUser> users) {
			super(context, resource, users);
			isCheckedArray = new boolean[users.size()];
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			// The row's identity is the user's object id, which is what the result and the member
			// lists hold.
			final String username = getItem(position).getObjectId();
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
			TextView nameTextview = (TextView) view.findViewById(R.id.name);
			if (checkBox != null) {
				// In view mode there is no picking: the checkbox is hidden and tapping the row
				// opens UserProfile for that user.
				if(type==REQUEST_CODE_CHECK_USER)
				{
					view.findViewById(R.id.layoutUser).setPadding(ToolKits.dip2px(GroupPickContactsActivity.this, 5), 0, 0, 0);
					view.findViewById(R.id.layoutUser).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							DebugUtils.printLogE("点了一个人没选择框的人");
							 startActivity(new Intent(GroupPickContactsActivity.this, UserProfile.class).putExtra(
		                                "userId", username));
						}
					});
					checkBox.setVisibility(View.GONE);
					checkBox.setFocusable(false);
				}
				else
				{
					// Existing members get the gray drawable so they read as already in the group.
					if (exitingMembers != null && exitingMembers.contains(username)) {
						checkBox.setButtonDrawable(R.drawable.em_checkbox_bg_gray_selector);
					} else {
						checkBox.setButtonDrawable(R.drawable.em_checkbox_bg_selector);
					}
					// The listener is attached before setChecked below, so setChecked on a
					// recycled row fires this row's listener with the current position rather than
					// the old row's.
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// An existing member cannot be unchecked: the change is forced back to
							// checked before it is stored.
							if(exitingMembers.contains(username))
							{
								isChecked=true;
								checkBox.setChecked(isChecked);
							}
							isCheckedArray[position] = isChecked;
							// 如果是单选操作
							if (isSignleChecked && isChecked) {
								for (int i=0;i<isCheckedArray.length;i++) {
									if (i!=position) {
										isCheckedArray[i]=false;
									}
								}
								contactAdapter.notifyDataSetChanged();
							}
						}

					});
					if(exitingMembers.contains(username))
					{
						checkBox.setChecked(true);
						isCheckedArray[position] = true;
					}
					else
					{
						checkBox.setChecked(isCheckedArray[position]);
					}
				}
			}

			return view;
		}
	}
	
	private boolean isSignleChecked;

	/**
	 * 分页查询本公司的所有员工，结果缓存在MLApplication.companyList中，
	 * 已有缓存且isRefresh为true时直接显示缓存
	 */
	private void getCompanyContactList(final boolean isRefresh) {
		// Loads nothing when the current user has no company, so no adapter is created and the
		// result stays empty.
		if (UserService.getCurrentUser().getCompany() != null) {
			// The cache is only taken on the first call (isRefresh true); page follow-up calls
			// pass false and always query.
			if (MLApplication.companyList.size() != 0 && isRefresh) {
				loadDataComplete(MLApplication.companyList);
			} else {
				// The dialog is only created for the first page; later pages reuse the same
				// mLoadingDialog, which the last page dismisses.
				if (isRefresh) {
					mLoadingDialog = ToolKits.createLoadingDialog(GroupPickContactsActivity.this, "请稍等");
					mLoadingDialog.show();
				}
				String comId = UserService.getCurrentUser().getCompany().getObjectId();
				Company company = new Company();
				company.setObjectId(comId);
				AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
				query.whereEqualTo("belongToCompany", company);
				query.include("belongToCompany");
				// 控制返回的条数
				query.setLimit(1000);
				// 忽略多少条
				query.skip(staffMultiple * 1000);
				query.findInBackground(new FindCallback<MLUser>() {
					@Override
					public void done(final List<MLUser> users, AVException e) {
						if (e == null) {
							if (users.size() > 0) {
								if (users.size() > 0) {
									for (final MLUser tempUser : users) {
										tempUser.setSubAvatar();
										tempUser.setNickname(MLCache.getNickById(tempUser.getObjectId()));
										// Each staff member is appended to both shared lists:
										// contactList gets the JSON form, companyList the object.
										MLApplication.contactList.add(tempUser.toJSONObject());
										MLApplication.companyList.add(tempUser);
									}
								}

								// A full page of 1000 means more may follow, so the next page is
								// fetched. For 2300 staff the pages are 1000, 1000 and 300, and
								// the list is shown after the third; for exactly 1000 the second
								// query returns none and takes the empty branch.
								if (users.size() >= 1000) {
									staffMultiple++;
									getCompanyContactList(false);
								} else {
									mLoadingDialog.dismiss();
									loadDataComplete(MLApplication.companyList);
								}
							} else {
								mLoadingDialog.dismiss();
								loadDataComplete(MLApplication.companyList);
							}

						} else {
							mLoadingDialog.dismiss();
							ToolKits.toast(GroupPickContactsActivity.this, "网络错误");
							// On a network error the partial staff lists are cleared, so a later
							// call never takes them as a complete cache.
							MLApplication.contactList.clear();
							MLApplication.companyList.clear();
						}
					}
				});

			}
		}

	}

	/**
	 * 为listview设置数据
	 */
	private void loadDataComplete(List<MLUser> userList) {
		// Same type and reserved-name filter as the followee list, but without a duplicate check.
		List<MLUser> alluserList = new ArrayList<MLUser>();
		for (MLUser user : userList) {

			if (user != null && user.getType() != 2) {
				boolean b = (!user.getUsername().equals("NEW_FRIEND"));
				b &= (!user.getUsername().equals("item_groups"));
				b &= (!user.getUsername().equals("item_chatroom"));
				b &= (!user.getUsername().equals("item_robots"));
				if (b)
					alluserList.add(user);
			}
		}
		//排序改变量
		System.setProperty(
				"java.util.Arrays.useLegacyMergeSort", "true");
		Collections.sort(alluserList, new Comparator<MLUser>() {

			@Override
			public int compare(MLUser lhs, MLUser rhs) {
				if (getInitialLetter(lhs.getNickname()).equals(
						getInitialLetter(rhs.getNickname()))) {
					return lhs.getNickname().compareTo(
							rhs.getNickname());
				} else {
					if ("#".equals(getInitialLetter(lhs.getNickname()))) {
						return 1;
					} else if ("#"
							.equals(getInitialLetter(rhs.getNickname()))) {
						return -1;
					}
					return getInitialLetter(lhs.getNickname())
							.compareTo(getInitialLetter(rhs.getNickname()));
				}
			}
		});
		listView = (ListView) findViewById(R.id.list);
		contactAdapter = new PickContactAdapter(GroupPickContactsActivity.this,
				R.layout.em_row_contact_with_checkbox,
				alluserList);
		listView.setAdapter(contactAdapter);
		((EaseSidebar) findViewById(R.id.sidebar)).setListView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkBox = ((CheckBox) view.findViewById(R.id.checkbox));
				checkBox.toggle();
			}
		});
	}

	
	
	/**
	 * 展示群聊的成员列表
	 */
	private void getGroupMemberList(boolean isMe) {
		// Builds a light MLUser from each member's cached JSON; ids with no cache entry are
		// skipped, and a JSON without "objectId" throws JSONException, which is caught so that
		// member is skipped too.
		List<MLUser> userList = new ArrayList<MLUser>();
		// 查询本群聊的成员列表
		for (int i=0;i<groupMembers.size();i++) {
			JSONObject toUserJson = MLCache.getCache().getAsJSONObject(groupMembers.get(i));
			MLUser tempUser = new MLUser();
			if (toUserJson != null) {
				try {
					String objectId = toUserJson.getString("objectId");
					// With isMe false the current user is left out of the list.
					if(!isMe)
					{
						if(!objectId.equals(UserService.getCurrentUserId()))
						{
							tempUser.setNickname(MLCache.getNickById(objectId));
							tempUser.setObjectId(objectId);
							tempUser.setSubAvatar();
							userList.add(tempUser);
						}
					}
					else
					{
						tempUser.setNickname(MLCache.getNickById(objectId));
						tempUser.setObjectId(objectId);
						tempUser.setSubAvatar();
						userList.add(tempUser);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		//排序改变量
		System.setProperty(
				"java.util.Arrays.useLegacyMergeSort", "true");
		Collections.sort(userList, new Comparator<MLUser>() {

			@Override
			public int compare(MLUser lhs, MLUser rhs) {
				if (getInitialLetter(lhs.getNickname()).equals(
						getInitialLetter(rhs.getNickname()))) {
					return lhs.getNickname().compareTo(
							rhs.getNickname());
				} else {
					if ("#".equals(getInitialLetter(lhs.getNickname()))) {
						return 1;
					} else if ("#"
							.equals(getInitialLetter(rhs.getNickname()))) {
						return -1;
					}
					return getInitialLetter(lhs.getNickname())
							.compareTo(getInitialLetter(rhs.getNickname()));
				}
			}
		});
		listView = (ListView) findViewById(R.id.list);
		contactAdapter = new PickContactAdapter(GroupPickContactsActivity.this,
				R.layout.em_row_contact_with_checkbox,
				userList);
		listView.setAdapter(contactAdapter);
		((EaseSidebar) findViewById(R.id.sidebar)).setListView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkBox = ((CheckBox) view.findViewById(R.id.checkbox));
				checkBox.toggle();
			}
		});
	}

	/**
	 * Returns the uppercase first pinyin letter of the trimmed name, or "#" for a leading digit, a
	 * non a–z letter, no pinyin tokens, or an exception such as charAt(0) on an empty name. For
	 * example " 李雷" gives "L" from "LI", and "3D" gives "#".
	 */
	private String getInitialLetter(String headerName) {
		headerName = headerName.trim();
		String str = "#";

		try {
			if (Character.isDigit(headerName.charAt(0))) {
				return str;
			}
			HanziToPinyin hanziToPinyin = HanziToPinyin.getInstance();
			ArrayList<HanziToPinyin.Token> tokens = hanziToPinyin.get(headerName.substring(0, 1));
			if (tokens != null && tokens.size() > 0) {
				HanziToPinyin.Token token = tokens.get(0);
				str = token.target.substring(0, 1).toUpperCase();

				char header = str.toLowerCase().charAt(0);
				if (header < 'a' || header > 'z') {
					return "#";
				}
			}
		} catch (Exception e) {
			return "#";
		}
		return str;
	}

	/**
	 * 获取要被添加的成员
	 */
	private ArrayList<String> getToBeAddMembers() {
		// Returns the ids of checked rows. Add mode drops existing members, which are always
		// checked, so with A (existing), B (checked) and C (unchecked) the result is ["B"]. Remove
		// mode keeps only ids still in groupMembers. Any other mode returns an empty list, so no
		// result is set.
		ArrayList<String> members = new ArrayList<String>();
		// The adapter only exists once a list has loaded; before that no row can be checked.
		if (contactAdapter == null) {
			return members;
		}
		int length = contactAdapter.isCheckedArray.length;
		for (int i = 0; i < length; i++) {
			String username = contactAdapter.getItem(i).getObjectId();
			if(type==REQUEST_CODE_ADD_USER)
			{
				if (contactAdapter.isCheckedArray[i]&&(!exitingMembers.contains(username))) {
					members.add(username);
				}
			}
			else if(type == REQUEST_CODE_DELETE_USER)
			{
				if (contactAdapter.isCheckedArray[i]&&(groupMembers.contains(username))) {
					members.add(username);
				}
			}
			
		}

		return members;
	}

}
