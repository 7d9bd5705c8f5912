package com.mellevel.kiosk.utils;

public class Constants {
    /** Camera preview sizes {width, height} of the face recognition resolution settings. */
    public static final int[] LOW_RESOLUTION = {640, 480};
    public static final int[] MEDIUM_RESOLUTION = {1280, 720};
    public static final int[] HIGH_RESOLUTION = {1920, 1080};
}
