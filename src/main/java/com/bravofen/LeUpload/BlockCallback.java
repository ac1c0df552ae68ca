/*
 * Callbacks through which an upload reports its token and ids, per-chunk progress and rate,
 * cancellation, and final result.
 */
package com.bravofen.LeUpload;

public interface BlockCallback {

    public abstract void handleCancel();
    public abstract void handleComplete(int result, String msg);
    public abstract void handleInit(String token, String videoId, String videoUnique);
    public abstract void handleProgress(double progress, double rate);
}
