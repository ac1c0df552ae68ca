/*
 * Date header row in a lesson list; setData shows the mission's preformatted time string.
 */
package com.bravofen.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.MissionLesson;

public class LessonLocusDateTagViewHolder extends RecyclerView.ViewHolder {

    private TextView tvDate;

    public LessonLocusDateTagViewHolder(View itemView) {
        super(itemView);

        tvDate = (TextView) itemView.findViewById(R.id.tvDate);
    }

    /**
     * Only the mission's time string is used; no other field of it is shown.
     */
    public void setData(MissionLesson mission) {
        tvDate.setText(mission.getTimeStr());
    }
}
