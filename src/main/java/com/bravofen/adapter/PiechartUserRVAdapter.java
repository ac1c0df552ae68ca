/*
 * Lists users for a pie chart screen from one of two sources: the user progresses of a
 * PiechartData, or a list of exam records. The constructor that was used decides the source. Every
 * method checks piechartData first, so the two sources never mix.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.holder.PiechartUserViewHolder;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.PiechartData;

import java.util.ArrayList;

public class PiechartUserRVAdapter extends RecyclerView.Adapter<PiechartUserViewHolder> {

    private PiechartData piechartData;
    private ArrayList<ExamRecord> records;

    public PiechartUserRVAdapter(PiechartData piechartData) {
        this.piechartData = piechartData;

    }

    public PiechartUserRVAdapter(ArrayList<ExamRecord> records) {
        this.records = records;
    }

    @Override
    public PiechartUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = View.inflate(parent.getContext(), R.layout.item_piechart_user, null);
        // In pie chart mode the holder also gets the chart's type, and in records mode it is built
        // without one.
        if (piechartData != null)
            return new PiechartUserViewHolder(inflate,piechartData.getType());
        else
            return new PiechartUserViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(PiechartUserViewHolder holder, int position) {
        if (piechartData != null) {
            holder.setData(piechartData.getUserProgresses().get(position));
        } else {
            holder.setData(records.get(position));
        }
    }

    @Override
    public int getItemCount() {
        if (piechartData != null) {
            // A null progress list counts as zero rows, while the records list is read directly.
            return (piechartData.getUserProgresses() == null) ? 0 : piechartData.getUserProgresses().size();
        } else {
            return records.size();
        }
    }
}
