/*
 * Read-only typed view of a stored Subject: title, answer text, option strings, image files, type
 * and score, each read from one AVObject field. Nothing in this class writes them.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("Subject")
public class Subject extends AVObject {

    public String getTitle() {
        return super.getString("title");
    }

    public String getAnswer() {
        return super.getString("answer");
    }

    public List<String> getOption() {
        return super.getList("option");
    }

    public List<AVFile> getImgs() {
        return super.getList("imgs");
    }

    public int getType() {
        return super.getInt("type");
    }

    public int getScore() {
        return super.getInt("score");
    }
}
