/*
 * Wraps a java.io.File built from a path and reports its byte length and last path segment. The
 * private constructor leaves createFile as the only way to build one.
 */
package com.bravofen.LeUpload;

import java.io.File;

/**
 * A local file uploaded in one piece.
 */
public class WholeFile extends BaseFile {
    private final File file;

    private WholeFile(File file) {
        this.file = file;
    }

    public static BaseFile createFile(String filePath) {
        return new WholeFile(new File(filePath));
    }

    @Override
    public long Length() {
        return file.length();
    }

    @Override
    public String Name() {
        return file.getName();
    }
}
