/*
 * Maps a position to a zone id without a network call. Fixed boxes for Hong Kong and Macau are
 * tested first, then the Xinjiang outline, then the mainland outline; anything outside them gets a
 * whole-hour Etc/GMT zone from the longitude alone. Both outlines are flat arrays of
 * longitude/latitude pairs, read by a ray-casting test. The two mainland ids it can return are
 * both listed in Constants.chinaCity.
 */
package com.mellevel.kiosk.utils;

/**
 * Offline position to IANA zone id: mainland China (Asia/Urumqi for Xinjiang, Asia/Shanghai for
 * the rest), Hong Kong and Macau from coarse outlines; elsewhere the whole-hour Etc/GMT zone of
 * the longitude.
 */
public class TimezoneMapper {

    /** Mainland China's border and coast, longitude/latitude pairs. */
    private static final double[] MAINLAND = {
            134.7, 48.3, 133.1, 45.1, 131.9, 45.3, 131.0, 44.9, 131.3, 43.4, 130.6, 42.4, 128.9, 42.0,
            128.1, 41.4, 126.9, 41.8, 125.3, 40.6, 124.3, 39.9, 121.2, 38.7, 122.7, 37.4, 120.3, 35.9,
            119.2, 34.7, 120.9, 32.6, 121.9, 31.7, 122.4, 29.9, 121.9, 28.9, 120.6, 27.2, 119.6, 25.4,
            118.7, 24.5, 117.2, 23.5, 116.5, 22.9, 115.0, 22.7, 114.2, 22.5, 113.5, 22.1, 112.0, 21.7,
            110.2, 20.3, 111.1, 19.7, 110.0, 18.2, 109.4, 18.1, 108.6, 18.5, 108.6, 19.9, 108.0, 21.5,
            106.7, 22.2, 105.9, 22.9, 105.3, 23.3, 104.0, 22.6, 102.5, 22.7, 101.7, 21.2, 101.1, 21.1,
            100.2, 21.5, 99.3, 22.1, 99.2, 23.0, 97.5, 23.9, 97.7, 24.8, 98.7, 26.5, 98.7, 27.5,
            97.6, 28.3, 96.0, 29.4, 93.5, 28.7, 92.0, 27.9, 89.9, 28.3, 89.0, 27.3, 88.1, 27.9,
            86.9, 28.0, 84.1, 28.6, 82.0, 30.2, 81.0, 30.2, 79.0, 31.3, 78.7, 32.6, 79.5, 33.0,
            78.0, 34.5, 78.0, 35.5, 76.0, 36.0, 75.0, 37.0, 74.8, 38.4, 73.6, 39.5, 74.0, 40.0,
            75.5, 40.6, 76.8, 41.0, 78.0, 41.5, 80.2, 42.1, 80.8, 43.2, 80.4, 44.9, 82.5, 45.2,
            83.0, 47.2, 85.5, 47.1, 86.0, 48.5, 87.3, 49.2, 88.0, 48.5, 90.0, 47.8, 91.0, 46.5,
            90.9, 45.3, 93.5, 44.9, 95.3, 44.3, 96.4, 42.7, 100.0, 42.6, 101.8, 42.5, 105.0, 41.6,
            107.0, 42.4, 110.4, 42.7, 111.9, 43.7, 111.6, 44.3, 113.6, 44.8, 116.0, 45.7, 117.4, 46.6,
            119.7, 46.7, 119.9, 47.7, 118.5, 47.9, 117.4, 47.7, 115.5, 48.1, 116.7, 49.9, 117.9, 49.6,
            119.3, 50.3, 120.1, 51.8, 121.0, 53.3, 123.3, 53.6, 125.6, 53.1, 127.5, 50.2, 127.6, 49.8,
            130.6, 48.9, 130.9, 47.9, 132.6, 47.7};

    /** Xinjiang, which keeps Asia/Urumqi. */
    private static final double[] XINJIANG = {
            78.0, 35.5, 76.0, 36.0, 75.0, 37.0, 74.8, 38.4, 73.6, 39.5, 74.0, 40.0, 75.5, 40.6,
            76.8, 41.0, 78.0, 41.5, 80.2, 42.1, 80.8, 43.2, 80.4, 44.9, 82.5, 45.2, 83.0, 47.2,
            85.5, 47.1, 86.0, 48.5, 87.3, 49.2, 88.0, 48.5, 90.0, 47.8, 91.0, 46.5, 90.9, 45.3,
            93.5, 44.9, 95.3, 44.3, 96.4, 42.7, 95.3, 41.6, 93.2, 40.6, 92.8, 39.3, 90.6, 38.3,
            90.2, 36.6, 86.0, 36.0, 80.3, 35.6};

    public static String latLngToTimezoneString(double lat, double lng) {
        // These boxes are tested before the outlines, so they win wherever they overlap them.
        if (lat > 22.15 && lat < 22.5 && lng > 113.83 && lng < 114.45) return "Asia/Hong_Kong";
        if (lat > 22.1 && lat < 22.22 && lng > 113.52 && lng < 113.6) return "Asia/Macau";
        // Xinjiang is tested before the mainland, whose outline reuses the same western border
        // points, so Xinjiang wins where the two overlap.
        if (inside(XINJIANG, lat, lng)) return "Asia/Urumqi";
        if (inside(MAINLAND, lat, lng)) return "Asia/Shanghai";
        // Etc/GMT signs are inverted, so east of Greenwich gets a minus. Example: longitude 139.7
        // gives 9.31, rounded to 9, "Etc/GMT-9"; longitude -74 gives -4.93, rounded to -5,
        // "Etc/GMT+5"; longitude 7.4 rounds to 0, "Etc/GMT".
        long hours = Math.round(lng / 15);
        return hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
    }

    /** Ray casting over the outline's edges. */
    private static boolean inside(double[] outline, double lat, double lng) {
        boolean inside = false;
        // i steps two doubles per vertex (x at even, y at odd), and j trails one vertex behind,
        // starting at the last vertex so the closing edge is included.
        for (int i = 0, j = outline.length - 2; i < outline.length; j = i, i += 2) {
            // An edge counts only when it straddles the latitude, which also keeps the division's
            // denominator non-zero. The point is then compared with the longitude where the edge
            // crosses that latitude; each crossing to the right flips the parity.
            if ((outline[i + 1] > lat) != (outline[j + 1] > lat)
                    && lng < (outline[j] - outline[i]) * (lat - outline[i + 1]) / (outline[j + 1] - outline[i + 1]) + outline[i]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
