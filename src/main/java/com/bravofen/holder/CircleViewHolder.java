/*
 * Binds a Circle post into a feed row and handles its two actions: liking or unliking, and opening
 * the comments. setData fills the author info, a clickable lesson tag before the content, the
 * images, the counters and the like icon, and then wires the listeners. like() and comment() read
 * mCircle, so they act on whichever post was bound last. Like state lives in the isLike field and
 * in MLContext's per-post like record. Both lesson and comment navigation start an activity and
 * then post a sticky EventBus message that carries the data.
 */
package com.bravofen.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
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
import com.bravofen.custom.MyClickableSpan;
import com.bravofen.model.Circle;
import com.bravofen.model.Lesson;
import com.bravofen.model.message.MsgCircle;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.service.UserService;
import com.bravofen.ui.CircleCommentActivity;
import com.bravofen.ui.LessonActivity;
import com.bravofen.util.DateUtils;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.PraisedUtil;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

public class CircleViewHolder extends BaseImageViewHolder implements View.OnClickListener {
    CircleImageView ivAvatar;
    TextView tvName;
    TextView tvJob;
    TextView tvDate;
    CollapsibleTextView tvContent;
    CustomGridView gvImage;
    ImageView ivImage;
    FrameLayout layoutImage;
    LinearLayout layoutCircle;
    FrameLayout layoutLeft;
    TextView tvLike;
    TextView tvComment;
    Circle mCircle;
    /**
     * Set only by the like callbacks and cleared on every bind; it decides, together with
     * MLContext, which branch like() takes.
     */
    private boolean isLike = false;
    private Context mContext;
    public boolean isOpen = false;

    public CircleViewHolder(View itemView, Context context) {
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
        layoutCircle = (LinearLayout) itemView.findViewById(R.id.layoutCicle);
        layoutLeft = (FrameLayout) itemView.findViewById(R.id.layoutLeft);
        tvLike = (TextView) itemView.findViewById(R.id.tvLike);
        tvComment = (TextView) itemView.findViewById(R.id.tvCommend);

    }

    public void setData(final Circle circle, final Lesson lesson) {
        mCircle = circle;
        // Cleared because holders are reused. The new post's like state comes from MLContext
        // further down.
        isLike = false;

        // The real name is shown only for an author in the viewer's cached company whose nickname
        // differs from the real name; otherwise the nickname is shown.
        if (MLCache.getMyCompany() != null && mCircle.getUser().getCompany() != null && MLCache.getMyCompany().getObjectId().equals(mCircle.getUser().getCompany().getObjectId())
                && !mCircle.getUser().getNickname().equals(mCircle.getUser().getRealName())) {
            tvName.setText(mCircle.getUser().getRealName());
        } else {
            tvName.setText(mCircle.getUser().getNickname());
        }
        // The job is hidden when it is empty or the literal text "null". Otherwise it is made
        // visible again.
        if (!StringUtils.isEmpty(circle.getUser().getJob()) && !circle.getUser().getJob().equals("null")) {
            tvJob.setText(circle.getUser().getJob());
            tvJob.setVisibility(View.VISIBLE);
        } else {
            tvJob.setVisibility(View.GONE);
        }
        UserService.loadAvatar(ivAvatar, circle.getUser());
        // Clickable "#lesson title#" prefix in front of the content
        String lessonTag = "";
        if (circle.getBelongToLesson() != null && !StringUtils.isEmpty(circle.getBelongToLesson().getTitle())) {
            lessonTag = "#" + circle.getBelongToLesson().getTitle() + "#";
        }
        String content = circle.getContent();
        SpannableString spanttt = new SpannableString(lessonTag);
        // The click handler reads the circle captured at bind time, not mCircle, so it always
        // opens the lesson of the post this span was built for.
        ClickableSpan clickspan = new MyClickableSpan(lessonTag, mContext) {
            @Override
            public void onClick(View widget) {
                // A missing lesson, or one with an empty objectId, shows a toast and opens
                // nothing.
                if (circle.getBelongToLesson() == null || StringUtils.isEmpty(circle.getBelongToLesson().getObjectId())) {
                    ToolKits.toast(mContext, "该课程已经被删除");
                    return;
                }
                // The lesson opens only when its status equals 1 or its owner is the current user.
                // Any other lesson gets a toast instead.
                if (circle.getBelongToLesson().getStatus() == 1 || (circle.getBelongToLesson().getBelongToUser() != null && circle.getBelongToLesson().getBelongToUser().getObjectId().equals(UserService.getCurrentUserId()))) {
                    Intent intent = new Intent(mContext, LessonActivity.class);
                    mContext.startActivity(intent);
                    MsgSendLesson msgMissionLesson = new MsgSendLesson(102);
                    msgMissionLesson.setLessonId(circle.getBelongToLesson().getObjectId());
                    // A sticky post stays stored for subscribers that register later, so the
                    // lesson screen started just above still receives the lesson id even though it
                    // opens after this call.
                    EventBus.getDefault().postSticky(msgMissionLesson);
                } else {
                    DebugUtils.showToastShort(itemView.getContext(), "未公开课程无法查看");
                }
            }
        };
        // The span runs from 0 to the tag's length, and the tag and the plain content go to
        // CollapsibleTextView as separate arguments.
        spanttt.setSpan(clickspan, 0, lessonTag.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvContent.setText(spanttt, content);

        setUpImage(layoutImage, ivImage, gvImage, mCircle.getImages(), mContext);

        // The layout is made visible again on every bind, whatever state the reused view was in.
        layoutCircle.setVisibility(View.VISIBLE);
        // Both halves send taps to this holder's onClick, which tells them apart by view id.
        itemView.findViewById(R.id.layoutLeft).setOnClickListener(this);
        itemView.findViewById(R.id.layoutRight).setOnClickListener(this);

        // A count of zero shows a fixed word label instead of "0"; any other count is shown as its
        // number.
        if (mCircle.getLikeCount() == 0) {
            tvLike.setText("感谢");
        } else {
            tvLike.setText(mCircle.getLikeCount() + "");
        }

        if (mCircle.getCommentCount() == 0) {
            tvComment.setText("评论");
        } else {
            tvComment.setText(mCircle.getCommentCount() + "");
        }
        tvDate.setText(DateUtils.dateToStrDetail(circle.getCreatedAt()));

        // Because isLike was just cleared, the icon really depends on MLContext's record for this
        // post id.
        if (isLike || MLContext.getCircleLike(mCircle.getObjectId())) {
            setLike();
        } else {
            setCancleLike();
        }

        View.OnClickListener userClickListener = getUserClickListener(circle.getUser(), mContext);
        tvName.setOnClickListener(userClickListener);
        tvJob.setOnClickListener(userClickListener);
        ivAvatar.setOnClickListener(userClickListener);

    }

    /**
     * setCompoundDrawables draws nothing until the drawable has bounds, so the bounds are set to
     * the drawable's minimum size. Only the left slot is filled.
     */
    private void setCancleLike() {
        Drawable drawble_right_unpress = mContext.getResources().getDrawable(R.drawable.icon_unlike);
        drawble_right_unpress.setBounds(0, 0, drawble_right_unpress.getMinimumWidth(),
                drawble_right_unpress.getMinimumHeight());
        tvLike.setCompoundDrawables(drawble_right_unpress, null, null, null);

    }

    private void setLike() {
        Drawable drawble_right_press = mContext.getResources().getDrawable(R.drawable.icon_like);
        drawble_right_press.setBounds(0, 0, drawble_right_press.getMinimumWidth(),
                drawble_right_press.getMinimumHeight());
        tvLike.setCompoundDrawables(drawble_right_press, null, null, null);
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
        // The like area stays disabled until the save callback turns it back on, on success or
        // failure. A second tap therefore cannot send another change while one is pending.
        layoutLeft.setClickable(false);
        // The post is pinned because the holder may be rebound to another post before the callback
        // runs. The callback compares it with mCircle to decide whether to touch the views.
        final Circle target = mCircle;
        // A like is added when the post is not recorded as liked, and also whenever the count is
        // zero or below. So unliking only runs on a positive count. For example, a post recorded
        // as liked with count 0 goes up to 1.
        if ((!isLike && !MLContext.getCircleLike(mCircle.getObjectId())) || mCircle.getLikeCount() <= 0) {
            // A fresh Circle carrying only the objectId and the increment is saved, so the server
            // applies the change to its stored count and no other field is sent.
            Circle circle = new Circle();
            circle.setObjectId(mCircle.getObjectId());
            circle.increment(Circle.LIKE_COUNT);
            circle.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    layoutLeft.setClickable(true);
                    if (e == null) {
                        // After success, the post author's praise count goes up by one and this
                        // post id is recorded as liked on this device.
                        PraisedUtil.incrementSelfPraiseCount(target.getUser().getObjectId(), 1);
                        MLContext.addCircleLike(target.getObjectId());
                        // The text uses the count from before it is updated, plus one. For
                        // example, 4 shows "5" and then the post becomes 5. The screen changes only
                        // after the server accepts, and only while this holder still shows the post.
                        if (target == mCircle) {
                            tvLike.setText((target.getLikeCount() + 1) + "");
                            isLike = true;
                            setLike();
                        }
                        // The model count is changed after the text, so the text above still uses
                        // the old value plus one.
                        target.setLikeCount(target.getLikeCount() + 1);
                    } else {
                        ToolKits.toast(mContext, "网络错误");
                    }
                }
            });
        } else {
            Circle circle = new Circle();
            circle.setObjectId(mCircle.getObjectId());
            circle.increment(Circle.LIKE_COUNT, -1);
            circle.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    layoutLeft.setClickable(true);
                    if (e == null) {
                        // These undo the success steps of the like branch: the author's praise
                        // count drops by one and the local like record for this post is removed.
                        PraisedUtil.incrementSelfPraiseCount(target.getUser().getObjectId(), -1);
                        MLContext.deleteCircleLike(target.getObjectId());
                        if (target == mCircle) {
                            // For example, a count of 1 becomes the word label, and a count of 3
                            // shows "2".
                            tvLike.setText(target.getLikeCount() - 1 == 0 ? "感谢" : (target.getLikeCount() - 1) + "");
                            isLike = false;
                            setCancleLike();
                        }
                        // The model is decremented last, for the same reason as in the like
                        // branch.
                        target.setLikeCount(target.getLikeCount() - 1);
                    } else {
                        ToolKits.toast(mContext, "网络错误");
                    }
                }
            });
        }

    }

    private void comment() {
        // Opens the comment screen, then posts a sticky MsgCircle holding the bound post and 291.
        // The message stays available for the new screen once it subscribes.
        Intent intent = new Intent(mContext, CircleCommentActivity.class);
        mContext.startActivity(intent);
        EventBus.getDefault().postSticky(new MsgCircle(mCircle, 291));
    }
}
