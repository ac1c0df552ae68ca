/*
 * Lets the signed-in user edit their nickname, real name, job title, avatar and department
 * membership, and leave their company. On creation it reads the current user and fills the fields.
 * When a company is cached, it also queries that company's departments, orders them as
 * parent-then-children rows with slash-joined names, and selects the user's own departments.
 * Department choice is handed to EditDepartment through a sticky EventBus message, and the new
 * selection comes back through the MsgDepartment subscriber. Saving runs as a callback chain: an
 * optional user save for a new avatar, then modifyDepartment, then refreshUser, then modifyAvatar,
 * which closes the screen. The header back button and the Back key both call isChangeUserInfo
 * first, so unsaved edits trigger a confirmation dialog.
 */
package com.bravofen.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.RefreshCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.DepartmentAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.exception.WebDataException;
import com.bravofen.fragment.SelfFragment;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Company;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgCompany;
import com.bravofen.model.message.MsgDepartment;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.PhotoUtil;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;
import com.bravofen.util.selectPicUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ContentView names the layout that ViewUtils.inject in onCreate inflates, and each ViewInject
 * field is bound to the view with the given id.
 */
@ContentView(R.layout.activity_profile_edit)
public class ProfileEdit extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;
    @ViewInject(R.id.tvPhone)
    private TextView tvPhone;
    @ViewInject(R.id.tvRealName)
    private EditText tvRealName;
    @ViewInject(R.id.linRealName)
    private LinearLayout linRealName;
    @ViewInject(R.id.linNameLine)
    private LinearLayout linNameLine;
    @ViewInject(R.id.tvNickname)
    private EditText tvNickname;
    @ViewInject(R.id.imgAvatar)
    private ImageView imgAvatar;
    @ViewInject(R.id.tvCompany)
    private TextView tvCompany;
    @ViewInject(R.id.tvJob)
    private EditText tvJob;
    @ViewInject(R.id.tvQuit)
    private Button tvQuit;
    @ViewInject(R.id.linNickname)
    private LinearLayout linNickname;
    @ViewInject(R.id.linCompanyDepartment)
    private LinearLayout linCompanyDepartment;
    @ViewInject(R.id.linHasCompany)
    private LinearLayout linHasCompany;
    @ViewInject(R.id.linJob)
    private LinearLayout linJob;
    @ViewInject(R.id.linDepartmentLine)
    private LinearLayout linDepartmentLine;
    @ViewInject(R.id.linTelNum)
    private LinearLayout linTelNum;
    @ViewInject(R.id.rvDepartment)
    private RecyclerView rvDepartment;

    /**
     * Replaced by the current user in onCreate and again in initUserInfo; its nickname, job and
     * true name are the baseline that isChangeUserInfo compares the text fields against.
     */
    private MLUser mlUser = new MLUser();
    /**
     * Text field edits also set this, not only department edits, because modifyDepartment sends
     * nickname, real name and job together with the department IDs in one call.
     */
    boolean isChangeDepartment = false;// 公司部门是否有修改
    boolean isChangeAvatar = false;// 是否修改头像
    boolean isChange = false;// 是否修改资料
    /**
     * Built over departmentList and departmentNameMap; code here changes departmentList and then
     * calls notifyDataSetChanged to redraw.
     */
    private DepartmentAdapter departmentAdapter;
    /**
     * The user's currently selected departments, shown in rvDepartment, sent to EditDepartment,
     * and turned into the ID list on save.
     */
    private List<Department> departmentList = new ArrayList<>();
    /**
     * Snapshot of the selection taken once in getMyDepartment; a later difference from
     * departmentList counts as a department change.
     */
    private List<Department> departmentListTemp = new ArrayList<>();
    /**
     * Department objectId to display name; child names carry the parent path, e.g. a child "East"
     * under "Sales" is stored as "Sales/East".
     */
    private Map<String, String> departmentNameMap = new HashMap<>();
    /**
     * Department objectId to its index in allDepartmentList, used to insert each child right after
     * its parent; rebuilt after every insertion because later indices shift.
     */
    private Map<String, Integer> map = new HashMap<>();
    /**
     * Filled in getDepartment from the user's belongToDepartment before the query runs, and keeps
     * that order.
     */
    List<String> myDepartmentId = new ArrayList<>();// 我的部门ID列表
    /**
     * All departments of the company in display order, with each parent followed by its children.
     */
    private List<Department> allDepartmentList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // Registration lets the MsgDepartment subscriber receive the edited selection; it is
        // paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        mlUser = UserService.getCurrentUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        initView();
        initUserInfo();
        // Must run after initView, because the query callback ends in getMyDepartment, which calls
        // notifyDataSetChanged on departmentAdapter.
        getDepartment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a number changed on the screen opened from linTelNum is
        // shown on return.
        tvPhone.setText("" + UserService.getCurrentUser().getNotifyPhone());
    }

    private void initView() {
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("保存");
        header.setMiddleText("编辑资料");
        // Header back button: same unsaved-changes check as onKeyDown.
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

            @Override
            public void onClick() {
                // Dismisses any loading dialog before the screen can close or show the
                // confirmation.
                cancelLoading();
                // Recomputes the change flags from the current field values before deciding.
                if (!isChangeUserInfo())
                    finish();
                else {
                    MyAlertDialog dialog = new MyAlertDialog(ProfileEdit.this).builder()
                            .setMsg("您编辑的资料未保存，是否退出？").setTitle("提示")
                            .setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                    dialog.setPositiveButton("确定", new View.OnClickListener() {
                        @SuppressLint("SimpleDateFormat")
                        @Override
                        public void onClick(View v) {
                            finish();
                        }

                    });
                    dialog.show();
                }
            }
        });
        // Header save button: validates the fields, then starts the save chain.
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                // With nothing changed there is no network call; the screen simply closes.
                if (!isChangeUserInfo())
                    finish();
                else {
                    String nickName = tvNickname.getText().toString().trim();
                    // Checks run in order: nickname not empty, nickname length at most 7 by
                    // StringUtils.calculateLength, real name length at most 7; the first failure
                    // shows a toast and stops.
                    if (StringUtils.isEmpty(nickName))
                        ToolKits.toast(ProfileEdit.this, "昵称不能为空");
                    else if (StringUtils.calculateLength(nickName) > 7) {
                        ToolKits.toast(ProfileEdit.this, "昵称不能超过7个字节");
                    } else {
                        if (StringUtils.calculateLength(tvRealName.getText().toString().trim()) > 7) {
                            ToolKits.toast(ProfileEdit.this, "姓名不能超过7个字节");
                        } else {
                            // Parsed as company == null ? false : (true && jobEmpty), so an empty
                            // job blocks saving only when a company is cached.
                            if (MLCache.getMyCompany() == null ? false : true
                                    && StringUtils
                                    .isEmpty(tvJob.getText().toString().trim())) {
                                ToolKits.toast(ProfileEdit.this, "职位不能为空");
                            } else {
                                // Every branch of the chain below has to end in cancelLoading,
                                // either on failure or in modifyAvatar.
                                showLoadingDialog();
                                if (isChangeAvatar) {
                                    if (avatar != null)
                                        mlUser.setAvatar(avatar);
                                }
                                // A new avatar is saved with the user object first; only when that
                                // succeeds does the chain continue to modifyDepartment, and a
                                // failure stops it with a toast.
                                if (isChangeAvatar) {
                                    mlUser.saveInBackground(new SaveCallback() {

                                        @Override
                                        public void done(AVException e) {
                                            if (e == null) {
                                                modifyDepartment();
                                            } else {
                                                DebugUtils.showToastShortTest(ProfileEdit.this,
                                                        "修改资料失败，请重试");
                                                cancelLoading();
                                            }
                                        }
                                    });
                                } else {
                                    // Without a new avatar, the chain continues only when
                                    // isChangeDepartment is set.
                                    if (isChangeDepartment) {
                                        modifyDepartment();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        imgAvatar.setOnClickListener(this);
        tvQuit.setOnClickListener(this);
        linCompanyDepartment.setOnClickListener(this);
        linTelNum.setOnClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvDepartment.setLayoutManager(linearLayoutManager);
        departmentAdapter = new DepartmentAdapter(this, departmentList, 1, departmentNameMap);
        rvDepartment.setAdapter(departmentAdapter);
        // A touch-down anywhere on the list opens the department editor, sending the same message
        // as a click on linCompanyDepartment.
        rvDepartment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DebugUtils.printLogE("rvDepartment:touch");
                    // Action 1622 is the code this screen posts with its lists; the reply it acts
                    // on carries 1619, see the subscriber below.
                    MsgDepartment msgDepartment = new MsgDepartment(1622);
                    msgDepartment.setDepartment(departmentList);
                    msgDepartment.setAllDepartment(allDepartmentList);
                    msgDepartment.setDepartmentNameMap(departmentNameMap);
                    // Sticky posting keeps the message available to EditDepartment, which
                    // registers only after startActivity below.
                    EventBus.getDefault().postSticky(msgDepartment);
                    startActivity(new Intent(ProfileEdit.this, EditDepartment.class));
                }
                // Returning false leaves the event to the RecyclerView, so scrolling still works.
                return false;
            }
        });
    }

    /**
     * Only sets isChangeDepartment and never clears it, so once it has been set it stays set while
     * the screen is open; isChange is reset on each call.
     */
    private boolean isChangeUserInfo() {
        isChange = false;
        // The field is compared untrimmed, so "Tom " against a stored "Tom" counts as a change.
        if (!tvNickname.getText().toString().equals(mlUser.getNickname())) {
            isChange = true;
            isChangeDepartment = true;
            DebugUtils.printLogE("modify nickname");
        }
        // Department, job and real name are compared only when a company is cached, since those
        // rows belong to the company section.
        if (MLCache.getMyCompany() != null && !departmentListTemp.equals(departmentList)) {
            isChangeDepartment = true;
            isChange = true;
            DebugUtils.printLogE("modify departmentListTemp");
        }
        // A null stored job is treated as "", so an empty field against no stored job is not a
        // change.
        if (MLCache.getMyCompany() != null && !tvJob.getText().toString()
                .equals(mlUser.getJob() == null ? "" : mlUser.getJob())) {
            isChange = true;
            isChangeDepartment = true;
            DebugUtils.printLogE("modify tvJob");
        }
        if (MLCache.getMyCompany() != null
                && !tvRealName.getText().toString()
                        .equals(mlUser.getTrueName() == null ? "" : mlUser.getTrueName())) {
            isChange = true;
            isChangeDepartment = true;
            DebugUtils.printLogE("modify tvRealName");
        }
        // avatar becomes non-null only after a successful crop in onActivityResult; it does not
        // set isChangeDepartment, so an avatar-only save skips the web update.
        if (avatar != null) {
            isChange = true;
            DebugUtils.printLogE("modify avatar");
        }
        return isChange;
    }

    /**
     * 修改部门
     * 
     */
    private void modifyDepartment() {
        // When nothing but the avatar changed, the web update is skipped and the chain goes
        // straight to refreshUser.
        if (isChangeDepartment) {
            ArrayList<String> departmentIds = new ArrayList<>();
            // An empty selection stops the save with a toast and dismisses the loading dialog.
            if (departmentList.size() > 0) {
                for (Department department:departmentList) {
                    departmentIds.add(department.getObjectId());
                }
                DebugUtils.printLogE("departmentIds:" + departmentIds);
                // One call carries the selected department IDs in display order plus the trimmed
                // nickname, real name and job.
                WebDataService.modifyUserInfo(UserService.getCurrentUserId(),
                        departmentIds, tvNickname.getText()
                                .toString().trim(), tvRealName.getText().toString()
                                .trim(),tvJob.getText().toString().trim(), new JsonCallBack() {

                            @Override
                            public void success(JSONObject response) {
                                // Refreshing the user pulls the server's new values; its callback
                                // continues to modifyAvatar, which closes the screen.
                                refreshUser();
                                    // 更新环信会话列表昵称
                                    if(!tvNickname.getText().toString().equals(mlUser.getNickname())) {
                                        EMClient.getInstance().updateCurrentUserNick(tvNickname.getText().toString().trim());
                                        // 更新网页版本昵称信息
                                        WebDataService.updateHXnickname(UserService.getCurrentUserId(),tvNickname.getText().toString().trim(),new JsonCallBack() {
                                            @Override
                                            public void success(JSONObject response) {

                                            }
                                            @Override
                                            public void error(WebDataException e) {
                                                DebugUtils.printLogE("error", e.toString());
                                            }
                                        });
                                    }
                            }

                            @Override
                            public void error(WebDataException e) {
                                // On failure the screen stays open with the edits intact, so the
                                // user can try again.
                                ToolKits.toast(ProfileEdit.this, "修改失败："
                                        + e.getMessage());
                                DebugUtils.printLogE("修改失败:" + e.getMessage());
                                cancelLoading();
                            }
                        });
            } else {
                ToolKits.toast(this, "部门不能为空");
                cancelLoading();
            }
        } else {
            refreshUser();
        }
    }

    /**
     * Last step of the save chain: handles the avatar follow-up, then reports success and closes,
     * whether or not the avatar changed.
     */
    private void modifyAvatar() {
        if (isChangeAvatar) {
            // Sets the static flag on UserProfile and stores mlUser in MLCache before SelfFragment
            // is told to refresh its avatar.
            UserProfile.needUpdate = true;
            MLCache.saveStranger(mlUser);
            SelfFragment.refreshAvatar();
            // bg is the avatar the user had when addPhoto opened; it is deleted in the background,
            // and the result is only logged.
            if (bg != null) {
                bg.deleteInBackground(new DeleteCallback() {

                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            DebugUtils.printLogE("==", "bg succeed:");
                        } else {
                            DebugUtils.printLogE("==", "bg fail:" + e.getMessage());
                        }
                    }
                });
            }
            // Stores a 100x100 thumbnail URL of the new avatar as subAvatar, then saves the user
            // without a callback.
            mlUser.setSubAvatar(mlUser.getAvatar().getThumbnailUrl(false, 100, 100));
            mlUser.saveInBackground();
        }
        ToolKits.toast(this, "修改成功");
        cancelLoading();
        finish();
    }

    private void refreshUser() {
        // On a refresh error only the loading dialog is dismissed; the screen stays open and
        // modifyAvatar is not reached.
        UserService.getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {

            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null) {
                    modifyAvatar();
                } else {
                    cancelLoading();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this screen from the application's activity list, and unregisters from EventBus
        // to match the register call in onCreate.
        MLApplication.getInstance().removeActivity(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * 初始化用户信息
     * 
     */
    private void initUserInfo() {
        // Repeats the user setup from onCreate, so the method reads the same user object wherever
        // it is called from.
        mlUser = UserService.getCurrentUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        if (mlUser != null) {
            // The phone row is shown only when a notify phone is stored.
            if (!StringUtils.isEmpty(mlUser.getNotifyPhone())) {
                tvPhone.setText(mlUser.getNotifyPhone());
                linTelNum.setVisibility(View.VISIBLE);
            } else {
                linTelNum.setVisibility(View.GONE);
            }
            // 有公司时才显示真实姓名
            if (MLCache.getMyCompany() != null && !StringUtils.isEmpty(mlUser.getTrueName())) {
                // Both the real-name row and its divider become visible together; otherwise only
                // the text is cleared and the rows keep their layout visibility.
                tvRealName.setText(mlUser.getTrueName());
                linRealName.setVisibility(View.VISIBLE);
                linNameLine.setVisibility(View.VISIBLE);
            } else
                tvRealName.setText("");
            // 昵称
            if (!StringUtils.isEmpty(mlUser.getNickname()))
                tvNickname.setText(mlUser.getNickname());
            else
                tvNickname.setText("");
            // 头像
            if (!StringUtils.isEmpty(MLCache.getAvatarById(UserService.getCurrentUserId()))) {
                UserService.displayAvatar(MLCache.getAvatarById(UserService.getCurrentUserId()),
                        imgAvatar);
            } else {
                MLCache.saveStranger(UserService.getCurrentUser());
                UserService.displayAvatar(MLCache.getAvatarById(UserService.getCurrentUserId()),
                        imgAvatar);
            }
            // 公司
            if (MLCache.getMyCompany() != null) {
                // The company name falls back to "" when empty; the job row is made visible only
                // when a job is stored.
                linHasCompany.setVisibility(View.VISIBLE);
                if (!StringUtils.isEmpty(MLCache.getMyCompany().getCompanyName()))
                    tvCompany.setText("" + MLCache.getMyCompany().getCompanyName());
                else
                    tvCompany.setText("");
                if (!StringUtils.isEmpty(mlUser.getJob())) {
                    tvJob.setText("" + mlUser.getJob());
                    linJob.setVisibility(View.VISIBLE);
                } else
                    tvJob.setText("");
            } else {
                // Without a company, the whole company section and the quit button are hidden.
                linHasCompany.setVisibility(View.GONE);
                tvQuit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only when a company is cached; otherwise the department rows keep their layout
     * visibility and the selection stays empty.
     */
    private void getDepartment() {
        if (MLCache.getMyCompany() != null) {
            if (MLCache.getMyCompany() != null
                    && UserService.getCurrentUser().getBelongToDepartment() != null
                    && UserService.getCurrentUser().getBelongToDepartment().size() <= 0)
            ;
            // The dialog is dismissed first thing in the query callback, on success and on error.
            showLoadingDialog();
            // The user's own department IDs are collected before the query, so getMyDepartment can
            // match them against the loaded list.
            if (UserService.getCurrentUser().getBelongToDepartment() != null
                    && UserService.getCurrentUser().getBelongToDepartment().size() > 0) {
                for (Department department : UserService.getCurrentUser().getBelongToDepartment()) {
                    myDepartmentId.add(department.getObjectId());
                }
            }
            AVQuery<Department> query = new AVQuery<Department>("Department");
            // A Company carrying only the objectId serves as the pointer value for the equality
            // filter on belongToCompany.
            Company company = new Company();
            company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
            query.whereEqualTo(Department.belongToCompany, company);
            // Sorting by sequence gives the order in which top-level departments, and the children
            // under each parent, are shown.
            query.orderByAscending(Department.sequence);
            query.findInBackground(new FindCallback<Department>() {

                @Override
                public void done(List<Department> departmentLists, AVException e) {
                    cancelLoading();
                    if (e == null) {
                        {
                            // The rows become visible on any successful query, even when the
                            // company has no departments.
                            linCompanyDepartment.setVisibility(View.VISIBLE);
                            linDepartmentLine.setVisibility(View.VISIBLE);
                            departmentList.clear();
                            // With no departments returned, getMyDepartment is not called, so
                            // departmentListTemp stays empty.
                            if (departmentLists.size() > 0) {
                                allDepartmentList.clear();
                                DebugUtils.printLogE("size:" + departmentLists.size());
                                for (int i = 0; i < departmentLists.size(); i++) {
                                    Department department = departmentLists.get(i);
                                    // First pass: only top-level departments, those without a
                                    // parent, are placed, in sequence order, and their indices and
                                    // plain names are recorded.
                                    if (department.getBelongToDepartment() == null) {
                                        allDepartmentList.add(department);
                                        map.put(department.getObjectId(),
                                                allDepartmentList.size() - 1);
                                        departmentNameMap.put(department.getObjectId(),
                                                department.getName());
                                    }
                                }
                                // 将子部门插入到其上级部门之后，名称拼接为“上级/子部门”
                                while (departmentLists.size() > allDepartmentList.size()) {
                                    // Example: query [A, B, A1 under A, A1a under A1]. First pass
                                    // gives [A, B]. This round scans backwards: A1a is skipped
                                    // because A1 is not placed yet, A1 goes after A giving [A, A1,
                                    // B] named "A/A1". The next round puts A1a after A1, named
                                    // "A/A1/A1a".
                                    int sizeBefore = allDepartmentList.size();
                                    // Scanning backwards means siblings, each inserted directly
                                    // after their parent, end up in their query order: children
                                    // C1, C2 of A give [A, C2, B] and then [A, C1, C2, B].
                                    for (int i = departmentLists.size() - 1; i >= 0; i--) {
                                        if (departmentLists.get(i).getBelongToDepartment() != null) {
                                            String objectId = departmentLists.get(i)
                                                    .getBelongToDepartment().getObjectId();
                                            // The second check skips departments already placed,
                                            // so a later round does not insert them twice.
                                            if (map.get(objectId) != null && map.get(
                                                    departmentLists.get(i).getObjectId()) == null) {
                                                allDepartmentList.add(map.get(objectId) + 1,
                                                        departmentLists.get(i));
                                                departmentNameMap.put(
                                                        departmentLists.get(i).getObjectId(),
                                                        departmentNameMap.get(objectId) + "/"
                                                                + departmentLists.get(i).getName());
                                                // Insertion shifts every later index, so the whole
                                                // index map is rebuilt.
                                                for (int j = 0; j < allDepartmentList.size(); j++) {
                                                    map.put(allDepartmentList.get(j).getObjectId(),
                                                            j);
                                                }
                                            }
                                        }
                                    }
                                    // A round that places nothing, such as when a parent is
                                    // missing from the result, ends the loop so it cannot run
                                    // forever.
                                    if (allDepartmentList.size() == sizeBefore) {
                                        break;
                                    }
                                }
                                // Appends the ordered list to the static application list; nothing
                                // in this method clears that list first.
                                MLApplication.departmentList.addAll(allDepartmentList);
                                getMyDepartment();
                            }
                        }
                    } else {
                        ToolKits.toast(ProfileEdit.this, "网络错误");
                    }
                }
            });
        }
    }

    /**
     * 获取我的部门
     * 
     */
    private void getMyDepartment() {
        // The outer loop over myDepartmentId keeps the user's stored order in the selection; IDs
        // not found in the company list are dropped.
        if (UserService.getCurrentUser().getBelongToDepartment() != null
                && UserService.getCurrentUser().getBelongToDepartment().size() > 0) {
            for (String id : myDepartmentId) {
                for (Department department : allDepartmentList) {
                    if (department.getObjectId().equals(id)) {
                        departmentList.add(department);
                        break;
                    }
                }
            }
        }
        // Baseline for change detection, taken once after the initial selection is loaded.
        departmentListTemp.addAll(departmentList);
        departmentAdapter.notifyDataSetChanged();
    }

    /********************************* 头像相关 *****************************************/
    private static final int CAMERA_REQUEST_CODE = 1;
    /**
     * The compressed, cropped image; non-null means a new avatar is waiting to be saved.
     */
    private AVFile avatar;
    /**
     * The user's avatar at the moment addPhoto opened, deleted in modifyAvatar after a successful
     * save.
     */
    AVFile bg;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is Activity.RESULT_CANCELED, so a cancelled camera, picker or crop leaves everything
        // unchanged.
        if (resultCode == 0) {
            return;
        }
        switch (requestCode) {
            case 5001:
                // The camera result arrives without data; the photo's URI is read from
                // selectPicUtils and then sent on to the crop step.
                Uri imageUriFromCamera = selectPicUtils.imageUriFromCamera;// 相机返回
                if (imageUriFromCamera != null) {
                    // Uses the same crop arguments as the album case, so both sources lead to the
                    // same crop result case.
                    selectPicUtils.cropBgImage(this, selectPicUtils.imageUriFromCamera, 1, 1, 600,
                            600);
                }
                break;
            // 5002 is the request code addPhoto uses for the album picker.
            case 5002:
                if (data != null) {
                    ArrayList<String> returnPaths = data
                            .getStringArrayListExtra("select_result");// 相册返回
                    DebugUtils.printLogE("从相册添加" + returnPaths.size());
                    // Only the first path is used, matching max_select_count of 1 in addPhoto.
                    Uri uri = Uri.fromFile(new File(returnPaths.get(0)));// 图片地址
                    if (uri != null) {
                        selectPicUtils.cropBgImage(this, uri, 1, 1, 600, 600);
                    }
                }
                break;
            case 5003:
                // The crop output URI is read from selectPicUtils; the case does nothing when it
                // is null.
                if (selectPicUtils.cropImageUri != null) {
                    File fileAvatar = selectPicUtils.createFileFromUri(
                            selectPicUtils.cropImageUri, this);
                    try {
                        // The compressed copy goes next to the cropped file under a fixed name,
                        // e.g. /a/b/crop.jpg gives /a/b/AndroidCompressPhoto.jpg.
                        String copressPath = fileAvatar.getAbsolutePath().substring(0,
                                fileAvatar.getAbsolutePath().lastIndexOf("/"))
                                + "/AndroidCompressPhoto.jpg";
                        PhotoUtil.compressImage(fileAvatar.getAbsolutePath(), copressPath);
                        // The AVFile takes the cropped file's name but the compressed file's
                        // content; setting isChangeAvatar here is what lets the save button save
                        // the user first.
                        avatar = AVFile.withAbsoluteLocalPath(fileAvatar.getName(), copressPath);
                        isChangeAvatar = true;
                        mlUser.setAvatar(avatar);
                        // The preview shows the uncompressed crop from its local file path.
                        UserService.displayAvatar("file://" + fileAvatar.getAbsolutePath(), imgAvatar);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // On failure avatar keeps its previous value and the user is asked to
                        // retry.
                        ToolKits.toast(this, "头像处理失败，请重试");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 添加照片
     */
    public void addPhoto() {
        // Remembers the current avatar before a new one is picked, so modifyAvatar can delete it
        // later.
        bg = UserService.getCurrentUser().getAvatar();
        new ActionSheetDialog(this)
                .builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("从相册选择", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        Intent intent = new Intent(ProfileEdit.this,
                                MultiImageSelectorActivity.class);
                        // Picker without its own camera tile, limited to one image, with the
                        // result handled under 5002 in onActivityResult.
                        intent.putExtra("show_camera", false);
                        intent.putExtra("max_select_count", 1);
                        intent.putExtra("select_count_mode", 1);
                        startActivityForResult(intent, 5002);
                    }
                })
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        // Any exception from opening the camera leads to a camera permission
                        // request. If the permission is granted, doNext opens the camera again.
                        try {
                            selectPicUtils.openCameraImage(ProfileEdit.this);
                        } catch (Exception e) {
                            askForTakePhotoPermission();
                        }
                    }
                }).show();
    }

    /***
     * 申请权限的结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are handled in doNext; the call to super comes first.
        doNext(requestCode, grantResults);
    }

    /**
     * 对权限的处理
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {// 拍照
            // The length check covers an empty results array, which Android returns when the
            // request is interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                selectPicUtils.openCameraImage(ProfileEdit.this);
            } else {
                // Permission Denied
                ToolKits.toast(this, "请去系统设置-权限管理允许拾课拍照权限");
            }
        }
    }

    /**
     * 是否有拍照的权限
     */
    private void askForTakePhotoPermission() {
        // 检查当前的权限
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        // When the permission is already granted, the camera itself failed and a message is shown.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult under CAMERA_REQUEST_CODE, and
            // doNext then opens the camera when permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        } else {
            ToolKits.toast(this, "无法打开相机");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvQuit:
                // A user whose getIsAdmin() is 1 cannot leave the company from the app; a toast is
                // shown instead.
                if (UserService.getCurrentUser().getIsAdmin() == 1)
                    ToolKits.toast(ProfileEdit.this, "企业管理员在网页管理后台才能离职");
                else {
                    MyAlertDialog alertDialog = new MyAlertDialog(this).builder()
                            .setMsg("确定退出该企业吗？").setTitle("退出该企业")
                            .setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                    alertDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @SuppressLint("SimpleDateFormat")
                        @Override
                        public void onClick(View v) {
                            showLoadingDialog();
                            // Removes the current user from the company; the local company state
                            // is cleared only after the server call succeeds.
                            WebDataService.deleteCompanyMember(UserService.getCurrentUserId(),
                                    new JsonCallBack() {
                                        @Override
                                        public void success(JSONObject response) {
                                            cancelLoading();
                                            ToolKits.toast(ProfileEdit.this, "你已离职");
                                            // 通知管理员 该用户已离职
                                            String msg = UserService.getCurrentUser().getNickname()
                                                    + "已从你的企业离职，请注意查看";
                                            // Runs before the cache is cleared below, because it
                                            // reads the company objectId from MLCache; the result
                                            // is only logged.
                                            WebDataService.notifyAdmin(msg, MLCache.getMyCompany().getObjectId(),
                                                    "new_msg_notify",
                                                    new JsonCallBack() {
                                                        @Override
                                                        public void success(JSONObject response) {
                                                            try {
                                                                // A response code of 0 counts as sent; a missing
                                                                // code field ends in the JSONException branch.
                                                                if (response.getInt("code") == 0) {
                                                                    DebugUtils.printLogE("发送管理员消息成功");
                                                                } else {
                                                                    DebugUtils.printLogE("发送管理员消息失败");
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                DebugUtils.printLogE("发送管理员消息失败:"
                                                                        + e.getMessage());
                                                            }
                                                        }

                                                        @Override
                                                        public void error(WebDataException e) {
                                                        }
                                                    });
                                            // The company is cleared in three places: MLCache, the
                                            // current user and the static MLApplication field.
                                            MLCache.saveCompany(null);
                                            UserService.getCurrentUser().setCompany(null);
                                            MLApplication.company = null;
                                            DebugUtils.printLogE(
                                                    "getCompany",
                                                    "company:"
                                                            + MLCache.getMyCompany());
                                            // Action 295 is posted without sticky, so only
                                            // subscribers already registered receive it.
                                            final MsgCompany msgCompany = new MsgCompany(295);
                                            EventBus.getDefault().post(msgCompany);
                                            finish();
                                        }

                                        @Override
                                        public void error(WebDataException e) {
                                            cancelLoading();
                                            ToolKits.toast(ProfileEdit.this,
                                                    "离职出错：" + e.getMessage());
                                        }
                                    });
                        }
                    });
                    alertDialog.show();

                }
                break;
            case R.id.imgAvatar:
                addPhoto();
                break;
            case R.id.linTelNum:
                // The new number shows up through onResume when this screen returns.
                Intent intentChangePhone = new Intent(this, IdentificationMobileConfirm.class);
                startActivity(intentChangePhone);
                break;
            case R.id.linCompanyDepartment:
                // Same message and target as the rvDepartment touch listener.
                MsgDepartment msgDepartment = new MsgDepartment(1622);
                msgDepartment.setDepartment(departmentList);
                msgDepartment.setAllDepartment(allDepartmentList);
                msgDepartment.setDepartmentNameMap(departmentNameMap);
                EventBus.getDefault().postSticky(msgDepartment);
                startActivity(new Intent(this, EditDepartment.class));
                break;
        }
    }

    /**
     * Runs on the main thread because it updates the RecyclerView adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDepartment(MsgDepartment msgDepartment) {
        // Only action 1619 replaces the selection; other actions are ignored here.
        if (msgDepartment.getAction() == 1619) {
            departmentList.clear();
            departmentList.addAll(msgDepartment.getDepartment());
            departmentAdapter.notifyDataSetChanged();
            // The flags are set directly here, so a department edit counts as a change even before
            // isChangeUserInfo runs again.
            if (!departmentListTemp.equals(departmentList)) {
                isChangeDepartment = true;
                isChange = true;
            }
        }
    }

    /**
     * 监听back键的点击事件，有未保存的修改时提示确认。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled entirely here and super is not called for it; the screen closes directly
        // or after confirmation, as with the header back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isChangeUserInfo()) {
                MyAlertDialog dialog = new MyAlertDialog(this).builder()
                        .setMsg("您编辑的资料未保存，是否退出？").setTitle("提示")
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                dialog.show();
            } else {
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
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
