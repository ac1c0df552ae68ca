/*
 * Carries an action code and optionally the Section concerned, plus download state: an integer
 * progress, a download flag, a map of running HTTP handlers that yield Files, and a message.
 */
package com.bravofen.model.message;

import com.bravofen.model.Section;
import com.lecloud.xutils.http.HttpHandler;

import java.io.File;
import java.util.HashMap;

public class MsgDownload {

    private int action;
    private Section section;
    private int progress;
    private boolean download;
    /**
     * Holds the caller's map reference as given, so later changes the caller makes to that map
     * show through this object too.
     */
    private HashMap<String, HttpHandler<File>> downloadingTasks;
    /**
     * Set-only: message has no getter here.
     */
    private String message;

    public MsgDownload(int action) {
        this.action = action;
    }

    public MsgDownload(int action, Section section) {
        this.action = action;
        this.section = section;
    }

    public int getAction() {
        return action;
    }

    public Section getSection() {
        return section;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public HashMap<String, HttpHandler<File>> getDownloadingTasks() {
        return downloadingTasks;
    }

    public void setDownloadingTasks(HashMap<String, HttpHandler<File>> downloadingTasks) {
        this.downloadingTasks = downloadingTasks;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
