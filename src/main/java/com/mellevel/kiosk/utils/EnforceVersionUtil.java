/*
 * Stores the version the server enforces, with its start and disabled dates, in the
 * "enforceVersion" preferences, and later reads them back to decide whether to show an update
 * message. getEnforceVersion hands the three values to React Native as a map, with missing keys as
 * empty strings. handleShowUpdateMessage compares the stored version with the installed one
 * through GeneralUtil.convertAppVersion, and picks the message through LanguageUtil. The separate
 * "enforceVersionDate" key lives in the same file but is read and written only by its own pair of
 * methods.
 */
package com.mellevel.kiosk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mellevel.kiosk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the version the server enforces, with the dates it applies from, in the "enforceVersion"
 * preferences, and shows the update message when the installed version is older.
 */
public class EnforceVersionUtil {
    private static final String PREFS = "enforceVersion";

    /**
     * A null activity gives an empty map rather than null, so callers get a map in every case.
     */
    public static WritableMap getEnforceVersion(Activity activity) {
        WritableMap enforceVersion = Arguments.createMap();
        if (activity == null) return enforceVersion;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        enforceVersion.putString("enforcedAppVersion", prefs.getString("enforcedAppVersion", ""));
        enforceVersion.putString("dateStart", prefs.getString("dateStart", ""));
        enforceVersion.putString("dateDisabled", prefs.getString("dateDisabled", ""));
        return enforceVersion;
    }

    public static void setEnforceVersion(Activity activity, String enforcedAppVersion, String dateStart, String dateDisabled) {
        if (activity == null) return;
        // apply writes to disk in the background, but a read in this process right after already
        // sees the new values.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("enforcedAppVersion", enforcedAppVersion)
                .putString("dateStart", dateStart)
                .putString("dateDisabled", dateDisabled)
                .apply();
    }

    /**
     * This key is separate from the three values setEnforceVersion writes; handleShowUpdateMessage
     * never reads it.
     */
    public static String getEnforceVersionDate(Activity activity) {
        if (activity == null) return "";
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("enforceVersionDate", "");
    }

    public static void setEnforceVersionDate(Activity activity, String date) {
        if (activity == null) return;
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("enforceVersionDate", date).apply();
    }

    /**
     * Shows the update message when the enforced version is newer than the installed one and its
     * start date has come. From its disabled date on, the message can't be dismissed. It may be
     * called from any thread.
     */
    public static void handleShowUpdateMessage(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String enforcedAppVersion = prefs.getString("enforcedAppVersion", "");
        Date now = new Date();
        // A missing or unparsable date becomes null: no start date means the message applies now,
        // and no disabled date means it never becomes blocking.
        Date dateStart = parseDate(prefs.getString("dateStart", ""));
        Date dateDisabled = parseDate(prefs.getString("dateDisabled", ""));
        // Nothing is shown when no version is stored, or before local midnight of the start day.
        if (enforcedAppVersion.isEmpty() || (dateStart != null && now.before(dateStart))) return;
        try {
            String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // Both versions become digit strings through convertAppVersion and are compared as
            // longs, so an equal or newer installed version shows nothing.
            if (Long.parseLong(GeneralUtil.convertAppVersion(activity, installed))
                    >= Long.parseLong(GeneralUtil.convertAppVersion(activity, enforcedAppVersion))) return;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
            return;
        }
        // From midnight of the disabled day on, the message becomes blocking.
        boolean isDisabled = dateDisabled != null && !now.before(dateDisabled);
        // getMsg is given four string resources, one for each language; LanguageUtil chooses among
        // them.
        LanguageUtil languageUtil = new LanguageUtil(activity, activity.getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE));
        String message = isDisabled
                ? languageUtil.getMsg(R.string.updateDisabled, R.string.updateDisabledID, R.string.updateDisabledCHT, R.string.updateDisabledCHS)
                : languageUtil.getMsg(R.string.updateAvailable, R.string.updateAvailableID, R.string.updateAvailableCHT, R.string.updateAvailableCHS);
        // Dialogs must be built on the UI thread, and this method may be called from any thread.
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(!isDisabled);
            // With no button and no cancel, the disabled-version dialog has no way to be closed.
            if (!isDisabled) builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        });
    }

    /**
     * Reads the date part (yyyy-MM-dd) of the server's date, or null when there is none.
     */
    private static Date parseDate(String date) {
        // Only the first ten characters are parsed, so any time part after the date is ignored.
        // The formatter uses the default time zone, so the result is that day's local midnight.
        if (date == null || date.length() < 10) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }
}
