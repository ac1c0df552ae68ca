// Plain stand-in for the LeCloud video player view (the player is not rebuilt): a black View that reports
// "prepared" (208) after setDataSource, "playing" (206, status_code 500006) after onStart and "completed" (202)
// when the clip's stand-in length (CLIP_MS) has run.
package com.lecloud.skin.videoview.vod;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lecloud.sdk.videoview.VideoViewListener;

public class UIVodVideoView extends View {
    static final long CLIP_MS = 2000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoViewListener listener;
    private Object source;

    public UIVodVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setVideoViewListener(VideoViewListener l) {
        listener = l;
    }

    public void setDataSource(Bundle bundle) {
        open(bundle);
    }

    public void setDataSource(String path) {
        open(path);
    }

    private void open(Object src) {
        source = src;
        report(208, 0);
    }

    public void onStart() {
        if (source != null) {
            report(206, 500006);
            final Object playing = source;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playing == source) report(202, 0);
                }
            }, CLIP_MS);
        }
    }

    /**
     * Unlike the LeCloud player, which pauses the video and resumes it in onResume, this only
     * drops pending posts, including the "completed" report, and onResume does nothing. A paused
     * clip therefore never reports "completed".
     */
    public void onPause() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onResume() {
    }

    public void onDestroy() {
        source = null;
        listener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void report(final int event, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                Bundle b = new Bundle();
                if (status != 0) b.putInt("status_code", status);
                listener.onStateResult(event, b);
            }
        });
    }
}
