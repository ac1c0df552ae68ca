// Replacement for the LeanCloud SDK AVStatus: a "_Status" row from the current user plus one
// "_StatusInbox" row per follower.
package com.avos.avoscloud;

import java.util.Map;

public class AVStatus {
    private String imageUrl, message;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Runs on the calling thread against AVStore and only posts the callback, whereas the
     * LeanCloud SDK sends the status to the server in the background.
     */
    public static void sendStatusToFollowersInBackgroud(AVStatus status, final SaveCallback callback) {
        AVUser me = AVUser.getCurrentUser(AVUser.class);
        AVException err = null;
        if (me == null || me.getObjectId() == null) err = new AVException(206, "No valid session.");
        else synchronized (AVStore.class) {
            AVObject s = AVObject.create("_Status");
            s.put("source", AVObject.ref("_User", me.getObjectId()));
            s.put("message", status.message);
            s.put("image", status.imageUrl);
            s.put("inboxType", "default");
            AVStore.save(s);
            for (Map<String, Object> r : AVStore.table("_Follower").values())
                if (AVStore.same(r.get("user"), me)) {
                    AVObject in = AVObject.create("_StatusInbox");
                    in.put("owner", AVStore.out(r.get("follower"), false, null));
                    in.put("status", s);
                    in.put("inboxType", "default");
                    AVStore.save(in);
                }
        }
        final AVException e = err;
        if (callback != null) AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e);
            }
        });
    }
}
