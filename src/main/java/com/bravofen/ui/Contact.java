/*
 * Reads the phone's address book, loads every staff member of the signed-in user's company from
 * the cloud backend in pages of 1000, and splits the phone contacts into two lists by phone
 * number. The first list holds company staff whose number matches a phone contact; the second
 * holds the phone contacts with no matching staff number, sorted by first pinyin letter. Control
 * runs onCreate, initView, getPhoneNumberFromMobile, getCompanyContactList (re-entered once per
 * full page), loadHasJoinDataComplete, then loadDataComplete and filledData. Fetched staff are
 * kept in the application-wide MLApplication.companyList and contactList, so later screens can
 * reuse them instead of querying again.
 */
package com.bravofen.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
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

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.hyphenate.chat.EMClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.bravofen.R;
import com.bravofen.adapter.ContactAdapter;
import com.bravofen.adapter.OnLineLoverAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.constant.CharacterParser;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.PinyinComparator;
import com.bravofen.custom.SideBar;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.model.SortModel;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人界面
 */
@ContentView(R.layout.activity_contact)
public class Contact extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_CODE_DELETE_USER = 3;

    protected InputMethodManager inputMethodManager;

    private Context mContext;
    private ListView sortListView;
    // 字母栏
    private SideBar sideBar;
    // 搜索栏
    private EditText query;
    // 搜索清除按钮
    private ImageButton clearSearch;
    // 显示字母
    private TextView dialog;
    //已经加入平台的联系人数据
    private ListView hasJoinListView;

    private LoadingDailog mLoadingDialog;

    // 汉字转换成拼音的类
    private CharacterParser characterParser;
    //联系人列表
    private List<JSONObject> contactList = new ArrayList<>();
    //联系人列表(用户)
    private List<MLUser> contactUserList = new ArrayList<>();

    // 根据拼音来排列ListView里面的数据类
    private PinyinComparator pinyinComparator;
    private ContactAdapter adapter;
    private OnLineLoverAdapter hasJoinAdapter;

    private RelativeLayout search_bar;
    //数据存在标签
    private TextView tvHasJoin, tvHasNotJoin,tvLoading, tvNullMsg;
    //无数据提示
    private LinearLayout linBankFriends;

    private List<String> blackList;

    private HeaderLayout rvHeader;

    private Contact companyContactInstance = null;

    private List<SortModel> SourceDateList;
    //员工超出1000个，分页查询
    private static int staffMultiple = 0;
    private static boolean isStaffOver1000 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Injection applies the layout named in @ContentView, so it has to run before initView
        // looks up any view by id.
        ViewUtils.inject(this);
        mContext = this;
        companyContactInstance = this;
        initView();
    }

    private void initView() {
        rvHeader = (HeaderLayout)findViewById(R.id.friendHeader);
        rvHeader.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        rvHeader.setMiddleText("通讯录");
        rvHeader.setRightContentShow(View.GONE);
        rvHeader.setRightImg(R.drawable.em_add);
        rvHeader.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {

            }
        });

        rvHeader.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        rvHeader.setLeftContentShow(View.VISIBLE);
        characterParser = CharacterParser.getInstance();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        pinyinComparator = new PinyinComparator();

        query = (EditText) findViewById(R.id.query);
        clearSearch = (ImageButton) findViewById(R.id.search_clear);
        search_bar = (RelativeLayout) findViewById(R.id.search_bar);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        tvHasJoin = (TextView) findViewById(R.id.tvHasJoin);
        tvNullMsg = (TextView) findViewById(R.id.tvNullMsg);
        tvHasNotJoin  = (TextView) findViewById(R.id.tvHasNotJoin);
        linBankFriends = (LinearLayout) findViewById(R.id.linBlankFriends);
        search_bar.setVisibility(View.GONE);
        // The side bar shows the letter under the finger in this TextView while the user drags.
        sideBar.setTextView(dialog);
        // 设置字母导航触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // "↑" jumps to the top. Any other letter jumps to the first row of that section,
                // and a position of -1 means no row has that letter, so the list is left where it
                // is.
                if (s.equals("↑")) {
                    sortListView.setSelection(0);
                } else {
                    // 该字母首次出现的位置
                    int position = adapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        sortListView.setSelection(position);
                    }
                }
            }
        });
        hasJoinListView = (ListView) findViewById(R.id.hasJoinListView);

        sortListView = (ListView) findViewById(R.id.lvFriendList);

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        //设置黑名单
        blackList = EMClient.getInstance().contactManager().getBlackListUsernames();
        // The dialog is built once here but shown only while the staff query is running. It is
        // dismissed when the lists are filled or when the query fails.
        mLoadingDialog = ToolKits.createLoadingDialog(this,"注册中...");
        mLoadingDialog.setText("请稍等");
        // The loading label stays up until loadHasJoinDataComplete hides it, or until no phone
        // contacts are found.
        tvLoading.setVisibility(View.VISIBLE);
        //获取手机通讯录用户列表
        getPhoneNumberFromMobile();
    }
    private void hideSoftKeyboard() {
        // The keyboard is hidden only when the window's soft input mode is not already "hidden"
        // and some view holds focus, because the window token comes from the focused view.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 获取手机通讯录
     */
    private void getPhoneNumberFromMobile(){
        // Both lists are replaced rather than appended to, so reading the address book again does
        // not duplicate entries.
        contactList = new ArrayList<>();
        contactUserList = new ArrayList<>();
        ContentResolver contentResolver = getContentResolver();
        // Rows come from the phone-number data table, so a contact with two numbers yields two
        // entries with the same name.
        Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        String name;
        while (cursor.moveToNext()){
            //取得联系人名字
            int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            name = cursor.getString(nameIndex);
            //取得电话号码
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = cursor.getString(numberIndex);
            //去除电话号码中的空白字符和 -
            String dest = "";
            if (number != null) {
                // Whitespace is removed first and dashes next. For example, "12 34-56" becomes
                // "1234-56" and then "123456", which is the form compared against staff phones
                // later.
                Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                dest = p.matcher(number).replaceAll("");
            }
            number = dest.replace("-", "");
            MLUser tempUser = new MLUser();
            tempUser.setNickname(name);
            tempUser.setNotifyPhone(number);
            // The MLUser is kept for phone matching, and its JSON copy feeds the display list.
            contactUserList.add(tempUser);
            tempUser.setSubAvatar();
            contactList.add(tempUser.toJSONObject());
        }
        cursor.close();
        // Staff are fetched only when the phone has at least one contact. Otherwise the blank hint
        // replaces both section headers.
        if(contactList.size() > 0){
            getCompanyContactList(true);
        }else{
            linBankFriends.setVisibility(View.VISIBLE);
            sideBar.setVisibility(View.INVISIBLE);
            tvLoading.setVisibility(View.GONE);
            tvHasJoin.setVisibility(View.GONE);
            tvHasNotJoin.setVisibility(View.GONE);
        }
        // Whichever branch ran, the side bar ends up hidden.
        sideBar.setVisibility(View.GONE);
    }

    /**
     * 获取企业通讯录用户列表
     * @param isRefresh 是否可使用已缓存的数据
     */
    private void getCompanyContactList(boolean isRefresh) {
        // A user with no company is treated as a personal account: the blank hint is shown and no
        // query is made.
        if (MLCache.getMyCompany() == null) {
            //当登录账号属于个人用户时
            linBankFriends.setVisibility(View.VISIBLE);
            sideBar.setVisibility(View.INVISIBLE);
            tvLoading.setVisibility(View.GONE);
        } else if(MLApplication.companyList.size() != 0 && isRefresh){
            //加载有缓存时
            DebugUtils.printLogE("loadDataComplete==", "loadHasJoinDataComplete:" + MLApplication.companyList);
            // The first call passes true, so staff already cached by an earlier load are reused
            // without a network round trip.
            loadHasJoinDataComplete(MLApplication.companyList);
        }else{
            //无缓存时
            DebugUtils.printLogE("isRefresh==", "contactList:" + MLApplication.contactList);
            mLoadingDialog.show();
            // The current user is assumed to have a company here, since MLCache reported one
            // above.
            String comId = UserService.getCurrentUser().getCompany().getObjectId();
            //构建查询对象
            Company pointer = new Company();
            pointer.setObjectId(comId);
            // The query selects _User rows whose belongToCompany points at this company, includes
            // the company object in the results, and returns at most 1000 rows per page.
            AVQuery<MLUser> contactsQuery = new AVQuery<MLUser>("_User");
            contactsQuery.whereEqualTo("belongToCompany", pointer);
            contactsQuery.include("belongToCompany");
            contactsQuery.setLimit(1000);
            // The offset is page index times 1000. For example, staffMultiple = 2 skips the first
            // 2000 staff.
            contactsQuery.skip(staffMultiple * 1000);
            contactsQuery.findInBackground(new FindCallback<MLUser>() {
                @Override
                public void done(List<MLUser> lists, AVException e) {
                    if(e ==null){
                        if(lists.size() < 0){
                            //首次拉取无数据时
                            if(staffMultiple <= 0){
                                linBankFriends.setVisibility(View.VISIBLE);
                                tvNullMsg.setText("你的企业没有人哦");
                                tvHasJoin.setVisibility(View.GONE);
                                tvHasNotJoin.setVisibility(View.GONE);
                            }
                        }else{
                            if(lists.size()>0){
                                for(MLUser tempUser  :lists){
                                    tempUser.setSubAvatar();
                                    // Each page is appended to the application-wide lists, so
                                    // results from successive pages build up across the recursive
                                    // calls.
                                    MLApplication.contactList.add(tempUser.toJSONObject());
                                    MLApplication.companyList.add(tempUser);
                                }
                            }
                            //如果此次拉取数据达到最大拉取值（1000），继续执行拉取数据
                            if(lists.size() >= 1000){
                                staffMultiple++;
                                getCompanyContactList(false);
                            }else{
                                staffMultiple = 0;
                                loadHasJoinDataComplete(MLApplication.companyList);
                            }
                        }
                    }else{
                        // On failure the page counter and both caches are cleared, so a partly
                        // fetched staff list is never reused as if it were complete.
                        ToolKits.toast(Contact.this, "网络错误");
                        mLoadingDialog.dismiss();
                        staffMultiple = 0;
                        MLApplication.companyList.clear();
                        MLApplication.contactList.clear();
                    }
                }
            });
        }
        sideBar.setVisibility(View.GONE);
    }

    //填充数据
    private void loadDataComplete(List<JSONObject> companyList){
        SourceDateList = filledData(companyList);
        // This property asks the JDK sort to use its older merge sort in place of TimSort. It is
        // set right before sorting so that it applies to this call.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // 根据a-z进行排序源数据
        Collections.sort(SourceDateList, pinyinComparator);
        adapter = new ContactAdapter(mContext, SourceDateList);
        sortListView.setAdapter(adapter);
    }

    //填入已经加入平台的数据
    private void loadHasJoinDataComplete(List<MLUser> companyList){
        linBankFriends.setVisibility(View.GONE);
        sideBar.setVisibility(View.VISIBLE);
        DebugUtils.printLogE("contactList",contactList.size()+" ");
        List<MLUser> hasJoinComList = new ArrayList<MLUser>();
        // The inner break stops at the first staff match, so each phone entry adds at most one
        // staff member. Two phone entries with the same number add that member twice.
        for(int i = 0 ; i < contactUserList.size(); i++){
            if(contactUserList.get(i).getNotifyPhone() == null)
                break;
            for(int j = 0 ; j < companyList.size(); j++){
                MLUser company = companyList.get(j);
                if(company.getNotifyPhone().equals(contactUserList.get(i).getNotifyPhone())){
                    hasJoinComList.add(company);
                    break;
                }
            }
        }
        // Every staff phone is gathered first, so the loop below can keep only the phone contacts
        // whose number belongs to no staff member.
        List<String> phoneList = new ArrayList<String>();
        for(MLUser comUesr:companyList){
            phoneList.add(comUesr.getNotifyPhone());
        }
        // contactList is reused: it changes from "all phone contacts" to "phone contacts not on
        // the platform".
        contactList.clear();
        for(MLUser mlUser:contactUserList){
            if(!phoneList.contains(mlUser.getNotifyPhone())){
                mlUser.setSubAvatar();
                contactList.add(mlUser.toJSONObject());
            }
        }
        DebugUtils.printLogE("contactUserList",contactUserList.size()+" ");
        loadDataComplete(contactList);
        // A fresh adapter is created on every call, so a reload replaces the joined list instead
        // of adding to it.
        hasJoinAdapter = new OnLineLoverAdapter(mContext,hasJoinComList);
        hasJoinListView.setAdapter(hasJoinAdapter);
        // With no matches the "joined" header is hidden, while the empty list view is left in
        // place.
        if(hasJoinAdapter.getCount()<=0){
            tvHasJoin.setVisibility(View.GONE);
        }else{
            hasJoinListView.setSelection(0);
        }
        // The cached path never shows the dialog, so it is dismissed only when it is showing.
        if(mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        tvLoading.setVisibility(View.GONE);
        sideBar.setVisibility(View.GONE);
    }

    /**
     * 为ListView填充数据
     */
    private List<SortModel> filledData(List<JSONObject> contactList) {
        List<SortModel> mSortList = new ArrayList<SortModel>();
        try {
            if (contactList.size() > 0) {
                for (int i = 0; i < contactList.size(); i++) {
                    SortModel sortModel = new SortModel();
                    if(contactList.get(i) != null){
                        // The try block wraps the whole loop, so a JSONException on any entry ends
                        // the loop, and only the rows built up to that point are returned.
                        sortModel.setName(contactList.get(i).getString("objectId"));
                        // 汉字转换成拼音
                        String pinyin =  characterParser.getSelling(contactList.get(i).getString("nickname"));
                        if(pinyin.length() >0){
                            String sortString = pinyin.substring(0, 1).toUpperCase();
                            // 企业创建者置顶，其余判断首字母是否是英文字母
                            if (contactList.get(i).getString("objectId").equals(MLCache.getMyCompany().getFounder().getObjectId())) {
                                sortModel.setSortLetters("☆");
                            } else if (sortString.matches("[A-Z]")) {
                                sortModel.setSortLetters(sortString.toUpperCase());
                            } else {
                                sortModel.setSortLetters("#");
                            }
                            sortModel.setUser(contactList.get(i));
                            mSortList.add(sortModel);
                        }
                    }
                }
            }
            // If no row survives, the blank hint is shown in place of an empty list.
            if(mSortList.size() <=0 ){
                linBankFriends.setVisibility(View.VISIBLE);
                sideBar.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sideBar.setVisibility(View.GONE);
        return mSortList;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            default:
                break;
        }
    }
}
