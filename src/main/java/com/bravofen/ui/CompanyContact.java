/*
 * Shows the current user's company staff directory as a list sorted by pinyin with a letter side
 * bar, plus a department filter panel. getCompanyContactList pages the company's users from the
 * cloud user table, 1000 at a time, into the shared MLApplication.contactList and companyList,
 * then copies them into this activity's lists and passes them to loadDataComplete, which builds
 * and sorts the rows through filledData. getDepartment loads the departments as a tree-ordered
 * list. A department picked in the panel arrives as a MsgDepartment event and narrows the list to
 * that department and its sub-departments. In select mode, taps toggle rows and the add button
 * sends the picked people to a mission; otherwise a tap opens a profile. An admin delete flow
 * returns member ids from a picker activity and removes them from the company.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.bravofen.R;
import com.bravofen.adapter.DepartmentAdapter;
import com.bravofen.adapter.SortAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MolianContactManager;
import com.bravofen.constant.CharacterParser;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.PinyinComparator;
import com.bravofen.custom.SideBar;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Company;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.model.SortModel;
import com.bravofen.model.message.MsgDepartment;
import com.bravofen.model.message.MsgMission;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_company_contact)
public class CompanyContact extends BaseActivity implements View.OnClickListener {
    /**
     * Departments in display order, with each root followed by its descendants and a synthetic
     * all-departments entry at index 0 once loaded. departmentAdapter is built over this same
     * instance.
     */
    private List<Department> departmentList = new ArrayList<>();
    /**
     * Maps a department objectId to its full path name. For example, child "B" under root "A" maps
     * to "A/B". It is used by the adapter and by the selected-department label.
     */
    private Map<String,String> departmentNameMap = new HashMap<>();
    /**
     * Position of each department's objectId inside departmentList. getDepartment rebuilds it
     * after every insert so that children can be placed right after their parent.
     */
    private Map<String, Integer> map = new HashMap<>();
    /**
     * Users currently shown: either all staff or a department-filtered subset. It is cleared and
     * refilled together with contactList.
     */
    public List<MLUser> companyList = new ArrayList<>();
    /**
     * JSON form of companyList, passed to loadDataComplete.
     */
    public List<JSONObject> contactList = new ArrayList<>();
    /**
     * Read from the intent extra "isSelectContact". When true, taps toggle selection instead of
     * opening a profile, and the bottom bar is shown.
     */
    private boolean isSelectContact = false ;
    /**
     * Rows backing the SortAdapter, rebuilt by filledData and sorted in place with
     * pinyinComparator.
     */
    private List<SortModel> SourceDateList = new ArrayList<>();
    /**
     * Rows picked in select mode. Each tap toggles one row, and select-all replaces the whole
     * list.
     */
    private List<SortModel> selecteDateList = new ArrayList<>();
    /**
     * True after a select-all tap that selected everything. A single row tap resets it, so the
     * next select-all selects all again.
     */
    private boolean isSelectAll = false ;
    /**
     * userIds, userPhones and userNames are parallel: index i of each describes the same selected
     * person when addMember sends them.
     */
    private ArrayList<String> userIds = new ArrayList<>();
    private ArrayList<String> userPhones = new ArrayList<>();
    private ArrayList<String> userNames = new ArrayList<>();
    /**
     * Mission id from the intent, forwarded to WebDataService.addMember.
     */
    private String missionId;
    private LinearLayout linAddGroup, linDeleteGroupMember;
    private Context mContext;
    // 判断时候大于1000以后，用于查询1000以外的数据
    private static boolean isStaffOver1000 = false;
    /**
     * Page index for the 1000-record paging of staff, reset to 0 when a short page ends the fetch
     * or a fetch fails. Because it is static, its value outlives the activity instance. Example:
     * 2300 staff gives page 0 and page 1 with 1000 each, then page 2 with 300, which ends the
     * fetch.
     */
    private static int staffMultiple = 0;
    /**
     * Request code for the member picker started from linDeleteGroupMember; onActivityResult
     * matches it.
     */
    private static final int REQUEST_CODE_DELETE_USER = 3;

    private CharacterParser characterParser;
    private ImageButton clearSearch;
    private EditText query;
    private ListView sortListView;
    private TextView dialog;
    private SortAdapter adapter;
    protected InputMethodManager inputMethodManager;
    private LinearLayout layoutNull;
    private SideBar sideBar;

    /**
     * HuanXin
     */
    private List<String> blackList;
    private TextView tvDepartment, tvSelectAll, tvAdd;
    public RelativeLayout rlScreen;
    private RecyclerView rvCompanyContact;
    private PinyinComparator pinyinComparator;
    private DepartmentAdapter departmentAdapter;
    private HeaderLayout rvHeader;
    private RelativeLayout search_bar;
    private LinearLayout linBottom;
    /**
     * Created in initView. Network paths show it, and whichever callback finishes first dismisses
     * it.
     */
    private LoadingDailog mLoadingDialog ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection and event bus registration run before initView, so updateCompanyContact can
        // receive events from the start.
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        // The extras are read before initView because the SortAdapter is constructed there with
        // isSelectContact.
        isSelectContact = getIntent().getBooleanExtra("isSelectContact", false);
        missionId = getIntent().getStringExtra("missionId");
        mContext = this;
        initView();
        setUpView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregistering stops the event bus from delivering MsgDepartment events to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);

    }

    /**
     * initialize the view
     */
    private void initView() {
        rvHeader = (HeaderLayout) findViewById(R.id.friendHeader);
        rvHeader.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        rvHeader.setMiddleText("企业录");
        rvHeader.setRightText("筛选");
        rvHeader.setRightContentShow(View.VISIBLE);
        // The right header text toggles the department filter panel rlScreen between shown and
        // gone.
        rvHeader.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                if (rlScreen.getVisibility() == View.VISIBLE) {
                    rlScreen.setVisibility(View.GONE);
                } else {
                    rlScreen.setVisibility(View.VISIBLE);
                }
            }
        });

        // The left header button closes the filter panel if it is open, and otherwise finishes.
        // onKeyDown mirrors this for the back key.
        rvHeader.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                if (rlScreen.getVisibility() == View.VISIBLE) {
                    rlScreen.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });
        rvHeader.setLeftContentShow(View.VISIBLE);

        characterParser = CharacterParser.getInstance();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        pinyinComparator = new PinyinComparator();
        query = (EditText) findViewById(R.id.query);
        clearSearch = (ImageButton) findViewById(R.id.search_clear);
        search_bar = (RelativeLayout) findViewById(R.id.search_bar);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        tvDepartment = (TextView) findViewById(R.id.tvDepartment);
        tvSelectAll = (TextView) findViewById(R.id.tvSelectAll);
        tvAdd = (TextView) findViewById(R.id.tvAdd);
        layoutNull = (LinearLayout) findViewById(R.id.layoutNull);
        linAddGroup = (LinearLayout) findViewById(R.id.linAddGroup);
        sortListView = (ListView) findViewById(R.id.lvFriendList);
        linDeleteGroupMember = (LinearLayout) findViewById(R.id.linDeleteGroupMember);
        linBottom = (LinearLayout) findViewById(R.id.linBottom);

        // Both branches hide the add-group entry and the search bar. Only the non-admin branch
        // also hides linDeleteGroupMember.
        if (MLCache.getMyCompany() != null && UserService.getCurrentUser().getIsAdmin() == 1) {
            linAddGroup.setVisibility(View.GONE);
            search_bar.setVisibility(View.GONE);
            DebugUtils.printLogE("company", "has com");
        }else {
            linAddGroup.setVisibility(View.GONE);
            linDeleteGroupMember.setVisibility(View.GONE);
            search_bar.setVisibility(View.GONE);
            DebugUtils.printLogE("company", "not com");
        }

        linAddGroup.setOnClickListener(this);
        linDeleteGroupMember.setOnClickListener(this);

        sideBar.setTextView(dialog);
        // Side bar jumps: "↑" scrolls to the top. Any other letter asks the adapter for the first
        // row in that section; -1 means no row has it, and the list stays where it is.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                if (s.equals("↑")) {
                    sortListView.setSelection(0);
                    return;
                }
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position);
                }
            }
        });


        rlScreen = (RelativeLayout) findViewById(R.id.rlScreen);
        rvCompanyContact = (RecyclerView) findViewById(R.id.rvCompanyContact);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvCompanyContact.setLayoutManager(linearLayoutManager);
        // The adapter shares departmentList and departmentNameMap, so getDepartment only mutates
        // them and calls notifyDataSetChanged.
        departmentAdapter = new DepartmentAdapter(this, departmentList, 3, departmentNameMap);
        rvCompanyContact.setAdapter(departmentAdapter);
        adapter = new SortAdapter(mContext, SourceDateList, isSelectContact);
        sortListView.setAdapter(adapter);
        // In normal mode, a tap opens UserProfile with the row's objectId and its realName,
        // falling back to nickname when realName is empty. In select mode, the tap toggles the row
        // in selecteDateList; contains and remove use SortModel equality. loadDataComplete may
        // replace this listener later.
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SortModel user = (SortModel) adapter.getItem(i);
                if (!isSelectContact) {
                    try {
                        String selectedUserId = user.getUser().getString("objectId");
                        Intent intent = new Intent(mContext, UserProfile.class);
                        intent.putExtra("userId", selectedUserId);
                        String realName = user.getUser().getString("realName");
                        if (StringUtils.isEmpty(realName)) {
                            realName = user.getUser().getString("nickname");
                        }
                        intent.putExtra("nickname", realName);
                        mContext.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    isSelectAll = false;
                    if (!selecteDateList.contains(user)) {
                        selecteDateList.add(user);
                    } else {
                        selecteDateList.remove(user);
                    }
                    adapter.setSelecteDateList(selecteDateList);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        rlScreen.setVisibility(View.GONE);
        rlScreen.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
        blackList = EMClient.getInstance().contactManager().getBlackListUsernames();

        // The dialog must exist before the two fetches below, because both of them show or dismiss
        // it.
        mLoadingDialog = ToolKits.createLoadingDialog(this, "注册中...");
        mLoadingDialog.setText("请稍等");

        // Staff and departments are requested in parallel. getDepartment's callback dismisses the
        // loading dialog whether or not the staff paging has finished.
        getCompanyContactList(true);
        getDepartment();
    }

    private void setUpView() {
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change runs the adapter's Filter over the rows. The clear button is visible
                // only while there is text.
                adapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                query.getText().clear();
                hideSoftKeyboard();
            }
        });

        // Touching the list hides the keyboard. Returning false leaves the touch unconsumed, so
        // scrolling and item clicks still work.
        sortListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });
    }

    /**
     * 隐藏虚拟键盘
     */
    private void hideSoftKeyboard() {
        // The keyboard is hidden only when the window's soft input mode is not already
        // SOFT_INPUT_STATE_HIDDEN and a view has focus, since the focused view supplies the window
        // token.
        if (CompanyContact.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (CompanyContact.this.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(
                        CompanyContact.this.getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * There are three cases. With no company, the empty state is shown. With a non-empty cached
     * companyList and isRefresh true, the cached contactList is rendered without a network call.
     * Otherwise one page of the company's users is fetched. The recursive paging calls pass false,
     * so they always take the fetch path.
     */
    private void getCompanyContactList(boolean isRefresh) {
        if (MLCache.getMyCompany() == null) {
            layoutNull.setVisibility(View.VISIBLE);
            tvDepartment.setVisibility(View.GONE);
            sideBar.setVisibility(View.INVISIBLE);
        } else if (MLApplication.companyList.size() != 0 && isRefresh) {
            DebugUtils.printLogE("loadDataComplete==", "loadDataComplete:" + MLApplication.contactList);
            loadDataComplete(MLApplication.contactList);
        } else {
            DebugUtils.printLogE("isRefresh==", "contactList:" + MLApplication.contactList);
            mLoadingDialog.show();
            // The shared JSON list is cleared only before the first page, so later pages append to
            // it.
            if (staffMultiple == 0) {
                MLApplication.contactList.clear();
            }
            String comId = UserService.getCurrentUser().getCompany().getObjectId();
            Company company = new Company();
            company.setObjectId(comId);
            AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
            query.whereEqualTo("belongToCompany", company);
            // The company and department pointers are included so that the objects are filled in.
            // updateCompanyContact later reads getBelongToDepartment from these users.
            query.include("belongToCompany");
            query.include(MLUser.BELONG_TO_DEPARTMENT);
            query.setLimit(1000);
            // The skip grows with the page index. For example, staffMultiple 2 skips the first
            // 2000 users.
            query.skip(staffMultiple * 1000);
            query.findInBackground(new FindCallback<MLUser>() {
                @Override
                public void done(List<MLUser> users, AVException e) {
                    if (e == null) {
                        if (users.size() < 0) {
                            if (staffMultiple <= 0) {
                                layoutNull.setVisibility(View.VISIBLE);
                                tvDepartment.setVisibility(View.GONE);
                                sideBar.setVisibility(View.INVISIBLE);
                                linAddGroup.setVisibility(View.GONE);
                                linDeleteGroupMember.setVisibility(View.GONE);
                            }
                        } else {
                            if (users.size() > 0) {
                                // Each user is cached via MLCache.saveStranger, gets setSubAvatar,
                                // and is appended to both shared lists, in JSON and object form.
                                for (MLUser tempUser : users) {
                                    MLCache.saveStranger(tempUser);
                                    tempUser.setSubAvatar();
                                    MLApplication.contactList.add(tempUser.toJSONObject());
                                    MLApplication.companyList.add(tempUser);
                                }
                            }
                            // A full page of 1000 may mean more users exist, so the next page is
                            // requested. A shorter page ends paging. For example, exactly 1000
                            // staff gives a full page 0, then page 1 returns 0 users and ends the
                            // fetch. Then the counter is reset, the shared lists are copied into
                            // this activity's lists, and the result is rendered.
                            if (users.size() >= 1000) {
                                staffMultiple++;
                                getCompanyContactList(false);
                            }else {
                                staffMultiple = 0;
                                companyList.clear();
                                contactList.clear();
                                companyList.addAll(MLApplication.companyList);
                                contactList.addAll(MLApplication.contactList);
                                loadDataComplete(contactList);
                            }
                        }
                    } else {
                        ToolKits.toast(CompanyContact.this, "网络错误");
                        // Both shared lists are emptied on failure, so the next isRefresh call
                        // refetches instead of reusing a partial cache, and no page is added twice.
                        MLApplication.contactList.clear();
                        MLApplication.companyList.clear();
                        staffMultiple = 0;
                        mLoadingDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Renders a contact list, either the full directory or a department filter result. It resets
     * the visibility of the empty state, side bar and bottom bar, sorts by pinyin, and for the full
     * directory syncs the company's staff count.
     */
    private void loadDataComplete(List<JSONObject> contactList) {
        DebugUtils.printLogE("==contactList size=",contactList.size()+" "+contactList.toString());
        layoutNull.setVisibility(View.GONE);
        tvDepartment.setVisibility(View.VISIBLE);
        sideBar.setVisibility(View.VISIBLE);
        // Mirrors the branch in initView: both hide add-group, and only non-admins also get
        // linDeleteGroupMember hidden.
        if(MLCache.getMyCompany() != null && UserService.getCurrentUser().getIsAdmin() == 1){
            linAddGroup.setVisibility(View.GONE);
        }else {
            linDeleteGroupMember.setVisibility(View.GONE);
            linAddGroup.setVisibility(View.GONE);
        }

        // The dialog may not be showing when the cached path or a department filter calls this
        // method, hence the check.
        if(mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        if (isSelectContact) {
            linBottom.setVisibility(View.VISIBLE);
        }
        // The adapter receives the same list instance that is sorted afterwards, so the second
        // notifyDataSetChanged shows the sorted order.
        SourceDateList.clear();
        SourceDateList.addAll(filledData(contactList));
        DebugUtils.printLogE("SourceDateList:" + SourceDateList.size());
        adapter.setSortList(SourceDateList);

        adapter.notifyDataSetChanged();
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(SourceDateList, pinyinComparator);
        for (SortModel sortModel : SourceDateList) {
            DebugUtils.printLogE("SourceDateList:" + sortModel.getName() + " " + sortModel.getInnerSortLetters());
        }
        adapter.notifyDataSetChanged();

        // In select mode the listener set in initView keeps handling taps.
        if (!isSelectContact) sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SortModel user = (SortModel) adapter.getItem(i);
                try {
                    String selectedUserId = user.getUser().getString("objectId");
                    Intent intent = new Intent(mContext, UserProfile.class);
                    intent.putExtra("userId", selectedUserId);
                    // Here a missing realName key falls back to nickname, but an empty realName is
                    // passed on as it is.
                    String realName = null;
                    try {
                        realName = user.getUser().getString("realName");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DebugUtils.printLogE("JSONException:"+e.getMessage());
                        realName = user.getUser().getString("nickname");

                    }
                    intent.putExtra("nickname", realName);
                    mContext.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugUtils.printLogE("JSONException:"+e.getMessage());
                }
            }
        });
        // The staff count is synced only when the rendered list is as long as the shared full
        // list, which holds for the full directory. The count saved is one less than the list
        // size; for example, 12 records give 11. The save runs only when the count differs, and
        // the cached company is updated only after the save succeeds.
        if (contactList.size() > 0 && contactList.size() == MLApplication.contactList.size()) {
            final int staffCount = contactList.size()-1;
            if (staffCount != MLCache.getMyCompany().getStaffCount()) {
                Company company = new Company();
                company.setObjectId(MLCache.getMyCompany().getObjectId());
                company.setStaffCount(staffCount);
                company.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            MLCache.getMyCompany().setStaffCount(staffCount);
                        }
                    }
                });
            }

        }
    }


    /**
     * 为listView填充数据
     */
    private List<SortModel> filledData(List<JSONObject> contactList) {
        // Builds one SortModel per usable record. Records are skipped when they are null, match
        // the founder, or have an empty pinyin. A JSON error inside a record drops only that
        // record.
        List<SortModel> mSortList = new ArrayList<>();
        try {
            if (contactList.size() > 0) {
                DebugUtils.printLogE("= contactList:"+contactList.size());
                for (int i = 0; i < contactList.size(); i++) {
                    SortModel sortModel = new SortModel();
                    //去除创建人
                    if(contactList.get(i) != null && !contactList.get(i).getString("objectId").equals(MLCache.getMyCompany().getFounder().getObjectId())) {
                        try {
                        // The row's name is the user's objectId; the display name is taken from
                        // the JSON stored via setUser.
                        sortModel.setName(contactList.get(i).getString("objectId"));
                        //优先放realName
                        String realName = null;
                        try {
                            realName = contactList.get(i).getString("realName");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing realName key falls back to nickname, and the check below
                            // does the same for an empty realName.
                            realName = contactList.get(i).getString("nickname");
                            DebugUtils.printLogE("realName JSONException" + e.getMessage());
                        }
                        if (StringUtils.isEmpty(realName)) {
                            realName = contactList.get(i).getString("nickname");
                        }
                        // The name is converted to pinyin by CharacterParser and passed through
                        // exChange. The first letter, upper-cased, picks the section. Admins
                        // always get "☆", A–Z keep their letter, and anything else gets "#". For
                        // example, pinyin "zhang" for a non-admin gives "Z".
                        String pinyin = characterParser.getSelling(realName);
                        pinyin = CharacterParser.exChange(pinyin);
                        DebugUtils.printLogE("4444444:" + pinyin);
                        if(pinyin.length() > 0){
                            String sortString = pinyin.substring(0, 1).toUpperCase();
                            if (contactList.get(i).getInt(MLUser.IS_ADMIN) == 1) {
                                sortModel.setSortLetters("☆");
                            } else if (sortString.matches("[A-Z]")) {
                                sortModel.setSortLetters(sortString.toUpperCase());
                            } else {
                                sortModel.setSortLetters("#");
                            }
                            sortModel.setUser(contactList.get(i));
                            mSortList.add(sortModel);
                        }else{
                            DebugUtils.printLogE("1111 木拼音");
                        }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DebugUtils.printLogE("JSONException"+e.getMessage());
                        }
                    }else {
                        DebugUtils.printLogE("continue");
                    }
                }
            }
            // An empty result switches to the empty state even when the list came from a
            // department filter. This overrides the visibility loadDataComplete has just set.
            if(mSortList.size() <= 0){
                layoutNull.setVisibility(View.VISIBLE);
                tvDepartment.setVisibility(View.GONE);
                sideBar.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DebugUtils.printLogE("JSONException"+e.getMessage());
        }
        return mSortList;
    }

    private void getDepartment() {
        // Fetches every department of the current user's company, ordered by the sequence field,
        // so roots and siblings keep that order.
        AVQuery<Department> query = new AVQuery<>("Department");
        Company company = new Company();
        company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
        query.whereEqualTo(Department.belongToCompany, company);
        query.orderByAscending(Department.sequence);
        query.findInBackground(new FindCallback<Department>() {
            @Override
            public void done(List<Department> list, AVException e) {
                mLoadingDialog.dismiss();
                if (e == null) {
                    // An empty result leaves departmentList as it was, and no all-departments
                    // entry is added.
                    if (list.size() > 0) {
                        departmentList.clear();
                        map.clear();
                        //找出最高级的目录
                        for (int i = 0; i < list.size(); i++) {
                            Department department = list.get(i);
                            // Roots are appended in sequence order, and their positions and names
                            // seed map and departmentNameMap.
                            if (department.getBelongToDepartment() == null) {
                                if (!departmentList.contains(department)) {
                                    departmentList.add(department);
                                }
                                map.put(department.getObjectId(), departmentList.size() - 1);
                                departmentNameMap.put(department.getObjectId(), department.getName());

                            }
                        }

                        // Places every non-root department directly after its parent. After each
                        // insert the whole index map is rebuilt, because the insert shifts every
                        // later index by one. The outer loop repeats until every fetched
                        // department has been placed or a pass places none, so children whose parent was placed later in
                        // a pass are picked up in a following pass.
                        while (list.size() > departmentList.size()) {
                            int placedBefore = departmentList.size();
                            // The scan runs from the end because each child is inserted at parent
                            // index + 1. Example: parent P at 0 with children c1, c2 in sequence
                            // order. Going backwards inserts c2 at 1, then c1 at 1, giving P, c1,
                            // c2.
                            for (int i = list.size() - 1; i >= 0; i--) {
                                if (list.get(i).getBelongToDepartment() != null) {
                                    String objectId = list.get(i).getBelongToDepartment().getObjectId();
                                    if (map.get(objectId) != null && !departmentList.contains(list.get(i))) {
                                        departmentList.add(map.get(objectId) + 1, list.get(i));
                                        // The path name extends the parent's path. For example,
                                        // parent "A/B" and child "C" give "A/B/C".
                                        departmentNameMap.put(list.get(i).getObjectId(), departmentNameMap.get(objectId) + "/" + list.get(i).getName());
                                        for (int j = 0; j < departmentList.size(); j++) {
                                            map.put(departmentList.get(j).getObjectId(), j);
                                        }
                                    }
                                }
                            }
                            if (departmentList.size() == placedBefore) {
                                break;
                            }
                        }
                        // The synthetic entry is added after the tree is built so that it sits at
                        // position 0. updateCompanyContact treats position 0 as the whole company.
                        Department wholeCompany = new Department();
                        wholeCompany.setName("全部部门");
                        departmentList.add(0,wholeCompany);
                        departmentNameMap.put(wholeCompany.getObjectId(),wholeCompany.getName());
                        departmentAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToolKits.toast(CompanyContact.this, "网络错误");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. The dialog is recreated with the deleting text only if it was
        // never created.
        if(resultCode == Activity.RESULT_OK){
            if(mLoadingDialog == null){
                mLoadingDialog = ToolKits.createLoadingDialog(this,"注册中...");
                mLoadingDialog.setText("正在删除");
            }
            switch (requestCode){
                case REQUEST_CODE_DELETE_USER:
                    // The picker returns the chosen member ids under "newmembers".
                    final ArrayList<String> newmembers = data.getStringArrayListExtra("newmembers");
                    mLoadingDialog.show();
                    deleteMemberFormCompany(newmembers);
                    break;
            }
        }
    }
    /**
     * Sends one delete request per member. Each success removes that member from the company chat
     * group, sends a notice to the member and one to the current user. The directory is reloaded
     * once, when the last answer is in and is a success. The loading dialog is dismissed by the
     * first response that arrives.
     */
    private void deleteMemberFormCompany(final ArrayList<String> newmembers) {
        // The counter is held in a one-element array so that the anonymous callbacks can decrement
        // it. It starts at the number of members.
        final int[] pending = {newmembers.size()};
        for(String temp :newmembers) {
            final String finalMembers = temp;
            Log.e("==delete com=","memberId:"+finalMembers);
            WebDataService.deleteCompanyMember(finalMembers, new JsonCallBack() {
                @Override
                public void success(JSONObject response) {
                    try {
                        // Failures to remove the member from the company chat group are printed
                        // and ignored, and the notices below are still sent.
                        EMClient.getInstance().groupManager().removeUserFromGroup(MLCache.getMyCompany().getGroupId(), finalMembers);
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                    }
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("touserId", finalMembers);
                    params.put("from", "new_msg_notify");
                    params.put("msg", "企业管理员已将你从企业中离职，所有该企业的服务将不能使用");
                    // The first notice goes to the removed member. A failure of this cloud call
                    // shows a toast but does not stop the flow.
                    AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object arg0, AVException e) {
                            if (e != null) {
                                ToolKits.toast(CompanyContact.this, "移除失败，请检查网络");
                            }
                        }
                    });


                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("touserId", UserService.getCurrentUserId());
                    param.put("from", "new_msg_notify");
                    param.put("msg", "已将" + MLCache.getNickById(finalMembers) + "从企业中离职");
                    AVCloud.callFunctionInBackground("sendSysMsg", param, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object arg0, AVException e) {
                        }

                    });

                    mLoadingDialog.dismiss();

                    // refreshMembers runs after each success with the whole newmembers list, not
                    // only this member.
                    refreshMembers(newmembers);
                    // Example with 3 members: answers take pending from 3 to 2, 1, 0. The reload
                    // happens only when the success that reaches 0 arrives. Clearing both shared
                    // lists and passing false forces paging from the first page.
                    if (--pending[0] > 0) {
                        return;
                    }
                    MLApplication.companyList.clear();
                    MLApplication.contactList.clear();
                    getCompanyContactList(false);
                }

                @Override
                public void error(WebDataException e) {
                    // Errors also count down, so a later success can still reach 0 and trigger the
                    // reload.
                    pending[0]--;
                    mLoadingDialog.dismiss();
                    ToolKits.toast(CompanyContact.this, "移除失败，请检查网络");
                }
            });
        }

    }

    /**
     * Joins the ids with commas, for example ["a","b"] gives "a,b", and deletes them from the
     * company chat group in one request. On success, each member gets a notice, and each
     * successful notice calls deleteCompanyMember with the joined string.
     */
    private void deleteMembersFromGroup(final ArrayList<String> newmembers) {
        String members = "";

        for (String temp : newmembers) {
            if (StringUtils.isEmpty(members)) {
                members = temp;
            } else {
                members = members + "," + temp;
            }
        }
        final String finalMembers = members;
        WebDataService.deleteGroupMember(MLApplication.company.getGroupId(), members, new JsonCallBack() {
            @Override
            public void success(JSONObject response) {

                for (String temp : newmembers) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("touserId", temp);
                    params.put("from", "new_msg_notify");
                    params.put("msg", "企业管理员已将你从企业中离职，所有该企业的服务将不能使用");

                    AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object arg0, AVException e) {
                            if (e == null) {
                                WebDataService.deleteCompanyMember(finalMembers, new JsonCallBack() {
                                    @Override
                                    public void success(JSONObject response) {


                                    }

                                    @Override
                                    public void error(WebDataException e) {
                                        ToolKits.toast(CompanyContact.this, "移除失败，请检查网络");
                                    }
                                });
                            } else {
                                ToolKits.toast(CompanyContact.this, "移除失败，请检查网络");
                            }
                        }
                    });
                }

                Map<String, Object> param = new HashMap<String, Object>();
                param.put("touserId", UserService.getCurrentUserId());
                param.put("from", "new_msg_notify");
                param.put("msg", "已将" + finalMembers + "从企业中离职");

                AVCloud.callFunctionInBackground("sendSysMsg", param, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object arg0, AVException e) {
                    }

                });

                mLoadingDialog.dismiss();

                refreshMembers(newmembers);
                // Passes the group id, the removed members' invited nicknames and the current
                // user's nickname to MolianContactManager.onExitGroupMember.
                MolianContactManager.getInstance().onExitGroupMember(MLApplication.company.getGroupId()
                        , MLCache.getInvitedNickById(newmembers), UserService.getCurrentUser().getNickname(), true);
            }

            @Override
            public void error(WebDataException e) {
                mLoadingDialog.dismiss();
                ToolKits.toast(CompanyContact.this, "删除成员失败，请重试");
            }
        });
    }

    private void refreshMembers(ArrayList<String> newmembers) {
        // Matches are collected first and removed with removeAll afterwards, so the shared list is
        // not modified while it is being iterated.
        List<JSONObject> removeUsers = new ArrayList<JSONObject>();
        List<String> removeIds = new ArrayList<String>();
        for (int i = 0; i < newmembers.size(); i++) {
            for (JSONObject mlUser : MLApplication.contactList) {
                try {
                    if (mlUser.getString("objectId").equals(newmembers.get(i))) {
                        removeUsers.add(mlUser);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        MLApplication.contactList.removeAll(removeUsers);

        SourceDateList.clear();
        // The rows are rebuilt from this activity's contactList field and re-sorted with
        // pinyinComparator.
        SourceDateList.addAll(filledData(contactList));
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(SourceDateList, pinyinComparator);
        adapter.setSortList(SourceDateList);
        adapter.notifyDataSetChanged();
        // The empty state follows the adapter's count after the update.
        if (adapter.getCount() == 0) {
            layoutNull.setVisibility(View.VISIBLE);
            tvDepartment.setVisibility(View.GONE);
        } else {
            layoutNull.setVisibility(View.GONE);
            tvDepartment.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the filter panel if it is open, and otherwise finishes; both paths
        // return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rlScreen.getVisibility() == View.VISIBLE) {
                rlScreen.setVisibility(View.GONE);
            } else {
                finish();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void addMember() {
        showLoadingDialog();
        userIds.clear();
        userPhones.clear();
        userNames.clear();
        // A selected row that throws on objectId or nickname is left out of all three lists, so
        // the lists stay aligned.
        for (SortModel user : selecteDateList) {
            try {
                // Three parallel lists are built per selected person. A missing REAL_NAME falls
                // back to NICKNAME, and a missing NOTIFY_PHONE_NUM is sent as an empty phone.
                String userId = user.getUser().getString("objectId");
                String userPhone = user.getUser().optString(MLUser.NOTIFY_PHONE_NUM);
                String userName;
                try {
                    userName = user.getUser().getString(MLUser.REAL_NAME);
                } catch (JSONException e) {
                    e.printStackTrace();
                    userName = user.getUser().getString(MLUser.NICKNAME);
                }
                userIds.add(userId);
                userPhones.add(userPhone);
                userNames.add(userName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DebugUtils.printLogE("userIds:" + userIds);
        DebugUtils.printLogE("userPhones:" + userPhones);
        DebugUtils.printLogE("userNames:" + userNames);
        // On success, the activity finishes and posts MsgMission(2185) for other subscribers. On
        // error, it stays open with the selection kept.
        WebDataService.addMember(missionId, null, null,
                userIds, userPhones, userNames, new JsonCallBack() {
                    @Override
                    public void success(JSONObject response) {
                        ToolKits.toast(CompanyContact.this, "添加成功");
                        cancelLoading();
                        finish();
                        MsgMission msgMission = new MsgMission(2185);
                        EventBus.getDefault().post(msgMission);
                    }

                    @Override
                    public void error(WebDataException e) {
                        ToolKits.toast(CompanyContact.this, "添加失败");
                        cancelLoading();
                        DebugUtils.printLogE("添加失败" + e.getMessage());
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Select-all always clears the selection first. The first tap adds every current row;
            // the next tap leaves the selection empty.
            case R.id.tvSelectAll:
                selecteDateList.clear();
                if (!isSelectAll) {
                    isSelectAll = true;
                    selecteDateList.addAll(SourceDateList);
                } else {
                    isSelectAll = false;
                }
                adapter.setSelecteDateList(selecteDateList);
                adapter.notifyDataSetChanged();
                break;
            case R.id.tvAdd:
                // Tapping add with nothing selected does nothing.
                if (selecteDateList.size() > 0) {
                    addMember();
                }
                break;
            // Tapping the panel's background closes it.
            case R.id.rlScreen:
                if (rlScreen.getVisibility() == View.VISIBLE) {
                    rlScreen.setVisibility(View.GONE);
                }
                break;
            case R.id.linAddGroup:
                Intent linAddGroupIntent = new Intent(this, Invitation.class);
                startActivity(linAddGroupIntent);
                break;
            case R.id.linDeleteGroupMember:
                // The picker is started only when MLApplication.company is set, with its group id
                // and type 3. The result returns through onActivityResult under
                // REQUEST_CODE_DELETE_USER.
                Intent linDeleteGroupMemberIntent = new Intent(this, GroupPickContactsActivity.class);
                if (MLApplication.company != null) {
                    linDeleteGroupMemberIntent.putExtra("groupId", MLApplication.company.getGroupId());
                    linDeleteGroupMemberIntent.putExtra("type", 3);
                   startActivityForResult(linDeleteGroupMemberIntent, REQUEST_CODE_DELETE_USER);
                }
                break;
        }
    }

    /**
     * Delivered on the main thread. Only action 1623 with at least one department is handled, and
     * only the first department in the message is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCompanyContact(MsgDepartment msgDepartment) {
        if (msgDepartment.getAction() == 1623) {
            if (rlScreen.getVisibility() == View.VISIBLE) {
                rlScreen.setVisibility(View.GONE);
            }
            if (msgDepartment.getDepartment() != null && msgDepartment.getDepartment().size()>0) {
                Department selectDepartment =msgDepartment.getDepartment().get(0);
                DebugUtils.printLogE("contactList:筛选");
                companyList.clear();
                contactList.clear();
                DebugUtils.printLogE("contactList:"+ MLApplication.companyList.size());
                // Any position other than 0 filters by the selected department; position 0 shows
                // the whole cached directory.
                if(msgDepartment.getSelectPosition() != 0) {
                    ArrayList<Department> tempList = new ArrayList<Department>();
                    tempList.addAll(departmentList);

                    ArrayList<Department> selectDepartmentList = new ArrayList<Department>();
                    selectDepartmentList.add(selectDepartment);

                    // collect sub-departments of the selected ones; rescan after each match, stop when a scan finds none
                    while (tempList.size() > 0) {
                        // Example: the selected department is A, B's parent is A, and C's parent
                        // is B. A scan that meets C first skips it because B is not yet selected,
                        // then adds B and restarts. The next scan adds C. Each restart begins from
                        // the end of the shrinking tempList.
                        int i = tempList.size() - 1;
                        for (; i >= 0; i--) {
                            if (tempList.get(i).getBelongToDepartment() != null) {
                                DebugUtils.printLogE("tempList name d==:" + tempList.get(i).getName());
                                Department parentDepartment = tempList.get(i).getBelongToDepartment();
                                if (selectDepartmentList.contains(parentDepartment)) {
                                    selectDepartmentList.add(tempList.get(i));
                                    tempList.remove(tempList.get(i));
                                    break;
                                }
                            }
                        }
                        if (i <= 0) {
                            break;
                        }
                    }
                    DebugUtils.printLogE("selectDepartmentList size d==:" + selectDepartmentList.size());
                    for (Department department : selectDepartmentList) {
                        DebugUtils.printLogE("department d==:" + department.getObjectId() + " " + department.getName());
                    }
                    for (Department department : selectDepartmentList) {
                        for (MLUser mlUser : MLApplication.companyList) {
                            // A user is kept if any of their departments is one of the selected
                            // departments. The companyList check stops a user who is in several
                            // selected departments from being added twice.
                            if (mlUser.getBelongToDepartment() != null && mlUser.getBelongToDepartment().contains(department) && !companyList.contains(mlUser)) {
                                companyList.add(mlUser);
                                contactList.add(mlUser.toJSONObject());
                                DebugUtils.printLogE("contactList:add");
                            }else{
                                DebugUtils.printLogE("contactList: dont add");
                            }
                        }
                    }
                    // The label shows the selected department's full path from departmentNameMap.
                    tvDepartment.setText("已选部门：" + departmentNameMap.get(selectDepartment.getObjectId()));
                }else {
                    companyList.addAll(MLApplication.companyList);
                    contactList.addAll(MLApplication.contactList);
                    tvDepartment.setText("全部部门");
                }
                DebugUtils.printLogE("contactList:" + contactList.size());
                loadDataComplete(contactList);
            }
        }
    }


}
