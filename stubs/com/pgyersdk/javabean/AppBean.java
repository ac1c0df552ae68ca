// Plain stand-in for Pgyer's update info (update checker not rebuilt).
package com.pgyersdk.javabean;

public class AppBean {
    private String releaseNote, versionCode, versionName, downloadURL;

    public String getReleaseNote() {
        return releaseNote;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
