/*
 * Shows one exam result from intent extras Exam, ExamRecord and isScorePublic, which
 * ExamDetaileActivity puts before starting it. onCreate binds the views, reads the extras and then
 * fills the screen in that order. When the score is public, it shows the score, uses a fail style
 * below 60 and lists right and wrong question numbers as round badges in two FlowLayouts. tvGo
 * then posts a sticky MsgExam with action 293 and opens ExamDetaileActivity, which loads that
 * record for review. Otherwise the detail button is grayed out.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.FlowLayout;
import com.bravofen.model.Exam;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.message.MsgExam;
import com.bravofen.util.ToolKits;

import org.greenrobot.eventbus.EventBus;

/**
 * 考试成绩详情的界面
 */
public class ExamRecordActivity extends BaseActivity implements View.OnClickListener {

    private Exam exam;
    private ExamRecord examRecord;
    /**
     * Defaults to false when the extra is absent, which takes the non-public branch of setData.
     */
    private boolean isScorePublic; // 成绩是否对自己公开

    // 第一个部分
    private TextView tvTitle;
    private TextView tvCount, tvGo;
    private FlowLayout layoutRight, layoutErrpr;

    // 第二个部分
    private TextView tvSeal;

    // 第三个部分
    private LinearLayout layoutNoPublicScore;
    private TextView tvPublicScore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_record);
        initView();
        // Must run before setData, which reads exam, examRecord and isScorePublic.
        getIntentData();
        setData();
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvCount = (TextView) findViewById(R.id.tvCount);
        tvGo = (TextView) findViewById(R.id.tvGoDetailed);
        layoutRight = (FlowLayout) findViewById(R.id.layoutRight);
        layoutRight.setGravity(Gravity.RIGHT);
        layoutErrpr = (FlowLayout) findViewById(R.id.layoutError);
        layoutErrpr.setGravity(Gravity.RIGHT);

        tvSeal = (TextView) findViewById(R.id.tvSeal);

        tvPublicScore = (TextView) findViewById(R.id.tvPublicScore);
        layoutNoPublicScore = (LinearLayout) findViewById(R.id.layoutNoPublicScore);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        exam = intent.getParcelableExtra("Exam");
        examRecord = intent.getParcelableExtra("ExamRecord");
        isScorePublic = intent.getBooleanExtra("isScorePublic", false);
    }

    private void setData() {
        tvTitle.setText(exam.getName());
        // The question count is the size of the recorded answer list.
        tvCount.setText(String.format("题数  %d题", examRecord.getAnswer().size()));
        if (isScorePublic) {
            // Each branch hides one of tvPublicScore and layoutNoPublicScore.
            tvPublicScore.setVisibility(View.GONE);
            tvSeal.setText(examRecord.getScore() + "");

            // Scores below 60 get the gray fail style; 60 or above keeps the layout's style, the
            // same threshold used to split records in ExamInfoManageActivity.
            if (examRecord.getScore() < 60) {
                tvSeal.setTextColor(Color.parseColor("#C1C2C2"));
                tvSeal.setBackgroundResource(R.drawable.icon_exam_fail);
            }
            // 设置题号
            for (int i : examRecord.getRightNum()) {
                layoutRight.addView(getNumberText(i, true));
            }

            for (int i : examRecord.getWrongNum()) {
                layoutErrpr.addView(getNumberText(i, false));
            }
            tvGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MsgExam event = new MsgExam(293);
                    event.setExamRecord(examRecord);
                    event.setExam(exam);

                    // Posted sticky before starting the activity so ExamDetaileActivity receives
                    // it when it registers; its 293 branch removes the event.
                    EventBus.getDefault().postSticky(event);
                    startActivity(new Intent(ExamRecordActivity.this, ExamDetaileActivity.class));
                }
            });
        } else {
            layoutNoPublicScore.setVisibility(View.GONE);
            // No listener is set in this branch, so the grayed button does nothing.
            tvGo.setClickable(false);
            tvGo.setBackgroundResource(R.color.btnGray);
        }
    }

    // return一个TextView
    private TextView getNumberText(int number, boolean isRight) {
        // Builds a 22dp square badge with centered white text, a 10dp left and bottom margin and a
        // right or error background.
        TextView tv = new TextView(this);
        tv.setTextColor(getResources().getColor(R.color.textColorMainWhite));
        tv.setTextSize(10);
        if (isRight) {
            tv.setBackgroundResource(R.drawable.shape_exam_right_color_round);
        } else {
            tv.setBackgroundResource(R.drawable.shape_exam_error_color_round);
        }
        tv.setText(number + "");

        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ToolKits.dip2px(this, 22),
                ToolKits.dip2px(this, 22));
        params.setMargins(ToolKits.dip2px(this, 10), 0, 0, ToolKits.dip2px(this, 10));
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    @Override
    public void onClick(View v) {
    }
}
