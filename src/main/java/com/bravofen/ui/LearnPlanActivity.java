/*
 * Shows how the participants of one mission lesson split into three states (not signed in, in
 * progress, finished), as a pie chart, labelled counts and one tabbed list page per state.
 * onCreate registers with EventBus, reads the mission and lesson ids from the intent, builds the
 * views and starts three independent AdminService requests. Each success callback parses its JSON
 * into a PiechartData tagged with type 1, 2 or 3 and posts it on EventBus. getPreceData gathers
 * these by type and, once all three are present, fills the labels, chart slices and pages.
 * Reminders travel as MsgPiechart events with action 292, which getMsg turns into a notifyNoSign
 * request.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.PieChartView;
import com.bravofen.fragment.PiechartUserListFragment;
import com.bravofen.model.MLUser;
import com.bravofen.model.PiechartData;
import com.bravofen.model.message.MsgPiechart;
import com.bravofen.service.AdminService;
import com.bravofen.service.BaseService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearnPlanActivity extends BaseActivity {

    private PagerSlidingTabStrip tabs;
    private ViewPager mViewPager;
    private TextView tvNoSign, tvGoing, tvFinish;
    private LinearLayout layoutData, layoutNull;
    private PieChartView mPieChartView;
    /**
     * Slices are added by setPiechartData in the order not signed, going, finished, then handed to
     * the chart in one setData call.
     */
    List<PieChartView.PieceDataHolder> mPieceDataHolders = new ArrayList<>();
    private FragmentPagerAdapter mAdapter;
    /**
     * Read live by the adapter, so the pager has no pages until all three results have arrived;
     * its order must match mTitles.
     */
    private List<Fragment> mFragment = new ArrayList<>();
    /**
     * Index i holds the title for type i+1, matching the order setPiechartData is called in.
     */
    private String[] mTitles = new String[]{"未签到", "进行中", "已完成"};
    private String missionId, missionLessonId;
    /**
     * Keyed by type 1 to 3, so the map reaching size 3 means every request has delivered; a
     * repeated type replaces its entry instead of growing the map.
     */
    private HashMap<Integer, PiechartData> piechartDataHashMap = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_manage);
        // Registration comes before initData starts the requests, so any PiechartData a callback
        // posts has a subscriber to reach.
        EventBus.getDefault().register(this);
        getIntentData();
        initView();
        initData();
        // The dialog is dismissed in getPreceData once all three results are in, or by any failure
        // or parse-error path.
        showLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void getIntentData() {
        missionId = getIntent().getStringExtra("missionId");
        missionLessonId = getIntent().getStringExtra("missionLessonId");
    }

    private void initView() {
        layoutData = (LinearLayout) findViewById(R.id.layoutData);
        layoutNull = (LinearLayout) findViewById(R.id.layoutNull);
        mPieChartView = (PieChartView) findViewById(R.id.pie_chart);
        mPieChartView.setMarkerLineLength(ToolKits.dip2px(this,10));
        mPieChartView.setTextSize(12);
        tvNoSign = (TextView) findViewById(R.id.tvNosign);
        tvGoing = (TextView) findViewById(R.id.tvGoing);
        tvFinish = (TextView) findViewById(R.id.tvFinish);
        mViewPager = (ViewPager) findViewById(R.id.id_stickynavlayout_viewpager);
        FragmentManager fm = getSupportFragmentManager();
        mAdapter = new FragmentPagerAdapter(fm) {
            @Override
            public int getCount() {
                return mFragment.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragment.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mTitles[position];
            }
        };
        mViewPager.setAdapter(mAdapter);
        // With exactly three pages, a limit of 3 keeps every list fragment alive while swiping.
        mViewPager.setOffscreenPageLimit(3);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The strip's first child holds one view per tab; the listener below casts each to
        // TextView to recolor it.
        final ViewGroup childAt = (ViewGroup) tabs.getChildAt(0);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected tab gets colorAccent and every other tab text_666.
                int size = childAt.getChildCount();
                for(int i = 0; i< size; i++){
                    ((TextView) childAt.getChildAt(i)).setTextColor(i == position? getResources().getColor(R.color.colorAccent):getResources().getColor(R.color.text_666));
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void initData() {
        // The three requests complete in no fixed order, which is why each result is posted and
        // collected by type instead of being applied directly.
        AdminService.getNoSignList(missionId, missionLessonId, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object objects) {
                JSONObject object = (JSONObject) objects;
                try {
                    JSONObject data = object.getJSONObject("data");
                    JSONArray array = data.getJSONArray("missionJoinRecord");
                    // Users who have not signed in have no progress, so each entry below is built
                    // with progress 0.
                    PiechartData piechartData = new PiechartData(array.length(), getResources().getColor(R.color.colorRed));
                    ArrayList<PiechartData.UserProgress> userProgresses = new ArrayList<>();
                    for(int i = 0; i< array.length(); i++){
                        JSONObject holder = array.getJSONObject(i);
                        JSONObject userData = holder.getJSONObject("user");
                        MLUser mlUser = new MLUser();
                        mlUser.setObjectId(userData.getString("objectId"));
                        mlUser.setNickname(userData.getString("nickname"));
                        mlUser.setSubAvatar(userData.getJSONObject("avatar").getString("url"));
                        // UserProgress is an inner class, so each entry is created through the
                        // PiechartData it belongs to.
                        PiechartData.UserProgress userProgres = piechartData.new UserProgress(mlUser, 0);
                        userProgresses.add(userProgres);
                    }
                    piechartData.setUserProgresses(userProgresses);
                    // The other two types are set through the constructor; this one is set
                    // afterwards, before posting.
                    piechartData.setType(1);
                    EventBus.getDefault().post(piechartData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error nothing is posted, so the map never reaches three entries
                    // and the chart is never built; only the dialog is closed.
                    cancelLoading();
                }

            }

            @Override
            public void onFail(String msg) {
                cancelLoading();
                DebugUtils.showToastShort(LearnPlanActivity.this, msg);
            }
        });

        AdminService.getGoingList(missionLessonId, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object objects) {
                JSONObject object = (JSONObject) objects;
                try {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<PiechartData. UserProgress> userProgresses = new ArrayList<>();
                    PiechartData piechartData = new PiechartData(data.length(), getResources().getColor(R.color.colorAccent), 2, userProgresses);
                    for(int i=0;i< data.length();i++){
                        JSONObject holder = data.getJSONObject(i);
                        JSONObject user = holder.getJSONObject("user");
                        MLUser mlUser = new MLUser();
                        mlUser.setObjectId(user.getString("objectId"));
                        mlUser.setNickname(user.getString("nickname"));
                        mlUser.setSubAvatar(user.getJSONObject("avatar").getString("url"));
                        // Unlike the not-signed list, these records carry their own progress
                        // value.
                        PiechartData.UserProgress userProgres = piechartData.new UserProgress(mlUser, holder.getInt("progress"));
                        userProgresses.add(userProgres);

                    }

                    EventBus.getDefault().post(piechartData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancelLoading();
                }

            }

            @Override
            public void onFail(String msg) {
                cancelLoading();
                DebugUtils.showToastShort(LearnPlanActivity.this, msg);
            }
        });

        AdminService.getFinishList(missionLessonId, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object objects) {
                JSONObject object = (JSONObject) objects;
                try {
                    JSONArray data = object.getJSONArray("data");
                    ArrayList<PiechartData.UserProgress> userProgresses = new ArrayList<>();
                    PiechartData piechartData = new PiechartData(data.length(), getResources().getColor(R.color.colorGreen), 3, userProgresses);
                    for(int i=0;i< data.length();i++){
                        JSONObject holder = data.getJSONObject(i);
                        JSONObject user = holder.getJSONObject("user");
                        MLUser mlUser = new MLUser();
                        mlUser.setObjectId(user.getString("objectId"));
                        mlUser.setNickname(user.getString("nickname"));
                        mlUser.setSubAvatar(user.getJSONObject("avatar").getString("url"));
                        PiechartData.UserProgress userProgres = piechartData.new UserProgress(mlUser,holder.getInt("progress"));
                        userProgresses.add(userProgres);
                    }
                    EventBus.getDefault().post(piechartData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancelLoading();
                }

            }

            @Override
            public void onFail(String msg) {
                cancelLoading();
                DebugUtils.showToastShort(LearnPlanActivity.this, msg);
            }
        });
    }

    /**
     * Sets one state's label and appends its slice and page; count is the total of all three
     * states. Example: counts 3, 5 and 2 give count 10, label "未签到(3/10)" and slice text
     * (int)(3*100f/10+0.5) = 30%; for 1 of 3 it is (int)33.83 = 33%. With count 0 the float
     * division yields NaN, which casts to 0, so the text reads "0%".
     */
    private void setPiechartData(PiechartData piechartData, int count){
        switch (piechartData.getType()){
            case 1:
                tvNoSign.setText(String.format("未签到(%d/%d)", piechartData.getCount(), count));
                break;
            case 2:
                tvGoing.setText(String.format("进行中(%d/%d)", piechartData.getCount(), count));
                break;
            case 3:
                tvFinish.setText(String.format("已完成(%d/%d)", piechartData.getCount(), count));
                break;
        }

        PieChartView.PieceDataHolder noSignData = new PieChartView.PieceDataHolder(piechartData.getCount(), piechartData.getColor(), (int) (piechartData.getCount()*100f/count+0.5)+"%");
        // Pages are appended in call order, so the tab titles line up only if the call order is
        // kept.
        mFragment.add(PiechartUserListFragment.newInstance(piechartData, count));
        mPieceDataHolders.add(noSignData);
    }

    /**
     * Retrying posts the same event getMsg handles, so a retry reshows the loading dialog and
     * repeats the whole request.
     */
    private void reNotify(String userId){
        // 292: remind a user who has not signed in
        MsgPiechart msgPiechart = new MsgPiechart(292);
        msgPiechart.setUserId(userId);
        EventBus.getDefault().post(msgPiechart);
    }

    /**
     * MAIN delivery runs this on the UI thread, since it touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getPreceData(PiechartData pieChartData){
        piechartDataHashMap.put(pieChartData.getType(), pieChartData);
        // Results arriving earlier are only stored; the build below runs once, on the third
        // distinct type.
        if(piechartDataHashMap.size()<3){
            return;
        }else{
            cancelLoading();
        }

        PiechartData noSignData = piechartDataHashMap.get(1);
        PiechartData goingData = piechartDataHashMap.get(2);
        PiechartData finishData = piechartDataHashMap.get(3);
        // Example: 3 not signed, 5 going and 2 finished give a total of 10, the denominator of
        // every label and percentage.
        int count =noSignData.getCount()+ finishData.getCount()+ goingData.getCount();
        // The empty-state layout is shown, but the three setPiechartData calls below still run,
        // building zero-size slices and empty pages.
        if(count==0){
            layoutData.setVisibility(View.GONE);
            layoutNull.setVisibility(View.VISIBLE);
            ImageView imgNull = (ImageView) layoutNull.findViewById(R.id.imgNull);
            TextView tvNull = (TextView) layoutNull.findViewById(R.id.tvNull);
            imgNull.setImageResource(R.drawable.icon_null_piechart);
            tvNull.setText("没有任何数据");
        }
        setPiechartData(noSignData, count);

        setPiechartData(goingData, count);

        setPiechartData(finishData, count);

        // Called only after all three slices are added, so the chart always receives them
        // together.
        mPieChartView.setData(mPieceDataHolders);

        // The strip is bound only after the pages exist, so it reads all three titles from the
        // adapter.
        tabs.setViewPager(mViewPager);

        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMsg(final MsgPiechart msgPiechart){
        // Only action 292 is handled; any other action is ignored.
        switch (msgPiechart.getAction()){
            case 292:
                showLoadingDialog();
                AdminService.notifyNoSign(missionId, missionLessonId, msgPiechart.getUserId(), new BaseService.ServiceListener() {
                    @Override
                    public void onSucceed(Object objects) {
                        cancelLoading();
                        DebugUtils.showToastShort(LearnPlanActivity.this, "提醒成功");
                        // The log line records the ids sent with the successful reminder.
                        DebugUtils.printLogE("提醒成功\n missionId:"+missionId+"\nmissionLessonId:"+missionLessonId+"\nuserid"+msgPiechart.getUserId());
                    }

                    @Override
                    public void onFail(String msg) {
                        cancelLoading();
                        // The retry action reuses the same user id through reNotify, which routes
                        // back into this handler.
                        Snackbar.make(mViewPager, "提醒失败:"+msg, Snackbar.LENGTH_SHORT).setAction("重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reNotify(msgPiechart.getUserId());
                            }
                        }).show();

                    }
                });
                break;
        }
    }



}
