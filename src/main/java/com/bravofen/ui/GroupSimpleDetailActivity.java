/*
 * Shows the details of a chat group, or of a company's group, that the user found, and lets the
 * user ask to join it. Intent extras give the ids, and the Hyphenate group comes either from the
 * search screen's static field or from a blocking server fetch on a worker thread. setData then
 * picks the company or group layout, and showGroupDetail loads the owner's AVOS user record to
 * fill in the admin avatar, the introduction and the add button. Joining a non-company group runs
 * checkiIsApplytThisGroup, then editMsg, then addToGroup in that order, with one loading dialog
 * kept open across all three steps.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.model.CompanyApply;
import com.bravofen.model.Group;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupSimpleDetailActivity extends BaseActivity {

	private TextView tvTitle;
	private TextView tv_name;
	private Button btn_add_group;
	private CircleImageView ivAdminAvatar;
	private TextView tv_introduction;
	private ProgressBar progressBar;
	private CircleImageView ivGroupAvatae;
	private TextView tvNumber;
	private TextView tvGroupName;
	private String hxGroupid;
	private String groupid;
	/**
	 * Static, so the value outlives this activity; it is written in initData and read by setData,
	 * both view builders, showGroupDetail and the worker thread in addToGroup.
	 */
	public static EMGroup group;
	/**
	 * Chooses both the layout in setData and the path the add button takes.
	 */
	private boolean isCompany = false;
	/**
	 * String form of the int extra, so a missing extra gives "0".
	 */
	private String comId;
	private String mGroupAvatar;
	/**
	 * AVOS object id of the Group row, used as the pointer in CompanyApply queries and records.
	 */
	private String groupObjectId;
	private TextView tvNumberTag;
	private TextView tvUserTag;
	private TextView tvIntrTag;
	/**
	 * Kept as a field so the positive-button listener can read the typed reason back from it.
	 */
	MyAlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_activity_group_simle_details);
		initView();
		initData();
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tv_name = (TextView) findViewById(R.id.name);
		btn_add_group = (Button) findViewById(R.id.btn_add_to_group);
		tv_introduction = (TextView) findViewById(R.id.tv_introduction);
		progressBar = (ProgressBar) findViewById(R.id.loading);
		tvNumber = (TextView)findViewById(R.id.tvNumber);
		tvGroupName = (TextView)findViewById(R.id.tvGroupName);
		tvNumberTag = (TextView)findViewById(R.id.tvNumberTag);
		tvUserTag = (TextView)findViewById(R.id.tvUserTag);
		tvIntrTag = (TextView)findViewById(R.id.tvIntrTag);
		ivAdminAvatar = (CircleImageView) findViewById(R.id.ivAvatar);
		ivGroupAvatae = (CircleImageView) findViewById(R.id.avatar);
	    btn_add_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Blocks repeat taps while work is in flight; the company branch re-enables it at
				// once, and the other branch re-enables it in the query callback.
				btn_add_group.setClickable(false);
				if(isCompany){
					// A user who already has a company only gets a toast; otherwise ApplyToJoin
					// receives the Hyphenate group id.
					if(MLCache.getMyCompany()==null){
						Intent intent = new Intent(GroupSimpleDetailActivity.this, ApplyToJoin.class);
						intent.putExtra("hxGroupId", hxGroupid);
						startActivity(intent);
					}else{
						ToolKits.toast(GroupSimpleDetailActivity.this, "你已有企业");
					}
					btn_add_group.setClickable(true);
				}else{
					checkiIsApplytThisGroup();
				 }
			}
		});
	}

	private void initData() {
		hxGroupid = getIntent().getStringExtra("hxGroupId");
		groupid = getIntent().getStringExtra("groupId");
		isCompany = getIntent().getBooleanExtra("isCompany", false);
		comId = getIntent().getIntExtra("companyId", 0)+"";
		mGroupAvatar = getIntent().getStringExtra("avatar");
		groupObjectId = getIntent().getStringExtra("groupObjectId");
		DebugUtils.printLogE("公司id"+comId);
		// A group handed over by the search screen skips the server round trip, and its id
		// replaces the hxGroupId extra.
		group = PublicGroupsSeachActivity.searchedGroup;
		if (group != null) {
			hxGroupid = group.getGroupId();
			setData();
		} else {
		// Hyphenate's server fetch blocks, so it runs off the UI thread. The result is
		// reported back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					group = EMClient.getInstance().groupManager().getGroupFromServer(hxGroupid);
					runOnUiThread(new Runnable() {
						public void run() {
							setData();
						}
					});
				} catch (final HyphenateException e1) {
					e1.printStackTrace();
					// The progress bar is hidden so it does not spin forever; setData is not
					// called, so the detail views stay empty.
					final String str = getResources().getString(R.string.Failed_to_get_group_chat_information);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(GroupSimpleDetailActivity.this, str + e1.getMessage(),Toast.LENGTH_LONG).show();
							progressBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		}).start();
	}
	}

	private void setData() {
		// Needs group to be non-null, which both callers in initData ensure.
		if(isCompany){
			setCompanyView();
		}else{
			setGroupView();
		}
        showGroupDetail();
	}

	/**
	 * Since setData also calls showGroupDetail, the owner lookup here and that one both fill the
	 * same views, so whichever callback finishes last sets them. A missing avatar URL falls back
	 * to the bundled company icon.
	 */
	private void setCompanyView() {
		findViewById(R.id.layoutCommpany).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutGroup).setVisibility(View.GONE);
		tvTitle.setText("企业资料");
		tvNumberTag.setText("企业号");
		tvUserTag.setText("管理员");
		tvIntrTag.setText("企业简介");
		tvNumber.setText(comId);
	    tv_name.setText(group.getGroupName());
		if(StringUtils.isEmpty(mGroupAvatar)){
			UserService.displayImage(R.drawable.ease_company_icon,ivGroupAvatae);
		}else{
			UserService.displayOptionsBigImage(mGroupAvatar,ivGroupAvatae);
		}
		AVQuery<MLUser> query = new AVQuery<>("_User"); // 用户库名称：_User
		query.getInBackground(group.getOwner(), new GetCallback<MLUser>() {

			@Override
			public void done(final MLUser user, AVException e) {
				// Re-enabled whether or not the lookup succeeded.
				btn_add_group.setEnabled(true);
				if (e == null) {
					progressBar.setVisibility(View.INVISIBLE);
					// Membership is tested by looking for the current Hyphenate user name in the
					// group's member list.
					if (!group.getMembers().contains(EMClient.getInstance().getCurrentUser())) {
						btn_add_group.setVisibility(View.VISIBLE);
					} else {
						btn_add_group.setVisibility(View.GONE);
					}
					tv_name.setText(group.getGroupName());
					UserService.displayOptionsBigImage(user.getAvatarUrl(),ivAdminAvatar);
					tv_introduction.setText(group.getDescription());
					findViewById(R.id.layoutUser).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(GroupSimpleDetailActivity.this, UserProfile.class);
							intent.putExtra("userId",user.getObjectId());
							startActivity(intent);
						}
					});
				} else {
					ToolKits.toast(GroupSimpleDetailActivity.this,"网络错误");
				}
			}
		});
	}

	private void setGroupView() {
		findViewById(R.id.layoutCommpany).setVisibility(View.GONE);
		findViewById(R.id.layoutGroup).setVisibility(View.VISIBLE);
		tvTitle.setText("群组资料");
		tvNumberTag.setText("群号");
		tvUserTag.setText("群主");
		tvIntrTag.setText("群简介");
		if(!StringUtils.isEmpty(mGroupAvatar)){
			// In group mode the avatar extra holds a drawable resource id as decimal text;
			// non-numeric text makes parseInt throw NumberFormatException.
			int iconId = Integer.parseInt(mGroupAvatar);
			UserService.displayImage(iconId,ivGroupAvatae);
		}
		tvGroupName.setText(group.getGroupName());
		tvNumber.setText(groupid);
	}

	/**
	 * Looks for a pending CompanyApply (status 0) by the current user for this Group. At least one
	 * match stops with a toast, and no match opens the reason dialog. The pointers carry only
	 * object ids, and the local group here hides the static field.
	 */
	private void checkiIsApplytThisGroup() {
		showLoadingDialog();
		AVQuery<CompanyApply> query = new AVQuery<>("CompanyApply");
		MLUser applicant = new MLUser();
		applicant.setObjectId(UserService.getCurrentUserId());
		Group group = new Group();
		group.setObjectId(groupObjectId);
		query.whereEqualTo(CompanyApply.APPLY_GROUP,group);
		query.whereEqualTo(CompanyApply.APPLIER,applicant);
		query.whereEqualTo(CompanyApply.STATUS,0);
		query.findInBackground(new FindCallback<CompanyApply>() {
			@Override
			public void done(List<CompanyApply> list, AVException e) {
				// The loading dialog stays open when editMsg runs; the dialog's buttons or
				// addToGroup close it later.
				btn_add_group.setClickable(true);
				if(e==null){
					if(list.size()>0){
						ToolKits.toast(GroupSimpleDetailActivity.this,"你已申请加入过了，请耐心等候");
						cancelLoading();
					}else{
						editMsg();
					}
				}else{
					ToolKits.toast(GroupSimpleDetailActivity.this,"网络错误");
					cancelLoading();
				}
			}
		});
	}

	private void editMsg() {
		dialog = new MyAlertDialog(this)
				.builder()
				.setMsg("提示").setEditHintText("请填写理由（选填）").setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String msg = dialog.getEditText();
						// A blank reason becomes the default request text, so the stored remark is
						// never empty.
						if(msg==null||StringUtils.isEmpty(msg)){
							msg="申请加入群聊";
						}
						addToGroup(msg);
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling only closes the loading dialog; no request is sent.
						cancelLoading();
					}
				});
		dialog.show();
	}

    /**
     * Runs on a worker thread because the Hyphenate join and apply calls block.
     */
    private void addToGroup(final String msg) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 如果是membersOnly的群，需要申请加入，不能直接join
					if (group.isMembersOnly()) {

						// Hyphenate receives an empty reason; the typed msg is stored only in the
						// CompanyApply remark.
						EMClient.getInstance().groupManager().applyJoinToGroup(hxGroupid, "");
						CompanyApply companyApply =  new CompanyApply();
						MLUser applicant = new MLUser();
						applicant.setObjectId(UserService.getCurrentUserId());
						MLUser receiver = new MLUser();
						receiver.setObjectId(group.getOwner());
						Group applyGroup = new Group();
						applyGroup.setObjectId(groupObjectId);
						companyApply.setApplier(applicant);
						companyApply.setApplyGroup(applyGroup);
						companyApply.setRemark(msg);
						// Status 0 is the value checkiIsApplytThisGroup treats as pending, so a
						// second tap is refused once this save succeeds.
						companyApply.setStatus(0);
						companyApply.setReceiver(receiver);
						companyApply.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if(e==null){
									// The sendSysMsg cloud function gets the owner as recipient,
									// the "new_msg_apply" tag, and text built from the applicant's
									// nickname and the group name.
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("touserId",group.getOwner());
									params.put("from","new_msg_apply");
									params.put("msg", UserService.getCurrentUser().getNickname()+"申请加入群聊"+group.getGroupName());
									AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
										@Override
										public void done(Object object, AVException e) {
											if(e==null){
												ToolKits.toast(GroupSimpleDetailActivity.this,"发送成功");
											}else{
												ToolKits.toast(GroupSimpleDetailActivity.this,"申请失败，请检查网络");
											}
										}

									});
								}else{
									ToolKits.toast(GroupSimpleDetailActivity.this,"网络错误:"+e.getMessage());
								}
							}
						});
					} else {
						EMClient.getInstance().groupManager().joinGroup(hxGroupid);
					}
					// Runs as soon as the Hyphenate call returns, without waiting for the save or
					// cloud-function callbacks.
					runOnUiThread(new Runnable() {
						public void run() {
							cancelLoading();
						}
					});
				} catch (final HyphenateException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							cancelLoading();
							Toast.makeText(GroupSimpleDetailActivity.this, ""+ e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private void showGroupDetail() {
		AVQuery<MLUser> query = new AVQuery<>("_User"); // 用户库名称：_User
		query.getInBackground(group.getOwner(), new GetCallback<MLUser>() {

			@Override
			public void done(final MLUser user, AVException e) {
				if (e == null) {
					progressBar.setVisibility(View.INVISIBLE);
					// The button is enabled in both branches; only its visibility depends on
					// membership.
					if (!group.getMembers().contains(EMClient.getInstance().getCurrentUser())) {
						btn_add_group.setEnabled(true);
						btn_add_group.setVisibility(View.VISIBLE);
					} else {
						btn_add_group.setEnabled(true);
						btn_add_group.setVisibility(View.GONE);
					}
					tv_name.setText(group.getGroupName());
					UserService.displayOptionsBigImage(user.getAvatarUrl(),ivAdminAvatar);
					tv_introduction.setText(group.getDescription());
					findViewById(R.id.layoutUser).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(GroupSimpleDetailActivity.this, UserProfile.class);
							intent.putExtra("userId",user.getObjectId());
							startActivity(intent);
						}
					});
				} else {
					ToolKits.toast(GroupSimpleDetailActivity.this,"网络错误");
				}
			}
		});
	}

	public void back(View view) {
		finish();
	}

}
