package com.bravofen.LeUpload;

/**
 * A file to upload, seen by LCUploader through its name and size.
 */
public abstract class BaseFile {
    public abstract long Length();

    public abstract String Name();
}
