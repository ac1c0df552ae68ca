/*
 * Searches people and companies from one text box and opens the chosen result. Tapping the
 * header's right button starts two asynchronous cloud queries: one over users by phone, nickname
 * or real name, and one over companies by name or numeric id. Each callback refills its own list
 * and adapter and sets its own finish flag. The loading dialog closes and an empty-result toast
 * appears only once both flags are set. A separate group lookup finds a Group record, then fetches
 * the chat group from the Hyphenate server on a worker thread, shows it in a container, and
 * enterToDetails opens it using the ids that lookup stored.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.bravofen.R;
import com.bravofen.adapter.OnLineLoverAdapter;
import com.bravofen.adapter.SearchCompanyAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Company;
import com.bravofen.model.Group;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity registers itself as the item-click listener for both result lists, and onItemClick
 * uses the clicked list's view id to tell them apart.
 */
public class PublicGroupsSeachActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnTouchListener {
    private EditText idET;
    private RelativeLayout containerLayout;
    private TextView nameText;
    private CircleImageView mGroudIvAvatar;
    private LoadingDailog loadingDailog;
    private HeaderLayout header ;
    /**
     * The same list object is handed to groupAdapter, and searchCompany clears and appends to it
     * in place, so the adapter and this field stay in step.
     */
    private List<Company> companies = new ArrayList<Company>();
    private SearchCompanyAdapter groupAdapter;
    private OnLineLoverAdapter personAdapter;
    private ListView listViewCompany;
    private ListView listViewPerson;
    public static final int MORE_DATA_MAX_COUNT = 20;
    private int skipDataCount = 0;
    private boolean isUpdateList = false;
    /**
     * These are the values for searchCompany's what argument; REFRESH clears the company list
     * before adding results, while any other value appends to it.
     */
    public static final int LOAD = 1;
    public static final int BEGIN_TO_LOADING = -1;
    public static final int REFRESH= 0;
    /**
     * Being static, this outlives one activity instance. It is written on a background thread in
     * searchGroup and read on the UI thread and in enterToDetails.
     */
    public static EMGroup searchedGroup;
    /**
     * The user search may replace this reference with the list returned by the query, so it is not
     * always the list created here.
     */
    private List<MLUser> userList = new ArrayList<>();
    private String groupId;
    private String groupObjectId;
    private String comId;
    private boolean isFirstIn=true;
    /**
     * Each search callback sets its own flag, and whichever one finishes second closes the dialog,
     * because neither can know whether the other has returned yet.
     */
    private boolean searchPersonFinish =false;
    private boolean searchCompanyFinish =false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_public_groups_search);
        initView();
        // The static field is reset here so a group found by an earlier instance is not shown or
        // opened by this one.
        searchedGroup= null;
    }

    private void initView() {
        loadingDailog=ToolKits.createLoadingDialog(this,"请稍等");
        containerLayout = (RelativeLayout) findViewById(R.id.rl_searched_group);
        idET = (EditText) findViewById(R.id.et_search_id);
        nameText = (TextView) findViewById(R.id.name);
        mGroudIvAvatar=(CircleImageView)findViewById(R.id.avatar);
        listViewPerson=(ListView)findViewById(R.id.listViewPerson);
        listViewCompany=(ListView) findViewById(R.id.listViewCompany);
        groupAdapter=new SearchCompanyAdapter(this,companies);
        personAdapter=new OnLineLoverAdapter(this,userList,true);
        listViewCompany.setAdapter(groupAdapter);
        listViewPerson.setAdapter(personAdapter);
        listViewPerson.setOnItemClickListener(this);
        listViewCompany.setOnItemClickListener(this);
        groupAdapter.notifyDataSetChanged();
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("查找");
        header.setRightContentShow(View.VISIBLE);
        header.setMiddleText("查找企业或人");
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                PublicGroupsSeachActivity.this.finish();
            }
        });
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                // The trimmed text is stored in a field because both searches read comId later
                // from their own query builders.
                comId=idET.getText().toString().trim();
                if(StringUtils.isEmpty(comId)){
                    ToolKits.toast(PublicGroupsSeachActivity.this,"请输入查找内容");
                }
                else{
                    // Both flags are cleared before launching, so flags left set by the previous
                    // search cannot end the loading state early.
                    searchPersonFinish=false;
                    searchCompanyFinish=false;
                    // Both calls return at once; their callbacks may arrive in either order, which
                    // is why completion is tracked by flags rather than by call order.
                    searchCompany(REFRESH);
                    searchPerson();
                }
            }
        });
    }
    private void searchPerson() {
        // Only the person search opens the dialog, and both searches share it; either callback may
        // close it.
        showLoadingDialog();
        AVQuery<MLUser> query1 = new AVQuery<>("_User");
        query1.whereEqualTo(MLUser.NOTIFY_PHONE_NUM, comId);
        AVQuery<MLUser> query2 = new AVQuery<>("_User");
        query2.whereContains(MLUser.NICKNAME,comId);
        AVQuery<MLUser> query3 = new AVQuery<>("_User");
        query3.whereContains(MLUser.REAL_NAME,comId);
        List<AVQuery<MLUser>> queries = new ArrayList<AVQuery<MLUser>>();
        queries.add(query1);
        queries.add(query2);
        queries.add(query3);
        // The three conditions are joined by OR. For input "138", a user matches if the phone
        // field equals "138" exactly, or the nickname or real name contains "138".
        AVQuery<MLUser> mainQuery = AVQuery.or(queries);
        // The TYPE filter is applied to the combined query, so users whose TYPE is 2 are excluded
        // whichever condition matched.
        mainQuery.whereNotEqualTo(MLUser.TYPE, 2);
        mainQuery.findInBackground(new FindCallback<MLUser>() {
            @Override
            public void done(List<MLUser> list, AVException e) {
                if (e == null) {
                    searchPersonFinish=true;
                    if (list.size() > 0) {
                        // The adapter is given the returned list itself, so later clear() calls
                        // empty that list.
                        userList = list;
                        personAdapter.setDatas(userList);
                        personAdapter.notifyDataSetChanged();
                    }else{
                        userList.clear();
                        personAdapter.setDatas(userList);
                        personAdapter.notifyDataSetChanged();
                    }
                    // Both flags are checked so that the no-result toast reflects the person and
                    // company lists together, not just the one that has just finished.
                    if(searchPersonFinish&&searchCompanyFinish){
                        cancelLoading();
                        if(userList.size()==0&&companies.size()==0){
                            ToolKits.toast(PublicGroupsSeachActivity.this,"没有搜索结果");
                        }
                    }
                } else {
                    // On failure the dialog is closed at once and the finish flag stays false, so
                    // the other callback will not close the dialog again.
                    cancelLoading();
                    ToolKits.toast(PublicGroupsSeachActivity.this, "网络错误");
                }
            }
        });
    }
    private void searchCompany(final int what) {
        AVQuery<Company> queryName=new AVQuery<>("Company");
        queryName.whereContains("companyName", comId);
        AVQuery<Company> queryId = new AVQuery<>("Company");
        List<AVQuery<Company>> queries = new ArrayList<AVQuery<Company>>();
        // The id condition is added only for integer input. With "1024", a company matches if
        // companyId equals 1024 or its name contains "1024"; with "abc", only the name condition
        // runs.
        if(StringUtils.isInteger(comId)){
            queryId.whereEqualTo("companyId", Long.valueOf(comId));
            queries.add(queryId);
        }
        queries.add(queryName);

        AVQuery<Company> mainQuery = AVQuery.or(queries);

        mainQuery.findInBackground(new FindCallback<Company>() {
            @Override
            public void done(List<Company> list, AVException e) {
                if (e == null) {
                    searchCompanyFinish=true;
                    if(list.size() > 0){
                        // When companies are found, the single-group result container is hidden so
                        // only the company list shows.
                        containerLayout.setVisibility(View.GONE);
                        if(what==REFRESH) companies.clear();
                        companies.addAll(list);
                        groupAdapter.setDatas(companies);
                        groupAdapter.notifyDataSetChanged();
                        // The flag is reset only on a non-empty result; the empty-result and error
                        // branches leave it unchanged.
                        isUpdateList=false;
                    }else{
                        companies.clear();
                        groupAdapter.setDatas(companies);
                        groupAdapter.notifyDataSetChanged();
                    }
                    if(searchPersonFinish&&searchCompanyFinish){
                        cancelLoading();
                        if(userList.size()==0&&companies.size()==0){
                            ToolKits.toast(PublicGroupsSeachActivity.this,"没有搜索结果");
                        }
                    }

                } else {
                    cancelLoading();
                    // On a network error the company list is emptied as well, so results from an
                    // earlier search do not stay on screen.
                    companies.clear();
                    groupAdapter.setDatas(companies);
                    groupAdapter.notifyDataSetChanged();
                    ToolKits.toast(PublicGroupsSeachActivity.this, "网络错误");
                }
            }
        });
    }
    /**
     * The pattern allows any count of digits, including none, so "" returns true, "123" returns
     * true and "12a" returns false.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    private void searchGroup(final LoadingDailog loadingDailog) {
        // The input is rejected unless it is digits of at most nine characters. The largest
        // accepted value, 999999999, is below the int maximum of 2147483647, so Integer.valueOf
        // below fits.
        if(!isNumeric(idET.getText().toString())){
            ToolKits.toast(PublicGroupsSeachActivity.this, "您搜索的公司或者群组不存在");
            loadingDailog.dismiss();
            return;
        }else if(idET.getText().toString().length()>9){
            ToolKits.toast(PublicGroupsSeachActivity.this, "您搜索的公司或者群组不存在");
            loadingDailog.dismiss();
            return;
        }
        // The query matches the numeric GROUPID and requires TYPE 0.
        AVQuery<Group> query = new AVQuery<Group>("Group");
        query.whereEqualTo(Group.GROUPID, Integer.valueOf(idET.getText().toString()));
        query.whereEqualTo(Group.TYPE, 0);
        query.findInBackground(new FindCallback<Group>() {
            @Override
            public void done(final List<Group> list, AVException e) {
                    if(e==null){
                        if (list.size() > 0) {
                            // Only the first record is used; its object id and group id are kept
                            // in fields for enterToDetails.
                            groupObjectId = list.get(0).getObjectId();
                            groupId = String.valueOf(list.get(0).getGroupId());
                            // getGroupFromServer is a blocking network call that can throw, so it
                            // runs on a new thread, and all view changes are posted back with
                            // runOnUiThread.
                            new Thread(new Runnable() {
                                public void run() {

                                    try {
                                        searchedGroup = EMClient.getInstance().groupManager()
                                                .getGroupFromServer(list.get(0).getHXGroupId());
                                        runOnUiThread(new Runnable(){

                                            @Override
                                            public void run() {
                                                loadingDailog.dismiss();
                                                // A null result from the server is handled the same
                                                // way as a missing group: the container is hidden
                                                // and a not-found message is shown.
                                                if (searchedGroup != null) {
                                                    containerLayout.setVisibility(View.VISIBLE);
                                                    nameText.setText(searchedGroup.getGroupName());
                                                    // Public groups get the company icon and other
                                                    // groups the default group icon; enterToDetails
                                                    // makes the same choice for the avatar it passes on.
                                                    if (searchedGroup.isPublic()) {
                                                        UserService.displayDrawableImage(R.drawable.icon_group_company, mGroudIvAvatar);
                                                    } else {
                                                        UserService.displayDrawableImage(R.drawable.ease_group_icon, mGroudIvAvatar);
                                                    }
                                                } else {
                                                    containerLayout.setVisibility(View.GONE);
                                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.group_not_existed), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } catch (final HyphenateException e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                loadingDailog.dismiss();
                                                // The static group is cleared on failure so a group
                                                // from an earlier lookup is not kept.
                                                searchedGroup = null;
                                                containerLayout.setVisibility(View.GONE);
                                                // 605: group does not exist
                                                if(e.getErrorCode()==605)
                                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.group_not_existed), Toast.LENGTH_SHORT).show();
                                                else
                                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.group_search_failed)+" : " +getString(R.string.connect_failuer_toast), Toast.LENGTH_SHORT).show();

                                            }
                                        });
                                    }
                                }
                            }).start();
                        }else {
                            // No Group record matched the id and type, so the container is hidden
                            // before the toast appears.
                            containerLayout.setVisibility(View.GONE);
                            loadingDailog.dismiss();
                            ToolKits.toast(PublicGroupsSeachActivity.this, "无搜索结果");

                        }
                    }else{
                        loadingDailog.dismiss();
                        ToolKits.toast(PublicGroupsSeachActivity.this, "网络错误");
                        containerLayout.setVisibility(View.GONE);
                    }


            }
        });
    }

    /**
     * The method reads searchedGroup, groupId and groupObjectId, which are set by a successful
     * searchGroup. The avatar is sent as the decimal string of a drawable resource id, and
     * isCompany is always false.
     */
    public void enterToDetails(View view){
        String avatar;
        if(searchedGroup.isPublic()){
            avatar=String.valueOf(R.drawable.icon_group_company);
        }else{
            avatar=String.valueOf(R.drawable.ease_group_icon);
        }
        startActivity(new Intent(this, GroupSimpleDetailActivity.class)
                .putExtra("groupId",groupId)
                .putExtra("hxGroupId",searchedGroup.getGroupId()).putExtra("isCompany",false).putExtra("avatar",avatar).putExtra("groupObjectId",groupObjectId));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event unconsumed, so normal view handling continues.
        return false;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        DebugUtils.printLogE("onItemClick","click:"+adapterView.getId());
        switch (adapterView.getId()){
            case R.id.listViewCompany:
                DebugUtils.printLogE("onItemClick","click: listViewCompany");
                // The guard skips the click when the company adapter is empty.
                if(position >= 0 && groupAdapter.getCount() > 0) {
                    Company comp = groupAdapter.getItem(position);

                    Intent intent = new Intent(this, CompanyActivity.class);
                    // The next screen gets the company's object id; comId is only written to the
                    // log.
                    intent.putExtra("companyId", comp.getObjectId());
                    startActivity(intent);
                    DebugUtils.printLogE("公司id" + comp.getComId());

                }
                break;
            case R.id.listViewPerson:
                DebugUtils.printLogE("onItemClick","click: listViewPerson");
                // Unlike the company branch, no count check is done before the adapter lookup for
                // the clicked position.
                MLUser user = personAdapter.getItem(position);
                Intent intent = new Intent(this, UserProfile.class);
                intent.putExtra("userId",user.getObjectId());
                startActivity(intent);
                break;
        }

    }
}
