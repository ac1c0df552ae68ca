/*
 * Binds the lead answer shown at the top of an answer's comment screen: author name, date, avatar,
 * collapsible text and attached images, with the comment bar hidden. The constructor looks up
 * every view once; setData then fills them from a QuestionAnswer. It relies on BaseImageViewHolder
 * for the image layout and for the profile-opening click listener that the name and the avatar
 * share.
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
import com.bravofen.model.QuestionAnswer;
import com.bravofen.service.UserService;
import com.bravofen.util.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 点进去的楼主回答
 */
public class AnswerCommentLouZhuViewHolder extends BaseImageViewHolder {
    private CircleImageView ivAvatar;
    private TextView tvName;
    private TextView tvDate;
    private CollapsibleTextView tvContent;
    private CustomGridView gvImage;
    private ImageView ivImage;
    private FrameLayout layoutImage;
    public boolean isOpen = false;
    private QuestionAnswer mAnswer;
    private Context mContext;

    public AnswerCommentLouZhuViewHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.ivAvatar);
        tvName = (android.widget.TextView) itemView.findViewById(R.id.tvName);
        tvDate = (android.widget.TextView) itemView.findViewById(R.id.tvDate);
        tvContent = (CollapsibleTextView) itemView.findViewById(R.id.tvContent);
        gvImage = (CustomGridView) itemView.findViewById(R.id.gvImage);
        ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        layoutImage = (FrameLayout) itemView.findViewById(R.id.layoutImage);
        // The comment bar inside this layout is hidden once for the life of the holder; setData
        // never makes it visible again.
        itemView.findViewById(R.id.layoutComment).setVisibility(View.GONE);
    }

    public void setData(QuestionAnswer answer) {
        mAnswer = answer;
        // The real name replaces the nickname only when all of these hold: a company is cached for
        // the current user, the author has a company with the same objectId, and the two names
        // differ. For example, nickname "Leo" with real name "Li Lei" in the same company shows
        // "Li Lei". Any other case, including no cached company, shows the nickname.
        if (MLCache.getMyCompany() != null && mAnswer.getUser().getCompany() != null && MLCache.getMyCompany().getObjectId().equals(mAnswer.getUser().getCompany().getObjectId())
                && !mAnswer.getUser().getNickname().equals(mAnswer.getUser().getRealName())) {
            tvName.setText(mAnswer.getUser().getRealName());
        } else {
            tvName.setText(mAnswer.getUser().getNickname());
        }
        tvDate.setText(DateUtils.dateToStrDetail(mAnswer.getCreatedAt()));
        // The avatar view is tagged with the author's objectId before the avatar load is started
        // on it.
        ivAvatar.setTag(answer.getUser().getObjectId());
        UserService.loadAvatar(ivAvatar, answer.getUser());
        tvContent.setText(mAnswer.getContent(), this);
        setUpImage(layoutImage, ivImage, gvImage, mAnswer.getImages(), mContext);
        View.OnClickListener commonUserListener = getUserClickListener(answer.getUser(), mContext);
        tvName.setOnClickListener(commonUserListener);
        ivAvatar.setOnClickListener(commonUserListener);
    }
}
