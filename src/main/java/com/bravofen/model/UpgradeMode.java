/*
 * Read-only typed view of an UpgradeMode object, exposing its upgradeMode string field.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("UpgradeMode")
public class UpgradeMode extends AVObject {

    public String getUpgradeMode() {
        return super.getString("upgradeMode");
    }
}
