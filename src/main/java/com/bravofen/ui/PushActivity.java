/*
 * Lets the user pick private chat groups and push a course folder to them. onResume refills
 * groupList with the non-public groups from the chat SDK and shows it through
 * ChooseGroupPushAdapter. The header's send button reads the static selectGroups and adds their
 * group ids to the available list of the folder at index position in
 * CompanyLessonFragment.companyFolderList, then saves it. Only after the save succeeds does it
 * send a summary system message to the current user, send a chat push plus a cloud system message
 * to each selected group, and close the screen. onDestroy clears selectGroups because it outlives
 * the activity.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.ChooseGroupPushAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MolianContactManager;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.fragment.CompanyLessonFragment;
import com.bravofen.model.CompanyFolder;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_push)
public class PushActivity extends BaseActivity implements View.OnClickListener{

    @ViewInject(value = R.id.tvGroupEmpty)
    private TextView tvGroupEmpty;

    @ViewInject(value = R.id.listPushGroup)
    private ListView listPushGroup;

    /**
     * Refilled in place by getCourse rather than replaced, because the adapter was built around
     * this same list instance.
     */
    private List<EMGroup> groupList = new  ArrayList<EMGroup>();
    private ChooseGroupPushAdapter chooseGroupPushAdapter;

    @ViewInject(value = R.id.edtPush)
    private EditText edtPush;

    @ViewInject(value = R.id.tvNewGroup)
    private TextView tvNewGroup;

    private HeaderLayout header;

    /**
     * Static, so it is shared by every instance and survives after the screen closes; it is read
     * when sending and emptied in onDestroy.
     */
    public static List<EMGroup> selectGroups = new ArrayList<EMGroup>();

    private LoadingDailog loading;
    /**
     * Index of the folder being pushed within CompanyLessonFragment.companyFolderList. It is 0
     * when the intent has no "position" extra.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.inject(this);

        loading = ToolKits.createLoadingDialog(PushActivity.this, "请稍等");
        position = getIntent().getIntExtra("position", 0);

        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("发送");
        header.setMiddleText("推送");
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                // Nothing is saved or sent unless at least one group is selected; otherwise a
                // prompt toast asks the user to choose groups.
                if (selectGroups != null && selectGroups.size() > 0) {
                    //推送课程
                    loading.show();

                    //获取数据列表
                    List<String> tempSelectedId = new ArrayList<String>();

                    // A fresh CompanyFolder that carries only the existing objectId and the new
                    // available list. The save therefore targets the stored folder without loading
                    // it first.
                    CompanyFolder companyFolder = new CompanyFolder();
                    // Starts from the folder's current available ids. Only selected ids not
                    // already present are appended, so no group appears twice. For example, [A, B]
                    // with B and C selected becomes [A, B, C].
                    tempSelectedId = CompanyLessonFragment.companyFolderList.get(position).getAvailable();
                    companyFolder.setObjectId(CompanyLessonFragment.companyFolderList.get(position).getObjectId());

                    if (tempSelectedId != null && tempSelectedId.size() > 0) {
                        //遍历成员列表
                        for (EMGroup temp : selectGroups) {
                            String id = temp.getGroupId();

                            if (!tempSelectedId.contains(id)) {
                                //不存在包含,则添加到列表中
                                tempSelectedId.add(id);
                            }
                        }

                    } else {
                        //列表中没有数据
                        tempSelectedId = new ArrayList<String>();

                        //遍历成员列表
                        for (EMGroup temp : selectGroups) {
                            String id = temp.getGroupId();
                            tempSelectedId.add(id);
                        }

                    }

                    //填充数据列表
                    companyFolder.setAvailable(tempSelectedId);

                    // The messages below are sent only from this callback, so no group is notified
                    // unless the folder save succeeded. The loading dialog is dismissed on both
                    // outcomes.
                    companyFolder.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            loading.dismiss();

                            if (e == null) {

                                ToolKits.toast(PushActivity.this, "推送成功");

                                List<String> groupIds = new ArrayList<>();
                                String groupNames = "";
                                // Joins the selected group names with "、". The first name is taken
                                // as is and each later one gets the separator, so groups X and Y
                                // give "X、Y".
                                for (EMGroup group : selectGroups) {
                                    if (StringUtils.isEmpty(groupNames)) {
                                        groupNames = group.getGroupName();
                                    } else {
                                        groupNames += "、" + group.getGroupName();
                                    }
                                }

                                String tempNote = edtPush.getText().toString();

                                // A non-empty note is appended after "。备注："; otherwise only "。" is
                                // added, so every message ends the sentence either way.
                                if (!StringUtils.isEmpty(tempNote)) {
                                    tempNote = "。备注："+tempNote;
                                } else {
                                    tempNote = "。";
                                }

                                //给当前用户发送消息
                                Map<String, Object> params = new HashMap<String, Object>();
                                // First cloud call: tells the current user which groups received
                                // which folder, reusing the joined names and note suffix.
                                params.put("touserId", UserService.getCurrentUserId());
                                params.put("from","new_msg_notify");
                                params.put("msg", "你向"+groupNames+"推送了课程系列："+ CompanyLessonFragment.companyFolderList.get(position).getName()+tempNote);
                                AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object o, AVException e) {
                                        if (e == null) {

                                        } else {
                                            ToolKits.toast(PushActivity.this, "网络错误，请检查网络");
                                        }
                                    }
                                });

                                // Each selected group gets two messages: a chat push through
                                // MolianContactManager signed with the user's nickname, and a
                                // "sendSysMsg" cloud call addressed to the group id with
                                // target_type "chatgroups" and the user id as sender.
                                for (EMGroup group : selectGroups) {
                                    String str = UserService.getCurrentUser().getNickname()+"向你推送了课程系列："+ CompanyLessonFragment.companyFolderList.get(position).getName()+tempNote;
                                    MolianContactManager.getInstance().pushFolderToMember(group.getGroupId(), str);

                                    Map<String, Object> p = new HashMap<String, Object>();

                                    // Copied into a final local so the asynchronous callback can
                                    // log which group the call was for.
                                    final String groupId = group.getGroupId();

                                    p.put("touserId", group.getGroupId());
                                    p.put("from", UserService.getCurrentUserId());
                                    p.put("target_type", "chatgroups");
                                    p.put("msg", "我向你推送了课程系列："+ CompanyLessonFragment.companyFolderList.get(position).getName()+tempNote);
                                    AVCloud.callFunctionInBackground("sendSysMsg", p, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object o, AVException e) {
                                            if (e == null) {
                                                Log.e("=send ", "touserId:"+groupId+" from:"+UserService.getCurrentUserId()+" msg:我向你推送了课程系列");
                                                DebugUtils.printLogE("=send ", "succeed:");
                                            } else {
                                                ToolKits.toast(PushActivity.this, "网络错误，请检查网络");
                                                DebugUtils.printLogE("=send ", "fail:" + e.getMessage());
                                            }
                                        }
                                    });
                                }

                                // Runs as soon as the calls have been started, not when their
                                // callbacks finish. A network-error toast from them can therefore
                                // appear after this screen has closed.
                                finish();

                            } else {

                                // On a failed save nothing is sent and the screen stays open, so
                                // the user can press send again with the same selection.
                                ToolKits.toast(PushActivity.this, "网络错误，请重试");

                            }
                        }
                    });

                } else {
                    ToolKits.toast(PushActivity.this, "请选择推送的群组");
                }
            }
        });

        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                PushActivity.this.finish();
            }
        });

        chooseGroupPushAdapter = new ChooseGroupPushAdapter(PushActivity.this, groupList);
        listPushGroup.setAdapter(chooseGroupPushAdapter);
        tvNewGroup.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume makes a group created in CreateGroup appear when the user
        // comes back to this screen.
        getCourse();
    }

    private void getCourse() {
        // Empties groupList, copies all groups the chat SDK returns, and keeps only those whose
        // isPublic is false. The empty label is shown whenever nothing remains, and the adapter is
        // notified in every branch.
        groupList.clear();

        List<EMGroup> groups = new ArrayList<EMGroup>();

        //获取所有的群组
        groups.addAll(EMClient.getInstance().groupManager().getAllGroups());

        if (groups != null && groups.size() > 0) {

            //剔除共享群
            for (EMGroup temp : groups) {

                if (!temp.isPublic()) {
                    groupList.add(temp);
                }

            }

            if (groupList != null && groupList.size() > 0) {
                tvGroupEmpty.setVisibility(View.GONE);

                chooseGroupPushAdapter.setDatas(groupList);

                chooseGroupPushAdapter.notifyDataSetChanged();

            } else {
                tvGroupEmpty.setVisibility(View.VISIBLE);
                chooseGroupPushAdapter.notifyDataSetChanged();

            }

        } else {
            tvGroupEmpty.setVisibility(View.VISIBLE);
            chooseGroupPushAdapter.notifyDataSetChanged();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the shared static selection so a later push screen does not start with this one's
        // groups.
        selectGroups.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvNewGroup:
                //创建群组
                Intent intent = new Intent();
                // Opens group creation; the new group is picked up by getCourse when this activity
                // resumes.
                intent.setClass(PushActivity.this, CreateGroup.class);
                startActivity(intent);
                break;
        }
    }
}
