/*
 * Read-only typed view of a MissionProgressRecord object that exposes only the Section it belongs
 * to.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("MissionProgressRecord")
public class MissionProgressRecord extends AVObject {

    public Section getBelongToSection() {
        return (Section) super.getAVObject("belongToSection");
    }
}
