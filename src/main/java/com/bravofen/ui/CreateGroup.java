/*
 * Runs the create-group screen. It checks the entered name, then calls the cloud function
 * `createChatGroup` with the name, a 500-user cap and the current user as owner. It reads the chat
 * group id out of a nested JSON reply and saves a `Group` record that links that id to the founder
 * and name. After the save it posts a `MsgGroup` event, caches the group, records a system notice
 * for the group and closes. The inner `CreateGroupAsyncTask` builds the same record, but creates
 * the chat group through the chat SDK on a background thread. Both paths read the shared
 * `groupName` field.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.exceptions.HyphenateException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.base.MolianContactManager;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Group;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgGroup;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_create_group)
public class CreateGroup extends Activity {
    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;
    @ViewInject(R.id.btn_create_group)
    private Button btnSubmit;
    @ViewInject(R.id.etGroupName)
    private EditText etGroupName;

    /**
     * Written on each submit tap and read later by the asynchronous callbacks and the inner task,
     * so it holds the last trimmed name.
     */
    private String groupName;
    private LoadingDailog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.inject(this);

        // Shown before the cloud call. Every branch of the callback dismisses it, either directly
        // or after the record save.
        mLoadingDialog = ToolKits.createLoadingDialog(this, "注册中...");
        mLoadingDialog.setText("正在创建");

        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("完成");
        header.setRightContentShow(View.GONE);
        header.setMiddleText("创建群组");
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a name of only spaces fails the empty check; a 17-character
                // name fails the length check.
                groupName = etGroupName.getText().toString().trim();
                if (TextUtils.isEmpty(groupName)) {
                    ToolKits.toast(CreateGroup.this, "请填写群组名称");
                } else if (groupName.length() > 16) {
                    ToolKits.toast(CreateGroup.this, "群组名称不能超过16个字");
                } else {
                    mLoadingDialog.show();
                    // The cloud function receives these three keys; the 500-user cap matches
                    // `option.maxUsers` in the inner task.
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("groupname", groupName);
                    params.put("maxusers", 500);
                    params.put("owner",UserService.getCurrentUserId());

                    AVCloud.callFunctionInBackground("createChatGroup", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object o, AVException e) {
                            // Logs the raw reply before the error check, so failed calls are
                            // logged too.
                            DebugUtils.printLogE("return:" + o);
                            if (e == null) {
                                try {
                                    // The reply's `data` field is itself a JSON-encoded string and
                                    // is parsed a second time to reach `groupid`. `getString`
                                    // throws `JSONException` when a key is missing, and the catch
                                    // below turns that into the failure toast.
                                    JSONObject jsonObject = new JSONObject(o.toString());
                                    if (!StringUtils.isEmpty(jsonObject.getString("data"))) {
                                        final JSONObject jsonArray = new JSONObject(jsonObject.getString("data"));
                                        if (!StringUtils.isEmpty(jsonArray.getString("groupid"))) {

                                            // A user holding only the object id serves as the
                                            // founder pointer on the new record.
                                            MLUser mlUser = new MLUser();
                                            mlUser.setObjectId(UserService.getCurrentUserId());
                                            final Group newGroup = new Group();
                                            newGroup.setFounder(mlUser);
                                            newGroup.setName(groupName);
                                            newGroup.setType(0);//群组身份
                                            // Stores the chat group id returned by the cloud
                                            // function, which links the record to the chat-side
                                            // group.
                                            newGroup.setHXGroupId(jsonArray.getString("groupid"));

                                            newGroup.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(AVException e) {
                                                    // Dismissed before the error check, so the dialog
                                                    // closes on both save outcomes.
                                                    mLoadingDialog.dismiss();
                                                    if (e != null) {
                                                        ToolKits.toast(CreateGroup.this, "创建失败，请检查网络");
                                                        DebugUtils.printLogE("创建失败:" + e.getMessage());
                                                        return;
                                                    }
                                                    ToolKits.toast(CreateGroup.this, "创建成功");
                                                    // The event is posted only after the record is
                                                    // saved, so a subscriber can find the new group.
                                                    MsgGroup msgGroup = new MsgGroup(327);
                                                    EventBus.getDefault().post(msgGroup);
                                                    MLCache.saveGroup(newGroup);
                                                    // A parse failure here is caught locally, so the
                                                    // screen still closes after a successful save.
                                                    try {
                                                        saveGray(jsonArray.getString("groupid"));
                                                    } catch (JSONException e2) {
                                                        e2.printStackTrace();
                                                    }
                                                    CreateGroup.this.finish();
                                                }
                                            });
                                        } else {
                                            // The reply parsed, but `groupid` was empty.
                                            mLoadingDialog.dismiss();
                                            ToolKits.toast(CreateGroup.this, "创建失败");
                                        }
                                    } else {
                                        // The reply parsed, but `data` was empty.
                                        mLoadingDialog.dismiss();
                                        ToolKits.toast(CreateGroup.this, "创建失败");
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    mLoadingDialog.dismiss();
                                    ToolKits.toast(CreateGroup.this, "创建失败");
                                    DebugUtils.printLogE("创建失败:" + e1.getMessage());
                                }
                            } else {
                                // The cloud call itself failed, so nothing was parsed or saved.
                                mLoadingDialog.dismiss();
                                ToolKits.toast(CreateGroup.this, "创建失败，请检查网络");
                            }
                        }
                    });


                }

            }
        });
    }

    /**
     * Records a notice for the new group through `MolianContactManager`, with `SYSTEM` as the
     * sender.
     */
    private void saveGray(String groupId) {
        MolianContactManager.saveGroupGray(groupId, "SYSTEM", "你创建了群");
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Creates the chat group directly through the chat SDK's group manager. It uses a public
     * open-join style with a 500-user cap and returns null if the SDK throws. `onPostExecute` then
     * saves a `Group` record in the same way as the cloud-function path, without the system
     * notice.
     */
    public class CreateGroupAsyncTask extends AsyncTask<String, Integer, EMGroup> {

        @Override
        protected EMGroup doInBackground(String... params) {
            EMGroup group = null;
            try {
                EMGroupManager.EMGroupOptions option = new EMGroupManager.EMGroupOptions();
                option.maxUsers = 500;
                option.style = EMGroupManager.EMGroupStyle.EMGroupStylePublicOpenJoin;
                // A blocking call, which is why it runs in `doInBackground`. `finish` is posted to
                // the UI thread as soon as the group exists, so the activity begins closing while
                // `onPostExecute` is still saving the record.
                group = EMClient.getInstance().groupManager().createGroup(groupName, "", null, "", option);
                CreateGroup.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CreateGroup.this.finish();
                    }
                });
            } catch (HyphenateException e) {
                DebugUtils.printLogE("创建失败：" + e.getMessage());
            }

            return group;
        }

        @Override
        protected void onPostExecute(EMGroup emGroup) {
            // Runs on the UI thread and dismisses the dialog whether or not a group came back.
            mLoadingDialog.dismiss();
            if (emGroup != null) {

                MLUser mlUser = new MLUser();
                mlUser.setObjectId(UserService.getCurrentUserId());
                final Group newGroup = new Group();
                newGroup.setFounder(mlUser);
                newGroup.setName(groupName);
                newGroup.setType(0);//群组身份
                // Here the chat id comes from the returned `EMGroup` rather than from a
                // cloud-function reply.
                newGroup.setHXGroupId(emGroup.getGroupId());

                newGroup.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e != null) {
                            ToolKits.toast(CreateGroup.this, "创建失败，请检查网络");
                            return;
                        }
                        ToolKits.toast(CreateGroup.this, "创建成功");
                        MsgGroup msgGroup = new MsgGroup(327);
                        EventBus.getDefault().post(msgGroup);
                        MLCache.saveGroup(newGroup);
                        CreateGroup.this.finish();
                    }
                });

            } else {
                ToolKits.toast(CreateGroup.this, "创建失败");
                DebugUtils.printLogE("创建失败");
            }
        }
    }
}
