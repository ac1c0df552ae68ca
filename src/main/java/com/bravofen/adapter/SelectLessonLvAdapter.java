/*
 * Shows lessons in a list with a title, cover image and selection marker. At most one row, chosen
 * through selectItem, is marked.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.Lesson;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;

import java.util.List;

public class SelectLessonLvAdapter extends BaseAdapter {
    private List<Lesson> mLessons;
    private Context mContext;

    public SelectLessonLvAdapter(Context mContext, List<Lesson> mLessons) {
        this.mContext = mContext;
        this.mLessons = mLessons;
    }

    @Override
    public int getCount() {
        return mLessons == null ? 0 : mLessons.size();
    }

    @Override
    public Lesson getItem(int position) {
        return mLessons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DebugUtils.printLogE(getCount() + "  -----");
        ViewHolder viewHolder;
        // Views are looked up once per inflated row and cached in its tag, and recycled rows reuse
        // that holder.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_select_lesson, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img);
            viewHolder.tvSelect = (TextView) convertView.findViewById(R.id.tvSelect);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvFolderName);
            viewHolder.tvNum = (TextView) convertView.findViewById(R.id.tvNum);
            viewHolder.tvAssistant = (TextView) convertView.findViewById(R.id.tvAssistant);
            convertView.setTag(viewHolder);
        }

        Lesson lesson = getItem(position);
        if (lesson != null) {
            viewHolder = (ViewHolder) convertView.getTag();
            // An empty title or image URL clears the view explicitly, so a recycled row does not
            // keep the previous lesson's content.
            if (!StringUtils.isEmpty(lesson.getTitle())) {
                viewHolder.tvTitle.setText(lesson.getTitle());
            } else {
                viewHolder.tvTitle.setText("");
            }
            if (!StringUtils.isEmpty(lesson.getImgUrl())) {
                UserService.displayBigImage(lesson.getImgUrl(), viewHolder.imageView);
            } else {
                viewHolder.imageView.setImageDrawable(null);
            }
            // Marks only the row whose position equals mCurrentPosition. For example, after
            // selectItem(2), row 2 is selected and every other row is cleared.
            viewHolder.tvSelect.setSelected(mCurrentPosition == position);
        }

        return convertView;
    }

    class ViewHolder {
        TextView tvTitle;
        TextView tvNum;
        TextView tvAssistant;
        ImageView imageView;
        TextView tvSelect;
    }

    /**
     * -1 means no row is selected, since no position is negative.
     */
    private int mCurrentPosition = -1;

    /**
     * Stores the position and redraws every row so the old marker clears. A position outside the
     * list marks nothing.
     */
    public void selectItem(int position) {
        mCurrentPosition = position;
        notifyDataSetChanged();
    }
}
