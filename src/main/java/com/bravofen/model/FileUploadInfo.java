/*
 * Immutable in-memory pair of an upload type and a progress value; it is not a server object.
 */
package com.bravofen.model;

public class FileUploadInfo {

    private int type;
    private int progress;

    public FileUploadInfo(int type, int progress) {
        this.type = type;
        this.progress = progress;
    }

    public int getType() {
        return type;
    }

    public int getProgress() {
        return progress;
    }
}
