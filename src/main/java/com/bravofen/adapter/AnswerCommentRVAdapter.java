/*
 * Lists the comments under an answer in a RecyclerView, with the answer itself as a header row at
 * position 0 followed by one row per comment. getItemViewType separates position 0 from the rest.
 * onCreateViewHolder inflates a matching layout and holder for each type, and onBindViewHolder
 * binds the answer to the header and comment position-1 to every other row. The item count is
 * always the comment count plus one, so the header shows even when the comment list is null.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.holder.AnswerCommentLouZhuViewHolder;
import com.bravofen.holder.AnswerCommentViewHolder;
import com.bravofen.holder.BaseImageViewHolder;
import com.bravofen.model.QuestionAnswer;
import com.bravofen.model.QuestionAnswerComment;
import com.bravofen.util.DebugUtils;

import java.util.ArrayList;

public class AnswerCommentRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The two type constants are only compared with each other, so their values just need to
     * differ.
     */
    public static final int ITEM_TYPE_HEAD = 2132;
    public static final int ITEM_TYPE_NO_HEAD = 276;
    private ArrayList<QuestionAnswerComment> mComments = new ArrayList<>();
    private QuestionAnswer mAnswer;

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_TYPE_HEAD : ITEM_TYPE_NO_HEAD;
    }

    public AnswerCommentRVAdapter(ArrayList<QuestionAnswerComment> comments, QuestionAnswer answer){
        // The caller's list is kept by reference and replaces the empty default.
        mComments = comments;
        mAnswer = answer;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseImageViewHolder holder;
        if(viewType == ITEM_TYPE_NO_HEAD) {
            View view = View.inflate(parent.getContext(), R.layout.item_circle_comment, null);
            holder = new AnswerCommentViewHolder(view,parent.getContext());
        }else{
            View view = View.inflate(parent.getContext(), R.layout.item_circle_comment_louzhu, null);
            holder = new AnswerCommentLouZhuViewHolder(view,parent.getContext());
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (getItemViewType(position) == ITEM_TYPE_NO_HEAD) {
                if (mComments != null && mComments.size() > 0) {
                    DebugUtils.printLogE(position + "-----" + mComments.size());
                    // Positions are shifted by one for the header: position 1 shows comment 0, and
                    // position 3 shows comment 2.
                    QuestionAnswerComment comment = mComments.get(position - 1);
                    ((AnswerCommentViewHolder) holder).setData(comment);
                }
            }else{
                ((AnswerCommentLouZhuViewHolder) holder).setData(mAnswer);
            }

    }

    @Override
    public int getItemCount() {
        // A null comment list gives one row, the header alone. Three comments give four rows.
        return mComments == null ? 1 : mComments.size() + 1;
    }
}
