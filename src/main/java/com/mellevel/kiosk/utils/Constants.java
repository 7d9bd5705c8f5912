package com.mellevel.kiosk.utils;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public class Constants {

    /** The zone ids of mainland China (with their old aliases), as TimezoneMapper returns them. */
    public static final List<String> chinaCity = Arrays.asList(
            "Asia/Shanghai", "Asia/Urumqi", "Asia/Chongqing", "Asia/Harbin", "Asia/Kashgar");

    /** The location permissions asked for (request code 7). */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Camera preview sizes {width, height} of the face recognition resolution settings. */
    public static final int[] LOW_RESOLUTION = {640, 480};
    public static final int[] MEDIUM_RESOLUTION = {1280, 720};
    public static final int[] HIGH_RESOLUTION = {1920, 1080};
}
