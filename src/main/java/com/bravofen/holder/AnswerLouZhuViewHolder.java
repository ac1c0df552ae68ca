/*
 * Binds the asker's own post at the top of a question screen: author, date, avatar, collapsible
 * text and images, with the comment bar hidden. It follows the same steps as
 * AnswerCommentLouZhuViewHolder but takes a Question, and it shows same-company authors under both
 * names. Image layout and the profile-opening click come from BaseImageViewHolder.
 */
package com.bravofen.holder;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.custom.CollapsibleTextView;
import com.bravofen.custom.CustomGridView;
import com.bravofen.model.Question;
import com.bravofen.service.UserService;
import com.bravofen.util.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 点进去的楼主回答
 */
public class AnswerLouZhuViewHolder extends BaseImageViewHolder {
    private CircleImageView ivAvatar;
    private TextView tvName;
    private TextView tvDate;
    private CollapsibleTextView tvContent;
    private CustomGridView gvImage;
    private ImageView ivImage;
    private FrameLayout layoutImage;
    private Question mQuestion;
    private Context mContext;

    public AnswerLouZhuViewHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.ivAvatar);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvDate = (TextView) itemView.findViewById(R.id.tvDate);
        tvContent = (CollapsibleTextView) itemView.findViewById(R.id.tvContent);
        gvImage = (CustomGridView) itemView.findViewById(R.id.gvImage);
        ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        layoutImage = (FrameLayout) itemView.findViewById(R.id.layoutImage);
        // Hidden once here; setData never makes the comment bar visible again.
        itemView.findViewById(R.id.layoutComment).setVisibility(View.GONE);
    }

    public void setData(Question question) {
        mQuestion = question;
        // When the cached company matches the author's and the names differ, both names appear:
        // the nickname, then the real name in full-width brackets, e.g. "Leo（Li Lei）". Otherwise
        // only the nickname is shown.
        if (MLCache.getMyCompany() != null && mQuestion.getUser().getCompany() != null && MLCache.getMyCompany().getObjectId().equals(mQuestion.getUser().getCompany().getObjectId())
                && !mQuestion.getUser().getNickname().equals(mQuestion.getUser().getRealName())) {
            tvName.setText(mQuestion.getUser().getNickname() + "（" + mQuestion.getUser().getRealName() + "）");
        } else {
            tvName.setText(mQuestion.getUser().getNickname());
        }
        tvDate.setText(DateUtils.dateToStrDetail(mQuestion.getCreatedAt()));
        ivAvatar.setTag(question.getUser().getObjectId());
        UserService.loadAvatar(ivAvatar, question.getUser());
        tvContent.setText(mQuestion.getContent(), this);
        // Images are laid out after the text. No images hides the image area, one image gets a
        // sized single view, and more than one fills the grid.
        setUpImage(layoutImage, ivImage, gvImage, mQuestion.getImages(), mContext);
        View.OnClickListener commonUserListener = getUserClickListener(question.getUser(), mContext);
        tvName.setOnClickListener(commonUserListener);
        ivAvatar.setOnClickListener(commonUserListener);
    }
}
