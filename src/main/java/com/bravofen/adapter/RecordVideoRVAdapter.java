/*
 * Binds each recorded video to a RecordVideoHolder, together with its upload task and the current
 * edit mode.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravofen.holder.RecordVideoHolder;
import com.bravofen.model.FileUploadInfo;
import com.bravofen.model.RecordVideo;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordVideoRVAdapter extends RecyclerView.Adapter<RecordVideoHolder> {
    private ArrayList<RecordVideo> files;
    /**
     * Upload tasks keyed by video md5. A video with no entry is bound with null upload info.
     */
    private HashMap<String, FileUploadInfo> uploadingTasks;
    private boolean isEdit;

    /**
     * Both collections are kept as passed, so later changes show once the caller notifies the
     * adapter.
     */
    public RecordVideoRVAdapter(ArrayList<RecordVideo> files, HashMap<String, FileUploadInfo> uploadingTasks) {
        this.files = files;
        this.uploadingTasks = uploadingTasks;
    }

    @Override
    public RecordVideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecordVideoHolder recordVideoHolder = new RecordVideoHolder(LayoutInflater.from(parent.getContext()), parent);
        return recordVideoHolder;
    }

    @Override
    public void onBindViewHolder(RecordVideoHolder holder, final int position) {
        final RecordVideo recordVideo = files.get(position);
        FileUploadInfo fileUploadInfo = uploadingTasks.get(recordVideo.getMd5());
        holder.setData(isEdit, recordVideo, fileUploadInfo);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Rebinds every row, since a holder receives isEdit only when it is bound.
     */
    public void switchMode(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }
}
