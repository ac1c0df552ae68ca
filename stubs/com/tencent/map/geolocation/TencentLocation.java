// Plain stand-in for Tencent's location fix (location service not rebuilt).
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;

    double getLatitude();

    double getLongitude();

    String getCity();

    String getDistrict();

    String getStreet();

    String getStreetNo();
}
