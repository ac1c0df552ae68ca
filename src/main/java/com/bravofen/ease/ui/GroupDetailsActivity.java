/*
 * Shows and edits one chat group, whose id arrives in the "groupId" intent extra, and runs in one
 * of two modes: company mode, when that id equals the cached company's group id, or ordinary mode.
 * onCreate looks up the group in the Hyphenate group manager, sets which buttons and rows are
 * visible and clickable, then fills the screen from the cloud "Group" record (initGroup) and from
 * the server copy of the group (updateGroup). Edit screens and member pickers report back through
 * onActivityResult, which dispatches on the request code to add or remove members or to save a new
 * name or intro. Blocking calls run on plain threads or in SDK callbacks, and UI changes go
 * through runOnUiThread. The shared loading dialog, the group, myGroup and the adapter are used
 * across all of these paths.
 */
package com.bravofen.ease.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.ui.EaseGroupRemoveListener;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.hyphenate.easeui.widget.EaseAlertDialog.AlertDialogUser;
import com.hyphenate.easeui.widget.EaseExpandGridView;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.NetUtils;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.base.MolianContactManager;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.HeaderLayout.HeaderStyle;
import com.bravofen.custom.HeaderLayout.onLeftContainerListener;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.ease.utils.EaseUserUtils;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Company;
import com.bravofen.model.Group;
import com.bravofen.model.message.MsgCompany;
import com.bravofen.model.message.MsgGroup;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.ui.CompanyContact;
import com.bravofen.ui.GroupPickContactsActivity;
import com.bravofen.ui.Invitation;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组详情类
 */
public class GroupDetailsActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = "GroupDetailsActivity";
	/**
	 * Request codes for startActivityForResult; onActivityResult acts on them only when resultCode
	 * is RESULT_OK.
	 */
	private static final int REQUEST_CODE_ADD_USER = 0;
	private static final int REQUEST_CODE_EXIT = 1;
	private static final int REQUEST_CODE_EXIT_DELETE = 2;
	private static final int REQUEST_CODE_DELETE_USER = 3;
	private static final int REQUEST_CODE_EDIT_GROUP_INFO = 4;
	private static final int REQUEST_CODE_EDIT_GROUPNAME = 5;

	/**
	 * Upper bound on grid cells, counting the add and minus buttons. GridAdapter.getCount returns
	 * this cap once the member count reaches it, so larger groups show only their first few
	 * members.
	 */
	private static final int GRIDVIEW_MAX_ITEM = 8;

	private EaseExpandGridView userGridview;
	private Button exitBtn;
	private Button deleteBtn;
	/**
	 * Group taken from the local Hyphenate group manager in onCreate; refreshMembers reads its
	 * member list and owner from here.
	 */
	private EMGroup group;
	private GridAdapter adapter;
	/**
	 * Compared with the cached company's group id throughout the class to choose between company
	 * mode and ordinary mode.
	 */
	private String groupId;
	private RelativeLayout clearAllHistory;
	private RelativeLayout rl_switch_block_groupmsg;
	
	/**
	 * Registered in onCreate only when the group exists, and removed in onDestroy.
	 */
	private GroupRemoveListener groupRemoveListener;

	private EaseSwitchButton switchButton;
	private TextView idText;
	private TextView tvIdText;
	private TextView tvNum;
	private TextView etGroupName;
	private LinearLayout linGroupName;
	private LinearLayout linGroupInfo;
	private TextView tvGroupInfo;
	/**
	 * Cloud Group record, filled by initGroup or read from MLCache. It may still be null while the
	 * query runs, so readers fall back to the Hyphenate group's name or description.
	 */
	private Group myGroup;
	String st = "";
	private HeaderLayout mainHeader;
	private TextView tvGroup;
	private TextView tvGroupDec;
	private TextView tvGroupMem;
	private ImageView imgNameLeft;
	private ImageView imgGroupInfo;
	/**
	 * Shared progress dialog, shown before async work and dismissed in that work's callback;
	 * several paths check isShowing first because another callback may already have closed it.
	 */
	private LoadingDailog loading;
	/**
	 * Static handle to the live screen, set only once the group is found and cleared in onDestroy.
	 */
	public static GroupDetailsActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_activity_group_details);
		// Created before any other setup because initGroup and the result handlers show and
		// dismiss it.
		loading = ToolKits.createLoadingDialog(this, "提交中..");
		loading.setText("请稍等");
		groupId = getIntent().getStringExtra("groupId");
		clearAllHistory = (RelativeLayout) findViewById(R.id.clear_all_history);
		linGroupName = (LinearLayout) findViewById(R.id.linGroupName);
		linGroupInfo = (LinearLayout) findViewById(R.id.linGroupInfo);

		userGridview = (EaseExpandGridView) findViewById(R.id.gridview);
		exitBtn = (Button) findViewById(R.id.btn_exit_grp);
		deleteBtn = (Button) findViewById(R.id.btn_exitdel_grp);
		idText = (TextView) findViewById(R.id.tvGroupId);
		tvIdText = (TextView) findViewById(R.id.tv_group_id);
		tvGroupInfo = (TextView) findViewById(R.id.tvGroupInfo);
		tvNum = (TextView) findViewById(R.id.tvNum);
		etGroupName = (TextView) findViewById(R.id.etGroupName);
		tvGroup = (TextView) findViewById(R.id.tvGroup);
		tvGroupDec = (TextView) findViewById(R.id.tvGroupDec);
		tvGroupMem = (TextView) findViewById(R.id.tvGroupMem);
		mainHeader = (HeaderLayout) findViewById(R.id.mainHeader);
		imgNameLeft = (ImageView) findViewById(R.id.imgNameLeft);
		imgGroupInfo = (ImageView) findViewById(R.id.imgGroupInfo);
		rl_switch_block_groupmsg = (RelativeLayout) findViewById(R.id.rl_switch_block_groupmsg);
		switchButton = (EaseSwitchButton) findViewById(R.id.switch_btn);

		// An empty groupId shows a toast and closes the screen. The rest of the setup, including
		// the adapter and listeners, is skipped.
		if (StringUtils.isEmpty(groupId)) {
			ToolKits.toast(this, "获取失败");
			finish();
		} else {
			// Local lookup by id; a null result means this device does not know the group, so the
			// screen closes.
			group = EMClient.getInstance().groupManager().getGroup(groupId);
			if (group == null) {
				ToolKits.toast(this, "群不存在");
				finish();
			} else {
				instance = this;
				st = getResources().getString(R.string.people);
				mainHeader.init(HeaderStyle.IMG_TITLE_TEXT);
				mainHeader.setRightText("");
				mainHeader
						.setLeftContainerClickListener(new onLeftContainerListener() {

							@Override
							public void onClick() {

								finish();
							}
						});

				// 聊天消息提示设置
				if (!MLCache.isBlockGroup(groupId)) {
					// An open switch means the group is not in MLCache's block list;
					// toggleBlockGroup changes the list and the switch together.
					switchButton.openSwitch();
				} else {
					switchButton.closeSwitch();
				}

				rl_switch_block_groupmsg.setOnClickListener(this);

				// 如果自己不是群主，隐藏退出和解散按钮
				if (group.getOwner() == null || "".equals(group.getOwner())
						|| !group.getOwner().equals(
								EMClient.getInstance().getCurrentUser())) {
					exitBtn.setVisibility(View.GONE);
					deleteBtn.setVisibility(View.GONE);
				}
				// Company mode. deleteBtn is always hidden here and the name row gets no click
				// listener. Only an admin, meaning getIsAdmin() returns 1, gets a click listener
				// on the intro row and can open the intro editor.
				if (MLCache.getMyCompany() != null
						&& groupId.equals(MLCache.getMyCompany().getGroupId())) {// 如果群为企业群
					tvIdText.setText("企业号");
					tvGroup.setText("企业名称");
					tvGroupDec.setText("企业简介");
					tvGroupMem.setText("企业成员");
					mainHeader.setMiddleText("企业信息");
					idText.setText(String.valueOf(MLCache.getMyCompany()
							.getComId()));
					deleteBtn.setVisibility(View.GONE);
					imgNameLeft.setVisibility(View.GONE);
					if (UserService.getCurrentUser().getIsAdmin() == 1) {
						// 如果是企业群 不显示退出并且只有管理员才能修改群简介
						linGroupName.setVisibility(View.VISIBLE);
						linGroupInfo.setOnClickListener(this);
						exitBtn.setVisibility(View.GONE);
						imgGroupInfo.setVisibility(View.VISIBLE);
						imgNameLeft.setVisibility(View.GONE);
					} else {
						exitBtn.setVisibility(View.GONE);
						deleteBtn.setVisibility(View.GONE);
						imgNameLeft.setVisibility(View.GONE);
						imgGroupInfo.setVisibility(View.GONE);
					}
				} else {
					// Ordinary group owner: both rows open editors and the dissolve button shows.
					// For non-owners, exitBtn stays hidden here until updateGroup makes it visible
					// after the server refresh.
					if (EMClient.getInstance().getCurrentUser()
							.equals(group.getOwner())) {// 群创建者才能修改群名称
						linGroupName.setOnClickListener(this);
						linGroupInfo.setOnClickListener(this);
						exitBtn.setVisibility(View.GONE);
						imgGroupInfo.setVisibility(View.VISIBLE);
						imgNameLeft.setVisibility(View.VISIBLE);
						deleteBtn.setVisibility(View.VISIBLE);
					} else {// 非群主无法修改群信息
						imgNameLeft.setVisibility(View.GONE);
						deleteBtn.setVisibility(View.GONE);
						imgGroupInfo.setVisibility(View.GONE);
					}
					linGroupName.setVisibility(View.VISIBLE);
					tvIdText.setText("群号");
					tvGroup.setText("群名称");
					tvGroupDec.setText("群简介");
					tvGroupMem.setText("群成员");
					mainHeader.setMiddleText("群信息");
				}
				// initGroup loads the cloud record behind the loading dialog; updateGroup
				// refreshes the group on a thread and then fills the grid.
				initGroup();
				updateGroup();

				// refreshMembers, reached from updateGroup, uses the adapter assigned below. This
				// works because the refresh is posted back to the UI thread and cannot run before
				// onCreate returns.
				groupRemoveListener = new GroupRemoveListener();
				EMClient.getInstance().groupManager()
						.addGroupChangeListener(groupRemoveListener);
				// 把群成员显示在 GirdView 上面
				List<String> members = new ArrayList<String>();
				adapter = new GridAdapter(this, R.layout.em_grid,
						members);
				userGridview.setAdapter(adapter);

				// While in delete mode, the first touch on the grid leaves delete mode and returns
				// true, so that touch does not also act on the cell under the finger.
				userGridview.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = false;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (adapter.isInDeleteMode) {
								// 如果已经在删除模式下，则点击"其它地方"变为"非删除模式"
								adapter.isInDeleteMode = false;
								adapter.notifyDataSetChanged();
								result = true;
							}
							break;
						default:
							break;
						}
						return result;
					}
				});
				clearAllHistory.setOnClickListener(this);
				findViewById(R.id.layoutAllUser).setOnClickListener(this);
			}
		}
	}

	/**
	 * Fetches the first cloud "Group" row whose HX_GROUPID equals groupId, with the FOUNDER
	 * pointer included, and caches it. In company mode the name and id rows show the company name
	 * and comId; otherwise they show the record's own name and group id. A null result is only
	 * logged, and a query error shows a toast.
	 */
	private void initGroup() {
		if (!loading.isShowing()) {
			loading.show();
		}

		AVQuery<Group> query = new AVQuery<Group>("Group");
		query.whereEqualTo(Group.HX_GROUPID, groupId);
		query.include(Group.FOUNDER);
		query.getFirstInBackground(new GetCallback<Group>() {
			@Override
			public void done(Group lcGroup, AVException e) {
				loading.dismiss();
				if (e == null) {
					if (lcGroup != null) {
						DebugUtils.printLogE("group:" + lcGroup);
						myGroup = lcGroup;
						myGroup.setObjectId(lcGroup.getObjectId());// 避免更新信息时objectid为空
						MLCache.saveGroup(myGroup);
						if (MLCache.getMyCompany() != null
								&& MLCache.getMyCompany().getGroupId()
										.equals(groupId)) {
							etGroupName.setText(MLCache.getMyCompany()
									.getCompanyName());// 企业群名称为企业昵称 群号为企业号
							idText.setText(MLCache.getMyCompany().getComId()
									+ "");
						} else {
							etGroupName.setText(myGroup.getName());
							idText.setText(myGroup.getGroupId() + "");
						}
						// With no intro, the text is cleared and the row stays visible, whether or
						// not the user is the owner.
						if (StringUtils.isEmpty(myGroup.getInfo())) {
							if (!EMClient.getInstance().getCurrentUser()
									.equals(group.getOwner())) {// 如果不是群主
								linGroupInfo.setVisibility(View.GONE);// 设置简介布局隐藏
								tvGroupInfo.setText("");
								linGroupInfo.setVisibility(View.VISIBLE);
							} else {// 如果是群主
								tvGroupInfo.setText("");
								linGroupInfo.setVisibility(View.VISIBLE);
							}
						} else {
							linGroupInfo.setVisibility(View.VISIBLE);
							tvGroupInfo.setText(lcGroup.getInfo());
							Log.e("==desc", lcGroup.getInfo() + " ");
						}
					} else {
						DebugUtils.printLogE("group is null");
					}
				} else {
					ToolKits.toast(GroupDetailsActivity.this, "网络出错了");
				}
			}
		});
	}

	/**
	 * The adapter is null if onCreate stopped early. In company mode the count label is refreshed
	 * from the cached company, for example 35 staff shows "（35/2000）".
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (MLCache.getMyCompany() != null
				&& groupId.equals(MLCache.getMyCompany().getGroupId())) {
			tvNum.setText("（" + MLCache.getMyCompany().getStaffCount()
					+ "/2000）");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getResources().getString(R.string.being_added);
		getResources().getString(R.string.is_quit_the_group_chat);
		getResources().getString(R.string.chatting_is_dissolution);
		getResources().getString(R.string.are_empty_group_of_news);
		getResources().getString(R.string.is_modify_the_group_name);
		getResources().getString(R.string.Modify_the_group_name_successful);
		getResources().getString(R.string.change_the_group_name_failed_please);
		getResources().getString(R.string.delete_group_members);
		// Each handled case shows the loading dialog before starting async work, and that work's
		// callback dismisses it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ADD_USER:// 添加群成员
				// The picker returns the chosen user ids under "newmembers"; addMembersToGroup
				// sends them to the cloud.
				final ArrayList<String> newmembers = data
						.getStringArrayListExtra("newmembers");
				loading.show();
				addMembersToGroup(newmembers);
				break;
			case REQUEST_CODE_EXIT: // 退出群
				loading.show();
				exitGrop();
				break;
			case REQUEST_CODE_EXIT_DELETE: // 解散群
				loading.show();
				deleteGrop();
				break;
			case REQUEST_CODE_DELETE_USER:// 删除群成员
				// The delete picker returns its chosen ids under the same "newmembers" key.
				final ArrayList<String> deleteMembers = data
						.getStringArrayListExtra("newmembers");
				loading.show();
				deleteMembersFromGroup(deleteMembers);
				break;
			case REQUEST_CODE_EDIT_GROUP_INFO:// 修改群简介
				final String info = data.getStringExtra("data");
				// An empty intro is rejected with a toast and nothing is saved.
				if (StringUtils.isEmpty(info)) {
					ToolKits.toast(this, "群简介不能为空");
				} else {
					loading.show();
					// In company mode the intro is saved twice, on the Company record and on the
					// Group record below. Either callback may dismiss the loading dialog first.
					if (MLCache.getMyCompany() != null
							&& MLCache.getMyCompany().getGroupId()
									.equals(groupId)) {
						// A fresh Company carrying only the cached objectId and the new info, so
						// the save targets the existing record.
						Company company = new Company();
						company.setObjectId(MLCache.getMyCompany()
								.getObjectId());
						company.setInfo(info);
						company.setFetchWhenSave(true);
						company.saveInBackground(new SaveCallback() {

							@Override
							public void done(AVException e) {
								if (loading.isShowing()) {
									loading.dismiss();
								}
								if (e == null) {
									Company temp = MLCache.getMyCompany();
									temp.setInfo(info);
									MLCache.getMyCompany().setInfo(info);
									tvGroupInfo.setText(info);
								}
							}
						});
					}
					// Re-read from the cache so that the edit applies to the cached record, which
					// is saved back to MLCache on success.
					myGroup = MLCache.getMyGroup(groupId);
					if (myGroup != null) {
						// Fresh Group with just the objectId and the new info; the cached myGroup
						// is updated only after the save succeeds.
						Group group = new Group();
						group.setObjectId(myGroup.getObjectId());
						group.setInfo(info);

						group.saveInBackground(new SaveCallback() {

							@Override
							public void done(AVException e) {
								if (loading.isShowing()) {
									loading.dismiss();
								}
								if (e == null) {
									myGroup.setInfo(info);
									MLCache.saveGroup(myGroup);
									tvGroupInfo.setText(info);
									ToolKits.toast(GroupDetailsActivity.this,
											"修改成功");
								} else {
									ToolKits.toast(GroupDetailsActivity.this,
											"修改失败：" + e.getMessage());
								}

							}
						});
					} else {
						DebugUtils.printLogE("zuo le else");
						// No cached record, so the row is fetched first and the fetched object is
						// saved with the new info. Each failure path dismisses the dialog and
						// shows a toast.
						AVQuery<Group> query = new AVQuery<Group>("Group");
						query.whereEqualTo(Group.HX_GROUPID, groupId);
						query.include(Group.FOUNDER);
						query.getFirstInBackground(new GetCallback<Group>() {
							@Override
							public void done(Group lcGroup, AVException e) {
								if (e == null) {
									if (lcGroup != null) {
										DebugUtils.printLogE("group:" + lcGroup);
										myGroup = lcGroup;
										myGroup.setObjectId(lcGroup
												.getObjectId());// 避免更新信息时objectid为空
										myGroup.setInfo(info);
										myGroup.saveInBackground(new SaveCallback() {

											@Override
											public void done(AVException e) {
												if (loading.isShowing()) {
													loading.dismiss();
												}
												if (e == null) {
													myGroup.setInfo(info);
													MLCache.saveGroup(myGroup);
													tvGroupInfo.setText(info);
													ToolKits.toast(
															GroupDetailsActivity.this,
															"修改成功");
												} else {
													ToolKits.toast(
															GroupDetailsActivity.this,
															"修改失败："
																	+ e.getMessage());
												}

											}
										});

									} else {
										if (loading.isShowing()) {
											loading.dismiss();
										}
										ToolKits.toast(
												GroupDetailsActivity.this,
												"修改失败：获取群信息出错");
									}
								} else {
									if (loading.isShowing()) {
										loading.dismiss();
									}
									ToolKits.toast(GroupDetailsActivity.this,
											"网络错误");
								}
							}
						});
					}
				}

				break;
			case REQUEST_CODE_EDIT_GROUPNAME:// 修改群名称;
				final String returnData = data.getStringExtra("data");
				// An empty name is ignored with no message. In company mode the Company record is
				// also renamed, as for the intro above.
				if (!TextUtils.isEmpty(returnData)) {
					loading.show();
					if (MLCache.getMyCompany() != null
							&& MLCache.getMyCompany().getGroupId()
									.equals(groupId)) {
						Company company = new Company();
						company.setObjectId(MLCache.getMyCompany()
								.getObjectId());
						company.setCompanyName(returnData);
						company.setFetchWhenSave(true);
						company.saveInBackground(new SaveCallback() {

							@Override
							public void done(AVException e) {
								if (loading.isShowing()) {
									loading.dismiss();
								}
								if (e == null) {
									Company temp = MLCache.getMyCompany();
									temp.setCompanyName(returnData);
									MLCache.getMyCompany()
											.setCompanyName(returnData);
									MLCache.saveCompany(temp);
									// Posts a MsgCompany event on the default EventBus after the
									// cache holds the new company name.
									MsgCompany msgCompany = new MsgCompany(295);
									EventBus.getDefault().post(msgCompany);
									etGroupName.setText(returnData);
								}
							}
						});
					}
					myGroup = MLCache.getMyGroup(group.getGroupId());
					// A failed group rename gives no toast; only success updates the view and the
					// cache.
					if (myGroup != null) {
						Group group = new Group();
						group.setObjectId(myGroup.getObjectId());
						group.setName(returnData);
						group.saveInBackground(new SaveCallback() {

							@Override
							public void done(AVException e) {
								if (loading.isShowing()) {
									loading.dismiss();
								}
								if (e == null) {
									etGroupName.setText(returnData);
									myGroup.setName(returnData);
									MLCache.saveGroup(myGroup);
									ToolKits.toast(GroupDetailsActivity.this,
											"修改成功");
								}
							}
						});
					}
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * 把user移入到黑名单
	 */
	protected void addUserToBlackList(final String username) {
		// Blocks the user in the Hyphenate group on a new thread. Both the success path and the
		// failure path dismiss the progress dialog on the UI thread; success also rebuilds the
		// grid.
		ProgressDialog pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(getString(R.string.Are_moving_to_blacklist));
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					// 加入到黑名单
					EMClient.getInstance().groupManager()
							.blockUser(groupId, username);
					runOnUiThread(new Runnable() {
						public void run() {
							// 刷新 GridView
							refreshMembers();
							pd.dismiss();
							Toast.makeText(
									getApplicationContext(),
									R.string.Move_into_blacklist_success,
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (HyphenateException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(getApplicationContext(),
									R.string.failed_to_move_into,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Must run on the UI thread because it touches the adapter and tvNum. In company mode the
	 * owner is dropped from the grid, so members [owner, a, b] show as a, b. In ordinary mode the
	 * label shows the affiliation count, for example 12 gives "（12/500）".
	 */
	private void refreshMembers() {
		DebugUtils.printLogE("refreshMember");
		adapter.clear();
		List<String> members = new ArrayList<String>();
		members.addAll(group.getMembers());

		if (MLCache.getMyCompany() != null
				&& groupId.equals(MLCache.getMyCompany().getGroupId())) {
			tvNum.setText("（" + MLCache.getMyCompany().getStaffCount()
					+ "/2000）");// 企业默认管理员即创建者
			members.remove(group.getOwner());
		} else {
			tvNum.setText("（" + group.getAffiliationsCount() + "/500）");
		}
		adapter.addAll(members);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 退出群组
	 */
	public void exitGroup(View view) {
		// Confirmation dialog for leaving the group; only the positive button leads to exitGrop.
		final MyAlertDialog dialog = new MyAlertDialog(this).builder()
				.setMsg("是否退出群组？退出后将不再接受群消息。").setTitle("提示")
				.setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		dialog.setPositiveButton("确定", new OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				getResources().getString(R.string.is_quit_the_group_chat);

				if (null == loading) {
					loading = ToolKits.createLoadingDialog(
							GroupDetailsActivity.this, "提交中..");
					loading.show();
				}
				exitGrop();
			}
		});
		dialog.show();

	}

	/**
	 * 解散群组
	 */
	public void exitDeleteGroup(View view) {
		// Confirmation dialog for dissolving the group; confirming shows the loading dialog and
		// calls deleteGrop.
		final MyAlertDialog dialogCache = new MyAlertDialog(this).builder()
				.setMsg("是否解散群组？").setTitle("提示")
				.setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});

		dialogCache.setPositiveButton("确定", new OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				loading.show();
				deleteGrop();
			}
		});
		dialogCache.show();
	}

	/**
	 * 清空群聊天记录
	 */
	private void clearGroupHistory() {
		// Removes the local conversation with this group's id and then confirms with a toast.
		EMClient.getInstance().chatManager()
				.deleteConversation(group.getGroupId(), true);
		Toast.makeText(this, R.string.messages_are_empty, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Runs on a new thread. onExitGroupMember is called with the user's own nickname before
	 * leaveGroup, while the user is still a member. On success it posts a MsgGroup event and
	 * closes this screen and any open ChatActivity; any exception shows a long toast with its
	 * message.
	 */
	private void exitGrop() {
		final String st2 = getResources().getString(
				R.string.Exit_the_group_chat_failure);
		new Thread(new Runnable() {
			public void run() {
				try {
					MolianContactManager.getInstance().onExitGroupMember(
							groupId, UserService.getCurrentUser().getNickname(), "", false);
					EMClient.getInstance().groupManager().leaveGroup(groupId);
					runOnUiThread(new Runnable() {
						public void run() {
							loading.dismiss();
							MsgGroup msgGroup = new MsgGroup(327);
							EventBus.getDefault().post(msgGroup);
							finish();
							if (ChatActivity.activityInstance != null) {
								ChatActivity.activityInstance.finish();
							}
						}
					});
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							loading.dismiss();
							Toast.makeText(
									getApplicationContext(),
									st2 + " " + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 解散群
	 */
	private void deleteGrop() {
		// Destroys the Hyphenate group on a new thread, then on the UI thread returns RESULT_OK
		// and closes this screen and any open ChatActivity.
		final String st5 = getResources().getString(
				R.string.Dissolve_group_chat_tofail);
		new Thread(new Runnable() {
			public void run() {
				try {
					EMClient.getInstance().groupManager().destroyGroup(groupId);
					runOnUiThread(new Runnable() {
						public void run() {
							loading.dismiss();
							setResult(RESULT_OK);
							finish();
							if (ChatActivity.activityInstance != null) {
								ChatActivity.activityInstance.finish();
							}
							// 同时删除云端保存的群信息
							if (MLCache.getMyGroup(groupId) != null) {
								Group group = new Group();
								group.setObjectId(MLCache.getMyGroup(groupId)
										.getObjectId());
								group.deleteInBackground(new DeleteCallback() {

									@Override
									public void done(AVException e) {
										if (e == null) {
											MLCache.deleteGroup(groupId);
											MsgGroup msgGroup = new MsgGroup(327);
											EventBus.getDefault().post(msgGroup);
										}
									}
								});
							}

						}
					});
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							loading.dismiss();
							Toast.makeText(getApplicationContext(),
									st5 + e.getMessage(), Toast.LENGTH_LONG)
									.show();
						}
					});
				}

			}
		}).start();

	}

	/**
	 * Calls the "memberMasAdd" cloud function with the list under "userIds" and the group id. On
	 * success it refreshes from the server and calls onAddGroupMember with the invited nicknames,
	 * where the last argument is true only in company mode. Company mode also joins the new users
	 * to the company through saveMember.
	 */
	private void addMembersToGroup(final ArrayList<String> newmembers) {
		Map<String, Object> params = new HashMap<>();
		params.put("userIds", newmembers);
		params.put("groupId", groupId);

		DebugUtils.printLogE("prams:" + params.toString());
		AVCloud.callFunctionInBackground("memberMasAdd", params,
				new FunctionCallback<Object>() {

					@Override
					public void done(Object result, AVException e) {
						loading.dismiss();
						if (e == null) {
							updateGroup();
							if (MLCache.getMyCompany() != null
									&& MLCache.getMyCompany().getGroupId()
											.equals(groupId)) {
								MolianContactManager.getInstance()
										.onAddGroupMember(
												groupId,
												MLCache.getInvitedNickById(newmembers),
												UserService.getCurrentUser()
														.getNickname(), "", "",
												true);
								saveMember(newmembers);
							} else {
								MolianContactManager.getInstance()
										.onAddGroupMember(
												groupId,
												MLCache.getInvitedNickById(newmembers),
												UserService.getCurrentUser()
														.getNickname(), "", "",
												false);
							}

						} else {
							ToolKits.toast(GroupDetailsActivity.this, "添加失败："
									+ e.getMessage());
							DebugUtils.printLogE("添加失败：" + e.getMessage());
						}
					}
				});
	}

	/**
	 * Joins the cached objectIds of the new users with commas; for example, two cached users give
	 * "id1,id2". Users with no cache entry are skipped. A failed reply shows a toast.
	 */
	private void saveMember(ArrayList<String> newmembers) {
		String members = "";
		for (String member : newmembers) {
			JSONObject user = MLCache.getCache().getAsJSONObject(member);
			String objectId = null;
			if (user != null) {

				try {
					objectId = user.getString("objectId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The first id starts the string so the result has no leading comma.
				if (StringUtils.isEmpty(members)) {
					members = objectId.trim();
				} else {
					members = members + "," + objectId;
				}
			}
		}

		// The cached company's objectId names the company to join; a successful reply is not used.
		WebDataService.joinCompanyMember(members, MLCache.getMyCompany()
				.getObjectId(), new JsonCallBack() {

			@Override
			public void success(JSONObject response) {

			}

			@Override
			public void error(WebDataException e) {
				ToolKits.toast(GroupDetailsActivity.this, "加入企业失败："
						+ e.getMessage());
			}
		});
	}

	/**
	 * 将member从群聊中删除
	 * 
	 * @param newmembers
	 */
	private void deleteMembersFromGroup(ArrayList<String> newmembers) {

		// An empty list makes no request.
		String members = "";
		if (newmembers.size() > 0) {
			if (MLCache.getMyCompany() != null
					&& groupId.equals(MLCache.getMyCompany().getGroupId())) {

				// The company group is handled one member at a time. Each member is removed from
				// the company on the server, then from the Hyphenate group, then notified.
				// onExitGroupMember and the notice to the current user are sent only after the
				// server removal succeeds.
				for (String temp : newmembers) {
					// Each member gets its own request and callback, so the loading dialog is
					// dismissed and the grid rebuilt after the first success, and again after each
					// later one.
					final String finalMembers = temp;
					Log.e("==delete com=", "memberId:" + finalMembers);
					WebDataService.deleteCompanyMember(finalMembers,
							new JsonCallBack() {

								@Override
								public void success(JSONObject response) {
									try {
										EMClient.getInstance()
												.groupManager()
												.removeUserFromGroup(groupId,
														finalMembers);
									} catch (HyphenateException e) {
										e.printStackTrace();
									}
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("touserId", finalMembers);
									params.put("from", "new_msg_notify");
									params.put("msg", "企业管理员已将你从企业中离职，请注意查看");
									// Notice to the removed member; only a failure is reported,
									// with a toast.
									AVCloud.callFunctionInBackground("sendSysMsg", params,
											new FunctionCallback<Object>() {
												@Override
												public void done(Object arg0,
														AVException e) {
													if (e != null) {
														ToolKits.toast(
																GroupDetailsActivity.this,
																"移除失败，请检查网络");
													}

												}
											});
									loading.dismiss();
									refreshMembers();// 刷新数据
									MolianContactManager.getInstance().onExitGroupMember(
											groupId, MLCache.getNickById(finalMembers),
											UserService.getCurrentUser().getNickname(),true);
									// 给当前用户发送系统消息
									Map<String, Object> param = new HashMap<String, Object>();
									param.put("touserId", UserService.getCurrentUserId());
									param.put("from", "new_msg_notify");
									param.put("msg", "已将" + MLCache.getNickById(finalMembers)
											+ "从企业中离职");
									// Second notice, to the current user, naming the removed
									// member; its result is ignored.
									AVCloud.callFunctionInBackground("sendSysMsg", param,
											new FunctionCallback<Object>() {
												@Override
												public void done(Object arg0, AVException e) {
												}
											});
								}

								@Override
								public void error(WebDataException e) {
									loading.dismiss();
									ToolKits.toast(GroupDetailsActivity.this,
											"移除失败，请检查网络");
								}
							});
				}

			} else {

				// Joins the ids with commas, so ["a","b","c"] becomes "a,b,c" for a single server
				// call.
				for (String temp : newmembers) {
					if (StringUtils.isEmpty(members)) {
						members = temp;
					} else {
						members = members + "," + temp;
					}
				}
				Log.e("==delete=", "groupId:" + groupId + " member:" + members);
				WebDataService.deleteGroupMember(groupId, members,
						new JsonCallBack() {

							@Override
							public void success(JSONObject response) {
								// If the Hyphenate removal fails for one member, a toast is shown
								// and continue skips that member's notice; the other members are
								// still processed.
								for (String temp : newmembers) {
									try {
										EMClient.getInstance()
												.groupManager()
												.removeUserFromGroup(groupId,
														temp);
									} catch (HyphenateException e) {
										e.printStackTrace();
										ToolKits.toast(GroupDetailsActivity.this,
												"移除失败，请检查网络");
										continue;
									}
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("touserId", temp);
									params.put("from", "new_msg_notify");
									params.put(
											"msg",
											UserService.getCurrentUser()
													.getNickname() + "把你从"
													+ (myGroup != null ? myGroup.getName()
															: group.getGroupName()) + "移除");
									AVCloud.callFunctionInBackground(
											"sendSysMsg", params,
											new FunctionCallback<Object>() {
												@Override
												public void done(Object arg0,
														AVException e) {
													if (e != null) {
														ToolKits.toast(
																GroupDetailsActivity.this,
																"移除失败，请检查网络");
													}

												}
											});
								}

								refreshMembers();
								DebugUtils.printLogE("getAffiliationsCount:"
										+ group.getAffiliationsCount());
								DebugUtils.printLogE("getAffiliationsCount:"
										+ group.getAffiliationsCount());
								tvNum.setText("（" + group.getAffiliationsCount()
										+ "/500）");
								loading.dismiss();
								// One onExitGroupMember call covers every removed member, using
								// their joined nicknames.
								MolianContactManager.getInstance().onExitGroupMember(
										groupId, MLCache.getInvitedNickById(newmembers),
										UserService.getCurrentUser().getNickname(),false);
							}

							@Override
							public void error(WebDataException e) {
								loading.dismiss();
								DebugUtils.printLogE("==error==", e.getMessage());
								ToolKits.toast(GroupDetailsActivity.this,
										"删除成员失败，请重试");
							}
						});
			}
		}
	}

	/**
	 * Click handler for the rows given this listener in onCreate.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linCompanyName:
		case R.id.linGroupName:
			// The name editor opens only outside company mode, seeded with the current name from
			// myGroup or, if that is not loaded, the Hyphenate group.
			if (MLCache.getMyCompany()==null||!groupId.equals(MLCache.getMyCompany().getGroupId())) {
				startActivityForResult(
						(new Intent(this, EditGroupNameActivity.class)).putExtra(
								"data", myGroup != null ? myGroup.getName()
										: group.getGroupName()),
						REQUEST_CODE_EDIT_GROUPNAME);
			}
			break;
		case R.id.linGroupInfo:
			// Reuses the name editor with a "title" extra; the edited text returns under "data"
			// and is handled by REQUEST_CODE_EDIT_GROUP_INFO.
			startActivityForResult(
					(new Intent(this, EditGroupNameActivity.class)).putExtra(
							"title", "修改简介").putExtra("data",
							myGroup != null ? myGroup.getInfo() : group.getDescription()),
					REQUEST_CODE_EDIT_GROUP_INFO);
			break;
		case R.id.layoutAllUser:
			DebugUtils.showToastShortTest(this, "查看所有成员");
			// Company mode lists staff in CompanyContact; otherwise the picker opens in its
			// member-viewing mode, with no result expected.
			if (MLCache.getMyCompany() != null
					&& MLCache.getMyCompany().getGroupId().equals(groupId)) {
				startActivity(new Intent(this, CompanyContact.class));
			} else {
				startActivity(new Intent(this, GroupPickContactsActivity.class)
						.putExtra("groupId", groupId).putExtra("type",
								GroupPickContactsActivity.REQUEST_CODE_CHECK_USER));
			}

			break;
		case R.id.rl_switch_block_groupmsg:

			toggleBlockGroup();
			break;
		case R.id.clear_all_history:
			String st9 = getResources().getString(
					R.string.sure_to_empty_this);
			// Confirmation dialog; the history is cleared only when confirmed is true.
			new EaseAlertDialog(this, null, st9, null,
					new AlertDialogUser() {
						@Override
						public void onResult(boolean confirmed, Bundle bundle) {
							if (confirmed) {
								clearGroupHistory();
							}
						}
					}, true).show();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击开关使群聊消息屏蔽或解除屏蔽
	 */
	private void toggleBlockGroup() {
		// Flips the local block state for this group: an open switch adds groupId to the block
		// list and closes, a closed one removes it and opens.
		if (switchButton.isSwitchOpen()) {
			MLCache.saveBlockGroupId(groupId);
			switchButton.closeSwitch();
		} else {
			MLCache.deleteBlockGroupId(groupId);
			switchButton.openSwitch();
		}
	}

	/**
	 * 从服务器更新群信息并刷新成员列表
	 */
	protected void updateGroup() {
		// getGroupFromServer blocks, so it runs on a new thread; the grid rebuild and the
		// exit-button rules then run on the UI thread. An exception only dismisses the loading
		// dialog, without a message.
		new Thread(new Runnable() {
			public void run() {
				try {
					EMClient.getInstance().groupManager()
							.getGroupFromServer(groupId);
					runOnUiThread(new Runnable() {
						public void run() {
							if (loading.isShowing()) {
								loading.dismiss();
							}
							refreshMembers();

							// exitBtn is visible only for a non-owner in an ordinary group.
							if (EMClient.getInstance().getCurrentUser()
									.equals(group.getOwner())) {
								// 群主不显示退出按钮
								exitBtn.setVisibility(View.GONE);
							} else {
								if (MLCache.getMyCompany() != null
										&& groupId.equals(MLCache
												.getMyCompany().getGroupId())) {
									exitBtn.setVisibility(View.GONE);// 如果是企业群 不显示退出
								} else {
									exitBtn.setVisibility(View.VISIBLE);// 普通群成员显示退出按钮
								}
							}

							EMLog.d(TAG,
									"group msg is blocked:"
											+ group.isMsgBlocked());

						}
					});
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (loading.isShowing()) {
								loading.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	public void back(View view) {
		// Both exits set RESULT_OK before finishing, so the caller receives OK whenever the user
		// leaves this screen this way.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		instance = null;
		// The listener is null when onCreate stopped early, in which case there is nothing to
		// unregister.
		if (groupRemoveListener != null) {
			EMClient.getInstance().groupManager()
					.removeGroupChangeListener(groupRemoveListener);
		}
	}

	/**
	 * 群组状态监听
	 *
	 */
	private class GroupRemoveListener extends EaseGroupRemoveListener {

		@Override
		public void onUserRemoved(String groupId, String groupName) {
			// The parameter hides the field of the same name, so the outer groupId is qualified
			// here. onGroupDestroyed names its parameter s, so its groupId is the field.
			if (GroupDetailsActivity.this.groupId.equals(groupId)) {
				finish();
			}
		}

		@Override
		public void onGroupDestroyed(String s, String s1) {
			if (groupId.equals(s)) {
				finish();
			}
		}
	}

	/**
	 * Holds the three child views of a grid cell, stored as the cell's tag so recycled cells skip
	 * findViewById.
	 */
	private static class ViewHolder {
		CircleImageView imageView;
		TextView textView;
		ImageView badgeDeleteView;
	}

	/**
	 * 群组成员gridadapter
	 */
	private class GridAdapter extends ArrayAdapter<String> {

		/**
		 * Layout id inflated for each new cell.
		 */
		private int res;
		/**
		 * Delete-mode flag read when cells are drawn; the grid's touch listener and the button
		 * cells turn it off.
		 */
		public boolean isInDeleteMode;
		private List<String> objects;

		public GridAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
			res = textViewResourceId;
			isInDeleteMode = false;
		}

		/**
		 * Cell 0 is the add button outside company mode. Cell 1 is the minus button when the user
		 * owns an ordinary group. Later cells are members shifted by the number of buttons before
		 * them.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(res,
						null);
				holder.imageView = (CircleImageView) convertView
						.findViewById(R.id.iv_avatar);
				holder.textView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.badgeDeleteView = (ImageView) convertView
						.findViewById(R.id.badge_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Looked up on every call because a new click listener is attached to it for each
			// position.
			LinearLayout button = (LinearLayout) convertView
					.findViewById(R.id.button_avatar);
			// 第一个item，加人按钮
			if (position == 0
					&& (MLCache.getMyCompany() == null || (MLCache
							.getMyCompany() != null && !groupId
							.equals(MLCache.getMyCompany().getGroupId())))) {
				holder.textView.setText("点击添加");
				holder.textView.setTextColor(getResources().getColor(
						R.color.text_999));
				holder.imageView.setImageResource(R.drawable.em_smiley_add_btn);
				if (!isInDeleteMode) {
					// 正常模式
					convertView.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.badge_delete).setVisibility(
							View.INVISIBLE);
				}
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!isInDeleteMode) {
							// 点击进入邀请页面
							if (MLCache.getMyCompany() != null
									&& groupId.equals(MLCache.getMyCompany()
											.getGroupId())) {
								startActivity(new Intent(
										GroupDetailsActivity.this,
										Invitation.class));
							} else {
								// Type 0 opens the picker for adding; the chosen ids come back
								// under REQUEST_CODE_ADD_USER.
								startActivityForResult((new Intent(
										GroupDetailsActivity.this,
										GroupPickContactsActivity.class))
										.putExtra("groupId", groupId)
										.putExtra("type", 0),
										REQUEST_CODE_ADD_USER);
							}

						} else {
							// 如果是删除模式下，退出删除模式
							isInDeleteMode = false;
							notifyDataSetChanged();
						}
					}
				});
			} else if (getCount() > 1
					&& position == 1
					&& EMClient.getInstance().getCurrentUser()
							.equals(group.getOwner())
					&& (MLCache.getMyCompany() == null || (MLCache
							.getMyCompany() != null && !groupId
							.equals(MLCache.getMyCompany().getGroupId())))) {
				// 第二个item，删减按钮，点击进入删减群成员页面
				holder.textView.setText("");
				holder.imageView
						.setImageResource(R.drawable.em_smiley_minus_btn);
				if (!isInDeleteMode) {
					// 正常模式
					convertView.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.badge_delete).setVisibility(
							View.INVISIBLE);
				}
				final String st10 = getResources().getString(
						R.string.The_delete_button_is_clicked);
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Type 3 opens the picker for removing; the chosen ids return as
						// "newmembers" under REQUEST_CODE_DELETE_USER.
						startActivityForResult((new Intent(
								GroupDetailsActivity.this,
								GroupPickContactsActivity.class))
								.putExtra("groupId", groupId).putExtra(
										"type", 3),
								REQUEST_CODE_DELETE_USER);
						if (!isInDeleteMode) {
							EMLog.d(TAG, st10);
						} else {
							// 如果已经是删除模式。则退出删除模式
							isInDeleteMode = false;
							notifyDataSetChanged();
						}
					}
				});
			} else { // 普通item，显示群成员
				final String username;
				// Maps cell to member by the number of buttons before it: an owner of an ordinary
				// group has two, so cell 2 shows item 0; a non-owner has one, so cell 1 shows item
				// 0; company mode has none.
				if (EMClient.getInstance().getCurrentUser()
						.equals(group.getOwner())
						&& (MLCache.getMyCompany() == null || (MLCache
								.getMyCompany() != null && !groupId
								.equals(MLCache.getMyCompany().getGroupId())))) {
					username = getItem(position - 2);
				} else if (MLCache.getMyCompany() != null
						&& groupId
								.equals(MLCache.getMyCompany().getGroupId())) {
					username = getItem(position);
				} else {
					username = getItem(position - 1);
				}
				convertView.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);
				EaseUserUtils.setGroupUser(getContext(), username,
						holder.textView, holder.imageView);

				if (isInDeleteMode) {
					// 如果是删除模式，显示减人图标
					convertView.findViewById(R.id.badge_delete).setVisibility(
							View.VISIBLE);
				} else {
					// 如果不是删除模式，隐藏减人图标
					convertView.findViewById(R.id.badge_delete).setVisibility(
							View.INVISIBLE);
				}
				// Strings read once per cell so the listeners below can use them.
				final String st12 = getResources().getString(
						R.string.not_delete_myself);
				final String st13 = getResources().getString(
						R.string.Are_removed);
				final String st14 = getResources().getString(
						R.string.Delete_failed);
				final String st15 = getResources().getString(
						R.string.confirm_the_members);
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// In delete mode, removing yourself opens an alert and a missing network
						// shows a toast, and both stop there. Outside delete mode a tap opens the
						// member's profile.
						if (isInDeleteMode) {
							// 如果是删除自己，return
							if (EMClient.getInstance().getCurrentUser()
									.equals(username)) {
								new EaseAlertDialog(GroupDetailsActivity.this,
										st12).show();
								return;
							}
							if (!NetUtils.hasNetwork(getApplicationContext())) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.network_unavailable),
										Toast.LENGTH_SHORT).show();
								return;
							}
							EMLog.d("group",
									"remove user from group:" + username);
							deleteMembersFromGroup(username);
						} else {
							// 正常情况下点击user，进入用户详情页面
							startActivity(new Intent(
									GroupDetailsActivity.this,
									UserProfile.class).putExtra("userId",
									username));
						}
					}

					// Single-member removal on a new thread. onExitGroupMember is called before
					// removeUserFromGroup, and the grid is rebuilt on the UI thread afterwards.
					// The notice to the removed member reports its own success or failure in a
					// toast.
					protected void deleteMembersFromGroup(
							final String username) {
						final ProgressDialog deleteDialog = new ProgressDialog(
								GroupDetailsActivity.this);
						deleteDialog.setMessage(st13);
						deleteDialog.setCanceledOnTouchOutside(false);
						deleteDialog.show();
						new Thread(new Runnable() {
							public void run() {
								try {
									MolianContactManager.getInstance().onExitGroupMember(
											groupId, MLCache.getNickById(username),
											UserService.getCurrentUser().getNickname(), false);
									EMClient.getInstance().groupManager()
											.removeUserFromGroup(groupId, username);
									isInDeleteMode = false;
									// 删除成功后通知被移除的成员
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("touserId", username);
									params.put("from", "new_msg_notify");
									params.put(
											"msg",
											UserService.getCurrentUser()
													.getNickname() + "把你从"
													+ myGroup.getName() + "移除");
									AVCloud.callFunctionInBackground(
											"sendSysMsg", params,
											new FunctionCallback<Object>() {
												@Override
												public void done(Object arg0,
														AVException e) {
													if (e == null) {
														ToolKits.toast(
																GroupDetailsActivity.this,
																"移除成功");
													} else {
														ToolKits.toast(
																GroupDetailsActivity.this,
																"移除失败，请检查网络");
													}

												}
											});
									runOnUiThread(new Runnable() {
										public void run() {

											deleteDialog.dismiss();
											refreshMembers();
										}
									});
								} catch (Exception e) {
									deleteDialog.dismiss();
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													st14 + e.getMessage(),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}).start();
					}
				});

				// A long press on yourself is consumed and does nothing. For the owner of an
				// ordinary group it offers to blacklist the member. Returning false leaves the
				// long press unconsumed, so on release the click listener also runs.
				button.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (EMClient.getInstance().getCurrentUser()
								.equals(username)) {
							return true;
						}
						if (EMClient.getInstance().getCurrentUser()
								.equals(group.getOwner())
								&& (MLCache.getMyCompany() == null || (MLCache
										.getMyCompany() != null && !groupId
										.equals(MLCache.getMyCompany()
												.getGroupId())))) {
							new EaseAlertDialog(GroupDetailsActivity.this,
									null, st15, null,
									new AlertDialogUser() {

										@Override
										public void onResult(boolean confirmed,
												Bundle bundle) {
											if (confirmed) {
												addUserToBlackList(username);
											}
										}
									}, true).show();
						}

						return false;
					}
				});
			}

			return convertView;
		}

		/**
		 * Below the cap the count is the member count plus the buttons: plus two for the owner of
		 * an ordinary group, plus none in company mode, plus one otherwise. For example, an owner
		 * with 3 members gets 5 cells, and with 7 members the 9 cells are capped to 8.
		 */
		@Override
		public int getCount() {
			return super.getCount() < GRIDVIEW_MAX_ITEM ? (EMClient.getInstance()
					.getCurrentUser().equals(group.getOwner())
					&& (MLCache.getMyCompany() == null || (MLCache
							.getMyCompany() != null && !groupId
							.equals(MLCache.getMyCompany().getGroupId())))) ? super
					.getCount() + 2 : (MLCache.getMyCompany() != null && groupId
					.equals(MLCache.getMyCompany().getGroupId())) ? super
					.getCount() : super.getCount() + 1 : GRIDVIEW_MAX_ITEM;
		}
	}
}
