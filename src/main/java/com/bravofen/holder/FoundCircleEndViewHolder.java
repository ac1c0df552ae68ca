/*
 * Footer row of the circle feed: tapping anywhere on it shows a test toast and opens the circle
 * list screen.
 */
package com.bravofen.holder;

import android.content.Intent;
import android.view.View;

import com.bravofen.ui.CircleListActivity;
import com.bravofen.util.DebugUtils;

public class FoundCircleEndViewHolder extends BaseImageViewHolder implements View.OnClickListener {

    public FoundCircleEndViewHolder(final View itemView) {
        super(itemView);

        // The row gets its own anonymous listener rather than this holder, so the holder's onClick
        // is never reached from this row.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugUtils.showToastShortTest(itemView.getContext(), "更多动态……");
                itemView.getContext().startActivity(new Intent(itemView.getContext(), CircleListActivity.class));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

}
