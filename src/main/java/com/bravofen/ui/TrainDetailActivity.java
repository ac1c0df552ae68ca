/*
 * Lists the current company's missions whose endTime has already passed. initView gives the
 * RecyclerView a vertical LinearLayoutManager, then setData queries the Mission class with the
 * user and company pointers included and hands the results to a TrainMissionRVAdapter.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.TrainMissionRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.model.Mission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrainDetailActivity extends BaseActivity {
    private RecyclerView rvMission;

    private ArrayList<Mission> missions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_detail);
        initView();
        setData();
    }

    /**
     * The loading dialog is closed whether or not the query fails. On failure no adapter is set.
     */
    private void setData() {
        showLoadingDialog();
        AVQuery<Mission> missionAVQuery = new AVQuery<>("Mission");
        missionAVQuery.whereEqualTo("company", MLCache.getMyCompany());
        // Comparing against the current time keeps only missions that ended before this moment.
        missionAVQuery.whereLessThan("endTime", new Date());
        missionAVQuery.include("user");
        missionAVQuery.include("company");
        missionAVQuery.findInBackground(new FindCallback<Mission>() {
            @Override
            public void done(List<Mission> list, AVException e) {
                if(e == null){
                    // Results are appended to the field list, and a new adapter is built over that
                    // same list.
                    missions.addAll(list);
                    TrainMissionRVAdapter trainMissionRVAdapter = new TrainMissionRVAdapter(missions);
                    rvMission.setAdapter(trainMissionRVAdapter);
                }
                cancelLoading();
            }
        });
    }

    private void initView() {
        rvMission = (RecyclerView)findViewById(R.id.rvMission);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TrainDetailActivity.this);
        rvMission.setLayoutManager(linearLayoutManager);
    }
}
