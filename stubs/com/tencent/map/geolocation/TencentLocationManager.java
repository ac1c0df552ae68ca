// Plain stand-in for Tencent's location service (not rebuilt): each request reports one fix taken from the system
// properties location.lat / location.lng (and location.city, location.district, location.street,
// location.streetNo); with none set it reports error 1.
package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class TencentLocationManager {
    private static final TencentLocationManager INSTANCE = new TencentLocationManager();
    private final Set<TencentLocationListener> active = new HashSet<>();

    public static TencentLocationManager getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * The request is ignored here, whereas Tencent's service keeps sending fixes at the request's
     * interval until removeUpdates.
     */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        active.add(listener);
        final String lat = System.getProperty("location.lat"), lng = System.getProperty("location.lng");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!active.contains(listener)) return;
                if (lat == null || lng == null) listener.onLocationChanged(null, 1, "no position set");
                else listener.onLocationChanged(new Fix(Double.parseDouble(lat), Double.parseDouble(lng)), TencentLocation.ERROR_OK, "OK");
            }
        });
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        active.remove(listener);
    }

    private static final class Fix implements TencentLocation {
        private final double lat, lng;

        Fix(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLatitude() {
            return lat;
        }

        public double getLongitude() {
            return lng;
        }

        public String getCity() {
            return System.getProperty("location.city", "");
        }

        public String getDistrict() {
            return System.getProperty("location.district", "");
        }

        public String getStreet() {
            return System.getProperty("location.street", "");
        }

        public String getStreetNo() {
            return System.getProperty("location.streetNo", "");
        }

        @Override
        public String toString() {
            return "TencentLocation(" + lat + "," + lng + ")";
        }
    }
}
