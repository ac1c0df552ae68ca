// Replacement for the LeCloud-bundled xUtils HttpHandler: a running download that can be cancelled.
package com.lecloud.xutils.http;

public class HttpHandler<T> {
    volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
