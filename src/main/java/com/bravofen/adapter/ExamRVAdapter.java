/*
 * Lists exams in a RecyclerView and pairs each one with the ExamRecord stored under the exam's
 * objectId, or null when the map has none. isScorePublic is fixed at construction and passed to
 * every ExamViewHolder. updateData adds or replaces one record and then rebinds all rows.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.holder.ExamViewHolder;
import com.bravofen.model.Exam;
import com.bravofen.model.ExamRecord;

import java.util.ArrayList;
import java.util.Map;

public class ExamRVAdapter extends RecyclerView.Adapter<ExamViewHolder> {

    private ArrayList<Exam> exams;
    private Map<String, ExamRecord> examRecordsMap;
    private boolean isScorePublic;

    public ExamRVAdapter(ArrayList<Exam> exams, Map<String, ExamRecord> examRecordsMap, boolean isScorePublic) {
        this.exams = exams;
        this.examRecordsMap = examRecordsMap;
        this.isScorePublic = isScorePublic;
    }

    @Override
    public ExamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = View.inflate(parent.getContext(), R.layout.item_exam, null);
        ExamViewHolder examViewHolder = new ExamViewHolder(inflate, isScorePublic);
        return examViewHolder;
    }

    @Override
    public void onBindViewHolder(ExamViewHolder holder, int position) {
        holder.setData(exams.get(position), examRecordsMap.get(exams.get(position).getObjectId()));
    }

    @Override
    public int getItemCount() {
        return exams.size();
    }

    /**
     * Stores or replaces the record for this exam, then rebinds every row, because the exam's
     * position is not looked up here.
     */
    public void updateData(Exam exam, ExamRecord examRecord) {
        examRecordsMap.put(exam.getObjectId(), examRecord);
        notifyDataSetChanged();
    }
}
