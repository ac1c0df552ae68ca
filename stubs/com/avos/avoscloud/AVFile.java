// Replacement for the LeanCloud SDK AVFile: a local file copied into the app's files dir on save,
// with url "file://<absolute path>" (the thumbnail url is the same url), metadata, delete.
package com.avos.avoscloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class AVFile {
    private final String name;
    private String url;
    private final HashMap<String, Object> metaData;
    private File source;

    public AVFile(String name, String url, HashMap<String, Object> metaData) {
        this.name = name;
        this.url = url;
        this.metaData = metaData != null ? metaData : new HashMap<String, Object>();
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        return withFile(name, new File(absoluteLocalPath));
    }

    public static AVFile withFile(String name, File file) throws FileNotFoundException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        AVFile f = new AVFile(name, null, null);
        f.source = file;
        f.metaData.put("size", file.length());
        return f;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Ignores scaleToFit, width and height and returns the plain url; the LeanCloud SDK builds a
     * resized-image url from these arguments.
     */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        return url;
    }

    public HashMap<String, Object> getMetaData() {
        return metaData;
    }

    public void addMetaData(String key, Object value) {
        metaData.put(key, value);
    }

    AVFile copy() {
        return new AVFile(name, url, new HashMap<>(metaData));
    }

    synchronized void upload() throws AVException {
        if (url != null || source == null) return;
        File base = AVOSCloud.context != null ? AVOSCloud.context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(base, "avfiles");
        File out = new File(dir, AVStore.newId() + "_" + (name == null ? "file" : name.replace('/', '_')));
        byte[] buf = new byte[8192];
        dir.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream os = new FileOutputStream(out)) {
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
        } catch (IOException e) {
            throw new AVException(1, "File upload failed: " + e.getMessage());
        }
        url = "file://" + out.getAbsolutePath();
    }

    /**
     * Copies the file on the calling thread before this returns, unlike the SDK, which uploads in
     * the background; only the callback is posted to the main thread.
     */
    public void saveInBackground(final SaveCallback callback) {
        AVException err = null;
        try {
            upload();
        } catch (AVException e) {
            err = e;
        }
        final AVException e = err;
        if (callback != null) AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e);
            }
        });
    }

    public void deleteInBackground() {
        deleteInBackground(null);
    }

    public void deleteInBackground(final DeleteCallback callback) {
        if (url != null && url.startsWith("file://") && url.contains("/avfiles/")) new File(url.substring(7)).delete();
        if (callback != null) AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(null);
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof AVFile && url != null && url.equals(((AVFile) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? System.identityHashCode(this) : url.hashCode();
    }
}
