/*
 * Item in a sortable list pairing a display name and sort letters with a user JSON object. The
 * pinyin key derived from that user is cached and reset whenever the user changes.
 */
package com.bravofen.model;

import com.bravofen.constant.CharacterParser;
import com.bravofen.util.StringUtils;

import org.json.JSONObject;

public class SortModel {

    private String name;
    private String sortLetters;
    private JSONObject user;
    /** Pinyin of the user's name, worked out once: the comparator asks for it at every comparison. */
    private String innerSortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getInnerSortLetters() {
        if (user == null) {
            return null;
        }
        if (innerSortLetters == null) {
            // Falls back to nickname when realName is missing or empty; optString returns an empty
            // string, not null, for an absent key.
            String userName = user.optString("realName");
            if (StringUtils.isEmpty(userName)) {
                userName = user.optString("nickname");
            }
            innerSortLetters = CharacterParser.getInstance().getSelling(userName);
        }
        return innerSortLetters;
    }

    public JSONObject getUser() {
        return user;
    }

    public void setUser(JSONObject user) {
        this.user = user;
        // Clears the cached pinyin so the next getInnerSortLetters call rebuilds it from the new
        // user.
        innerSortLetters = null;
    }
}
