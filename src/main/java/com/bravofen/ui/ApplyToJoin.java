/*
 * An Android screen where the current user applies to join an organization whose id, name and
 * group id arrive as Intent extras. The header's submit action validates name, position and
 * department choice. It then queries for a pending CompanyApply by this user for this company, and
 * sends a new application through WebDataService only if none exists. Department selections and
 * the company-chosen flag come back as MsgDepartment events, so the activity registers with
 * EventBus in onCreate and unregisters in onDestroy. A touch outside the focused EditText hides
 * the soft keyboard.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.DepartmentAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyApply;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgDepartment;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

@ContentView(R.layout.activity_apply_to_join)
public class ApplyToJoin extends BaseActivity {
    private HeaderLayout header;

    @ViewInject(R.id.edtName)
    private EditText edtName;
    @ViewInject(R.id.edtPosition)
    private EditText edtPosition;
    @ViewInject(R.id.tvTitle)
    private TextView tvTitle;
    @ViewInject(R.id.lvDepartment)
    private RecyclerView lvDepartment;
    @ViewInject(R.id.relDepartment)
    private RelativeLayout relDepartment;

    /**
     * Shared by reference with departmentAdapter; getDepartment clears and refills it in place, so
     * reassigning the field would leave the adapter showing a stale list.
     */
    private List<Department> departmentList = new ArrayList<>();
    private DepartmentAdapter departmentAdapter;
    /**
     * Also handed to the adapter by reference and refreshed in place for the same reason.
     */
    private Map<String, String> departmentNameMap = new HashMap<>();

    private String companyId;//组织ID
    private String companyName;//组织名称
    private String groupId;//组织对应的群ID

    private String reason = "";//理由
    CompanyApply companyApply = new CompanyApply();

    /**
     * Set only by choosedCompany; when true, submission is allowed even with an empty
     * departmentList.
     */
    private boolean isChoosedCompany = false;//是否已经选择了该公司
    /**
     * Guards against double submission: set when the duplicate check starts and reset in every
     * network callback branch.
     */
    private boolean isClickCommit = false;//是否点击了提交按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before header setup and listener wiring, which touch injected views.
        ViewUtils.inject(this);
        // Registered before ChooseDepartment can be opened, so its reply events are not missed.
        EventBus.getDefault().register(this);

        // May be null; the submit handler checks for this before any network call.
        companyId = getIntent().getStringExtra("companyId");//组织ID
        companyName = getIntent().getStringExtra("companyName");//组织名称
        groupId = getIntent().getStringExtra("groupId");//组织对应的群ID

        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("提交");
        header.setMiddleText("申请加入企业");
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                // Taps while a request is in flight are ignored silently.
                if (!isClickCommit) {
                    String name = edtName.getText().toString().trim();
                    String position = edtPosition.getText().toString().trim();
                    // Needs non-empty trimmed name and position plus either one or more
                    // departments or a chosen company; e.g. name "A", position "B", no departments
                    // and isChoosedCompany false shows the incomplete-info toast.
                    if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(position) && (departmentList.size() > 0 || isChoosedCompany)) {
                        DebugUtils.printLogE("可以提交了");
                        reason = "姓名:" + name + " / 手机号:" + UserService.getCurrentUser().getNotifyPhone();
                        // With a null companyId nothing is sent and isClickCommit stays false, so
                        // the user can retry.
                        if (companyId != null) {
                            checkiIsApplytThisCompany();
                        } else {
                            ToolKits.toast(ApplyToJoin.this, "企业出错啦");
                        }
                    } else {
                        ToolKits.toast(ApplyToJoin.this, "请填写完整的信息");
                    }
                }
            }
        });
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        relDepartment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted sticky so ChooseDepartment receives the current selection even though it
                // subscribes after this post.
                MsgDepartment msgDepartment = new MsgDepartment(1620);
                msgDepartment.setDepartment(departmentList);
                EventBus.getDefault().postSticky(msgDepartment);

                startActivity(new Intent(ApplyToJoin.this, ChooseDepartment.class)
                        .putExtra("companyId", companyId)
                        .putExtra("companyName", companyName)
                        .putExtra("isChoosedCompany", isChoosedCompany));
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ApplyToJoin.this);
        lvDepartment.setLayoutManager(linearLayoutManager);
        // The adapter keeps references to departmentList and departmentNameMap, which the event
        // handlers mutate before notifying it.
        departmentAdapter = new DepartmentAdapter(ApplyToJoin.this, departmentList, 0, departmentNameMap);
        lvDepartment.setAdapter(departmentAdapter);
    }

    /**
     * 检查你是否申请过该企业
     */
    private void checkiIsApplytThisCompany() {
        // Set before the dialog and query so that a second tap during the round trip is rejected.
        isClickCommit = true;
        showLoadingDialog("请稍等", false);
        // The Company and MLUser objects carry only an objectId, enough to match the pointer
        // fields in the query.
        final AVQuery<CompanyApply> query = new AVQuery<>("CompanyApply");
        MLUser curUser = new MLUser();
        curUser.setObjectId(UserService.getCurrentUserId());
        Company company = new Company();
        company.setObjectId(companyId);
        query.whereEqualTo(CompanyApply.APPLY_COMPANY, company);
        query.whereEqualTo(CompanyApply.APPLIER, curUser);
        query.whereEqualTo(CompanyApply.STATUS, 0);
        query.findInBackground(new FindCallback<CompanyApply>() {
            @Override
            public void done(List<CompanyApply> list, AVException e) {
                if (e == null) {
                    // Any matching pending application stops the flow here; the dialog is closed
                    // and the flag reset.
                    if (list.size() > 0) {
                        isClickCommit = false;
                        cancelLoading();
                        ToolKits.toast(ApplyToJoin.this, "你已申请加入过了，请耐心等候");
                    } else {
                        // The loading dialog stays open and isClickCommit stays true;
                        // addToCompany's callbacks close and reset them.
                        addToCompany();
                    }
                } else {
                    isClickCommit = false;
                    cancelLoading();
                    ToolKits.toast(ApplyToJoin.this, "网络错误");
                }
            }
        });
    }

    /**
     * 发申请
     */
    public void addToCompany() {
        // Left empty when no department was picked, which validation allows only if a company was
        // chosen.
        ArrayList<String> departmentIds = new ArrayList<>();
        if (departmentList.size() > 0) {
            for (Department department : departmentList) {
                departmentIds.add(department.getObjectId());
            }
        }

        // Name and position are re-read from the fields here, not taken from the values validated
        // at submit time.
        WebDataService.companyApply(UserService.getCurrentUserId(), companyId,
                edtName.getText().toString().trim(), edtPosition.getText().toString().trim(),
                departmentIds, new JsonCallBack() {
                    @Override
                    public void success(JSONObject responseObj) {
                        isClickCommit = false;
                        ToolKits.toast(ApplyToJoin.this, "申请成功");
                        cancelLoading();
                        // On success the screen closes; on error it stays open with the flag reset
                        // so the user can resubmit.
                        finish();
                    }

                    @Override
                    public void error(WebDataException e) {
                        isClickCommit = false;
                        DebugUtils.printLogE(e.getMessage());
                        cancelLoading();
                        ToolKits.toast(ApplyToJoin.this, "申请错误:" + e.getMessage());
                    }
                });
    }

    /**
     * 判断是否应隐藏软键盘：焦点在EditText上且点击位置在其范围之外
     */
    public static boolean isShouldHideInput(View v, MotionEvent event) {
        // Compares the touch against the view's window-relative bounds with strict inequalities,
        // so a touch exactly on an edge counts as outside. For a view at left 100 and width 200,
        // x=150 is inside and x=300 returns true.
        boolean isShould;
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                isShould = false;
            } else {
                isShould = true;
            }
        } else {
            // Also false when nothing has focus, which keeps dispatchTouchEvent from calling
            // getWindowToken on null.
            isShould = false;
        }
        return isShould;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it the bus would keep delivering
        // events to a finished activity.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDepartment(MsgDepartment msgDepartment) {
        // Both subscribers receive every MsgDepartment because they share the parameter type, so
        // each one filters by action code.
        if (msgDepartment.getAction() == 1619) {
            departmentList.clear();
            departmentNameMap.clear();
            // The incoming selection replaces the previous one instead of being appended.
            departmentList.addAll(msgDepartment.getDepartment());
            departmentNameMap.putAll(msgDepartment.getDepartmentNameMap());
            departmentAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void choosedCompany(MsgDepartment msgDepartment) {
        if (msgDepartment.getAction() == 1621) {
            // The title shows the company name only while the company itself is chosen and is
            // hidden otherwise.
            if (msgDepartment.getIsChoosedCompany()) {
                isChoosedCompany = true;
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText("" + companyName);
            } else {
                isChoosedCompany = false;
                tvTitle.setVisibility(View.GONE);
            }
        }
    }

    public static void hideSoftInput(IBinder token, InputMethodManager im) {
        // A null token means the view has no attached window, so there is nothing to hide.
        if (token != null) {
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press is checked; the event is always passed on to super, so views
        // still get the touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                hideSoftInput(v.getWindowToken(), im);
            }
        }
        return super.dispatchTouchEvent(ev);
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
