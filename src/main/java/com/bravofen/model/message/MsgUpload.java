/*
 * Carries an action code fixed at construction plus an optional recorded video and optional upload
 * info, each null until its setter is called.
 */
package com.bravofen.model.message;

import com.bravofen.model.FileUploadInfo;
import com.bravofen.model.RecordVideo;

public class MsgUpload {

    private int action;
    /**
     * The two payloads are set independently, so a message may hold either one, both or neither.
     */
    private RecordVideo recordVideo;
    private FileUploadInfo uploadInfo;

    public MsgUpload(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public RecordVideo getRecordVideo() {
        return recordVideo;
    }

    public void setRecordVideo(RecordVideo recordVideo) {
        this.recordVideo = recordVideo;
    }

    public FileUploadInfo getUploadInfo() {
        return uploadInfo;
    }

    public void setUploadInfo(FileUploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
    }
}
