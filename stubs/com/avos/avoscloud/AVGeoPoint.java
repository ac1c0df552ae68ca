// Replacement for the LeanCloud SDK AVGeoPoint: latitude/longitude with great-circle distance.
package com.avos.avoscloud;

public class AVGeoPoint {
    private final double latitude, longitude;

    public AVGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double distanceInKilometersTo(AVGeoPoint p) {
        double dLat = Math.toRadians(p.latitude - latitude), dLng = Math.toRadians(p.longitude - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(p.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
