/*
 * Binds one answer in a lesson's question thread and handles its two actions: thanking (liking)
 * the answer and opening its comment screen. setData fills the name, avatar, text, images, counts
 * and a role badge derived from the lesson, and stores the answer in mAnswer. onClick then routes
 * taps on the left and right areas to like() or comment(). The like state comes from isLike
 * together with MLContext's local record of liked objectIds. like() updates the server counter,
 * that local record, the author's praise count and, if the holder still shows the same answer, the
 * views.
 */
package com.bravofen.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.custom.CollapsibleTextView;
import com.bravofen.custom.CustomGridView;
import com.bravofen.model.Circle;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.QuestionAnswer;
import com.bravofen.service.UserService;
import com.bravofen.ui.AnswerCommentActivity;
import com.bravofen.util.DateUtils;
import com.bravofen.util.PraisedUtil;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AnswerViewHolder extends BaseImageViewHolder implements View.OnClickListener {
    private Context mContext;
    private QuestionAnswer mAnswer;
    CircleImageView ivAvatar;
    TextView tvName;
    TextView tvDate;
    TextView tvType;
    CollapsibleTextView tvContent;
    CustomGridView gvImage;
    ImageView ivImage;
    FrameLayout layoutImage;
    FrameLayout layoutLeft;
    LinearLayout layoutCircle;
    TextView tvLike;
    TextView tvComment;
    /**
     * Set true after a successful like during this binding and false after a successful unlike;
     * setData resets it so a recycled holder does not carry state from another answer.
     */
    private boolean isLike =false;
    public boolean isOpen = false;


    public AnswerViewHolder(View itemView, Context context) {
        super(itemView);
        mContext=context;
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.ivAvatar);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvDate = (TextView) itemView.findViewById(R.id.tvJob);//职位信息
        tvType = (TextView) itemView.findViewById(R.id.tvDate);//回答类型;
        tvContent = (CollapsibleTextView) itemView.findViewById(R.id.tvContent);
        gvImage = (CustomGridView) itemView.findViewById(R.id.gvImage);
        ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        layoutImage = (FrameLayout) itemView.findViewById(R.id.layoutImage);
        layoutLeft = (FrameLayout) itemView.findViewById(R.id.layoutLeft);
        layoutCircle = (LinearLayout) itemView.findViewById(R.id.layoutCicle);
        tvLike = (TextView) itemView.findViewById(R.id.tvLike);
        tvComment = (TextView) itemView.findViewById(R.id.tvCommend);
    }


    public void setData(QuestionAnswer answer,Lesson lesson) {
        mAnswer=answer;
        isLike = false;
        if (MLCache.getMyCompany() != null && answer.getUser().getCompany() != null && MLCache.getMyCompany().getObjectId().equals(answer.getUser().getCompany().getObjectId())
                && !answer.getUser().getNickname().equals(answer.getUser().getRealName())) {
            tvName.setText(answer.getUser().getRealName());
        } else {
            tvName.setText(answer.getUser().getNickname());
        }
        UserService.loadAvatar(ivAvatar, answer.getUser());
        tvContent.setText(answer.getContent(), this);
        setUpImage(layoutImage, ivImage, gvImage, mAnswer.getImages(), mContext);

        layoutCircle.setVisibility(View.VISIBLE);
        // Both action areas route to this holder's onClick, which tells them apart by view id.
        itemView.findViewById(R.id.layoutLeft).setOnClickListener(this);
        itemView.findViewById(R.id.layoutRight).setOnClickListener(this);
        // The counts come from the answer object, e.g. 3 likes and 5 comments show as 感谢(3) and
        // 评论(5). like() later bumps the model's count, so a rebind shows the new value.
        tvLike.setText(String.format("感谢(%d)", answer.getLikeCount()));
        tvComment.setText(String.format("评论(%d)", answer.getCommentCount()));
        tvDate.setText(DateUtils.dateToStrDetail(answer.getCreatedAt()));
        tvType.setBackgroundResource(R.drawable.bg_tv_job_answer);
        tvType.setTextColor(Color.WHITE);
        tvType.setPadding(0, 0, 0, 0);
        // isLike was just reset, so here the icon follows MLContext's local like record for this
        // objectId.
        if (!isLike && !MLContext.getCircleLike(mAnswer.getObjectId())) {
            setCancleLike();
        } else {
            setLike();
        }
        // The role rules apply only when a lesson is given; with a null lesson, tvType's text is
        // not set in this call. The lecturer badge needs both a lesson without a company and the
        // author being the lesson's owner. For example, when the owner answers in a company
        // lesson, the check falls through to the assistant list and, unless the owner is listed
        // there, the answer is labelled 学生回答.
        List<String> assistantIDList = new ArrayList<>();
        if (lesson != null) {
            if (lesson.getAssistant() != null) {
                // Assistants are compared by objectId; a null assistant list leaves the list
                // empty, so nobody gets the assistant badge.
                for (MLUser user : lesson.getAssistant()) {
                    assistantIDList.add(user.getObjectId());
                }
            }
            if (lesson.getCompany() == null && answer.getUser().getObjectId().equals(lesson.getBelongToUser().getObjectId())) {
                tvType.setText("讲师回答");
            } else if (assistantIDList.contains(answer.getUser().getObjectId())) {
                tvType.setText("助教回答");
            } else {
                tvType.setText("学生回答");
            }
        }
        View.OnClickListener commonUserListener = getUserClickListener(answer.getUser(), mContext);
        tvName.setOnClickListener(commonUserListener);
        ivAvatar.setOnClickListener(commonUserListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutRight:
                comment();
                break;
            case R.id.layoutLeft:
                like();
                break;
        }
    }

    private void like() {
        // The like area stays unclickable until the save callback runs, so a second tap cannot
        // send another update while one is pending. Both success and failure turn it back on.
        layoutLeft.setClickable(false);
        // The answer is captured now because mAnswer may point at another item by the time the
        // callback runs, if the holder has been rebound.
        final QuestionAnswer answer = mAnswer;
        if (!isLike&&!MLContext.getCircleLike(mAnswer.getObjectId())) {
            // A new object carrying only the objectId and an increment is saved, so the request
            // changes just the like counter on the server rather than writing the whole answer.
            QuestionAnswer question = new QuestionAnswer();
            question.setObjectId(mAnswer.getObjectId());
            question.increment(Circle.LIKE_COUNT);
            question.saveInBackground(new SaveCallback() {
                                          @Override
                                          public void done(AVException e) {
                                              layoutLeft.setClickable(true);
                                              if (e == null) {
                                                  PraisedUtil.incrementSelfPraiseCount(answer.getUser().getObjectId(), 1);
                                                  MLContext.addCircleLike(answer.getObjectId());
                                                  // The views are updated only when the holder still
                                                  // shows the captured answer. The model's count is
                                                  // bumped either way, e.g. 7 becomes 8, so the next
                                                  // bind of that answer shows 感谢(8).
                                                  if (answer == mAnswer) {
                                                      tvLike.setText(String.format("感谢(%d)", answer.getLikeCount() + 1));
                                                      isLike = true;
                                                      setLike();
                                                  }
                                                  answer.setLikeCount(answer.getLikeCount() + 1);
                                              } else {
                                                  ToolKits.toast(mContext,"网络错误");
                                              }
                                          }
                                      }
            );
        } else {
            // The unlike path mirrors the like path with a decrement of one: the server counter
            // drops, the author's praise count drops by one, the local like record is removed,
            // then the views and the model follow.
            QuestionAnswer question = new QuestionAnswer();
            question.setObjectId(mAnswer.getObjectId());
            question.increment(Circle.LIKE_COUNT, -1);
            question.saveInBackground(new SaveCallback() {
                                          @Override
                                          public void done(AVException e) {
                                              layoutLeft.setClickable(true);
                                              if (e == null) {
                                                  PraisedUtil.incrementSelfPraiseCount(answer.getUser().getObjectId(), -1);
                                                  MLContext.deleteCircleLike(answer.getObjectId());
                                                  if (answer == mAnswer) {
                                                      tvLike.setText(String.format("感谢(%d)",  answer.getLikeCount()-1));
                                                      isLike = false;
                                                      setCancleLike();
                                                  }
                                                  answer.setLikeCount(answer.getLikeCount()-1);
                                              } else {
                                                  ToolKits.toast(mContext,"网络错误");
                                              }
                                          }
                                      }
            );
        }
    }

    private void setCancleLike() {
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first or the icon would not appear.
        Drawable drawble_right_unpress = mContext.getResources().getDrawable(R.drawable.icon_unlike);
        drawble_right_unpress.setBounds(0, 0, drawble_right_unpress.getMinimumWidth(), drawble_right_unpress.getMinimumHeight());
        tvLike.setCompoundDrawables(drawble_right_unpress, null, null, null);
    }

    private void setLike() {
        Drawable drawble_right_press = mContext.getResources().getDrawable(R.drawable.icon_like);
        drawble_right_press.setBounds(0, 0, drawble_right_press.getMinimumWidth(), drawble_right_press.getMinimumHeight());
        tvLike.setCompoundDrawables(drawble_right_press, null, null, null);
    }

    private void comment() {
        Intent intent = new Intent(mContext, AnswerCommentActivity.class);
        Bundle bundle = new Bundle();
        // The answer is stored under its class's simple name, so AnswerCommentActivity must read
        // it back with that same key.
        bundle.putParcelable(mAnswer.getClass().getSimpleName(), mAnswer);
        intent.putExtras(bundle);
        mContext.startActivity(intent);

    }
}
