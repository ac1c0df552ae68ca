/*
 * Binds one user's progress or exam score to a list row. The constructor uses the type to choose
 * what shows: 1 shows an "incomplete" label, 2 shows the progress bar and hides the remind button,
 * and 3 shows a "completed" label and hides the remind button. Any other value leaves the inflated
 * defaults. One setData overload takes a UserProgress: it wires the remind button to post a
 * MsgPiechart event and the row to open the user's profile. The other takes an ExamRecord: it
 * shows the score in the progress bar and wires only the row tap. Both taps go through helpers
 * that ignore an empty user id.
 */
package com.bravofen.holder;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.custom.ProgressBarRightText;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.PiechartData;
import com.bravofen.model.message.MsgPiechart;
import com.bravofen.service.UserService;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

public class PiechartUserViewHolder extends RecyclerView.ViewHolder {

    private final Button btnRemind;
    TextView tvName;
    CircleImageView ivAvatar;
    TextView tvProgress;
    private final ProgressBarRightText progressBar;
    /**
     * Read only while the constructor picks which views are visible.
     */
    private int type;

    public PiechartUserViewHolder(View itemView, int type) {
        super(itemView);

        this.type = type;

        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvProgress = (TextView) itemView.findViewById(R.id.tvProgress);
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.ivAvatar);
        progressBar = (ProgressBarRightText) itemView.findViewById(R.id.progressBar);
        btnRemind = (Button) itemView.findViewById(R.id.btnRemind);


        switch (type) {
            // Type 1 leaves the remind button's visibility as inflated.
            case 1: // 未完成
                tvProgress.setText("未完成");
                progressBar.setVisibility(View.GONE);
                tvProgress.setVisibility(View.VISIBLE);
                break;
            case 2:
                tvProgress.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                btnRemind.setVisibility(View.GONE);
                break;
            case 3: // 已完成
                tvProgress.setText("已完成");
                progressBar.setVisibility(View.GONE);
                tvProgress.setVisibility(View.VISIBLE);
                btnRemind.setVisibility(View.GONE);
                break;

        }

    }

    /**
     * Defaults to type 2, which shows the progress bar with no remind button.
     */
    public PiechartUserViewHolder(View inflate) {
        this(inflate, 2);
    }

    public void setData(final PiechartData.UserProgress userProgress) {

        tvName.setText(userProgress.getUser().getNickname());
        UserService.loadAvatar(ivAvatar, userProgress.getUser().getSubAvatarUrl());
        // The progress is set even in types 1 and 3, where the bar is hidden.
        progressBar.setProgress(userProgress.getProgress());

        // The listeners are replaced on every bind and capture this id, so a recycled row always
        // refers to its current user.
        final String userId = userProgress.getUser().getObjectId();

        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyUser(userId);
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUserProfile(userId);
            }
        });

        DebugUtils.printLogE(userProgress.getUser().getNickname() + "  " + userProgress.getProgress());

    }

    private void goUserProfile(String userId) {
        if (!StringUtils.isEmpty(userId)) {
            Intent intent = new Intent(itemView.getContext(), UserProfile.class);
            intent.putExtra("userId", userId);
            itemView.getContext().startActivity(intent);
        }
    }

    /**
     * Posts a MsgPiechart event carrying the user id for a subscriber to handle; an empty id posts
     * nothing.
     */
    private void notifyUser(String userId){
        if (!StringUtils.isEmpty(userId)) {
            MsgPiechart piechart = new MsgPiechart(292);
            piechart.setUserId(userId);
            EventBus.getDefault().post(piechart);
        }
    }

    /**
     * The progress bar shows the exam score instead of a progress value.
     */
    public void setData(final ExamRecord examRecord) {
        tvName.setText(examRecord.getBelongToUser().getNickname());
        UserService.loadAvatar(ivAvatar, examRecord.getBelongToUser());
        progressBar.setProgress(examRecord.getScore());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user id is read when the row is tapped, not when it is bound.
                goUserProfile(examRecord.getBelongToUser().getObjectId());
            }
        });
    }
}
