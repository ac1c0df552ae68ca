/*
 * Binds one Circle post into a list row: author name, creation date, avatar, collapsible content
 * and images, then makes taps on the name and avatar lead to the author. setData is the only entry
 * point and may run again on the same holder for another post. Each call overwrites every view it
 * touches, so nothing is left over from the earlier post. Image layout and the user click listener
 * come from methods inherited from BaseImageViewHolder.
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
import com.bravofen.model.Circle;
import com.bravofen.service.UserService;
import com.bravofen.util.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class CircleCommentLouZhuViewHolder extends BaseImageViewHolder {

    private CircleImageView ivAvatar;
    private TextView tvName;
    private TextView tvDate;
    private CollapsibleTextView tvContent;
    private CustomGridView gvImage;
    private ImageView ivImage;
    private FrameLayout layoutImage;
    private Circle mCircle;
    private Context mContext;
    public boolean isOpen = false;

    public CircleCommentLouZhuViewHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.ivAvatar);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvDate = (TextView) itemView.findViewById(R.id.tvDate);
        tvContent = (CollapsibleTextView) itemView.findViewById(R.id.tvContent);
        gvImage = (CustomGridView) itemView.findViewById(R.id.gvImage);
        ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        layoutImage = (FrameLayout) itemView.findViewById(R.id.layoutImage);
    }

    public void setData(Circle circle) {
        mCircle = circle;

        // The real name is shown only when the viewer's cached company has the same objectId as
        // the author's company and the nickname differs from the real name. For example, with the
        // same company, nickname "Sam" and real name "Sam Lee", the row shows "Sam Lee". A
        // different company, or no cached company, shows "Sam".
        if (MLCache.getMyCompany() != null && mCircle.getUser().getCompany() != null && MLCache.getMyCompany().getObjectId().equals(mCircle.getUser().getCompany().getObjectId())
                && !mCircle.getUser().getNickname().equals(mCircle.getUser().getRealName())) {
            tvName.setText(mCircle.getUser().getRealName());
        } else {
            tvName.setText(mCircle.getUser().getNickname());
        }

        tvDate.setText(DateUtils.dateToStrDetail(mCircle.getCreatedAt()));
        UserService.loadAvatar(ivAvatar, circle.getUser());
        tvContent.setText(mCircle.getContent(), this);
        // The three image views and the post's image list go to the inherited setUpImage, which
        // lays them out for this post.
        setUpImage(layoutImage, ivImage, gvImage, mCircle.getImages(), mContext);

        // One listener is shared by the name and the avatar, so both open the same author.
        View.OnClickListener userClickListener = getUserClickListener(circle.getUser(), mContext);
        tvName.setOnClickListener(userClickListener);
        ivAvatar.setOnClickListener(userClickListener);
    }
}
