/*
 * Lets the user pick participants from two lists: users who belong to the current user's company,
 * and the current user's followers. Both lists are kept in static MLApplication lists shared
 * across the app. A non-empty list is shown at once, and an empty one is fetched from the
 * LeanCloud backend in pages of 1000. Each fetch calls itself again while pages come back full,
 * then builds the adapter over the whole list. Tapping a section header shows or hides its list,
 * both header buttons just finish the activity, and onDestroy drops the static adapters.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.AddJoinerAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加参与者页
 */
@ContentView(R.layout.activity_select_joiner)
public class AddJoiner extends BaseActivity
{
    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;
    @ViewInject(R.id.relCompany)
    private RelativeLayout relCompany;
    @ViewInject(R.id.linCompany)
    private LinearLayout linCompany;
    @ViewInject(R.id.linPay)
    private LinearLayout linPay;
    @ViewInject(R.id.relFollow)
    private RelativeLayout relFollow;
    @ViewInject(R.id.linFollow)
    private LinearLayout linFollow;
    @ViewInject(R.id.listviewCompany)
    private ListView listviewCompany;
    @ViewInject(R.id.listviewFollow)
    private ListView listviewFollow;

    private LoadingDailog mLoadingDialog;
    /**
     * Public static, so each adapter points at the instance last built here, over the shared
     * MLApplication lists, until this activity is destroyed.
     */
    public static AddJoinerAdapter companyAdapter;
    public static AddJoinerAdapter followerAdapter;
    private List<MLUser> selectedCompanyUser = new ArrayList<MLUser>();

    private boolean isCompanyShow = true;
    private boolean isFollowShow = true;
    /**
     * Static page counters: page n skips n*1000 rows. Each fetch sets its counter back to 0 when it
     * ends, so a later opening of this screen starts again from the first page.
     */
    private static int staffMultiple = 0; //公司联系人分页
    private static int followerMultiple = 0; //follower分页

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initView();
    }

    private void initView()
    {
        header = (HeaderLayout)findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("完成");
        header.setMiddleText("添加参与者");
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                AddJoiner.this.finish();
            }
        });
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                AddJoiner.this.finish();
            }
        });
        // One dialog serves both fetches, and each fetch dismisses it when its last page arrives
        // or it fails; the label passed here is replaced at once by setText.
        mLoadingDialog = ToolKits.createLoadingDialog(AddJoiner.this,"注册中...");
        mLoadingDialog.setText("请稍等");

        // With no company, the company section is hidden and no company query is made;
        // getCompanyContactList reads getCompany().getObjectId() and so needs a company.
        if (UserService.getCurrentUser().getCompany() == null)
        {
            linCompany.setVisibility(View.GONE);
        }
        else
        {
            // A non-empty shared list is reused as it stands with no network call; only an empty
            // one triggers a fetch.
            if (MLApplication.companyList.size() != 0)
            {
                companyAdapter = new AddJoinerAdapter(AddJoiner.this, MLApplication.companyList);
                listviewCompany.setAdapter(companyAdapter);
            }else  if (MLApplication.companyList.size() == 0) {
                getCompanyContactList();
            }
        }
        // An empty follower cache always triggers a fetch, so a user with no followers queries
        // again on every visit.
        if (MLApplication.followerList.size() != 0)
        {
            followerAdapter = new AddJoinerAdapter(AddJoiner.this, MLApplication.followerList);
            listviewFollow.setAdapter(followerAdapter);
        }
        else
        {
            getFollowerList();
        }

        relCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // isCompanyShow starts true to match the list being visible at first; each tap
                // flips the flag and the visibility together.
                if (isCompanyShow)
                {
                    isCompanyShow = false;
                    listviewCompany.setVisibility(View.GONE);
                }
                else
                {
                    isCompanyShow = true;
                    listviewCompany.setVisibility(View.VISIBLE);
                }
            }
        });

        relFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (isFollowShow)
                {
                    isFollowShow = false;
                    listviewFollow.setVisibility(View.GONE);
                }
                else
                {
                    isFollowShow = true;
                    listviewFollow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 获取本公司用户联系人 分页获取
     */
    private void getCompanyContactList()
    {
        mLoadingDialog.show();
        // A Company holding only the object id is enough to match the belongToCompany pointer;
        // include() asks the server to embed the full company in each returned user.
        String comId = UserService.getCurrentUser().getCompany().getObjectId();
        Company company = new Company();
        company.setObjectId(comId);
        AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
        query.whereEqualTo("belongToCompany", company);
        query.include("belongToCompany");
        query.setLimit(1000);
        // Skip grows with the page counter: with staffMultiple at 2 the query skips 2000 rows and
        // returns rows 2000 to 2999.
        query.skip(1000 * staffMultiple);
        query.findInBackground(new FindCallback<MLUser>() {
            @Override
            public void done(List<MLUser> users, AVException e)
            {
                if (e == null)
                {
                    if (users.size() < 0)
                    {
                        if (staffMultiple <= 0)
                        {
                            linCompany.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (users.size() > 0)
                        {
                            // Each user goes into both shared lists: companyList as the object and
                            // contactList as its JSON form.
                            for (MLUser tempUser : users)
                            {
                                tempUser.setSubAvatar();
                                MLApplication.contactList.add(tempUser.toJSONObject());
                                MLApplication.companyList.add(tempUser);
                            }
                        }
                        // A full page means more rows may follow, so the counter grows and the
                        // method runs again with the dialog still showing. With 2500 users the
                        // pages hold 1000, 1000 and 500, and only the third call resets the
                        // counter and builds the adapter over all 2500.
                        if (users.size() >= 1000)
                        {
                            staffMultiple++;
                            getCompanyContactList();
                        }
                        else
                        {
                            staffMultiple = 0;
                            if (mLoadingDialog.isShowing())
                            {
                                mLoadingDialog.dismiss();
                            }
                            companyAdapter = new AddJoinerAdapter(AddJoiner.this, MLApplication.companyList);
                            listviewCompany.setAdapter(companyAdapter);
                        }
                    }
                }
                else
                {
                    if (mLoadingDialog.isShowing())
                    {
                        mLoadingDialog.dismiss();
                    }
                    ToolKits.toast(AddJoiner.this, "网络错误");
                    // Clearing both lists on error drops any pages already loaded; otherwise
                    // initView would later take the partial, non-empty list as a finished cache
                    // and never fetch again.
                    MLApplication.contactList.clear();
                    MLApplication.companyList.clear();
                    staffMultiple = 0;
                }
            }
        });
    }

    private void getFollowerList()
    {
        mLoadingDialog.show();
        UserService.getCurrentUser();
        // Query built by MLUser.followerQuery for the current user's id; include("follower")
        // embeds the follower user objects in the results.
        AVQuery<MLUser> followeeQuery = MLUser.followerQuery(UserService.getCurrentUserId(), MLUser.class);
        followeeQuery.setLimit(1000);
        followeeQuery.skip(followerMultiple * 1000);
        followeeQuery.include("follower");
        followeeQuery.findInBackground(new FindCallback<MLUser>() {
            @Override
            public void done(List<MLUser> users, AVException e)
            {
                if (e == null)
                {
                    if (users.size() < 0)
                    {
                        if (followerMultiple <= 0)
                        {
                            linFollow.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (users.size() > 0)
                        {
                            for (MLUser tempUser : users)
                            {
                                MLApplication.followerList.add(tempUser);
                            }
                        }
                        // Same paging as the company fetch: a full page of 1000 moves to the next
                        // page, and a shorter one ends the run.
                        if (users.size() >= 1000)
                        {
                            followerMultiple++;
                            getFollowerList();
                        }
                        else
                        {
                            followerMultiple = 0;
                            if (mLoadingDialog.isShowing())
                            {
                                mLoadingDialog.dismiss();
                            }
                            followerAdapter = new AddJoinerAdapter(AddJoiner.this, MLApplication.followerList);
                            listviewFollow.setAdapter(followerAdapter);
                            // The follower section is hidden only after all pages are in and the
                            // total is still zero.
                            if (MLApplication.followerList.size() == 0)
                            {
                                linFollow.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                else
                {
                    if (mLoadingDialog.isShowing())
                    {
                        mLoadingDialog.dismiss();
                    }
                    ToolKits.toast(AddJoiner.this, "网络错误");
                    // As with the company list, a failure clears the shared follower list so a
                    // later visit fetches it from the start.
                    MLApplication.followerList.clear();
                    followerMultiple = 0;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Both adapters were built with this activity; clearing the static fields drops the
        // references to them once the screen is gone.
        companyAdapter = null;
        followerAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
