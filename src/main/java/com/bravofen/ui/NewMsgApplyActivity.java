/*
 * Shows the pending join applications of the current user's company. onCreate first loads the
 * company's departments into departmentNameMap. The intent's "type" then picks the company or
 * mission applications query. Both queries end in showList, which fills applyList for
 * ApplyMsgAdapter and toggles the empty view. Without a company nothing is queried.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.ApplyMsgAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyApply;
import com.bravofen.model.Department;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionApplyRecord;
import com.bravofen.service.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 申请消息: "type" 0 lists the applications to join my company, 1 the applications to join its
 * missions, newest first; the rows accept or refuse the pending ones.
 */
@ContentView(R.layout.activity_recycler_list)
public class NewMsgApplyActivity extends BaseActivity {
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.recycleView)
	private RecyclerView recycleView;
	@ViewInject(R.id.tvNull)
	private TextView tvNull;
	private ArrayList<AVObject> applyList = new ArrayList<>();
	/**
	 * Department objectId to name, shared with the adapter so it can show department names for the
	 * applications.
	 */
	private HashMap<String, String> departmentNameMap = new HashMap<>();
	private ApplyMsgAdapter adapter;
	/**
	 * 1 selects mission applications; any other value, including a missing extra (0), selects
	 * company applications.
	 */
	private int type;
	private Company company;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		type = getIntent().getIntExtra("type", 0);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("");
		header.setMiddleText(type == 1 ? "新任务申请" : "新成员申请");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		recycleView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new ApplyMsgAdapter(applyList, departmentNameMap, type);
		recycleView.setAdapter(adapter);
		company = UserService.getCurrentUser().getCompany();
		// A user with no company sees only the empty message and no query runs.
		if (company == null) {
			tvNull.setVisibility(View.VISIBLE);
			return;
		}
		// Closed in showList, which both apply queries reach.
		showLoadingDialog();
		AVQuery<Department> query = new AVQuery<>("Department");
		query.whereEqualTo(Department.belongToCompany, company);
		query.findInBackground(new FindCallback<Department>() {
			@Override
			public void done(List<Department> list, AVException e) {
				// A failed department query is not reported; the applications still load, just
				// without department names.
				if (e == null) {
					for (Department department : list) {
						departmentNameMap.put(department.getObjectId(), department.getName());
					}
				}
				// Apply queries start only after the departments answer, so the name map is filled
				// before any row is drawn.
				if (type == 1) {
					getMissionApplies();
				} else {
					getCompanyApplies();
				}
			}
		});
	}

	private void getCompanyApplies() {
		AVQuery<CompanyApply> query = new AVQuery<>("CompanyApply");
		query.whereEqualTo(CompanyApply.APPLY_COMPANY, company);
		// Included pointers come back filled in, so the adapter can read applier, company and
		// group fields without fetching each one.
		query.include(CompanyApply.APPLIER);
		query.include(CompanyApply.APPLY_COMPANY);
		query.include(CompanyApply.APPLY_GROUP);
		query.orderByDescending("createdAt");
		query.findInBackground(new FindCallback<CompanyApply>() {
			@Override
			public void done(List<CompanyApply> list, AVException e) {
				showList(list, e);
			}
		});
	}

	private void getMissionApplies() {
		AVQuery<Mission> missionQuery = new AVQuery<>("Mission");
		missionQuery.whereEqualTo("company", company);
		AVQuery<MissionApplyRecord> query = new AVQuery<>("MissionApplyRecord");
		// The inner query limits records to missions whose company is this one; the outer query
		// matches on the belongToMission pointer.
		query.whereMatchesQuery("belongToMission", missionQuery);
		query.include("user");
		query.orderByDescending("createdAt");
		query.findInBackground(new FindCallback<MissionApplyRecord>() {
			@Override
			public void done(List<MissionApplyRecord> list, AVException e) {
				showList(list, e);
			}
		});
	}

	private void showList(List<? extends AVObject> list, AVException e) {
		cancelLoading();
		if (e == null) {
			// Replaced only on success; after an error the previous rows stay and the toast is
			// shown.
			applyList.clear();
			applyList.addAll(list);
			adapter.notifyDataSetChanged();
		} else {
			showNetExceptionToast();
		}
		// Checked after either branch, so an error with no earlier rows also shows the empty
		// message.
		tvNull.setVisibility(applyList.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
