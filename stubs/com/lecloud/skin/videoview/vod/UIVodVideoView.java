// Stand-in for the LeCloud video player view (the player is not rebuilt): a black View that reports
// "prepared" (208) after setDataSource and "playing" (206, status_code 500006) after onStart.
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
        if (source != null) report(206, 500006);
    }

    public void onPause() {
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
