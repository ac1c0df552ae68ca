/*
 * Shows the company's training statistics: three counters for a chosen period and two pie charts
 * for the mission participation and finish rates, read from the data object of AdminService
 * responses. setData selects the month tab and issues both requests. After that, the month,
 * quarter and year tabs re-request only the counters, while the charts load once. Both requests
 * need the cached company and show a toast instead when there is none.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.custom.PieChartView;
import com.bravofen.model.Company;
import com.bravofen.service.AdminService;
import com.bravofen.service.BaseService;
import com.bravofen.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainManageActivity extends BaseActivity implements View.OnClickListener {
    private PieChartView pa;
    private PieChartView pb;
    private TextView tvA;
    private TextView tvB;

    /**
     * Shared by both charts: it is filled for the participation chart, then cleared and refilled
     * for the finish chart.
     */
    private List<PieChartView.PieceDataHolder> mPieceDataHolders = new ArrayList<>();
    private RelativeLayout layoutGoTrain;
    private TextView tvJoinAverage;
    private TextView tvJoinCount;
    private TextView tvMissionCount;
    private TextView tvMonth;
    private TextView tvQuarter;
    private TextView tvYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_manage);
        initView();
        setData();
    }

    private void setData() {
        // Month is the default tab, matching the period 0 sent just after.
        tvMonth.setSelected(true);
        setTrainData(0);
        setMissionData();
    }

    /**
     * selectType is the period code passed from onClick: 0 for month, 1 for quarter and 2 for
     * year.
     */
    private void setTrainData(int selectType) {
        Company company = MLCache.getMyCompany();
        if (company == null) {
            DebugUtils.showToastShort(this, "当前没有公司，加载失败");
        } else {
            AdminService.getTrain(company.getObjectId(), selectType, 0, 0, 0, new BaseService.ServiceListener() {
                @Override
                public void onSucceed(Object objects) {
                    // A missing or non-numeric key throws JSONException, which is only logged.
                    // cancelLoading in finally closes the dialog either way.
                    try {
                        JSONObject jsonObject = (JSONObject) objects;

                        JSONObject dataJson = jsonObject.getJSONObject("data");

                        // The counters are set in order, so if a later key throws, the earlier
                        // labels keep their new values.
                        tvMissionCount.setText(dataJson.getInt("finishMissionCount") + "");
                        tvJoinCount.setText(dataJson.getInt("joinMemberCount") + " ");
                        tvJoinAverage.setText(dataJson.getInt("averageCount") + " ");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        cancelLoading();
                    }
                }

                @Override
                public void onFail(String msg) {
                    cancelLoading();
                    DebugUtils.showToastShort(TrainManageActivity.this, msg);
                }
            });
        }
    }

    private void setMissionData() {
        Company company = MLCache.getMyCompany();
        if (company == null) {
            DebugUtils.showToastShort(this, "当前没有公司，加载失败");
        } else {
            // The dialog is opened only here, before the statistics request.
            showLoadingDialog();
            AdminService.getMissionStatistics(company.getObjectId(), new BaseService.ServiceListener() {
                @Override
                public void onSucceed(Object objects) {
                    try {
                        JSONObject jsonObject = (JSONObject) objects;
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        double participationRate = dataJson.getDouble("participationRate");
                        // Rates arrive as fractions and are truncated to whole percents. For
                        // example, 0.375 becomes 37, drawn as slices of 37 and 63 and labelled
                        // 37%.
                        int participation = (int) (participationRate * 100);
                        PieChartView.PieceDataHolder pieceDataHolderA1 = new PieChartView.PieceDataHolder(participation, getResources().getColor(R.color.colorAccent), "");
                        // The gray slice is the remainder, so the two slices sum to 100.
                        PieChartView.PieceDataHolder pieceDataHolderA2 = new PieChartView.PieceDataHolder(100 - participation, getResources().getColor(R.color.signGray), "");
                        mPieceDataHolders.add(pieceDataHolderA1);
                        mPieceDataHolders.add(pieceDataHolderA2);
                        // A marker length of 0 draws no marker lines. The slice labels are empty,
                        // and the percentage is shown in tvA instead.
                        pa.setMarkerLineLength(0);
                        pa.setData(mPieceDataHolders);
                        tvA.setText(participation + "%");

                        double finishRate = dataJson.getDouble("finishRate");
                        int finish = (int) (finishRate * 100);
                        PieChartView.PieceDataHolder pieceDataHolderB1 = new PieChartView.PieceDataHolder(finish, getResources().getColor(R.color.colorAccent), "");
                        PieChartView.PieceDataHolder pieceDataHolderB2 = new PieChartView.PieceDataHolder(100 - finish, getResources().getColor(R.color.signGray), "");
                        // The list is cleared before the finish slices are added, so it then holds
                        // only the two finish pieces.
                        mPieceDataHolders.clear();
                        mPieceDataHolders.add(pieceDataHolderB1);
                        mPieceDataHolders.add(pieceDataHolderB2);
                        pb.setMarkerLineLength(0);
                        pb.setData(mPieceDataHolders);
                        tvB.setText(finish + "%");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        cancelLoading();
                    }
                }

                @Override
                public void onFail(String msg) {
                    // A failure here only closes the dialog; unlike the counters, it shows no
                    // toast.
                    cancelLoading();
                }
            });
        }
    }

    private void initView() {
        layoutGoTrain = (RelativeLayout) findViewById(R.id.layoutGoTrain);

        tvJoinAverage = (TextView) findViewById(R.id.tvJoinAverage);
        tvJoinCount = (TextView) findViewById(R.id.tvJoinCount);
        tvMissionCount = (TextView) findViewById(R.id.tvMissionCount);
        tvMonth = (TextView) findViewById(R.id.tvMonth);
        tvQuarter = (TextView) findViewById(R.id.tvQuarter);
        tvYear = (TextView) findViewById(R.id.tvYear);

        tvMonth.setOnClickListener(this);
        tvQuarter.setOnClickListener(this);
        tvYear.setOnClickListener(this);

        pa = (PieChartView) findViewById(R.id.pcvA);
        pb = (PieChartView) findViewById(R.id.pcvB);
        layoutGoTrain.setOnClickListener(this);

        tvA = (TextView) findViewById(R.id.tvA);
        tvB = (TextView) findViewById(R.id.tvB);
    }

    @Override
    public void onClick(View v) {
        // Each tab click keeps exactly one of the three tabs selected and reloads the counters for
        // that period. The pie charts are not refreshed.
        switch (v.getId()) {
            case R.id.tvMonth:
                tvMonth.setSelected(true);
                tvQuarter.setSelected(false);
                tvYear.setSelected(false);
                setTrainData(0);
                break;
            case R.id.tvQuarter:
                tvMonth.setSelected(false);
                tvQuarter.setSelected(true);
                tvYear.setSelected(false);
                setTrainData(1);
                break;
            case R.id.tvYear:
                tvMonth.setSelected(false);
                tvQuarter.setSelected(false);
                tvYear.setSelected(true);
                setTrainData(2);
                break;
            case R.id.layoutGoTrain:
                // Opens the list of missions that have already ended.
                startActivity(new Intent(this, TrainDetailActivity.class));
                break;
            default:
                break;
        }
    }
}
