/*
 * Lists every member of the current user's company. On create it binds an adapter to the static
 * userList, then queries the "_User" table for users whose belongToCompany points at the user's
 * company. A successful non-empty result replaces userList and is pushed into the adapter. Tapping
 * a row opens UserProfile with that user's object id and nickname. onTouch keeps a small tap
 * counter so that two presses within a second scroll the list back to the first row.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.OnLineLoverAdapter;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

/*
   *显示本企业的所有成员
   */
@ContentView(R.layout.activity_newonline)
public class CompanyListActivity extends Activity implements
        AdapterView.OnItemClickListener, View.OnTouchListener {

    private OnLineLoverAdapter onLineListAdapter;
    @ViewInject(R.id.lvOnLine)
    private ListView onlineList;
    private static final String ACTION_CHOOSE_CHANGE = "action_choose_change";
    public static List<MLUser> userList = new ArrayList<>();
    private MLUser mlUser;
    public final static int REFRESH = 0;
    public final static int LOAD = 1;
    private int count = 0;
    private int firClick = 0;
    private int secClick = 0;
    private boolean isClicked = false;

    @ViewInject(R.id.testLoverHeader)
    private HeaderLayout mainHeader;

    private LoadingDailog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields, including onlineList, and applies the @ContentView layout,
        // so it must run before any of those views are used below.
        ViewUtils.inject(this);

        mainHeader = (HeaderLayout) findViewById(R.id.testLoverHeader);
        mainHeader.init(HeaderLayout.HeaderStyle.IMG_TITLE_IMG);
        mainHeader.setMiddleText("企业录");
        mainHeader.setRightContentShow(View.GONE);

        mainHeader.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                CompanyListActivity.this.finish();
            }
        });

        // userList is static, so a new instance first shows the users loaded
        // by an earlier one until the query returns.
        onLineListAdapter = new OnLineLoverAdapter(this, userList);
        onlineList.setAdapter(onLineListAdapter);
        onLineListAdapter.notifyDataSetChanged();
        onlineList.setOnItemClickListener(this);

        // Runs only once per creation; onResume does not reload the members.
        getUserList();

    }


    @Override
    public void onResume() {
        // isClicked is reset on every return to this screen.
        isClicked = false;
        super.onResume();
    }

    private void getUserList(){
        // A new dialog is created on every call.
        mLoadingDialog = ToolKits.createLoadingDialog(this, "注册中...");
        mLoadingDialog.setText("请稍等");
        // With no company, only a toast is shown: the dialog is never displayed and the list keeps
        // whatever userList already held.
        if (UserService.getCurrentUser().getCompany() != null) {
            mLoadingDialog.show();
            String comId = UserService.getCurrentUser().getCompany().getObjectId();
            // A Company holding only the objectId is enough to serve as the pointer value for the
            // belongToCompany equality filter.
            Company company = new Company();
            company.setObjectId(comId);
            AVQuery<MLUser> query = new AVQuery<>("_User");
            query.whereEqualTo("belongToCompany", company);
            query.findInBackground(new FindCallback<MLUser>() {
            public void done(List<MLUser> users, AVException e) {
                if (e == null) {
                    // An empty result leaves the previous userList in place. The adapter is still
                    // notified and the dialog dismissed, so the spinner never hangs.
                    if (users.size() != 0) {
                        userList = users;
                        onLineListAdapter.setDatas(userList);
                    }
                    onLineListAdapter.notifyDataSetChanged();
                    mLoadingDialog.dismiss();
                } else {
                    mLoadingDialog.dismiss();
                    ToolKits.toast(CompanyListActivity.this, "网络错误");
                }
            }
        });
        } else {
            ToolKits.toast(this, "你还没加入企业");
        }
    }
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against taps on an empty adapter, for example while the first query is still
        // pending and no static data exists yet.
        if (position >= 0 && onLineListAdapter.getCount() > 0) {
            mlUser = onLineListAdapter.getItem(position);
            String selectedUserId = onLineListAdapter.getItem(position).getObjectId();
            Intent intent = new Intent(CompanyListActivity.this, UserProfile.class);
            intent.putExtra("userId", selectedUserId);
            intent.putExtra("nickname", mlUser.getNickname());
            startActivity(intent);
        }
    }

    /**
     * 双击滚屏
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Any press more than 1000 ms after the first recorded tap starts the count over. For
            // example, taps at t and t+1500 count as two separate first taps.
            if ((int) System.currentTimeMillis() - firClick > 1000) {
                count = 0;
                firClick = 0;
                secClick = 0;
            }
            // The first press stores its time. The second press compares against it: taps at t and
            // t+400 give a difference of 400, which is under 1000, so the list jumps to row 0.
            count++;
            if (count == 1) {
                firClick = (int) System.currentTimeMillis();
            } else if (count == 2) {
                secClick = (int) System.currentTimeMillis();
                if (secClick - firClick < 1000) {
                    // 双击事件
                    onlineList.setSelection(0);
                }
                // The counters are cleared after every second press, whether or not it was fast
                // enough, so a third tap always begins a new pair.
                count = 0;
                firClick = 0;
                secClick = 0;
            }

        }
        // Returning true consumes every touch event delivered to this listener.
        return true;

    }


}
