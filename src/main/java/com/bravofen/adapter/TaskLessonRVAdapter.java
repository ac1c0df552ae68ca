/*
 * Feeds a RecyclerView with a mission's lessons in one of two modes, chosen by the constructor. In
 * normal mode every row is a MissionLessonViewHolder bound with the lesson and the mission. In
 * locus mode, getItemViewType sends each item to a lesson-track row, which gets the sign map and
 * the join-record map, or to a date-tag row. onCreateViewHolder and onBindViewHolder both branch
 * on isUnderLocus and the view type, so their casts hold only while those two methods agree.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.holder.LessonLocusDateTagViewHolder;
import com.bravofen.holder.LessonLocusViewHolder;
import com.bravofen.holder.MissionLessonViewHolder;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskLessonRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<MissionLesson> mDatas;

    private Mission mission;
    private Context context;
    private MissionJoinRecord missionJoinRecord;
    /**
     * Passed unchanged to the holders; only the first constructor leaves it as this empty map.
     */
    private HashMap<String, MissionLessonSign> lessonSignHashMap = new HashMap<>();

    /**
     * 课程轨迹
     */
    private boolean isUnderLocus = false;

    /**
     * 课程轨迹 item 有两种显示，一种是 时间TAG  一种是课程
     */
    public static final int ITEM_TYPE_DATE = 2132;
    /**
     * The two view-type values only need to differ from each other for RecyclerView to keep
     * separate holder pools.
     */
    public static final int ITEM_TYPE_MISSION = 21322;

    /**
     * Normal mode: every row is a MissionLessonViewHolder bound with the mission, the sign map
     * stays empty and the join record null.
     */
    public TaskLessonRVAdapter(Context context, ArrayList<MissionLesson> mLessonDatas, Mission mission) {
        this.mDatas = mLessonDatas;
        this.mission = mission;
        this.context = context;
    }


    /**
     * 用于课程轨迹显示
     */
    public TaskLessonRVAdapter(Context context, ArrayList<MissionLesson> datas, HashMap<String, MissionLessonSign> lessonSignHashMap, MissionJoinRecord missionJoinRecord, boolean _isUnderLocus) {
        this.mDatas = datas;
        this.context = context;
        this.lessonSignHashMap = lessonSignHashMap;
        this.missionJoinRecord = missionJoinRecord;
        this.isUnderLocus = _isUnderLocus;
    }

    /**
     * Only the third constructor fills this; with the second it stays null but is still handed to
     * LessonLocusViewHolder.
     */
    private HashMap<String, MissionJoinRecord> missionJoinRecordHashMap;

    public TaskLessonRVAdapter(Context context, ArrayList<MissionLesson> datas, HashMap<String, MissionLessonSign> lessonSignHashMap, HashMap<String, MissionJoinRecord> missionJoinRecordHashMap, boolean _isUnderLocus) {
        this.mDatas = datas;
        this.context = context;
        this.lessonSignHashMap = lessonSignHashMap;
        this.isUnderLocus = _isUnderLocus;
        this.missionJoinRecordHashMap = missionJoinRecordHashMap;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (!isUnderLocus) {
            // Inflated with no parent, so the item root's XML layout params are not resolved
            // against the RecyclerView.
            View view = View.inflate(parent.getContext(), R.layout.item_task_lesson, null);
            //这里需要完善。missionJoinRecord并没有传进来
            holder = new MissionLessonViewHolder(context, view, lessonSignHashMap, missionJoinRecord);
        } else {
            if (viewType == ITEM_TYPE_MISSION) {
                View view = View.inflate(parent.getContext(), R.layout.item_lesson_locus, null);
                holder = new LessonLocusViewHolder(context, view, lessonSignHashMap, missionJoinRecordHashMap);
            } else {
                holder = new LessonLocusDateTagViewHolder(View.inflate(parent.getContext(), R.layout.item_mission_date_tag, null));
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isUnderLocus) {
            ((MissionLessonViewHolder) holder).setData(mDatas.get(position), mission);
        } else {
            // Branches on the same type that chose the holder, so each cast matches the class
            // built in onCreateViewHolder.
            if (getItemViewType(position) == ITEM_TYPE_MISSION) {
                ((LessonLocusViewHolder) holder).setData(mDatas.get(position));
            } else {
                ((LessonLocusDateTagViewHolder) holder).setData(mDatas.get(position));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an item with endTime set and lesson null is a lesson row; only when both are
        // null is it a date tag.
        if (isUnderLocus) {
            //终点时间和课程都为null时显示为时间TAG
            if (mDatas.get(position).getEndTime() != null || mDatas.get(position).getLesson() != null)
                return ITEM_TYPE_MISSION;
            else return ITEM_TYPE_DATE;
        } else {
            // Outside locus mode every item has the same type, so every holder is a
            // MissionLessonViewHolder.
            return ITEM_TYPE_MISSION;
        }
    }
}
