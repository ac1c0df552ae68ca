/*
 * Binds one CircleComment into a list row: author name, date, plain text content and avatar, with
 * taps on the name and avatar going to the author through the inherited user click listener.
 * setData overwrites every view on each call, so a reused holder keeps nothing from an earlier
 * comment. Unlike the post holders, the content here is a plain TextView with no collapsing and no
 * images.
 */
package com.bravofen.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.model.CircleComment;
import com.bravofen.service.UserService;
import com.bravofen.util.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

public class CircleCommentViewHolder extends BaseImageViewHolder {

    CircleImageView ivAvatar;
    TextView tvDate;
    TextView tvContent;
    TextView tvName;
    Context mContext;
    public boolean isOpen = false;

    public CircleCommentViewHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.ivAvatar);
        tvDate = (TextView) itemView.findViewById(R.id.tvDate);
        tvContent = (TextView) itemView.findViewById(R.id.tvContent);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
    }

    public void setData(CircleComment circleComment) {

        // The same name rule as for posts applies. The real name is shown only for an author in
        // the viewer's cached company whose nickname differs from the real name; everyone else
        // shows the nickname.
        if (MLCache.getMyCompany() != null && circleComment.getUser().getCompany() != null && MLCache.getMyCompany().getObjectId().equals(circleComment.getUser().getCompany().getObjectId())
                && !circleComment.getUser().getNickname().equals(circleComment.getUser().getRealName())) {
            tvName.setText(circleComment.getUser().getRealName());
        } else {
            tvName.setText(circleComment.getUser().getNickname());
        }

        // A comment without createdAt shows the current time, so DateUtils never receives null
        // here.
        if (circleComment.getCreatedAt() == null) {
            tvDate.setText(DateUtils.dateToStrDetail(new Date()));
        } else {
            tvDate.setText(DateUtils.dateToStrDetail(circleComment.getCreatedAt()));
        }
        tvContent.setText(circleComment.getContent());
        UserService.loadAvatar(ivAvatar, circleComment.getUser());

        View.OnClickListener userClickListener = getUserClickListener(circleComment.getUser(), mContext);
        tvName.setOnClickListener(userClickListener);
        ivAvatar.setOnClickListener(userClickListener);
    }
}
