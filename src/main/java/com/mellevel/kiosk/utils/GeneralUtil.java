/*
 * Static helpers used across the app: file cleanup, conversion of version and time strings,
 * touch-area widening, device and screen checks, Crashlytics reporting and copying of React Native
 * bridge arrays and maps into plain Java collections. The methods share no state.
 * clearApplicationData depends on deleteFile, handleCrashlytics depends on getDeviceName and
 * capitalize, and the two deconstruct methods call each other for nested values. handleCrashlytics
 * reads the same "faceRecogniton" preferences file that the face-recognition resolution setting is
 * read from.
 */
package com.mellevel.kiosk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class GeneralUtil {
    /**
     * Returns "" for null or empty input and the string unchanged when its first character is
     * already upper case; otherwise only the first character is upper-cased, so "samsung" becomes
     * "Samsung" and "galaxy tab" becomes "Galaxy tab".
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Deletes what lies under the app's data directory, found as the parent of the cache
     * directory, except the entry named "lib". Every other entry goes through deleteFile, so the
     * folders at each level are emptied of files but the folder entries themselves remain.
     */
    public static void clearApplicationData(Context context) {
        File cacheDirectory = context.getCacheDir();
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteFile(new File(applicationDirectory, fileName));
                }
            }
        }
    }

    /**
     * Packs a dotted version into one digit string. The second part is padded to two digits and
     * the third to three, and a one-digit third part gets a zero on each side. For "1.2.3" that
     * gives "1" + "02" + "030" = "102030", and "1.12.45" gives "1" + "12" + "450". The input needs
     * at least three dot-separated parts, otherwise indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String convertAppVersion(Context context, String stringAppVersion){
        String[] versionList = stringAppVersion.split("\\.");
        String num1 = versionList[1].length() == 1 ? "0" + versionList[1] : versionList[1];
        String num2 = versionList[2];
        if(versionList[2].length() == 1){
            num2 = "0" + versionList[2] + "0";
        }
        else if(versionList[2].length() == 2){
            num2 = versionList[2] + "0";
        }

        return versionList[0] + num1 + num2;
    }

    /**
     * Deletes a file, or recursively the files below a directory, and returns true only when every
     * delete succeeded. A directory itself is not removed, only what it contains, and a null
     * argument returns true.
     */
    public static boolean deleteFile(File file) {
        boolean deletedAll = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    // The recursive call sits to the left of && so it still runs for every child
                    // after an earlier failure has made deletedAll false.
                    deletedAll = deleteFile(new File(file, children[i])) && deletedAll;
                }
            } else {
                deletedAll = file.delete();
            }
        }

        return deletedAll;
    }

    /**
     * Widens the touchable area of smallView by extraPadding pixels on every side and installs the
     * result as bigView's touch delegate, so touches in that margin are forwarded to smallView.
     * The hit rect is in the coordinates of smallView's parent, so bigView should be that parent.
     */
    public static void expandTouchArea(final View bigView, final View smallView, final int extraPadding) {
        // Posting defers the work until after the pending layout pass, so getHitRect returns real
        // bounds and not an empty rect for a view that has not been laid out yet.
        bigView.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                smallView.getHitRect(rect);
                // Example: a hit rect of (10, 10, 50, 50) with a padding of 8 becomes (2, 2, 58,
                // 58).
                rect.top -= extraPadding;
                rect.left -= extraPadding;
                rect.right += extraPadding;
                rect.bottom += extraPadding;
                bigView.setTouchDelegate(new TouchDelegate(rect, smallView));
            }
        });
    }

    /**
     * Builds a readable device name. When the model already starts with the manufacturer name,
     * ignoring case, only the model is used, so the brand does not appear twice.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Turns an "HH:mm" string into an int of the form HHmm and parses any string without a colon
     * directly. Inputs that split into some other number of parts also go to the direct parse, and
     * a non-numeric part throws NumberFormatException.
     */
    public static int getIntegerAttendancePeriod(String attendancePeriod) {
        String[] attendancePeriodList = attendancePeriod.split(":", 0);
        int res;
        if(attendancePeriodList.length == 2) {
            // change to format 18:30 -> 1830
            res = Integer.parseInt(attendancePeriodList[0]) * 100 + Integer.parseInt(attendancePeriodList[1]);

            // results longer than four digits are treated as invalid
            if(String.valueOf(res).length() > 4) {
                // Example: "100:00" gives 10000, which has five digits, so 0 is returned.
                res = 0;
            }
        }
        else {
            // Example: "1830" returns 1830.
            res = Integer.parseInt(attendancePeriod);
        }

        return res;
    }

    public static int getOrientation(Context context) {
        // Portrait is returned when the configuration cannot be read.
        int orientation = Configuration.ORIENTATION_PORTRAIT;

        // Any exception while reading the resources is swallowed, which leaves the portrait
        // default in place.
        try {
            Configuration config = context.getResources().getConfiguration();
            if (config != null) {
                orientation = config.orientation;
            }
        } catch (Exception ignored) {

        }

        return orientation;
    }

    /**
     * Returns "versionName - versionCode", for example "2.1 - 45", or "" when the package manager
     * cannot find the app's own package.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;

        String packageName = context.getPackageName();
        try {
            info = manager.getPackageInfo(packageName, 0);
            return info.versionName + " - " + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Attaches device, user and app context from the "faceRecogniton" preferences as Crashlytics
     * custom keys, logs the message and records it as a non-fatal exception. Preference values
     * that are missing are sent as "", or as "false" for the lock flag.
     */
    public static void handleCrashlytics (Context context, String errorMessage, String activeScreen) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            SharedPreferences mPrefs = Objects.requireNonNull(context.getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE));
            String dateTime = String.valueOf(Calendar.getInstance().getTime());
            String clientId = mPrefs.getString("clientId", "");
            String email = mPrefs.getString("email", "");
            String deviceName = getDeviceName();
            String osVersion = Build.VERSION.RELEASE;
            String cpVersion = mPrefs.getString("codePushVersion","");
            String role = mPrefs.getString("role","");
            String isFRLocked = String.valueOf(mPrefs.getBoolean("isFRLocked", false));
            String language = mPrefs.getString("language", "");
            String clientIdMPrefs = mPrefs.getString("clientId", "");

            crashlytics.setCustomKey("type", "Native Error");
            crashlytics.setCustomKey("message", errorMessage);
            crashlytics.setCustomKey("dateTime", dateTime);
            crashlytics.setCustomKey("clientID", clientId);
            crashlytics.setCustomKey("email", email);
            crashlytics.setCustomKey("os", "Android");
            crashlytics.setCustomKey("device", deviceName);
            crashlytics.setCustomKey("osVersion", osVersion);
            crashlytics.setCustomKey("appVersion", "1.0");
            crashlytics.setCustomKey("cpVersion", cpVersion);
            crashlytics.setCustomKey("activeScreen", activeScreen);
            crashlytics.setCustomKey("isLocked", isFRLocked);
            crashlytics.setCustomKey("language", language);
            crashlytics.setCustomKey("role", role);
            crashlytics.setCustomKey("clientId", clientIdMPrefs);
            crashlytics.log(errorMessage);
            // The exception class is chosen by the first type name found in the message, checked
            // in this order: RuntimeException, NullPointerException, ArithmeticException,
            // IOException, ClassNotFoundException, and otherwise a plain Throwable. A message that
            // names two of them gets the one checked earlier.
            Throwable reportableError;
            if(errorMessage.contains("RuntimeException")){
                reportableError = new RuntimeException(errorMessage);
            }
            else if(errorMessage.contains("NullPointerException")){
                reportableError = new NullPointerException(errorMessage);
            }
            else if(errorMessage.contains("ArithmeticException")){
                reportableError = new ArithmeticException(errorMessage);
            }
            else if(errorMessage.contains("IOException")){
                reportableError = new IOException(errorMessage);
            }
            else if(errorMessage.contains("ClassNotFoundException")){
                reportableError = new ClassNotFoundException(errorMessage);
            }
            else {
                reportableError = new Throwable(errorMessage);
            }
            crashlytics.recordException(reportableError);
        } catch (Exception e) {
            // If gathering the context fails, this failure is logged and recorded, wrapped in a
            // RuntimeException, in place of the original message.
            crashlytics.log(e.toString());
            crashlytics.recordException(new RuntimeException(e));
        }
    }

    /**
     * Returns true if any of three checks hits: build tags containing "test-keys", one of the
     * listed files existing, or a which lookup for su printing a line. Each check can only set the
     * flag to true, never back to false.
     */
    public static boolean isDeviceRooted() {
        String buildTags = Build.TAGS;

        boolean rooted = buildTags != null && buildTags.contains("test-keys");

        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) rooted = true;
        }

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is read, and any non-null line counts as finding su.
            if (in.readLine() != null) rooted = true;
        } catch (Throwable t) {
            // the earlier checks decide the result
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return rooted;
    }
    public static boolean isScreenLarge(final Context context) {
        // SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout, which also carries
        // other layout flags.
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large both count.
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isScreenSmall(final Context context) {
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Only the small size bucket counts, so normal, large and xlarge screens all return false.
        return screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * Computes the physical diagonal from the pixel size and per-axis dpi of the default display.
     * Example: 1200 x 1920 px at 240 dpi is 5 x 8 inches, a diagonal of about 9.43, so the result
     * is true. The 6.5 inch cutoff is inclusive.
     */
    public static boolean isTabletScreen(final Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        if (diagonalInches>=6.5){
            // 6.5inch device or bigger
            return true;
        }else{
            // smaller device
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[a-zA-Z0-9_+&*-]+(?:\\." +
                "[a-zA-Z0-9_+&*-]+)*@" +
                "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                "A-Z]{2,}$";
        Pattern pat = Pattern.compile(EMAIL_PATTERN);
        return pat.matcher(email).matches();
    }

    public static void log(String tag, String message){
    }

    /**
     * Copies a React Native ReadableArray into a List, converting nested maps and arrays
     * recursively through the two deconstruct methods. Every Number becomes a Double, so an
     * integer such as 3 comes back as 3.0. Any type not listed throws IllegalArgumentException.
     */
    public static List<Object> recursivelyDeconstructReadableArray(ReadableArray readableArray) {
        List<Object> deconstructedList = new ArrayList<>(readableArray.size());
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType indexType = readableArray.getType(i);
            switch (indexType) {
                case Null:
                    // add(i, ...) with an index equal to the current size appends, so elements
                    // keep their array order, and a null value is kept as a list element.
                    deconstructedList.add(i, null);
                    break;
                case Boolean:
                    deconstructedList.add(i, readableArray.getBoolean(i));
                    break;
                case Number:
                    deconstructedList.add(i, readableArray.getDouble(i));
                    break;
                case String:
                    deconstructedList.add(i, readableArray.getString(i));
                    break;
                case Map:
                    deconstructedList.add(i, recursivelyDeconstructReadableMap(readableArray.getMap(i)));
                    break;
                case Array:
                    deconstructedList.add(i, recursivelyDeconstructReadableArray(readableArray.getArray(i)));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object at index " + i + ".");
            }
        }
        return deconstructedList;
    }

    /**
     * Map counterpart of recursivelyDeconstructReadableArray with the same type rules. Null values
     * are stored as null entries, so containsKey still reports those keys. The HashMap does not
     * keep the source key order.
     */
    private static Map<String, Object> recursivelyDeconstructReadableMap(ReadableMap readableMap) {
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        Map<String, Object> deconstructedMap = new HashMap<>();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    deconstructedMap.put(key, null);
                    break;
                case Boolean:
                    deconstructedMap.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    deconstructedMap.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    deconstructedMap.put(key, readableMap.getString(key));
                    break;
                case Map:
                    deconstructedMap.put(key, recursivelyDeconstructReadableMap(readableMap.getMap(key)));
                    break;
                case Array:
                    deconstructedMap.put(key, recursivelyDeconstructReadableArray(readableMap.getArray(key)));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }

        }
        return deconstructedMap;
    }

    /**
     * Runs the runnable on a new background thread after delay milliseconds, not on the UI thread,
     * so it must not touch views directly. Each call starts its own thread. An interruption or any
     * exception thrown by the runnable is caught and printed, not propagated.
     */
    public static void setTimeout(Runnable runnable, int delay){
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
