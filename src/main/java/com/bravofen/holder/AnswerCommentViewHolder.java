/*
 * Binds one comment row under an answer: author name, time, plain text and avatar. The name and
 * the avatar both open the author's profile through the shared listener from BaseImageViewHolder.
 * The holder keeps no reference to the comment, so each setData call overwrites every view it
 * sets.
 */
package com.bravofen.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.model.QuestionAnswerComment;
import com.bravofen.service.UserService;
import com.bravofen.util.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

/**
 * 评论列表点进去看到的别人的评论内容
 */
public class AnswerCommentViewHolder extends BaseImageViewHolder {
    Context mContext;
    CircleImageView ivAvatar;
    TextView tvDate;
    TextView tvContent;
    android.widget.TextView tvName;

    public AnswerCommentViewHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.ivAvatar);
        tvDate = (android.widget.TextView) itemView.findViewById(R.id.tvDate);
        tvContent = (android.widget.TextView) itemView.findViewById(R.id.tvContent);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
    }

    public void setData(QuestionAnswerComment comment) {
        // Readers in the author's company see the real name, but only if it differs from the
        // nickname. Any other case, or no cached company, shows the nickname.
        if (MLCache.getMyCompany() != null && comment.getUser().getCompany() != null && MLCache.getMyCompany().getObjectId().equals(comment.getUser().getCompany().getObjectId())
                && !comment.getUser().getNickname().equals(comment.getUser().getRealName())) {
            tvName.setText(comment.getUser().getRealName());
        } else {
            tvName.setText(comment.getUser().getNickname());
        }
        // A comment with no creation time yet is dated with the current moment, so the row still
        // shows a time instead of handing null to the formatter.
        if (comment.getCreatedAt() == null) {
            tvDate.setText(DateUtils.dateToStrDetail(new Date()));
        } else {
            tvDate.setText(DateUtils.dateToStrDetail(comment.getCreatedAt()));
        }
        tvContent.setText(comment.getContent());
        UserService.loadAvatar(ivAvatar, comment.getUser());
        View.OnClickListener commonUserListener = getUserClickListener(comment.getUser(), mContext);
        tvName.setOnClickListener(commonUserListener);
        ivAvatar.setOnClickListener(commonUserListener);
    }
}
