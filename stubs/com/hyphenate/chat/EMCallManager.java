// Plain stand-in for the chat SDK's EMCallManager: voice/video calls are a device matter; this process
// never has a call, so there is nothing to end and no incoming-call broadcast is ever sent.
package com.hyphenate.chat;

public class EMCallManager {
    public static class EMVideoCallHelper {
        boolean adaptiveVideo;

        public void setAdaptiveVideoFlag(boolean enabled) {
            adaptiveVideo = enabled;
        }
    }

    private final EMVideoCallHelper videoCallHelper = new EMVideoCallHelper();

    public String getIncomingCallBroadcastAction() {
        return "com.hyphenate.chat.INCOMING_CALL";
    }

    public void endCall() {
    }

    public EMVideoCallHelper getVideoCallHelper() {
        return videoCallHelper;
    }
}
