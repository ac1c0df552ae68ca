/*
 * Binds one question to a list row. It shows the author, avatar, collapsible content, images
 * through the base class's setUpImage, the date and the answer count. It also labels the author's
 * role relative to the lesson passed to setData. Tapping the author's name, role or avatar uses
 * the base class's user listener. Tapping the bottom area opens the question detail screen with
 * the stored question and lesson as parcelables.
 */
package com.bravofen.holder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.custom.CollapsibleTextView;
import com.bravofen.custom.CustomGridView;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.Question;
import com.bravofen.service.UserService;
import com.bravofen.ui.QuestionDetailActivity;
import com.bravofen.util.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class QuestionViewHolder extends BaseImageViewHolder implements View.OnClickListener {
    CircleImageView ivAvatar;
    TextView tvName;
    TextView tvJob;
    TextView tvDate;
    CollapsibleTextView tvContent;
    CustomGridView gvImage;
    ImageView ivImage;
    FrameLayout layoutImage;
    TextView tvQuiz;
    Question mQuestion;
    public boolean isOpen = false;
    /**
     * Used both to set up images and to start the detail activity.
     */
    private Context mContext;
    private Lesson lesson;


    public QuestionViewHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.ivAvatar);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvJob = (TextView) itemView.findViewById(R.id.tvJob);
        tvDate = (TextView) itemView.findViewById(R.id.tvDate);
        tvContent = (CollapsibleTextView) itemView.findViewById(R.id.tvContent);
        gvImage = (CustomGridView) itemView.findViewById(R.id.gvImage);
        ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        layoutImage = (FrameLayout) itemView.findViewById(R.id.layoutImage);
        tvQuiz = (TextView) itemView.findViewById(R.id.tvQuiz);
        // Only the bottom area routes its clicks to this holder's onClick.
        itemView.findViewById(R.id.layoutBottom).setOnClickListener(this);
    }

    public void setData(final Question question, Lesson myLesson) {
        mQuestion = question;

        lesson = myLesson;
        // The real name replaces the nickname only when the author's company matches the cached
        // own company and the two names differ. For example, nickname "A" with real name "B" in
        // the same company shows "B".
        if (MLCache.getMyCompany()!=null&&question.getUser().getCompany()!=null&&MLCache.getMyCompany().getObjectId().equals(question.getUser().getCompany().getObjectId())&&!question.getUser().getNickname().equals(question.getUser().getRealName())){
            tvName.setText(question.getUser().getRealName());
        }else {
            tvName.setText(question.getUser().getNickname());
        }
        UserService.loadAvatar(ivAvatar, question.getUser());

        tvContent.setText(question.getContent(),this);

        setUpImage(layoutImage, ivImage, gvImage, mQuestion.getImages(), mContext);
        tvDate.setText(DateUtils.dateToStrDetail(question.getCreatedAt()));

        // Zero answers shows a "no answers yet" label; otherwise the label shows the count
        // followed by "people answered".
        if (mQuestion.getAnswerCount()==0){
            tvQuiz.setText("暂无回答");
        }else {
            tvQuiz.setText(mQuestion.getAnswerCount()+"人回答");
        }

        // Collects assistant ids so the author can be checked against them below.
        List<String> assistantIDList = new ArrayList<>();

        // tvJob is set only when a lesson is given; with a null lesson it is left as it was.
        if (lesson != null) {

            if (lesson.getAssistant() !=null) {
                for (MLUser assistant : lesson.getAssistant()) {

                    assistantIDList.add(assistant.getObjectId());
                }
            }


            // The lecturer label applies only to a lesson without a company whose owner wrote the
            // question; otherwise the author is checked against the assistants, and anyone else is
            // labelled a student.
            if (lesson.getCompany() == null && mQuestion.getUser().getObjectId().equals(lesson.getBelongToUser().getObjectId())) {
                tvJob.setText("本课讲师");
            } else if (assistantIDList.contains(mQuestion.getUser().getObjectId())){
                tvJob.setText("本课助教");
            }else {
                tvJob.setText("学生");
            }
        }

        // One listener is shared by the name, role and avatar views.
        View.OnClickListener listener = getUserClickListener(question.getUser(), mContext);

        tvName.setOnClickListener(listener);
        tvJob.setOnClickListener(listener);
        ivAvatar.setOnClickListener(listener);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layoutBottom:

                quiz();

                break;
            default:
                break;
        }
    }

    /**
     * 打开问题详情
     */
    private void quiz() {
        Intent intent = new Intent(mContext, QuestionDetailActivity.class);

        Bundle bundle = new Bundle();
        // The extras are keyed by the simple class names, so the receiving activity must read
        // "Question" and "Lesson".
        bundle.putParcelable(Question.class.getSimpleName(), mQuestion);
        bundle.putParcelable(Lesson.class.getSimpleName(), lesson);

        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }



}
