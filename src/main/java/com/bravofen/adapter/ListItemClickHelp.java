/*
 * Callback for a click on a view within a list row.
 */
package com.bravofen.adapter;

import android.view.View;

public interface ListItemClickHelp {
    /**
     * Receives the row view, the clicked child view, the row position and an integer that
     * identifies which control was clicked.
     */
    public void onClick(View item, View widget, int position, int which);
}
