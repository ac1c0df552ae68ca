/*
 * Lists the current company's lesson folders and opens either a folder or one of four fixed course
 * categories in CourseFolderActivity. Folders load from the CompanyFolder cloud class after the
 * activity is created, on pull-to-refresh, and on an action_company_folder_refresh broadcast. The
 * founder sees every folder; other users see only folders whose available list names a chat group
 * known to the chat client. MsgLearnCommpany events either create a folder from a title or switch
 * edit mode. Edit mode lives in static fields shared with the adapter and is reset on pause and on
 * destroy.
 */
package com.bravofen.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.lidroid.xutils.ViewUtils;
import com.bravofen.R;
import com.bravofen.adapter.CompanyFolderAdapter;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyFolder;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgLearnCommpany;
import com.bravofen.service.UserService;
import com.bravofen.ui.CourseFolderActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most fields are static, so the edit flag, folder list, adapter and activity outlive any one
 * fragment instance; this is why onDestroy resets the lists and the flag.
 */
public class CompanyLessonFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static ListView listviewCompanyLesson;
    /**
     * The adapter is bound to this list, but getCompanyFolder swaps in a new list object on each
     * load, and the adapter only sees the new one through setDatas.
     */
    public static List<CompanyFolder> companyFolderList = new ArrayList<>();
    public static List<Lesson> lessonList = new ArrayList<>();
    //头部信息
    private static HeaderLayout rvHeader;
    private LinearLayout layoutNull;
    public static CompanyFolderAdapter folderAdapter;
    //标记是否编辑模式
    public static boolean isEditModle = false;
    private MyColorSwipeRefreshLayout swipeRefreshLayout;
    private boolean isBordCase = false;
    public static Activity activity;
    public static LoadingDailog mLoadingDialog;
    /**
     * Holds the folder being created by getLearnFragmentMsg; the save callback appends this same
     * object to the list once the save succeeds.
     */
    public static CompanyFolder companyFolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_company_lesson, null);
        ViewUtils.inject(this, v);
        // Kept in a static field so the event handler and its save callback have a context for the
        // dialog and toasts.
        activity = getActivity();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_company_folder_refresh");
        // Registered here and unregistered in onDestroy. A rebuilt view does not register the
        // bus a second time, which would throw.
        getActivity().registerReceiver(receiver, intentFilter);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initView must run first, because getCompanyFolder uses the folderAdapter and
        // swipeRefreshLayout it creates.
        initView();
        getCompanyFolder();
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugUtils.printLogE("pause");
        // Leaving the screen drops edit mode, so rows are redrawn in normal mode when the user
        // comes back.
        isEditModle = false;
        folderAdapter.setEditModle(isEditModle);
        folderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugUtils.printLogE("resume");

    }

    private void initView() {
        layoutNull = (LinearLayout) getView().findViewById(R.id.layoutNull);
        // The list view, the founder buttons and the refresh layout are looked up in the
        // activity's view hierarchy; only layoutNull comes from this fragment's own view.
        listviewCompanyLesson = (ListView) getActivity().findViewById(R.id.listviewCompanyLesson);
        folderAdapter = new CompanyFolderAdapter(getActivity(), companyFolderList, layoutNull);
        listviewCompanyLesson.setAdapter(folderAdapter);
        listviewCompanyLesson.setOnItemClickListener(this);
        // Only when the cached company's founder id equals the current user id are the four
        // category buttons shown and wired to onClick, and the empty-state text replaced. Everyone
        // else gets the whole section hidden.
        if (MLCache.getMyCompany() != null && MLCache.getMyCompany().getFounder().getObjectId().equals(UserService.getCurrentUserId()))//创建者才能看到
        {

            getActivity().findViewById(R.id.layoutCommpanyCourse).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.tvUploadCourse).setOnClickListener(this);
            getActivity().findViewById(R.id.tvJoinCourse).setOnClickListener(this);
            getActivity().findViewById(R.id.tvAuthorizationCourse).setOnClickListener(this);
            getActivity().findViewById(R.id.tvOpenCourse).setOnClickListener(this);
            ((TextView) layoutNull.findViewById(R.id.tvNull)).setText("暂无课程分组，请从左上角创建分组");
        } else {
            getActivity().findViewById(R.id.layoutCommpanyCourse).setVisibility(View.GONE);
        }
        layoutNull.setVisibility(View.VISIBLE);
        listviewCompanyLesson.setFocusable(false);
        swipeRefreshLayout = (MyColorSwipeRefreshLayout) getActivity().findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getCompanyFolder();
            }
        });

        listviewCompanyLesson.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                DebugUtils.printLogE("公司listview" + hasFocus);
            }
        });
    }

    /**
     * 获取课程文件夹
     */
    private void getCompanyFolder() {
        // Empties the list the adapter currently holds and redraws at once, so stale folders
        // disappear while the reload runs. It then creates a fresh list for the callback to fill.
        companyFolderList.clear();
        folderAdapter.notifyDataSetChanged();
        companyFolderList = new ArrayList<>();
        // Without a cached company there are no folders to fetch, and the empty view stays.
        if (MLCache.getMyCompany() == null) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        AVQuery<CompanyFolder> avQuery = new AVQuery<CompanyFolder>("CompanyFolder");
        // A Company that carries only the object id serves as the pointer value matched against
        // belongToCompany.
        Company company = new Company();
        company.setObjectId(MLCache.getMyCompany().getObjectId());
        avQuery.whereEqualTo("belongToCompany", company);
        avQuery.orderByAscending("createdAt");

        // include returns the full company and lesson objects rather than bare pointers. The
        // non-founder branch relies on this when it copies cf.getLessons().
        avQuery.include("belongToCompany");
        avQuery.include("lessons");
        avQuery.findInBackground(new FindCallback<CompanyFolder>() {

            @Override
            public void done(List<CompanyFolder> list, AVException e) {
                // The spinner stops whether the query succeeded or failed.
                swipeRefreshLayout.setRefreshing(false);
                if (e == null) {
                    // Re-checks the cached company, since it may have been cleared while the query
                    // ran. An empty result leaves the freshly cleared list in place.
                    if (list.size() > 0 && MLCache.getMyCompany() != null) {

                        // For a non-founder, a folder is kept when its available list contains the
                        // id of any group the chat client returns. The break stops at the first
                        // match, so each folder is added, and its lessons copied, at most once per
                        // load. Example: with groups g1 and g2, a folder available to [g2, g9] is
                        // kept once, and a folder with a null available list is skipped.
                        if (!MLCache.getMyCompany().getFounder().getObjectId().equals(UserService.getCurrentUserId())) {
                            List<EMGroup> allGroupsWithoutState = EMClient.getInstance().groupManager().getAllGroups();
                            //根据群组获取课程
                            for (CompanyFolder cf : list) {
                                if (cf.getAvailable() != null) {
                                    for (EMGroup emGroup : allGroupsWithoutState) {
                                        if (cf.getAvailable().contains(emGroup.getGroupId())) {
                                            companyFolderList.add(cf);
                                            MLApplication.allAvaiableLesson.addAll(cf.getLessons());
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // The founder gets the query's own result list as the folder list,
                            // unfiltered.
                            companyFolderList = list;
                        }
                        // When nothing passes the filter, the adapter keeps the list that was
                        // emptied at the start of the load.
                        if (companyFolderList != null && companyFolderList.size() > 0) {
                            folderAdapter.setDatas(companyFolderList);

                            listviewCompanyLesson.setAdapter(folderAdapter);
                            folderAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ToolKits.toast(CompanyLessonFragment.this.getActivity(), "网络错误 ");
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored in edit mode. Otherwise position indexes companyFolderList directly, so
        // that list must match what the adapter shows. The folder id travels under the key
        // CompanyFolder's simple class name, with type 0.
        if (!isEditModle) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CourseFolderActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("title", companyFolderList.get(position).getName());
            intent.putExtra("position", position);
            intent.putExtra(CompanyFolder.class.getSimpleName(),
                    companyFolderList.get(position).getObjectId());
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Static state outlives this fragment, so the lists and the edit flag are reset here. The
        // receiver and bus are unregistered to pair with the registrations in onActivityCreated.
        companyFolderList.clear();
        lessonList.clear();
        isEditModle = false;
        getActivity().unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Another screen can force a full folder reload by broadcasting this action.
            if (intent.getAction().equals("action_company_folder_refresh")) {
                isBordCase = true;
                getCompanyFolder();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Each category button opens CourseFolderActivity with its own negative type and title and
        // no folder id; in edit mode all four do nothing.
        switch (v.getId()) {
            //公开课程
            case R.id.tvOpenCourse:
                if (!isEditModle) {
                    Intent intentOpenCourse = new Intent(getActivity(), CourseFolderActivity.class);
                    intentOpenCourse.putExtra("type", -4);
                    intentOpenCourse.putExtra("title", "企业公开课程");
                    getActivity().startActivity(intentOpenCourse);
                }
                break;
            //内部上传
            case R.id.tvUploadCourse:
                if (!isEditModle) {
                    Intent intentUploadCourse = new Intent(getActivity(), CourseFolderActivity.class);
                    intentUploadCourse.putExtra("type", -1);
                    intentUploadCourse.putExtra("title", "企业内部上传");
                    getActivity().startActivity(intentUploadCourse);
                }
                break;
            //采购课程
            case R.id.tvJoinCourse:
                if (!isEditModle) {
                    Intent intentJoinCourse = new Intent(getActivity(), CourseFolderActivity.class);
                    intentJoinCourse.putExtra("type", -2);
                    intentJoinCourse.putExtra("title", "企业采购课程");
                    getActivity().startActivity(intentJoinCourse);
                }
                break;
            //授权课程
            case R.id.tvAuthorizationCourse:
                if (!isEditModle) {
                    Intent intentAuthorizationCourse = new Intent(getActivity(), CourseFolderActivity.class);
                    intentAuthorizationCourse.putExtra("type", -3);
                    intentAuthorizationCourse.putExtra("title", "别人授权课程");
                    getActivity().startActivity(intentAuthorizationCourse);
                }
                break;

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLearnFragmentMsg(MsgLearnCommpany msg) {
        // A non-empty title means create a folder. Otherwise the message carries only the edit
        // flag, and the adapter is redrawn only when that flag actually changes. Example: if edit
        // mode is already true and msg.isEdit() is true, nothing happens.
        if (!StringUtils.isEmpty(msg.getFoundTitle())) {
            // The dialog is created before the company check but shown only when a company is
            // cached.
            mLoadingDialog = ToolKits.createLoadingDialog(activity, "注册中...");
            mLoadingDialog.setText("请稍等");
            companyFolder = new CompanyFolder();
            companyFolder.setName(msg.getFoundTitle());
            if (MLCache.getMyCompany() != null) {
                mLoadingDialog.show();
                // The folder's owner is built from the cache as a Company stub with only its
                // object id, plus a founder stub carrying only the founder's id.
                Company c = new Company();
                MLUser mLUser = new MLUser();
                mLUser.setObjectId(MLCache.getMyCompany().getFounder().getObjectId());
                c.setFounder(mLUser);
                c.setObjectId(MLCache.getMyCompany().getObjectId());
                companyFolder.setBelongTo(c);

                companyFolder.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // The dialog closes on either outcome. On success the saved folder is
                        // appended to the end of the list and pushed to the adapter without a
                        // reload.
                        mLoadingDialog.dismiss();
                        if (e == null) {
                            ToolKits.toast(activity, "创建成功");
                            companyFolderList.add(companyFolder);
                            folderAdapter.setDatas(companyFolderList);
                            folderAdapter.notifyDataSetChanged();
                        } else {
                            ToolKits.toast(activity, "网络错误，请重试");
                        }
                    }
                });
            } else {
                ToolKits.toast(activity, "网络错误");
            }
        } else if (isEditModle != msg.isEdit()) {
            isEditModle = msg.isEdit();
            folderAdapter.setEditModle(isEditModle);
            folderAdapter.notifyDataSetChanged();
        }
    }

}
