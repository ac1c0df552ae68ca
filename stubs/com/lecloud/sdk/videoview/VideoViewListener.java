// Plain stand-in for the LeCloud player listener (the video player is not rebuilt).
package com.lecloud.sdk.videoview;

import android.os.Bundle;

public interface VideoViewListener {
    void onStateResult(int event, Bundle bundle);
}
