// Replacement for the LeanCloud SDK AVPush: delivers the data to the installations matching the
// query; when this app's installation matches, as a broadcast whose action is the data's "action"
// and whose extra "com.avos.avoscloud.Data" is the JSON text.
package com.avos.avoscloud;

import android.content.Intent;

import org.json.JSONObject;

public class AVPush {
    private AVQuery<AVInstallation> query;
    private JSONObject data;

    public void setQuery(AVQuery<AVInstallation> query) {
        this.query = query;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void sendInBackground(final SendCallback callback) {
        boolean mine = false;
        AVInstallation me = AVInstallation.current;
        for (AVInstallation i : (query != null ? query : AVInstallation.getQuery()).results())
            if (me != null && i.getObjectId().equals(me.getObjectId())) mine = true;
        final String action = data == null ? "" : data.optString("action");
        final boolean deliver = mine && !action.isEmpty() && AVOSCloud.context != null;
        final String text = String.valueOf(data);
        AVOSCloud.post(new Runnable() {
            public void run() {
                if (deliver) {
                    Intent intent = new Intent(action);
                    intent.setPackage(AVOSCloud.context.getPackageName());
                    intent.putExtra("com.avos.avoscloud.Data", text);
                    AVOSCloud.context.sendBroadcast(intent);
                }
                if (callback != null) callback.done(null);
            }
        });
    }
}
