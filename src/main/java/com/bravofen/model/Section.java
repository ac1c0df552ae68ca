/*
 * Typed view of a stored Section holding a name, video id, attached file, type and status. Helpers
 * map the section to a file in the app's external cache and test whether that file exists.
 */
package com.bravofen.model;

import android.content.Context;
import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.io.File;

@AVClassName("Section")
public class Section extends AVObject {

    public String getName() {
        return super.getString("name");
    }

    public String getVUID() {
        return super.getString("vuid");
    }

    public void setVUID(String vuid) {
        super.put("vuid", vuid);
    }

    /**
     * Reads the same vuid field as getVUID.
     */
    public String getViedoId() {
        return super.getString("vuid");
    }

    public AVFile getFile() {
        return super.getAVFile("file");
    }

    public int getType() {
        return super.getInt("type");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public String getFileUrl() {
        AVFile file = getFile();
        return file == null ? null : file.getUrl();
    }

    public File getLocalFile(Context context) {
        // The objectId forms the file name, so a section with no objectId (not yet saved) yields
        // no path.
        if (getObjectId() == null) {
            return null;
        }
        String url = getFileUrl();
        // Keeps the URL's extension, so a URL ending in a.pdf gives .pdf; with no URL, or no dot
        // in it, the suffix falls back to .mp4.
        String suffix = url == null || url.lastIndexOf(".") < 0 ? ".mp4" : url.substring(url.lastIndexOf("."));
        return new File(context.getExternalCacheDir() + getObjectId() + suffix);
    }

    public boolean checkFileExist(Context context) {
        File file = getLocalFile(context);
        return file != null && file.exists();
    }
}
