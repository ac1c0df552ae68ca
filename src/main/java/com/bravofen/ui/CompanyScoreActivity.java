/*
 * Shows the current user's company score together with the active rewards (CompanyPrice rows) of
 * the user's company, and reloads both on pull-to-refresh. initData shows the locally held score
 * at once and then calls getCompanyPrice. getCompanyPrice starts two independent background calls:
 * one refreshes the score field from the server, the other fetches rewards with status 1. The
 * reward list is created once and shared with the adapter by reference, so results are copied into
 * it in place before notifying. If MLCache reports no company, a "not in a company" message
 * replaces the score section instead.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.RefreshCallback;
import com.bravofen.R;
import com.bravofen.adapter.CompanyRewardAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyPrice;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

public class CompanyScoreActivity extends BaseActivity {
    private LinearLayout linScore, linNotCompany, layoutNull;
    private RecyclerView rvReward;
    private CompanyRewardAdapter companyRewardAdapter;
    /**
     * Owned by this activity and handed to the adapter in initView; it must be cleared and
     * refilled rather than reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<CompanyPrice> companyPriceList = new ArrayList<>();
    private MyColorSwipeRefreshLayout swipeRefreshLayout;
    private ScrollView scrollView;
    private TextView tvScoreRecored, tvScore, tvNull;
    private HeaderLayout header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_score);
        initView();
        initData();
    }

    private void initView() {
        header = (HeaderLayout) findViewById(R.id.header);
        rvReward = (RecyclerView) findViewById(R.id.recycleView);
        tvScoreRecored = (TextView) findViewById(R.id.tvScoreRecored);
        tvScore = (TextView) findViewById(R.id.tvScore);
        tvNull = (TextView) findViewById(R.id.tvNul);

        layoutNull = (LinearLayout) findViewById(R.id.layoutNull);
        linNotCompany = (LinearLayout) findViewById(R.id.linNotCompany);
        linScore = (LinearLayout) findViewById(R.id.linScore);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CompanyScoreActivity.this);
        rvReward.setLayoutManager(linearLayoutManager);
        // Nested scrolling is turned off on the reward list.
        rvReward.setNestedScrollingEnabled(false);

        companyRewardAdapter = new CompanyRewardAdapter(CompanyScoreActivity.this, companyPriceList);
        rvReward.setAdapter(companyRewardAdapter);

        tvScoreRecored.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentBalanceRecord = new Intent(CompanyScoreActivity.this, IncomeRecord.class);
                // Both buttons open IncomeRecord: the score-record text passes type 2, while the
                // header's right button passes type 3.
                intentBalanceRecord.putExtra("type", 2);
                startActivity(intentBalanceRecord);
            }
        });

        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(CompanyScoreActivity.this, IncomeRecord.class);
                intent.putExtra("type", 3);
                startActivity(intent);
            }
        });

        swipeRefreshLayout = (MyColorSwipeRefreshLayout) findViewById(R.id.swl);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull repeats the full initData path, including the company check and both
                // server calls.
                initData();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }

    private void initData() {
        // The spinner is turned off either in the no-company branch below or in the reward query
        // callback, whichever path is taken.
        swipeRefreshLayout.setRefreshing(true);
        linScore.setVisibility(View.GONE);
        // getCompanyPrice reads UserService.getCurrentUser().getCompany(), not MLCache, so it
        // relies on both reporting the company.
        if (MLCache.getMyCompany() != null) {
            int currentExperience = UserService.getCurrentUser().getCompanyScore();
            // Shows the score already held locally so the number appears immediately;
            // getCompanyPrice later overwrites it with the refreshed value.
            tvScore.setText(currentExperience + "");
            getCompanyPrice();
            // Made visible before either background call returns, so the score shows while the
            // rewards are still loading.
            linScore.setVisibility(View.VISIBLE);
        } else {
            tvNull.setText("你还没加入公司哦～");
            linNotCompany.setVisibility(View.VISIBLE);
            tvNull.setVisibility(View.VISIBLE);
            linScore.setVisibility(View.GONE);

            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void getCompanyPrice() {
        // Refreshes only the COMPANY_SCORE field. The callback ignores e and redisplays the
        // locally held score either way.
        UserService.getCurrentUser().refreshInBackground(MLUser.COMPANY_SCORE, new RefreshCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                int currentExperience = UserService.getCurrentUser().getCompanyScore();
                tvScore.setText(currentExperience + "");
            }
        });
        Company company = new Company();
        company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());

        AVQuery<CompanyPrice> query = new AVQuery<>("CompanyPrice");
        // Only rewards with status 1 that point at the user's company are fetched.
        query.whereEqualTo(CompanyPrice.STATUS, 1);
        query.whereEqualTo(CompanyPrice.BELONG_TO_COMPANY, company);
        query.findInBackground(new FindCallback<CompanyPrice>() {
            @Override
            public void done(List<CompanyPrice> list, AVException e) {
                // Stops the spinner on both success and failure; the score refresh above never
                // touches it.
                swipeRefreshLayout.setRefreshing(false);
                if (e == null) {
                    // An empty result clears earlier items from the list and shows layoutNull.
                    if (list.size() > 0) {
                        layoutNull.setVisibility(View.GONE);
                        companyPriceList.clear();
                        companyPriceList.addAll(list);
                        companyRewardAdapter.notifyDataSetChanged();
                        // Returns the page to the top once the new rewards are in place.
                        scrollView.scrollTo(0, 0);
                    } else {
                        companyPriceList.clear();
                        companyRewardAdapter.notifyDataSetChanged();
                        layoutNull.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On failure the list keeps its previous items and layoutNull keeps its
                    // previous visibility.
                    ToolKits.toast(CompanyScoreActivity.this, "网络错误");
                    DebugUtils.printLogE("error:" + e.getMessage());
                }
            }
        });
    }
}
