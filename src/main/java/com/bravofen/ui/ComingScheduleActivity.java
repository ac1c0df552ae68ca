/*
 * Shows a pull-to-refresh list of upcoming mission lessons, grouped under header rows that share
 * an end time. On the first layout and on each pull, initData picks the missions to show. For
 * identity value 0 it takes them from the join records in TaskFragment.mDatas; otherwise, for
 * admins only, it queries the company's missions that start after now. getLessonListData then
 * loads those missions' lessons, flattens them with headers into mDatas, and for non-admins also
 * loads the current user's sign records. The adapter is built once over mDatas and both maps, so
 * each refresh clears and refills these same collections and then calls notifyDataSetChanged.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.TaskLessonRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLContext;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.fragment.TaskFragment;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.service.UserService;
import com.bravofen.util.DateUtils;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ComingScheduleActivity extends BaseActivity{

    private RecyclerView mMissionRV;
    private TaskLessonRVAdapter mAdapter;
    /**
     * Flat list shared with the adapter, holding both header entries (bare MissionLesson objects
     * with only a time string) and real lessons; it is never reassigned, so the adapter keeps
     * seeing every refill.
     */
    private ArrayList<MissionLesson> mDatas = new ArrayList<>();
    private MyColorSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Sign records keyed by MissionLesson objectId; filled only for non-admin users after the
     * lesson query succeeds.
     */
    private HashMap<String, MissionLessonSign> lessonSignHashMap = new HashMap<>();
    /**
     * Join records keyed by Mission objectId; filled only in the identity-0 branch of initData.
     */
    private HashMap<String, MissionJoinRecord> missionJoinRecordHashMap = new HashMap<>();
    private LinearLayout linLessonNull;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coming_schedule);
        initView();
    }

    private void initView(){
        mMissionRV = (RecyclerView)findViewById(R
                                                    .id.rvMission);
        linLessonNull = (LinearLayout)findViewById(R.id.linLessonNull);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mMissionRV.setLayoutManager(linearLayoutManager);
        // The adapter holds these exact collection references, which is why the rest of the code
        // clears and refills them rather than replacing them.
        mAdapter = new TaskLessonRVAdapter(this,mDatas,lessonSignHashMap,missionJoinRecordHashMap,true);
        mMissionRV.setAdapter(mAdapter);

        mSwipeRefreshLayout = (MyColorSwipeRefreshLayout)findViewById(R.id.srl);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                initData();
            }
        });
        // Runs once after the first layout pass to show the spinner and start the initial load;
        // the listener removes itself first so later layouts do not trigger reloads.
        ViewTreeObserver vto = mSwipeRefreshLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSwipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mSwipeRefreshLayout.setRefreshing(true);
                initData();
            }
        });
    }

    private void initData(){
        // Emptying the list and notifying at once drops the old rows while the queries run; the
        // error paths rely on this and leave the list empty.
        mDatas.clear();
        mAdapter.notifyDataSetChanged();
        if(MLContext.getIdentify() == 0){
            missionJoinRecordHashMap.clear();
            lessonSignHashMap.clear();
            mSwipeRefreshLayout.setRefreshing(true);
            // With no join records there is nothing to query, so the empty view is shown and the
            // spinner stops here.
            if(TaskFragment.mDatas.size()>0) {
                ArrayList<Mission> missions = new ArrayList<>();
                for(MissionJoinRecord missionJoinRecord:TaskFragment.mDatas) {
                    // Records with no mission are skipped; if two records share a mission, the map
                    // keeps the later one while both missions go to the query list.
                    if(missionJoinRecord!=null&&missionJoinRecord.getMission()!=null) {
                        missions.add(missionJoinRecord.getMission());
                        missionJoinRecordHashMap.put(missionJoinRecord.getMission()
                                                          .getObjectId(), missionJoinRecord);
                    }
                }
                DebugUtils.printLogE("missionJoinRecordHashMap size:"+missionJoinRecordHashMap.size());
                linLessonNull.setVisibility(View.GONE);
                getLessonListData(missions);
            }else{
                linLessonNull.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }else{
            // Non-admin users with an identity other than 0 load nothing; the list stays empty
            // after the clear above.
            if(UserService.isAdmin()) {
                Company company = new Company();
                company.setObjectId(UserService.getCurrentUser()
                                            .getCompany()
                                            .getObjectId());
                AVQuery<Mission> query = new AVQuery<>("Mission");
                query.whereEqualTo("company", company);
                // Only missions whose startTime is strictly after now; the lesson query re-sorts
                // by endTime, so this ordering does not reach the screen.
                query.whereGreaterThan("startTime", new Date());
                query.orderByDescending("startTime");
                query.findInBackground(new FindCallback<Mission>() {
                    @Override public void done(List<Mission> list, AVException e) {
                        // The spinner is turned off here and stays off while the lesson query that
                        // follows runs.
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (e == null) {
                            mDatas.clear();
                            if (list.size() > 0) {
                                ArrayList<Mission> missions = new ArrayList<Mission>();
                                missions.addAll(list);
                                mMissionRV.setVisibility(View.VISIBLE);
                                linLessonNull.setVisibility(View.GONE);
                                getLessonListData(missions);
                            } else {
                                mMissionRV.setVisibility(View.GONE);
                                linLessonNull.setVisibility(View.VISIBLE);
                                mAdapter.notifyDataSetChanged();
                            }


                        } else {
                            ToolKits.toast(ComingScheduleActivity.this, "网络错误");
                        }
                    }
                });
            }else{
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Queries the lessons of the given missions and rebuilds mDatas with a header before each run
     * of lessons that end in the same minute; for non-admins it then chains a sign-record query
     * before notifying the adapter.
     */
    private void getLessonListData(final ArrayList<Mission> missions){
        AVQuery<MissionLesson> lessonAVQuery = new AVQuery<>(
                "MissionLesson");
        lessonAVQuery.whereContainedIn("belongToMission", missions);
        // include makes the query return the referenced mission and lesson objects with each
        // result, so no further fetch is needed to read them.
        lessonAVQuery.include("belongToMission");
        lessonAVQuery.include("lesson");
        // Ascending endTime keeps lessons with equal end times next to each other, which the
        // grouping loop needs; only lessons starting now or later are returned.
        lessonAVQuery.orderByAscending("endTime");
        lessonAVQuery.whereGreaterThanOrEqualTo("startTime",new Date());
        lessonAVQuery.findInBackground(new FindCallback<MissionLesson>() {
            @Override public void done(List<MissionLesson> list, AVException e) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (e == null) {
                    DebugUtils.printLogE("getLessonListData:" + list.size());
                    mDatas.clear();
                    if (list.size() > 0) {
                        ArrayList<Date> dates = new ArrayList<>();
                        for (MissionLesson lessonT : list) {
                            dates.add(lessonT.getEndTime());
                        }
                        String lastDateStr = "";
                        MissionLesson temp;
                        String currentDateStr;
                        // Insert a header item before each group of lessons sharing the same end time
                        for (int i = 0; i < list.size(); i++) {
                            // The grouping key has minute precision on a 24-hour clock. For
                            // example, end times 9:00, 9:00 and 10:30 give header, lesson, lesson,
                            // header, lesson, which is five items.
                            currentDateStr = ToolKits.showTime(dates.get(i),
                                                               "yyyy年M月dd日HH:mm");

                            // A header is added at i == 0 and whenever the key differs from the
                            // previous lesson's key.
                            if (i == 0 || !currentDateStr.equals(lastDateStr)) {

                                ToolKits.showTime(dates.get(i),
                                                  "yyyy年M月dd日hh:mm");

                                // The header's label comes only from the first lesson of its
                                // group: a fixed label when isLimit is 1, otherwise
                                // DateUtils.getTimeForward of the end time.
                                temp = new MissionLesson();
                                if (list.get(i).getIsLimit() == 1) {
                                    temp.setTimeStr("不限时间结束");
                                } else {
                                    temp.setTimeStr(DateUtils.getTimeForward(
                                            dates.get(i)));
                                }
                                mDatas.add(temp);
                            }
                            // The lesson object from the query result is added directly after its
                            // header.
                            temp = list.get(i);
                            temp.setEndTime(dates.get(i));
                            mDatas.add(temp);

                            lastDateStr = currentDateStr;
                        }
                        // For non-admins the adapter is not notified until the sign query
                        // finishes, so the lesson rows appear together with their sign data, or
                        // without it after an error.
                        if (!UserService.isAdmin()) {
                            DebugUtils.printLogE("课程轨迹完成："+mDatas.size());
                            // This query asks for every sign record of the current user, not only
                            // those for the lessons just loaded; the map is keyed by lesson id, so
                            // extra entries are never matched.
                            AVQuery<MissionLessonSign> lessonSignQuery = new AVQuery<>(
                                    "MissionLessonSign");
                            MLUser temUser = new MLUser();
                            temUser.setObjectId(UserService.getCurrentUserId());
                            lessonSignQuery.whereEqualTo("user", temUser);
                            lessonSignQuery.include("belongToMissionLesson");
                            // The nested include also brings back each signed lesson's mission in
                            // the same response.
                            lessonSignQuery.include("belongToMissionLesson.belongToMission");
                            lessonSignQuery.findInBackground(new FindCallback<MissionLessonSign>() {
                                @Override public void done(List<MissionLessonSign> exerciseList,
                                        AVException e) {
                                    if (e == null) {

                                        DebugUtils.printLogE(
                                                "课程数MissionLesson  " + exerciseList.size());
                                        // Records without a lesson are skipped; a later record for
                                        // the same lesson overwrites the earlier one.
                                        for (MissionLessonSign temp : exerciseList) {
                                            if(temp.getBelongToMissionLesson()!=null) {
                                                lessonSignHashMap.put(
                                                        temp.getBelongToMissionLesson().getObjectId(),
                                                        temp);
                                            }
                                        }
                                        mAdapter.notifyDataSetChanged();
                                        DebugUtils.printLogE(
                                                "课程数量  " + mAdapter.getItemCount());
                                    } else {
                                        ToolKits.toast(ComingScheduleActivity.this, "网络错误");
                                        DebugUtils.printLogE("网络错误  " + e.getMessage());
                                        // The lessons are still shown after a failure; only the
                                        // sign data is missing.
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                        DebugUtils.printLogE("mAdapter:" + mAdapter.getItemCount());
                    } else {

                        // No upcoming lessons: the empty view is shown and the cleared list is
                        // displayed.
                        linLessonNull.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // On failure mDatas keeps its earlier state, which is the empty list left by
                    // initData, and the spinner is already stopped.
                    ToolKits.toast(ComingScheduleActivity.this, "网络错误");
                    DebugUtils.printLogE("ddddddddd  " + e.getCode() + e.getMessage());
                }
            }
        });
    }

}
