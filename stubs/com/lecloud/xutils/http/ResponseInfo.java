// Replacement for the LeCloud-bundled xUtils ResponseInfo: the result of a finished request.
package com.lecloud.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
