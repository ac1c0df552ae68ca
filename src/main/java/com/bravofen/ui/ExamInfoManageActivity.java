/*
 * Shows exam statistics for a MissionLesson delivered by a sticky MsgExamManage event: the pass
 * count, the pass rate and the average score. It then fetches exam records through AdminService
 * and splits them by score into pass and fail lists, shown in two PiechartUserListFragment tabs.
 * onCreate builds the views and an adapter backed by the still-empty mFragment before registering.
 * The sticky event then calls setData, and the setData callback fills mFragment, attaches the tab
 * strip and notifies the adapter.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.fragment.PiechartUserListFragment;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.message.MsgExamManage;
import com.bravofen.service.AdminService;
import com.bravofen.service.BaseService;
import com.bravofen.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 学习管理-学习任务界面
 */
public class ExamInfoManageActivity extends BaseActivity {

    /**
     * Set only by the 291 branch of getExam, before setData reads it.
     */
    private MissionLesson missionLesson;

    // 第一个layout
    private RelativeLayout layoutExamInfo;

    // 第二个layout
    private LinearLayout layoutExam;
    private RelativeLayout LayoutExamAverage;
    private TextView tvExamAverage;
    private TextView tvExamPassRisk;
    private RelativeLayout layoutExamPass;
    private TextView tvExamPassCount;

    // 第三个layOut
    private TextView tvTag;
    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;

    private FragmentPagerAdapter adapter;

    /**
     * Records scoring 60 or more go here and the rest into failRecords, each passed to its own
     * fragment.
     */
    private ArrayList<ExamRecord> passRecords = new ArrayList<>();
    private ArrayList<ExamRecord> failRecords = new ArrayList<>();

    /**
     * Backs the adapter; it stays empty until the AdminService callback, so the pager shows no
     * pages before then.
     */
    private List<Fragment> mFragment = new ArrayList<>();
    /**
     * Indexed by page position; index 0 is the pass list and index 1 the fail list, matching the
     * order fragments are added.
     */
    private String[] mTitles = {"通过考试", "未通过"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_info_manage);
        initView();
        // Registered after initView because the sticky event is handled inside register and calls
        // setData, which uses the views.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        layoutExamInfo = (RelativeLayout) findViewById(R.id.layoutExamInfo);
        layoutExam = (LinearLayout) findViewById(R.id.layoutExam);
        LayoutExamAverage = (RelativeLayout) findViewById(R.id.LayoutExamAverage);
        tvExamAverage = (TextView) findViewById(R.id.tvExamAverage);
        tvExamPassRisk = (TextView) findViewById(R.id.tvExamPassRisk);
        layoutExamPass = (RelativeLayout) findViewById(R.id.layoutExamPass);
        tvExamPassCount = (TextView) findViewById(R.id.tvExamPassCount);
        tvTag = (TextView) findViewById(R.id.tvTag);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);


        FragmentManager fm = getSupportFragmentManager();
        // The adapter reads mFragment at call time, so getCount is 0 until the fetched fragments
        // are added and notifyDataSetChanged runs.
        adapter = new FragmentPagerAdapter(fm) {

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
        viewPager.setAdapter(adapter);
        // The tab strip's first child holds the tab views; onPageSelected recolors them by index.
        final ViewGroup childAt = (ViewGroup) tabs.getChildAt(0);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected tab gets colorAccent and every other tab text_666; each child is
                // cast to TextView.
                int count = childAt.getChildCount();
                for (int i = 0; i < count; i++) {
                    TextView v = (TextView) childAt.getChildAt(i);
                    v.setTextColor(i == position ? getResources().getColor(R.color.colorAccent) :
                            getResources().getColor(R.color.text_666));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getExam(MsgExamManage msgExamManage) {
        switch (msgExamManage.getAction()) {
            case 291:
                // Removed once consumed so the same lesson is not delivered again on a later
                // registration.
                EventBus.getDefault().removeStickyEvent(msgExamManage);
                DebugUtils.printLogE("收到学习管理");
                missionLesson = msgExamManage.getMissionLesson();
                // The dialog is dismissed in both the success and failure callbacks of the fetch
                // in setData.
                showLoadingDialog();
                setData();
                break;
            default:
                break;
        }
    }

    private void setData() {
        tvExamPassCount.setText(missionLesson.getPassedNum() + "");
        if (missionLesson.getExamJoinNum() == 0) { // 还没有用户做试题 不能除0 数据都是为0
            tvExamPassRisk.setText("0%");
            tvExamAverage.setText("0");
        } else {
            // Multiplying by 100.0 forces floating-point division, and the cast truncates it, e.g.
            // 7 passed of 9 joined gives 77.77, shown as "77%".
            tvExamPassRisk.setText((int) (100.0 * missionLesson.getPassedNum() /
                    missionLesson.getExamJoinNum()) + "%");
            tvExamAverage.setText(missionLesson.getTotalScore() / missionLesson.getExamJoinNum() + "");
        }

        AdminService.getExamUsers(missionLesson, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object obj) {
                List<ExamRecord> list = (List<ExamRecord>) obj;
                for (ExamRecord r:list) {
                    // A score of exactly 60 counts as a pass.
                    if (r.getScore()>=60) {
                        passRecords.add(r);
                    } else {
                        failRecords.add(r);
                    }
                }
                // Added in the same order as mTitles, so tab 0 lists passing records.
                mFragment.add(PiechartUserListFragment.newInstance(true, passRecords));
                mFragment.add(PiechartUserListFragment.newInstance(false, failRecords));
                // 设置数据
                tabs.setViewPager(viewPager);
                adapter.notifyDataSetChanged();
                cancelLoading();
            }

            @Override
            public void onFail(String msg) {
                showNetExceptionToast();
                cancelLoading();
            }
        });
    }
}
