/*
 * Shows a leaderboard as a ViewPager of RankFragment pages with three tab labels above it. Pages
 * are created with arguments 0, 1 and 2, but page 1, the score page, exists only when
 * MLCache.getMyCompany() is non-null; without it the thanks page moves to index 1 and the score
 * label is hidden. The "isSelectedFlag" intent extra picks the starting page. onClick and
 * onPageSelected keep the selected label and the current page in step.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.fragment.RankFragment;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_rank)
public class Rank extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.rankHeader)
    private HeaderLayout header;

    @ViewInject(R.id.tvScore)
    private TextView tvScore;

    @ViewInject(R.id.tvExperience)
    private TextView tvExperience;

    @ViewInject(R.id.tvThank)
    private TextView tvThank;

    @ViewInject(R.id.linRank)
    private LinearLayout linRank;

    @ViewInject(R.id.viewPager)
    private ViewPager mViewPager;

    /**
     * A tab code, not a page index: 0 is experience, 1 is score and 2 is thanks.
     */
    private int isSelectedFlag = 0;
    private List<Fragment> mFragment = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.inject(this);

        initView();
    }

    private void initView() {
        isSelectedFlag = getIntent().getIntExtra("isSelectedFlag", 0);
        header.setMiddleText("排行榜");
        tvExperience.setOnClickListener(this);
        tvScore.setOnClickListener(this);
        tvThank.setOnClickListener(this);

        // Pages are built in order: experience, score if a company exists, then thanks. Page
        // indices therefore depend on the company check.
        mFragment.add(RankFragment.newInstance(0));
        if (MLCache.getMyCompany() != null) {
            tvScore.setVisibility(View.VISIBLE);
            mFragment.add(RankFragment.newInstance(1));
            mViewPager.setOffscreenPageLimit(3);
        } else {
            tvScore.setVisibility(View.GONE);
            // With the score label gone, the weight sum of 2 lets the two remaining labels share
            // the row.
            linRank.setWeightSum(2);
            mViewPager.setOffscreenPageLimit(2);
        }
        mFragment.add(RankFragment.newInstance(2));

        FragmentManager fm = getSupportFragmentManager();
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(fm) {
            @Override
            public int getCount() {
                return mFragment.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragment.get(position);
            }
        };

        mViewPager.setAdapter(adapter);
        if (isSelectedFlag != 0) {
            // Flag 1 opens the score page when it exists. ViewPager clamps an index past the end
            // to the last page, so any other non-zero flag opens the thanks page.
            if (isSelectedFlag == 1 && MLCache.getMyCompany() != null) {
                mViewPager.setCurrentItem(1);
            } else {
                mViewPager.setCurrentItem(mFragment.size());
            }
        } else {
            mViewPager.setCurrentItem(0);
        }

        // Registered after the initial setCurrentItem, so that first page change does not reach
        // this listener.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps a page index back to its label. Index 1 is the score page only when a
                // company exists; otherwise it is the thanks page.
                switch (position) {
                    case 0:
                        setExperienceSelected();
                        break;
                    case 1:
                        if (MLCache.getMyCompany() != null) {
                            setScoreSelected();
                        } else {
                            setThankSelected();
                        }
                        break;
                    case 2:
                        setThankSelected();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Sets the initial label from the flag directly, because the listener above was not yet
        // registered when the starting page was chosen.
        switch (isSelectedFlag){
            case 0:
                setExperienceSelected();
                break;
            case 1:
                setScoreSelected();
                break;
            case 2:
                setThankSelected();
                break;
        }

    }

    /**
     * Each of the three selectors marks one label selected and clears the other two, so exactly
     * one label shows as selected.
     */
    public void setExperienceSelected() {
        tvExperience.setSelected(true);
        tvScore.setSelected(false);
        tvThank.setSelected(false);
    }

    public void setScoreSelected() {
        tvScore.setSelected(true);
        tvExperience.setSelected(false);
        tvThank.setSelected(false);
    }

    public void setThankSelected() {
        tvThank.setSelected(true);
        tvExperience.setSelected(false);
        tvScore.setSelected(false);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvScore:
                isSelectedFlag = 1;
                setScoreSelected();
                // The score label is visible only when a company exists, and then the score page
                // is at index 1.
                mViewPager.setCurrentItem(1);
                break;
            case R.id.tvExperience:
                isSelectedFlag = 0;
                setExperienceSelected();
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tvThank:
                isSelectedFlag = 2;
                setThankSelected();
                // The thanks page sits at index 2 when the score page exists and at index 1
                // otherwise.
                if (MLCache.getMyCompany() != null) {
                    mViewPager.setCurrentItem(2);
                } else {
                    mViewPager.setCurrentItem(1);
                }
                break;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

    }
}
