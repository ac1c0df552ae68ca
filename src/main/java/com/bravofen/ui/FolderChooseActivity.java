/*
 * Lets the user pick one of the company's lesson folders or create a new one. The list shows
 * CompanyLessonFragment's static companyFolderList. Tapping a row returns its position as
 * "choosePosition" with RESULT_OK and closes the screen. Tapping the all-courses row opens a name
 * dialog, and a non-empty name is saved as a CompanyFolder belonging to the cached company. After
 * a successful save the folder is appended to that shared list, and both this adapter and the
 * fragment's adapter are refreshed. Both header buttons close the screen without setting a result.
 */
package com.bravofen.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.CompanyFolderChooseAdapter;
import com.bravofen.adapter.UserFolderAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.fragment.CompanyLessonFragment;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyFolder;
import com.bravofen.model.MLUser;
import com.bravofen.model.UserFolder;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

@ContentView(R.layout.activity_choose_folder)
public class FolderChooseActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "GroupDetailsActivity";
	private static final int REQUEST_CODE_ADD_USER = 0;

	/**
	 * Read from the "type" extra, or -1 when that extra is absent.
	 */
	private int type;
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.linAllCourse)
	private LinearLayout linAllCourse;
	@ViewInject(R.id.listviewFloder)
	private ListView listviewFloder;
	private LoadingDailog mLoadingDialog;

	private String currentFolderObjectId = "";

	private CompanyFolder companyFolder;
	private UserFolder userFolder;

	private UserFolderAdapter userFolderAdapter;
	private CompanyFolderChooseAdapter companyFolderAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this); // 注入view和事件

		type = getIntent().getIntExtra("type", -1);
			// The adapter is given the fragment's static list itself, so a folder appended to that
			// list shows here once the adapter is notified.
			companyFolderAdapter = new CompanyFolderChooseAdapter(this, CompanyLessonFragment.companyFolderList);
			listviewFloder.setAdapter(companyFolderAdapter);

		listviewFloder.setOnItemClickListener(this);
		linAllCourse.setOnClickListener(this);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("取消");
		header.setRightTextColor(getResources().getColor(R.color.lesson_delete_red));
		header.setRightContentShow(0);
		header.setMiddleText("学习");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

			@Override
			public void onClick() {
				finish();
			}
		});
		header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {

			@Override
			public void onClick() {
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the all-courses row is handled, and other ids fall through.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.linAllCourse:// 全部课程
			final MyAlertDialog dialog = new MyAlertDialog(this).builder().setTitle("新建分组")
					.setMsg("请为此分组输入名称").setEditHintText("标题").setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
			dialog.setPositiveButton("存储", new View.OnClickListener() {

				@SuppressLint("SimpleDateFormat")
				@Override
				public void onClick(View v) {
					// An empty name only shows a toast and nothing is saved.
					if (StringUtils.isEmpty(dialog.getEditText())) {
						ToolKits.toast(FolderChooseActivity.this, "文件名不能为空");
					} else {
						// A new loading dialog is made on each save attempt, but it is shown only
						// when a company is cached.
						mLoadingDialog = ToolKits.createLoadingDialog(FolderChooseActivity.this, "注册中...");
						mLoadingDialog.setText("请稍等");
							companyFolder = new CompanyFolder();
							companyFolder.setName(dialog.getEditText());
							if (MLCache.getMyCompany() != null) {
								mLoadingDialog.show();
								// The company and its founder are built from object ids alone,
								// copied from the cached company, so the folder points at those
								// records.
								Company company = new Company();
								MLUser mlUser = new MLUser();
								mlUser.setObjectId(MLCache.getMyCompany().getFounder().getObjectId());
								company.setFounder(mlUser);
								company.setObjectId(MLCache.getMyCompany().getObjectId());
								companyFolder.setBelongTo(company);
								companyFolder.saveInBackground(new SaveCallback() {

									@Override
									public void done(AVException e) {
										// The loading dialog is dismissed first, whatever the
										// outcome.
										mLoadingDialog.dismiss();
										if (e == null) {
											ToolKits.toast(FolderChooseActivity.this, "创建成功");
											// The shared list changes only after a successful
											// save. The fragment's adapter is given the same list
											// again before both adapters redraw.
											CompanyLessonFragment.companyFolderList.add(companyFolder);
											CompanyLessonFragment.folderAdapter
													.setDatas(CompanyLessonFragment.companyFolderList);
											CompanyLessonFragment.folderAdapter.notifyDataSetChanged();
											companyFolderAdapter.notifyDataSetChanged();
										} else {
											ToolKits.toast(FolderChooseActivity.this, "网络错误，请重试");
										}
									}
								});
							} else {
								// With no cached company, nothing is saved.
								ToolKits.toast(FolderChooseActivity.this, "网络错误");
							}
						}
				}
			});
			dialog.show();
			break;
		}

	}

	/**
	 * Only delegates to the superclass, as does onActivityResult above.
	 */
	@Override
	public void finish() {
		super.finish();

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The caller gets only the tapped row's index and no folder object, so it must look the
		// folder up itself.
		setResult(RESULT_OK, new Intent().putExtra("choosePosition",position));
		finish();

	}
}
