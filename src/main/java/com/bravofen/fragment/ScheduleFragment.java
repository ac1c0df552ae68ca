/*
 * Shows the lessons that are running right now for the user's missions in a pull-to-refresh list,
 * grouped under end-time header rows. A load starts in initData, which picks the missions either
 * from the join records already held in TaskFragment.mDatas (identify 0) or, for an admin, by
 * querying the company's active Mission rows. getLessonListData then fetches the active
 * MissionLesson rows for those missions and, after that, the current user's MissionLessonSign
 * rows. mDatas and the two maps are handed to the adapter once and afterwards only cleared and
 * refilled, with the adapter notified after they change. EventBus messages handled on the main
 * thread either replace single sign entries or start a full reload.
 */
package com.bravofen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.bravofen.R;
import com.bravofen.adapter.TaskLessonRVAdapter;
import com.bravofen.base.MLContext;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgMission;
import com.bravofen.model.message.MsgMissionLesson;
import com.bravofen.model.message.MsgUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.ComingScheduleActivity;
import com.bravofen.util.DateUtils;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScheduleFragment extends Fragment {


    //tvFocusable抢占焦点，避免recycleview加载完成后自动定位到第一条数据
    private TextView tvFocusable;

    private RecyclerView mMissionRV;

    private TaskLessonRVAdapter mAdapter;
    /**
     * Rows shown by the adapter: header rows (new MissionLesson objects carrying only a time
     * string) interleaved with the real lessons, built in getLessonListData.
     */
    private ArrayList<MissionLesson> mDatas = new ArrayList<>();
    /**
     * Current user's sign records keyed by MissionLesson objectId, filled from the sign query and
     * replaced entry by entry from EventBus messages.
     */
    private HashMap<String, MissionLessonSign> lessonSignHashMap = new HashMap<>();
    /**
     * Join records keyed by Mission objectId; filled only in the identify 0 path of initData.
     */
    private HashMap<String, MissionJoinRecord> missionJoinRecordHashMap = new HashMap<>();
    private LinearLayout linLessonNull;
    private MyColorSwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout linComingLesson;

    public ScheduleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_schedule, null);


        // Guarded because onCreateView can run again for the same fragment instance when its view
        // is recreated, while unregistering happens only in onDestroy; EventBus throws if the same
        // subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView looks views up through getView(), which is only set once onCreateView has
        // returned, so it has to run here or later.
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {

        mMissionRV = (RecyclerView) getView().findViewById(R.id.rvMission);
        linLessonNull = (LinearLayout) getView().findViewById(R.id.linLessonNull);
        linComingLesson = (RelativeLayout) getView().findViewById(R.id.linComingLesson);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());


        mMissionRV.setLayoutManager(linearLayoutManager);
        // The adapter receives the fragment's own list and maps; these fields are never
        // reassigned, only cleared and refilled, so notifyDataSetChanged is enough to show new
        // data.
        mAdapter = new TaskLessonRVAdapter(getActivity(), mDatas, lessonSignHashMap, missionJoinRecordHashMap, true);
        mMissionRV.setAdapter(mAdapter);


        mSwipeRefreshLayout = (MyColorSwipeRefreshLayout) getView().findViewById(R.id.srl);

        // A pull-down reload runs the same initData as the first load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 加载数据
                initData();

            }
        });

        // The first load waits for the first layout pass; the listener removes itself on that
        // first call, so later layout passes do not start another load.
        mSwipeRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSwipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mSwipeRefreshLayout.setRefreshing(true);
                // 加载数据
                initData();

            }
        });

        linComingLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ComingScheduleActivity.class));
            }
        });

        // Looked up in the activity's layout, not in this fragment's view, so the hosting activity
        // must contain a view with this id or the calls below throw a NullPointerException.
        tvFocusable = (TextView) getActivity().findViewById(R.id.tvFocusable);
        tvFocusable.setFocusable(true);
        tvFocusable.setFocusableInTouchMode(true);
        tvFocusable.requestFocus();
        tvFocusable.requestFocusFromTouch();

        mMissionRV.setFocusable(false);
        mMissionRV.setFocusableInTouchMode(false);
    }


    /**
     * Chooses the mission set by role and hands it to getLessonListData; the spinner is stopped
     * either here or in a query callback. For identify 0 no mission query is made: it reuses
     * TaskFragment.mDatas, so an empty list there shows the empty view without fetching any
     * lessons.
     */
    private void initData() {
        if (MLContext.getIdentify() == 0) {
            missionJoinRecordHashMap.clear();
            lessonSignHashMap.clear();
            // The rows are emptied and the spinner stopped before the lessons are fetched, so the
            // old rows disappear while the lesson query runs.
            mDatas.clear();
            mAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
            if (TaskFragment.mDatas.size() > 0) {
                ArrayList<Mission> missions = new ArrayList<>();
                // Null records and records without a mission are skipped; if two records point to
                // the same mission, the later one replaces the earlier in the map and the mission
                // is added to the query list twice.
                for (MissionJoinRecord missionJoinRecord : TaskFragment.mDatas) {

                    if (missionJoinRecord != null && missionJoinRecord.getMission() != null) {
                        missions.add(missionJoinRecord.getMission());
                        missionJoinRecordHashMap.put(missionJoinRecord.getMission().getObjectId(), missionJoinRecord);
                    }
                }
                DebugUtils.printLogE("missionJoinRecordHashMap size:" + missionJoinRecordHashMap.size());
                DebugUtils.printLogE("mDatas size:" + mDatas.size());
                linLessonNull.setVisibility(View.GONE);
                getLessonListData(missions);


            } else {
                linLessonNull.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);

            }

        } else if (UserService.isAdmin()) {
            // A Company holding only the objectId of the user's company, used as the pointer value
            // to match in the query.
            Company company = new Company();
            company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());

            AVQuery<Mission> missionAVQuery = new AVQuery<>("Mission");
            missionAVQuery.whereEqualTo("company", company);
            // Keeps only missions running now, where startTime <= now <= endTime.
            missionAVQuery.whereLessThanOrEqualTo("startTime", new Date());
            missionAVQuery.whereGreaterThanOrEqualTo("endTime", new Date());
            missionAVQuery.findInBackground(new FindCallback<Mission>() {
                @Override
                public void done(List<Mission> list, AVException e) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // mDatas is cleared only on success; on error the previous rows stay and only
                    // a toast is shown.
                    if (e == null) {
                        mDatas.clear();
                        mAdapter.notifyDataSetChanged();
                        // No active mission: the list is hidden, the empty view shown and
                        // getLessonListData is not called.
                        if (list.size() <= 0) {
                            mMissionRV.setVisibility(View.GONE);
                            linLessonNull.setVisibility(View.VISIBLE);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            ArrayList<Mission> missions = new ArrayList<Mission>();
                            missions.addAll(list);
                            mMissionRV.setVisibility(View.VISIBLE);
                            linLessonNull.setVisibility(View.GONE);
                            getLessonListData(missions);
                        }
                    } else {
                        ToolKits.toast(getActivity(), "网络错误");
                    }
                }
            });


        } else {
            // Users who are neither identify 0 nor admin get no load; the list keeps whatever it
            // already held.
            mSwipeRefreshLayout.setRefreshing(false);
        }


    }

    /**
     * Fetches lessons active now that belong to any of the given missions, with their mission and
     * lesson pointers resolved and sorted by ascending endTime, and turns them into the
     * header-plus-lesson rows of mDatas. The sign query only starts after that list is built, and
     * the adapter is notified when the sign result arrives.
     */
    private void getLessonListData(final ArrayList<Mission> missions) {

        AVQuery<MissionLesson> missionLessonAVQuery = new AVQuery<MissionLesson>("MissionLesson");
        missionLessonAVQuery.whereContainedIn("belongToMission", missions);
        missionLessonAVQuery.include("belongToMission");
        missionLessonAVQuery.include("lesson");
        missionLessonAVQuery.orderByAscending("endTime");

        missionLessonAVQuery.whereLessThanOrEqualTo("startTime", new Date());
        missionLessonAVQuery.whereGreaterThanOrEqualTo("endTime", new Date());

        missionLessonAVQuery.findInBackground(new FindCallback<MissionLesson>() {
            @Override
            public void done(List<MissionLesson> list, AVException e) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (e == null) {
                    mDatas.clear();
                    if (list.size() > 0) {
                        ArrayList<Date> endTimeStrList = new ArrayList<>();
                        for (MissionLesson missionLesson : list) {
                            endTimeStrList.add(missionLesson.getEndTime());
                        }

                        String lastTimeString = "";
                        // A header row goes before a lesson whenever its end time, formatted to
                        // the minute, differs from the previous lesson's. Example: lessons ending
                        // 10:00, 10:00 and 12:30 on one day give header, lesson, lesson, header,
                        // lesson, five rows; sorting by endTime keeps equal times adjacent, so
                        // each time gets one header.
                        for (int i = 0; i < list.size(); i++) {

                            String newCompareTimeStr = ToolKits.showTime(endTimeStrList.get(i), "yyyy年M月dd日HH:mm");
                            if (i == 0 || !newCompareTimeStr.equals(lastTimeString)) {
                                ToolKits.showTime(endTimeStrList.get(i), "yyyy年M月dd日hh:mm");
                                MissionLesson missionLesson1 = new MissionLesson();


                                // The header text comes from the first lesson of its group: a
                                // fixed text when getIsLimit() is 1, otherwise the text
                                // DateUtils.getTimeForward builds from the end time.
                                if (list.get(i).getIsLimit() == 1) {
                                    missionLesson1.setTimeStr("不限时间结束");
                                } else {
                                    missionLesson1.setTimeStr(DateUtils.getTimeForward(endTimeStrList.get(i)));
                                }

                                mDatas.add(missionLesson1);

                            }
                            MissionLesson missionLesson2 = list.get(i);
                            missionLesson2.setEndTime(endTimeStrList.get(i));
                            mDatas.add(missionLesson2);
                            lastTimeString = newCompareTimeStr;
                        }

                        DebugUtils.printLogE("课程轨迹完成：" + mDatas.size());

                        //获取课程签到数据
                        AVQuery<MissionLessonSign> query = new AVQuery<MissionLessonSign>("MissionLessonSign");
                        // The sign query filters on the current user only, not on the lessons just
                        // loaded, so all of the user's signs are fetched.
                        MLUser user = new MLUser();
                        user.setObjectId(UserService.getCurrentUserId());
                        query.whereEqualTo("user", user);
                        query.include("belongToMissionLesson");
                        query.include("belongToMissionLesson.belongToMission");
                        query.orderByDescending("createdAt");
                        query.findInBackground(new FindCallback<MissionLessonSign>() {
                            @Override
                            public void done(List<MissionLessonSign> list, AVException e) {
                                // If signs fail to load, the lesson rows are still shown and
                                // lessonSignHashMap keeps its previous contents.
                                if (e != null) {
                                    ToolKits.toast(getActivity(), "网络错误");
                                    DebugUtils.printLogE("网络错误  " + e.getMessage());
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    // The map is cleared only after a successful query; signs
                                    // without a lesson pointer are dropped.
                                    lessonSignHashMap.clear();
                                    if (list.size() > 0) {
                                        DebugUtils.printLogE("课程数MissionLessonSign  " + list.size());
                                        // Signs arrive newest first and each put overwrites, so
                                        // for a lesson with several signs the map ends up holding
                                        // the oldest one.
                                        for (MissionLessonSign lessonSign : list) {
                                            if(lessonSign.getBelongToMissionLesson()!=null){
                                                lessonSignHashMap.put(lessonSign.getBelongToMissionLesson().getObjectId(), lessonSign);
                                            }
                                        }
                                    }
                                    mAdapter.notifyDataSetChanged();
                                    DebugUtils.printLogE("课程数量  " + mAdapter.getItemCount());
                                }
                            }
                        });
                    } else {
                        // No active lesson: mDatas was already cleared above, so the adapter shows
                        // no rows and the empty view appears.
                        linLessonNull.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // On error, mDatas keeps its current contents and the adapter is notified
                    // of them.
                    DebugUtils.printLogE("ddddddddd  " + e.getCode() + e.getMessage());
                    ToolKits.toast(getActivity(), "网络错误");
                    mAdapter.notifyDataSetChanged();
                }

            }
        });

    }

    /**
     * Priority 100 makes EventBus deliver this ahead of lower-priority subscribers on the same
     * posting thread. Action 144 stores the sign carried in the message; action 146 re-fetches the
     * stored sign by objectId and replaces the map entry when that succeeds; other actions are
     * ignored.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void getMissionUpdateMsg(MsgMissionLesson msgMissionLesson) {
        DebugUtils.printLogE(getClass().getSimpleName() + "  已收到消息");
        switch (msgMissionLesson.getAction()) {
            case 144:
                DebugUtils.printLogE("收到签到课程 ");
                lessonSignHashMap.put(msgMissionLesson.getMissionLessonId(), msgMissionLesson.getMissionLessonSign());
                mAdapter.notifyDataSetChanged();
                break;
            case 146:

                final String missionLessonId = msgMissionLesson.getMissionLessonId();
                // A lesson with no sign in the map is skipped.
                final MissionLessonSign missionLessonSign = lessonSignHashMap.get(missionLessonId);
                if (missionLessonSign == null) {
                    break;
                }
                DebugUtils.printLogE("刷新前   " + missionLessonSign.getObjectId() + "   " + missionLessonSign.getProgress());
                AVQuery<MissionLessonSign> missionLessonSignQuery = new AVQuery<MissionLessonSign>("MissionLessonSign");
                missionLessonSignQuery.include("belongToMissionLesson");
                missionLessonSignQuery.include("belongToMissionLesson.belongToMission");
                // On failure the old entry stays; the callback parameter shadows the outer sign,
                // and the result is stored under the lesson id captured before the query.
                missionLessonSignQuery.getInBackground(missionLessonSign.getObjectId(), new GetCallback<MissionLessonSign>() {
                    @Override
                    public void done(MissionLessonSign missionLessonSign, AVException e) {
                        if (e == null) {
                            lessonSignHashMap.put(missionLessonId, missionLessonSign);
                            mAdapter.notifyDataSetChanged();
                            DebugUtils.printLogE("刷后" + missionLessonSign.getProgress());
                        }
                    }
                });


                break;

            default:
                break;
        }


    }

    /**
     * Both listed action codes reload everything through initData; unlike getUserMsg, the spinner
     * is not turned on first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMissionMsg(final MsgMission msgMission) {
        switch (msgMission.getAction()) {
            case 680:
            case 25942:
                initData();
                DebugUtils.printLogE("刷新了数据");
                break;
            default:
                break;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserMsg(final MsgUser msgUser) {
        // This action turns the spinner on before the reload so the user sees it running.
        if (msgUser.getmAction() == 295) {
            mSwipeRefreshLayout.setRefreshing(true);
            initData();
        }

    }


}
