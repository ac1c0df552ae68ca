/*
 * Lets the user build a list of departments from the company's full set and announces each
 * addition over EventBus. The sticky MsgDepartment with action 1622 fills the chosen list, the
 * full list and the objectId-to-name map. These collections are shared with the adapter, which
 * shows the chosen departments. The add row opens an action sheet of departments not yet chosen;
 * picking one appends it and posts a MsgDepartment with action 1619 carrying the updated list.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravofen.R;
import com.bravofen.adapter.DepartmentAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.Department;
import com.bravofen.model.message.MsgDepartment;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditDepartment extends BaseActivity {
	private HeaderLayout header;

	private RelativeLayout relAddDepartment;
	private RecyclerView rvEditDepartment;
	private DepartmentAdapter departmentAdapter;

	/**
	 * Maps a department objectId to its display name. Both the adapter and the action sheet labels
	 * read from it.
	 */
	private Map<String, String> departmentNameMap = new HashMap<>();
	private List<Department> departmentList = new ArrayList<>();
	/**
	 * Every department the company offers; it is read only when the action sheet is built.
	 */
	private List<Department> allDepartmentList = new ArrayList<>();
	
	private final int deleteDepartment = 2;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_edit_department);
		// Registering delivers the sticky department message at once, and getDepartment uses the
		// adapter that initView makes.
		initView();
		EventBus.getDefault().register(this);
	}

	private void initView() {
		relAddDepartment = (RelativeLayout) findViewById(R.id.relAddDepartment);
		rvEditDepartment = (RecyclerView) findViewById(R.id.rvEditDepartment);
		header = (HeaderLayout) findViewById(R.id.header);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		rvEditDepartment.setLayoutManager(linearLayoutManager);
		departmentAdapter = new DepartmentAdapter(this, departmentList,
				deleteDepartment, departmentNameMap);
		rvEditDepartment.setAdapter(departmentAdapter);

		relAddDepartment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddDepartment();
			}
		});
	}

	private void showAddDepartment() {
		// With no departments at all, a toast is shown and no sheet opens.
		if (allDepartmentList.size() <= 0) {
			ToolKits.toast(this, "你的公司还未设置部门");
		} else {
			// 去除已添加的部门，减少相同部门的添加
			DebugUtils.printLogE("allDepartmentList:" + allDepartmentList.size());
			ActionSheetDialog actionSheetDialog = new ActionSheetDialog(this);
			actionSheetDialog.builder().setCancelable(true)
					.setCanceledOnTouchOutside(true);
			// A candidate is left out when departmentList.contains reports it already chosen,
			// which goes by Department's equals.
			for (final Department department : allDepartmentList) {
				if (!departmentList.contains(department)) {
					actionSheetDialog.addSheetItem(
							departmentNameMap.get(department.getObjectId()),
							ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									// department is final in the loop, so each sheet item adds
									// exactly the department it was built for. The adapter redraws
									// from the shared list.
									departmentList.add(department);
									departmentAdapter.notifyDataSetChanged();
									// 通知部门已改变
									MsgDepartment msgDepartment = new MsgDepartment(
											1619);
									// Each pick posts the whole current list, not just the newly
									// added department.
									msgDepartment.setDepartment(departmentList);
									EventBus.getDefault().post(msgDepartment);
								}
							});
				}
			}
			actionSheetDialog.show();
		}
	}

	/**
	 * Other actions are ignored. The three collections are cleared and refilled so the adapter
	 * keeps the same objects and no earlier state survives.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void getDepartment(MsgDepartment msgDepartment) {
		if (msgDepartment.getAction() == 1622) {
			departmentList.clear();
			allDepartmentList.clear();
			departmentNameMap.clear();
			
			departmentList.addAll(msgDepartment.getDepartment());
			allDepartmentList.addAll(msgDepartment.getAllDepartment());
			departmentNameMap.putAll(msgDepartment.getDepartmentNameMap());

			departmentAdapter.notifyDataSetChanged();
			DebugUtils.printLogE("departmentList:" + departmentList.size());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Removed only when the screen finishes, so the event is not delivered again to a later
		// instance while one rebuilt after a rotation still receives it.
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
