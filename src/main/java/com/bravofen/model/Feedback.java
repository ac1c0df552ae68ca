/*
 * Write-only typed wrapper over Feedback: the advice text, a status, system info, app version and
 * the submitting user.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("Feedback")
public class Feedback extends AVObject {

    public void setAdvise(String advise) {
        super.put("advise", advise);
    }

    public void setStatus(int status) {
        super.put("status", status);
    }

    public void setSysInfo(String sysInfo) {
        super.put("sysInfo", sysInfo);
    }

    public void setUser(MLUser user) {
        super.put("user", user);
    }

    public void setVersion(String version) {
        super.put("version", version);
    }
}
