/*
 * Shows the user's mission history as a timeline. Join records from
 * MissionService.getMissionQuery(44444), newest update first, become a flat list of missions, and
 * a header row whose name is a formatted date goes before the first mission of each day. initView
 * connects the RecyclerView to mDatas and starts the first load after layout; pull-to-refresh runs
 * initData again. The line image and the empty layout are shown in turn, depending on whether any
 * records came back.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.MissionLocusRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.service.MissionService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Description：任务足迹
 */
public class MissionLocusActivity extends BaseActivity {
    private RecyclerView mMissionRV;
    private LinearLayout layoutNull; // 空布局
    private MissionLocusRVAdapter mAdapter;
    /**
     * Mixed list: date-header Mission objects with only a name set, and real missions whose end
     * time holds their record's update time.
     */
    private ArrayList<Mission> mDatas = new ArrayList<>();
    private MyColorSwipeRefreshLayout mSwipeRefreshLayout; // 下拉刷新布局
    private ImageView imgLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_locus);
        initView();
    }

    private void initView() {
        HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.header);
        mMissionRV = (RecyclerView) findViewById(R.id.rvMission);
        layoutNull = (LinearLayout) findViewById(R.id.layoutNull);
        imgLine = (ImageView) findViewById(R.id.imgLine);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mMissionRV.setLayoutManager(linearLayoutManager);
        mAdapter = new MissionLocusRVAdapter(mDatas);
        mMissionRV.setAdapter(mAdapter);
        mSwipeRefreshLayout = (MyColorSwipeRefreshLayout) findViewById(R.id.srl);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initData();
            }
        });
        // Runs the first load once, after the first layout pass, with the spinner shown.
        mSwipeRefreshLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mSwipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mSwipeRefreshLayout.setRefreshing(true);
                        initData();
                    }
                });
    }

    private void initData() {
        AVQuery<MissionJoinRecord> joinQuery = MissionService.getMissionQuery(44444);
        joinQuery.include("belongToMission.user");
        joinQuery.include("belongToMission.company");
        joinQuery.orderByDescending("updatedAt");
        joinQuery.findInBackground(new FindCallback<MissionJoinRecord>() {
            @Override
            public void done(List<MissionJoinRecord> list, AVException e) {
                // A null list is handled like an error: a toast is shown and the existing rows are
                // kept.
                if (e == null && list != null) {
                    ArrayList<String> ids = new ArrayList<>();
                    ArrayList<Date> dates = new ArrayList<>();
                    ArrayList<Mission> missions = new ArrayList<>();
                    // Three parallel lists; index j in each refers to the same record.
                    for (MissionJoinRecord missionJoinRecord : list) {
                        ids.add(missionJoinRecord.getMission().getObjectId());
                        dates.add(missionJoinRecord.getUpdatedAt());
                        missions.add(missionJoinRecord.getMission());
                    }
                    if (missions.size() > 0) {
                        layoutNull.setVisibility(View.GONE);
                        imgLine.setVisibility(View.VISIBLE);
                        // A non-empty result replaces the rows; an empty result clears them and
                        // shows the empty layout.
                        mDatas.clear();
                        String dateStr;
                        String lastDateStr = "";
                        // Records sorted by update time arrive with the same day next to each
                        // other. For example, updates on days A, A, B give: header A, m1, m2,
                        // header B, m3.
                        for (int j = 0; j < list.size(); j++) {
                            dateStr = ToolKits.showTime(dates.get(j), "yyyy年M月dd日");
                            if (j == 0 || !dateStr.equals(lastDateStr)) {
                                lastDateStr = ToolKits.showTime(dates.get(j), "yyyy年M月dd日");
                                Mission mission = new Mission();
                                mission.setName(lastDateStr);
                                mDatas.add(mission);
                            }
                            Mission mission = missions.get(j);
                            // The mission's end time is overwritten with the record's update time,
                            // so each row carries the time the record was last updated.
                            mission.setEndTime(dates.get(j));
                            mDatas.add(mission);
                            lastDateStr = dateStr;
                        }
                        mAdapter.notifyDataSetChanged();
                        DebugUtils.printLogE("课程轨迹完成：" + mDatas.size());
                    } else {
                        mDatas.clear();
                        mAdapter.notifyDataSetChanged();
                        layoutNull.setVisibility(View.VISIBLE);
                        imgLine.setVisibility(View.GONE);
                    }
                    // The spinner is stopped after both the non-empty and the empty outcome.
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    showNetExceptionToast();
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }
        });
    }
}
