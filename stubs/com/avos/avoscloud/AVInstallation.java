// Replacement for the LeanCloud SDK AVInstallation ("_Installation"): this app start's installation
// row, whose "channels" list PushService maintains.
package com.avos.avoscloud;

import java.util.UUID;

public class AVInstallation extends AVObject {
    static AVInstallation current;

    public static synchronized AVInstallation getCurrentInstallation() {
        if (current == null) {
            current = new AVInstallation();
            current.put("installationId", UUID.randomUUID().toString());
            current.put("deviceType", "android");
        }
        return current;
    }

    public static AVQuery<AVInstallation> getQuery() {
        return new AVQuery<>("_Installation");
    }
}
