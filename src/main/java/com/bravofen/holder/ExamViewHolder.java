/*
 * Binds one exam or survey list row. setData picks the icon, title prefix and join-button look
 * from the exam type and from whether a record exists. It then wires a click handler that opens
 * the cover screen or the record screen, or shows a toast. Because the holder is recycled, each
 * bind resets the row's click listener and replaces the join button's listener and background. The
 * score-visibility flag given at construction is passed on to the exam screens.
 */
package com.bravofen.holder;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.Exam;
import com.bravofen.model.ExamRecord;
import com.bravofen.ui.ExamCoverActivity;
import com.bravofen.ui.ExamRecordActivity;
import com.bravofen.util.DebugUtils;

public class ExamViewHolder extends RecyclerView.ViewHolder{

    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvJoin;

    /**
     * Fixed for the holder's lifetime and sent as the "isScorePublic" extra when an exam (type 0)
     * opens either screen.
     */
    private boolean isScorePublic;

    public ExamViewHolder(View itemView, boolean isScorePublic) {
        super(itemView);

        this.isScorePublic = isScorePublic;

        tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        tvJoin = (TextView) itemView.findViewById(R.id.tvJoin);
        ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
    }

    public void setData(final Exam exam, final ExamRecord examRecord) {
        // Cleared first because only the exam-with-record branch sets a row listener; without
        // this, a recycled row would keep opening the record screen of an earlier item.
        itemView.setOnClickListener(null);

        // Type 0 is an exam; any other value is treated as a survey.
        if (exam.getType() == 0) {   //试卷

            ivIcon.setImageResource(R.drawable.icon_exam_list_shijuan);
            tvTitle.setText("考试：");
            if (examRecord == null) {   //尚无考试记录
                tvJoin.setText("");
                tvJoin.setBackgroundResource(R.drawable.icon_exam_join0);
                tvJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(tvJoin.getContext(), ExamCoverActivity.class);
                        intent.putExtra("exam", exam);
                        intent.putExtra("isScorePublic", isScorePublic);        //是否公开分数
                        tvJoin.getContext().startActivity(intent);
                    }
                });

            } else {
                // Scores above 60 read 及格 and 60 or less read 不及格, e.g. 75 shows "75分  及格" and 60
                // shows "60分  不及格".
                tvJoin.setText(examRecord.getScore()+"分  "+ (examRecord.getScore() > 60? "及格":"不及格") );
                tvJoin.setBackgroundResource(android.R.color.transparent);
                tvJoin.setOnClickListener(null);
                // The button is made non-clickable here; the other branches set a new listener,
                // which makes it clickable again on a recycled row.
                tvJoin.setClickable(false);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(tvJoin.getContext(), ExamRecordActivity.class);
                        // The extra keys here are capitalized, unlike the "exam" key used for the
                        // cover screen, so the receiving screen must read these exact keys.
                        intent.putExtra("Exam",exam);
                        intent.putExtra("ExamRecord",examRecord);
                        intent.putExtra("isScorePublic", isScorePublic);
                        tvJoin.getContext().startActivity(intent);
                    }
                });
            }

        } else {        //调查问卷
            tvJoin.setText("");
            tvTitle.setText("调查问卷：");
            ivIcon.setImageResource(R.drawable.icon_exam_list_wenjuan);

            if(examRecord == null){     //尚未参加该调查
                tvJoin.setBackgroundResource(R.drawable.icon_exam_join);

                tvJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(tvJoin.getContext(), ExamCoverActivity.class);
                        intent.putExtra("exam",exam);
                        tvJoin.getContext().startActivity(intent);
                    }
                });

            }else{
                tvJoin.setBackgroundResource(R.drawable.icon_exam_be_join);
                tvJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DebugUtils.showToastShort(tvJoin.getContext(),"您已参加过该调查");
                    }
                });
            }
        }

        // Appended after each branch has set the prefix, so the title reads prefix then exam name;
        // the setText calls above also discard a recycled row's previous name.
        tvTitle.append(exam.getName());
    }
}
