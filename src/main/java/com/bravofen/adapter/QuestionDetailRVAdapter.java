/*
 * Shows a question thread: the question itself at the top, followed by its answers.
 * getItemViewType marks position 0 as the head, onCreateViewHolder picks the question or answer
 * layout by that type, and onBindViewHolder shifts answer positions down by one to index the list.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.holder.AnswerLouZhuViewHolder;
import com.bravofen.holder.AnswerViewHolder;
import com.bravofen.holder.BaseImageViewHolder;
import com.bravofen.model.Lesson;
import com.bravofen.model.Question;
import com.bravofen.model.QuestionAnswer;

import java.util.ArrayList;

public class QuestionDetailRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public final static int ITEM_TYPE_NO_HEAD = 276;
    public final static int ITEM_TYPE_HEAD = 2132;  //有楼主的类型
    /**
     * Replaced by the constructor argument, which may be null.
     */
    private ArrayList<QuestionAnswer> mQuestionAnswers = new ArrayList<>();
    private Question mQuestion;
    private Lesson lesson;

    public QuestionDetailRVAdapter(ArrayList<QuestionAnswer> questionAnswers, Question question, Lesson lesson) {
        mQuestionAnswers = questionAnswers;
        mQuestion = question;
        this.lesson = lesson;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseImageViewHolder holder = null;

        if (viewType == ITEM_TYPE_NO_HEAD) {
            View item = View.inflate(parent.getContext(), R.layout.item_circle, null);
            holder = new AnswerViewHolder(item, parent.getContext());
        } else {
            View item = View.inflate(parent.getContext(), R.layout.item_circle_comment_louzhu, null);
            holder = new AnswerLouZhuViewHolder(item, parent.getContext());
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Answer rows also receive the lesson, while the head row binds only the question.
        if (getItemViewType(position) == ITEM_TYPE_NO_HEAD) {
            // The head takes position 0, so answers start at position 1. Example: with 3 answers
            // there are 4 rows, and position 2 binds answer index 1.
            QuestionAnswer datas = mQuestionAnswers.get(position - 1);
            ((AnswerViewHolder) holder).setData(datas, lesson);
        } else {
            ((AnswerLouZhuViewHolder) holder).setData(mQuestion);
        }

    }

    @Override
    public int getItemCount() {
        // A null answer list still gives one row, so the question is always shown.
        return mQuestionAnswers == null ? 1 : mQuestionAnswers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the head, so the question row appears exactly once at the top.
        return position == 0 ? ITEM_TYPE_HEAD : ITEM_TYPE_NO_HEAD;
    }

}
