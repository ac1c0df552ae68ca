package com.bravofen.constant;

/**
 * How long a GET answer stays in VolleyUtil's cache, in milliseconds; NONE is not cached.
 */
public enum CacheTime {
    NONE(0);

    private final long time;

    CacheTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
