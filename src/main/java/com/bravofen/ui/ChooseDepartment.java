/*
 * Loads the departments of one company from the LeanCloud Department table and shows them in a
 * list, or, when there are none, a single tappable company row. Work starts when a sticky
 * MsgDepartment with action 1620 arrives: it fills selectList and calls initView, which reads the
 * intent extras, binds the adapter and runs getDepartment. getDepartment flattens the department
 * tree into departmentList, each child directly after its parent, with slash-joined path names
 * that the adapter shares.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.DepartmentChooseAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.AutoAdjustHeightListView;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Company;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgDepartment;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ContentView(R.layout.activity_choose_department)
public class ChooseDepartment extends BaseActivity {

    @ViewInject(R.id.tvDepartmentName)
    private TextView tvDepartmentName;
    @ViewInject(R.id.linDepartment)
    private LinearLayout linDepartment;
    @ViewInject(R.id.iconChoose)
    private TextView iconChoose;
    @ViewInject(R.id.lvSelectDepartment)
    private AutoAdjustHeightListView lvSelectDepartment;

    /**
     * Company whose departments are queried; read from the intent only in initView, so it is null
     * until the first 1620 event arrives.
     */
    private String companyId;
    private String companyName;

    private boolean isChoosedCompany;
    private MLUser mlUser = new MLUser();
    private List<Department> departmentList = new ArrayList<Department>();
    /**
     * Departments already chosen, taken from the 1620 event; the adapter holds this same list, so
     * it is refilled in place with clear and addAll rather than reassigned.
     */
    private List<Department> selectList = new ArrayList<Department>();
    private DepartmentChooseAdapter departmentChooseAdapter;
    private HeaderLayout header;
    /**
     * Maps a department id to its current index in departmentList; used to find where a child
     * goes, and rebuilt after every insert because inserts shift later indexes.
     */
    private Map<String, Integer> map = new HashMap<String, Integer>();

    /**
     * Maps a department id to its display path, such as Parent/Child; shared with the adapter and,
     * unlike map, not cleared between loads.
     */
    private Map<String, String> departmentNameMap = new HashMap<String, String>();

    private LoadingDailog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are injected before registering, because a sticky event can be delivered during
        // register and initView needs the injected list view.
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        mlUser.setObjectId(UserService.getCurrentUserId());
        setHeaderFunction();
    }

    private void initView() {
        companyId = getIntent().getStringExtra("companyId");
        companyName = getIntent().getStringExtra("companyName");
        isChoosedCompany = getIntent().getBooleanExtra("isChoosedCompany", false);
        mLoadingDialog = ToolKits.createLoadingDialog(this, "登陆中...");
        mLoadingDialog.setText("加载中");
        mLoadingDialog.show();
        // The adapter receives the three collections by reference, so getDepartment only mutates
        // them and then calls notifyDataSetChanged.
        departmentChooseAdapter = new DepartmentChooseAdapter(ChooseDepartment.this, departmentList, selectList, departmentNameMap);
        lvSelectDepartment.setAdapter(departmentChooseAdapter);
        getDepartment();
    }

    private void getDepartment() {
        DebugUtils.printLogE("comId:" + companyId);
        AVQuery<Department> dep_query = new AVQuery<>("Department");
        Company c = new Company();
        c.setObjectId(companyId);
        dep_query.whereEqualTo(Department.belongToCompany, c);
        // Sorting by sequence fixes the order of top-level departments and, together with the
        // reverse scan below, the order of siblings.
        dep_query.orderByAscending(Department.sequence);
        dep_query.findInBackground(new FindCallback<Department>() {
            @Override
            public void done(List<Department> list, AVException e) {
                mLoadingDialog.dismiss();
                if (e == null) {
                    if (list.size() > 0) {
                        linDepartment.setVisibility(View.GONE);
                        departmentList.clear();
                        map.clear();
                        for (int i = 0; i < list.size(); i++) {
                            Department department = list.get(i);
                            // First pass: departments without a parent department are appended in
                            // sequence order and recorded with their index and their own name as
                            // path.
                            if (department.getBelongToDepartment() == null) {
                                if (!departmentList.contains(department)) {
                                    departmentList.add(department);
                                }
                                map.put(department.getObjectId(), departmentList.size() - 1);
                                departmentNameMap.put(department.getObjectId(), department.getName());
                            }
                        }
                        // Second pass: repeats until every fetched department is in
                        // departmentList; each scan inserts a child right after its parent once
                        // the parent is placed, so deeper levels land on later scans.
                        while (list.size() > departmentList.size()) {
                            boolean placed = false;
                            // Scanning from the end keeps siblings in sequence order: for parent P
                            // at index 0 with children A (sequence 1) and B (sequence 2), B is
                            // inserted at 1 first, then A at 1, giving P, A, B.
                            for (int i = list.size() - 1; i >= 0; i--) {
                                if (list.get(i).getBelongToDepartment() != null) {
                                    String belongToCompanyId = list.get(i).getBelongToDepartment().getObjectId();
                                    if (map.get(belongToCompanyId) != null) {
                                        if (!departmentList.contains(list.get(i))) {
                                            departmentList.add(map.get(belongToCompanyId) + 1, list.get(i));
                                            placed = true;
                                            // The child's path extends its parent's, so a
                                            // grandchild reads Parent/Child/Grandchild because its
                                            // parent is named before the grandchild can be placed.
                                            departmentNameMap.put(list.get(i).getObjectId(), departmentNameMap.get(belongToCompanyId) + "/" + list.get(i).getName());
                                            // Every index after the insertion point moved up by
                                            // one, so the whole map is recomputed; otherwise later
                                            // children would be inserted at stale positions.
                                            for (int j = 0; j < departmentList.size(); j++) {
                                                map.put(departmentList.get(j).getObjectId(), j);
                                            }
                                        }
                                    }
                                }
                            }
                            // Stops when a whole scan places nothing, for example when a
                            // department's parent is not among the fetched rows; without this the
                            // loop would never end.
                            if (!placed) {
                                break;
                            }
                        }
                        DebugUtils.printLogE("size:" + departmentChooseAdapter.getCount());
                        departmentChooseAdapter.notifyDataSetChanged();
                    } else {
                        // No departments: the company itself is offered as the only choice,
                        // preselected from the isChoosedCompany extra.
                        linDepartment.setVisibility(View.VISIBLE);
                        tvDepartmentName.setText(companyName + "");
                        if (isChoosedCompany) {
                            iconChoose.setSelected(true);
                        } else {
                            iconChoose.setSelected(false);
                        }
                        linDepartment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each tap flips the selection and posts action 1621 with the new
                                // state; this screen's own subscriber ignores it because it only
                                // handles 1620.
                                if (iconChoose.isSelected()) {
                                    iconChoose.setSelected(false);
                                } else {
                                    iconChoose.setSelected(true);
                                }
                                MsgDepartment msgDepartment=new MsgDepartment(1621);
                                msgDepartment.setIsChoosedCompany(iconChoose.isSelected());
                                EventBus.getDefault().post(msgDepartment);
                            }
                        });
                    }
                } else {
                    ToolKits.toast(ChooseDepartment.this, "网络错误");
                }
            }
        });
    }

    public void setHeaderFunction() {
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setMiddleText("所在部门");
        header.setRightText("完成");

        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                ChooseDepartment.this.finish();
            }
        });


        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                ChooseDepartment.this.finish();
            }
        });
    }


    /**
     * Sticky, so a MsgDepartment posted before this screen registered is still delivered on
     * registering, on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getChoosedDepartment(MsgDepartment msgDepartment) {
        DebugUtils.printLogE("收到msgDepartment");
        if (msgDepartment.getAction() == 1620) {
            if (msgDepartment.getDepartment().size() > 0) {
                selectList.clear();
                selectList.addAll(msgDepartment.getDepartment());
            }
            initView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removed only when the screen finishes, so that a later instance does not receive the
        // same selection again while one rebuilt after a rotation still does.
        if (isFinishing()) {
            EventBus.getDefault().removeStickyEvent(MsgDepartment.class);
        }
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
