/*
 * Feeds a RecyclerView from a list of AVObject in one of two modes chosen by mType. When mType is
 * 0 or 1, every row has that view type and binds a Circle or a Question at the same index. When
 * mType is TYPE_FOUND, position 0 is a top header, the last position is a footer, and the rows
 * between are circles read from mDatas shifted by one. The optional Lesson goes to every bound
 * row, and isShowCompanyView reaches only the top header holder.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;
import com.bravofen.R;
import com.bravofen.holder.BaseImageViewHolder;
import com.bravofen.holder.CircleViewHolder;
import com.bravofen.holder.FoundCircleEndViewHolder;
import com.bravofen.holder.FoundCircleTopViewHolder;
import com.bravofen.holder.QuestionViewHolder;
import com.bravofen.model.Circle;
import com.bravofen.model.Lesson;
import com.bravofen.model.Question;

import java.util.ArrayList;

public class CircleRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AVObject> mDatas = new ArrayList<>();
    private int mType;
    /**
     * These codes share switch cases with the plain types 0 and 1, which getItemViewType returns
     * unchanged, so they must stay distinct from 0, 1 and each other.
     */
    public static final int TYPE_FOUND = 0xC7;
    public static final int TYPE_FOUND_END = 0x7CF;
    public static final int TYPE_FOUND_TOP = 0x4e1f;
    private boolean isShowCompanyView;
    private Lesson mLesson;

    /**
     * This constructor leaves mLesson null, so rows are bound without a lesson.
     */
    public CircleRVAdapter(ArrayList<AVObject> datas ,int type ,boolean isShowCompanyView) {
        this.mDatas = datas;
        this.mType = type;
        this.isShowCompanyView = isShowCompanyView;
    }

    /**
     * This constructor leaves isShowCompanyView false.
     */
    public CircleRVAdapter(ArrayList<AVObject> datas ,Lesson lesson,  int type) {
        this.mDatas = datas;
        this.mLesson = lesson;
        this.mType = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewHolder, int viewType) {
        // A viewType not matched by the switch leaves this null.
        BaseImageViewHolder holder = null;
        switch (viewType) {
            case  0:
                View circleview = View.inflate(viewHolder.getContext(), R.layout.item_circle, null);
                holder = new CircleViewHolder(circleview, viewHolder.getContext());
                break;
            case  1:
                View view = View.inflate(viewHolder.getContext(), R.layout.item_question, null);
                holder = new QuestionViewHolder(view, viewHolder.getContext());
                break;
            case TYPE_FOUND:
                View foundCircleview = View.inflate(viewHolder.getContext(), R.layout.item_found_circle, null);
                holder = new CircleViewHolder(foundCircleview, viewHolder.getContext());
                break;
            case TYPE_FOUND_END:
                View headview = View.inflate(viewHolder.getContext(), R.layout.item_found_end, null);
                holder = new FoundCircleEndViewHolder(headview);
                break;
            case TYPE_FOUND_TOP:
                View head = View.inflate(viewHolder.getContext(), R.layout.item_found_top, null);
                holder = new FoundCircleTopViewHolder(head,isShowCompanyView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows are not bound here; their holders get what they need when they
        // are created.
        switch (getItemViewType(position)) {
            case  0:
                ((CircleViewHolder) holder).setData((Circle) mDatas.get(position) ,mLesson);
                break;
            case  1:
                ((QuestionViewHolder) holder).setData((Question) mDatas.get(position) ,mLesson);
                break;
            case TYPE_FOUND:
                ((CircleViewHolder) holder).setData((Circle) mDatas.get(position -1) ,mLesson);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // In found mode, two extra rows hold the header and footer. For example, 5 items give 7
        // rows, with positions 1 to 5 reading indices 0 to 4.
        return mType == TYPE_FOUND ? mDatas.size()+2 : mDatas.size() ;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType ;
        if (mType == TYPE_FOUND) {
            if (position == 0)  viewType = TYPE_FOUND_TOP;
            else if (position == getItemCount()-1) viewType = TYPE_FOUND_END;
            else viewType =TYPE_FOUND;
        } else {
            viewType = mType;
        }
        return viewType;
    }


}
