// Stand-in for the EvilTransform library's GeoPointer (com.lbt05.EvilTransform), which no Maven
// repository serves: a latitude/longitude pair, with only the members the app calls.
package com.lbt05.EvilTransform;

public class GeoPointer {
    protected final double latitude;
    protected final double longitude;

    public GeoPointer(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
