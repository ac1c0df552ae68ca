/*
 * Backs a post's detail list. Position 0 shows the circle post itself through the header holder,
 * and every later position shows one comment, so the row count is one more than the comment count.
 * getItemViewType chooses header or comment by position alone. onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder maps row n to comment n-1.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.holder.BaseImageViewHolder;
import com.bravofen.holder.CircleCommentLouZhuViewHolder;
import com.bravofen.holder.CircleCommentViewHolder;
import com.bravofen.model.Circle;
import com.bravofen.model.CircleComment;
import com.bravofen.util.DebugUtils;

import java.util.ArrayList;

public class CircleCommentRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The two codes only need to differ from each other. getItemViewType returns one of them, and
     * both creation and binding branch on it.
     */
    public static final int ITEM_TYPE_HEAD = 0x854;
    public static final int ITEM_TYPE_NO_HEAD = 0x114;
    private ArrayList<CircleComment> mCircleComments = new ArrayList<>();
    private Circle mCircle;


    /**
     * The given list is kept by reference, so later changes to it show up only after the adapter
     * is notified.
     */
    public CircleCommentRVAdapter(ArrayList<CircleComment> circleComments, Circle circle) {
        this.mCircleComments = circleComments;
        this.mCircle = circle;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewHolder, int viewType) {
        BaseImageViewHolder holder;
        if (viewType == ITEM_TYPE_NO_HEAD) {
            View view = View.inflate(viewHolder.getContext(), R.layout.item_circle_comment, null);
            holder = new CircleCommentViewHolder(view, viewHolder.getContext());
        } else {
            View view = View.inflate(viewHolder.getContext(), R.layout.item_circle_comment_louzhu, null);
            holder = new CircleCommentLouZhuViewHolder(view, viewHolder.getContext());
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == ITEM_TYPE_NO_HEAD) {
            // Returns without binding when there are no comments.
            if (mCircleComments == null || mCircleComments.size() <= 0)
                return;
            DebugUtils.printLogE(position + "-----" + mCircleComments.size());
            // Shifted by one because the header takes position 0. For example, row 3 binds the
            // comment at index 2.
            CircleComment circleComment = mCircleComments.get(position -1);
            ((CircleCommentViewHolder) viewHolder).setData(circleComment);
        } else {
            ((CircleCommentLouZhuViewHolder) viewHolder).setData(mCircle);
        }
    }


    @Override
    public int getItemCount() {
        // A null list still gives one row, so the header always appears. For example, 4 comments
        // give 5 rows.
        return mCircleComments == null? 1 : mCircleComments.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_TYPE_HEAD : ITEM_TYPE_NO_HEAD;
    }
}
