/*
 * Shows pending applications to join a company or a group chat as list rows and lets the current
 * user agree to or refuse each one. getView recycles row views through ViewHolder. Its refreshView
 * binds the CompanyApply at that position and, for status 0, wires the agree and refuse buttons.
 * Agreeing goes through acceptInvitation, which calls the chat SDK on a worker thread and, when a
 * group id is set, hands off to acceptApply to notify the applier, add them and save status 1.
 * Refusing goes through refuseInvitation, which declines, notifies and saves status 2. Both set
 * the status on the shared CompanyApply, so a later rebind shows the final state.
 */
package com.bravofen.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MolianContactManager;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.CompanyApply;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *加群，加入企业消息管理
 */
public class FriendsMsgAdapter extends BaseListAdapter<CompanyApply> {

	/**
	 * Used for resources, dialogs and toasts, and cast to Activity in the worker threads for
	 * runOnUiThread, so it must be an Activity.
	 */
	private Context context;

	public FriendsMsgAdapter(Context context) {
		super(context);
		this.context = context;
	}

	public FriendsMsgAdapter(Context context, List<CompanyApply> objects) {
		super(context, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; the holder is kept in the tag
		// so a recycled row reuses its looked-up views.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.em_row_invite_msg, parent,
					false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rebinding runs on every call, because a recycled view still shows whatever item it held
		// before.
		holder.refreshView(datas.get(position), position);
		return convertView;
	}

	private class ViewHolder {

		CircleImageView avator;
		TextView reason;
		TextView groupname;
		TextView status;
		TextView user_state_refuse;
		TextView tvuserName;
		CompanyApply msg;
		/**
		 * The click listeners read this field when they fire, not when they are set, so it holds
		 * the group id of the last status-0 item bound to this holder.
		 */
		String groupId="";
		/**
		 * The layout's original button background is kept so a pending row can restore it after an
		 * agreed or refused row on the same recycled view set it to null.
		 */
		Drawable statusBackground;

		public ViewHolder(View convertView) {
			avator  =  (CircleImageView) convertView.findViewById(R.id.avatar);
			tvuserName  =  (TextView) convertView.findViewById(R.id.name);
			reason = (TextView) convertView.findViewById(R.id.message);
			tvuserName = (TextView) convertView.findViewById(R.id.name);
			status  =  (TextView) convertView.findViewById(R.id.user_state);
			user_state_refuse = (TextView) convertView.findViewById(R.id.user_state_refuse);
			groupname  =  (TextView) convertView.findViewById(R.id.tv_groupName);
			statusBackground = status.getBackground();
		}

		public void refreshView(CompanyApply item ,final int position) {
			msg  = item;
			String str1 = context.getResources().getString(
					R.string.Has_agreed_to_your_friend_request);
			String str2 = context.getResources().getString(R.string.agree);// 同意
			String str3 = context.getResources().getString(
					R.string.Request_to_add_you_as_a_friend);
			String applyGroupText =  context.getResources().getString(R.string.Apply_to_the_group_of); // 申请加入群
			String agreedText = context.getResources().getString(R.string.Has_agreed_to); // 已同意
			String refusedText = context.getResources().getString(R.string.Has_refused_to); // 已拒绝
			String refuseText = context.getResources().getString(R.string.refuse); //拒绝

			if(msg!=null){
				if(msg.getApplyCompany()!=null){
					// A company application takes precedence; when there is no company, the
					// application group is read without a null check.
					groupname.setText("申请加入企业“"+msg.getApplyCompany().getCompanyName()+"“");
				}else {
					groupname.setText("申请加入群聊“"+msg.getApplyGroup().getName()+"“");
				}
			}

			reason.setText(msg.getRemark());
			if(!StringUtils.isEmpty(msg.getApplier().getNickname())){
				tvuserName.setText(msg.getApplier().getNickname());
			}else {
				tvuserName.setText("");
			}
			if(!StringUtils.isEmpty(msg.getApplier().getAvatarUrl())){
				UserService.displayAvatarImage(msg.getApplier().getAvatarUrl(), avator);
			}else {
				UserService.displayRoundDrawableAvatar(R.drawable.img_avatar,avator);
			}
			// Status 0 is pending and shows both buttons, 1 is agreed and 2 is refused; any other
			// value leaves the buttons as the previous bind left them.
			if (msg.getStatus() == 0) {//消息状态
				status.setVisibility(View.VISIBLE);
				user_state_refuse.setVisibility(View.VISIBLE);

				// Re-enabling and restoring the background undoes what a status 1 or 2 bind did to
				// this recycled view.
				status.setEnabled(true);
				status.setBackgroundDrawable(statusBackground);
				user_state_refuse.setEnabled(true);
				status.setText(str2);
				user_state_refuse.setText(refuseText);

				// With an empty remark the message line becomes the apply-to-group text followed
				// by the company name, or the group name when there is no company.
				if (TextUtils.isEmpty(msg.getRemark())) {
					reason.setText(applyGroupText+(msg.getApplyCompany()!=null?msg.getApplyCompany().getCompanyName():msg.getApplyGroup().getName()));
				}
				// A company gives its chat group id and a group gives its HX group id; an empty
				// result sends both buttons down the friend-invitation path.
				if(msg.getApplyCompany()!=null){
					groupId = msg.getApplyCompany().getGroupId();
				}else {
					groupId = msg.getApplyGroup().getHXGroupId();
				}

				status.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When the application targets the current user's own company (same
						// objectId), the applier is first fetched from _User and accepted only if
						// they have no company yet. For example, an applier whose company is
						// already set gets the already-joined toast and the row stays pending. Any
						// other application is accepted directly.
						if(MLApplication.company!=null&&msg.getApplyCompany()!=null&&
								MLApplication.company.getObjectId().equals(msg.getApplyCompany().getObjectId())){
							AVQuery<MLUser> userAVQuery = new AVQuery<>("_User");
							userAVQuery.getInBackground(msg.getApplier().getObjectId(), new GetCallback<MLUser>() {
								@Override
								public void done(MLUser mlUser, AVException e) {
									if(e==null){
										if(mlUser!=null){
											if(mlUser.getCompany()==null){
												// datas.get(position) is read when the callback
												// runs, so it returns whatever item sits at that
												// index at that moment.
												acceptInvitation(status, user_state_refuse, datas.get(position),groupId);
											}else {
												ToolKits.toast(context,"此人已加入了其他企业");
											}
										}else {
											ToolKits.toast(context,"此人不存在");
										}
									}else {
										ToolKits.toast(context,"请检查网络");
									}
								}
							});
						}else {
							acceptInvitation(status, user_state_refuse, datas.get(position),groupId);
						}


					}
				});
				user_state_refuse.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The refuse view is passed first and the agree view second, matching
						// refuseInvitation's parameter order.
						refuseInvitation(user_state_refuse, status, datas.get(position),groupId);

					}
				});

			} else if (msg.getStatus() == 1) {
				// An agreed row keeps only a disabled label with no background, and the refuse
				// button is hidden.
				status.setText(agreedText);
				status.setBackgroundDrawable(null);
				status.setEnabled(false);
				user_state_refuse.setVisibility(View.GONE);

			} else if (msg.getStatus() == 2) {
				status.setText(refusedText);
				status.setBackgroundDrawable(null);
				status.setEnabled(false);
				user_state_refuse.setVisibility(View.GONE);

			}
			avator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens UserProfile for the applier, passing their objectId under the "userId"
					// extra.
					ctx.startActivity(new Intent(ctx,UserProfile.class).putExtra("userId",msg.getApplier().getObjectId()));
				}
			});
		}

	}

	/**
	 * The chat SDK calls run on a worker thread with a non-cancelable dialog. The UI is updated
	 * through runOnUiThread only after every call returns without throwing, and for a group
	 * application by acceptApply once its steps succeed. Toast duration 1 is Toast.LENGTH_LONG.
	 */
	private void acceptInvitation(final TextView button, final TextView refuse , final CompanyApply  msg, final String groupId) {
		// The dialog is built and shown on the calling UI thread before the worker thread starts.
		final ProgressDialog pd = new ProgressDialog(context);
		final String str1 = context.getResources().getString(
				R.string.Are_agree_with);
		final String str3 = context
				.getResources().getString(R.string.Agree_with_failure);

		pd.setMessage(str1);
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		new Thread(new Runnable() {
			public void run() {
				try {
					// An empty group id means a friend invitation, accepted by the applier's
					// objectId and then shown through runOnUiThread below.
					if (StringUtils.isEmpty(groupId)) {
						EMChatManager.getInstance().acceptInvitation(msg.getApplier().getObjectId());
					} else {

					// The chat SDK group acceptance is skipped for the user's own company; that
					// path registers the member through the web service inside acceptApply
					// instead.
					if(MLApplication.company==null||msg.getApplyCompany()==null||!MLApplication.company.getObjectId().equals(msg.getApplyCompany().getObjectId())){
							EMGroupManager.getInstance().acceptApplication(
									msg.getApplier().getObjectId(),
									groupId);
						}
						// acceptApply is called on this worker thread, and the return skips the
						// runOnUiThread below so showAgreed is not run before its steps finish.
						acceptApply(msg, groupId, pd, button, refuse);
						// acceptApply shows the result once all its steps succeed.
						return;
					}

					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							showAgreed(pd, button, refuse, msg);
						}
					});
				} catch (final Exception e) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(context, str3 + e.getMessage(), 1)
									.show();
						}
					});
				}

			}
		}).start();
	}


	/** Closes the dialog, marks the application accepted and shows its row as agreed. */
	private void showAgreed(ProgressDialog pd, TextView button, TextView refuse, CompanyApply msg) {
		pd.dismiss();
		// Setting status 1 on the list's own item makes the next getView for it take the agreed
		// branch.
		msg.setStatus(1);
		button.setText(context.getResources().getString(R.string.Has_agreed_to));
		button.setBackgroundDrawable(null);
		button.setEnabled(false);
		refuse.setVisibility(View.GONE);
	}

	/**
	 * A CompanyApply holding only the existing objectId is saved, so only the handler and status 1
	 * are written to that record. It is saved, and the row shown as agreed, only after the system
	 * message is sent and the applier is added; a failure closes the dialog with a toast.
	 */
	private void acceptApply(final CompanyApply msg, final String groupId, final ProgressDialog pd, final TextView button, final TextView refuse) {
		String companyName;
		// The name put in the notification text is the group name when there is no company,
		// otherwise the company name.
		if(msg.getApplyCompany()==null){
			companyName = msg.getApplyGroup().getName();
		}else {
			companyName = msg.getApplyCompany().getCompanyName();
		}

		final CompanyApply companyApply = new CompanyApply();
		// Only the objectId is copied, so saving this object changes just the fields set below on
		// the existing record.
		companyApply.setObjectId(msg.getObjectId());

		MLUser curUser = new MLUser();
		curUser.setObjectId(UserService.getCurrentUserId());
		companyApply.setHandler(curUser);
		companyApply.setStatus(1);

		//发送系统消息
		Map<String, Object> params = new HashMap<>();
		// The sendSysMsg cloud function gets the recipient id, a source tag and text such as the
		// current user's nickname followed by the agreed-to-join text and the company name.
		params.put("touserId",msg.getApplier().getObjectId());
		params.put("from","new_msg_notify");
		params.put("msg",UserService.getCurrentUser().getNickname()+"同意你加入"+companyName);
		AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object o, AVException e) {
				if(e==null){
					// This is the same own-company test as the agree click, deciding between the
					// web service path and the plain group path.
					if(MLApplication.company!=null&&msg.getApplyCompany()!=null&&
							MLApplication.company.getObjectId().equals(msg.getApplyCompany().getObjectId())){
						Log.e("==agree",msg.getApplier().getObjectId());

						// The company path first registers the member through the web service.
						// Only on success does it add them to the contact group and delete the
						// applier's other pending company applications: those with status 0 and a
						// non-null company. A web service error closes the dialog with a toast.
						WebDataService.joinCompanyMember(msg.getApplier().getObjectId(), MLApplication.company.getObjectId(), new JsonCallBack() {
							@Override
							public void success(JSONObject response) {
                                    // This name, with a trailing space after a real name, is only
                                    // logged; the contact manager call gets the real name or the
                                    // nickname without the space.
                                    String name = StringUtils.isEmpty(msg.getApplier().getRealName())?msg.getApplier().getNickname():(msg.getApplier().getRealName()+" ");
									DebugUtils.printLogE("==newMember",name);
									// The final argument is true on the company path and false on
									// the group path below.
									MolianContactManager.getInstance().onAddGroupMember(groupId, StringUtils.isEmpty(msg.getApplier().getRealName())?msg.getApplier().getNickname():msg.getApplier().getRealName(),"", msg.getApplier().getObjectId(),msg.getApplyCompany().getCompanyName(),true);
								// No save callback is given, so the row shows agreed whatever the
								// outcome of the save.
								companyApply.saveInBackground();
								showAgreed(pd, button, refuse, msg);

//                                    删除申请记录
								AVQuery<CompanyApply> otherCompanyQuery = new AVQuery<CompanyApply>("CompanyApply");
								MLUser mlUser = new MLUser();
								mlUser.setObjectId(msg.getApplier().getObjectId());
								otherCompanyQuery.whereNotEqualTo(CompanyApply.APPLY_COMPANY,null);
								otherCompanyQuery.whereEqualTo(CompanyApply.APPLIER,mlUser);
								otherCompanyQuery.whereEqualTo(CompanyApply.STATUS,0);
								// The callback is empty, so a failed delete neither changes the
								// row nor shows a message.
								otherCompanyQuery.deleteAllInBackground(new DeleteCallback() {
									@Override
									public void done(AVException e) {
                                            //TODO:如果加入失败，怎么恢复？？？
									}
								});


							}

							@Override
							public void error(WebDataException e) {
								// A web service failure leaves nothing saved and the item's status
								// unchanged at 0.
								pd.dismiss();
								ToolKits.toast(context, "操作失败：" + e.getMessage());
							}
						});
					}else {
						// The group path looks up the applier's nickname from MLCache with a
						// one-element id array.
						String[] newmembers = {msg.getApplier().getObjectId()};
						MolianContactManager.getInstance().onAddGroupMember(groupId, MLCache.getInvitedNickById(newmembers),"", msg.getApplier().getObjectId(),msg.getApplyGroup().getName(),false);
						companyApply.saveInBackground();
						showAgreed(pd, button, refuse, msg);
					}
				}else {
					// If the notification fails, nothing is added or saved and the row stays
					// pending once the dialog closes.
					ToolKits.toast(context, "发送失败，请检查网络");
					pd.dismiss();
				}
			}
		});
	}

	private void refuseInvitation(final TextView button, final TextView accept, final CompanyApply  msg, final String groupId) {
		// Same pattern as acceptInvitation: a non-cancelable dialog, SDK calls on a worker thread
		// and the result posted to the UI thread.
		final ProgressDialog pd = new ProgressDialog(context);
		final String str1 = "正在拒绝";
		pd.setMessage(str1);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					// An empty group id refuses a friend invitation; no notification or record
					// update follows.
					if (StringUtils.isEmpty(groupId)) {
						EMChatManager.getInstance().refuseInvitation(msg.getApplier().getObjectId());
					} else {
//						groupName为群名或者企业名
						String groupName;
						if(msg.getApplyCompany()==null){
							groupName = msg.getApplyGroup().getName();
						}else {
							groupName = msg.getApplyCompany().getCompanyName();
						}

						// This blocking decline runs first; if it throws, the catch shows the
						// failure and neither the notification nor the save is started.
						EMGroupManager.getInstance().declineApplication(
								msg.getApplier().getObjectId(), groupId, "");
						//发送系统消息
						Map<String, Object> params = new HashMap<>();
						params.put("touserId",msg.getApplier().getObjectId());
						Log.e("context",msg.getApplier().getObjectId());
						params.put("from","new_msg_notify");
						params.put("msg",UserService.getCurrentUser().getNickname()+"拒绝你加入"+groupName);
						// The notification runs in the background and its failure only shows a
						// toast, so the refusal continues either way.
						AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
							@Override
							public void done(Object o, AVException e) {
								if(e!=null){
									ToolKits.toast(context, "发送失败，请检查网络");
								}
							}
						});

						// As in acceptApply, only the objectId is copied, so the save writes just
						// the handler and status 2; a save error only shows a short test toast.
						CompanyApply companyApply = new CompanyApply();
						companyApply.setObjectId(msg.getObjectId());

						MLUser curUser = new MLUser();
						curUser.setObjectId(UserService.getCurrentUserId());
						companyApply.setHandler(curUser);
						companyApply.setStatus(2);
						companyApply.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if (e != null) {
									DebugUtils.showToastShortTest(context, e.getCode() + e.getMessage());
								}
							}
						});
					}
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							msg.setStatus(2);
							// accept is the agree view here: it becomes the disabled refused label
							// while button, the refuse view, is hidden.
							accept.setText("已拒绝");
							accept.setBackgroundDrawable(null);
							accept.setEnabled(false);

							button.setVisibility(View.GONE);
						}
					});
				} catch (final Exception e) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(context,
									"拒绝失败" + e.getMessage(), 1).show();
						}
					});
				}

			}
		}).start();
	}

}
