// Plain stand-in for Tencent's location request (location service not rebuilt).
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int level) {
        return this;
    }

    public TencentLocationRequest setInterval(long ms) {
        return this;
    }
}
