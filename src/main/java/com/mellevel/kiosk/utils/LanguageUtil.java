/*
 * Picks one of four string resources by the language code stored under "language" in the given
 * preferences, which is read once in the constructor. "zh-Hant", "zh-Hans" and "id-ID" select
 * their own IDs, and any other value, including the "" default, falls back to the base ID. A later
 * change to the stored language takes effect only in a new instance.
 */
package com.mellevel.kiosk.utils;

import android.app.Activity;
import android.content.SharedPreferences;

public class LanguageUtil {
    private final String language;
    private final Activity activity;
    public LanguageUtil(Activity activity, SharedPreferences mPrefs){
        this.activity = activity;
        this.language = mPrefs.getString("language","");
    }

    /**
     * getLbl and getMsg select in the same way. Callers pass one resource ID per language, in the
     * order base, id-ID, zh-Hant, zh-Hans.
     */
    public String getLbl (int baseId, int idId, int hantId, int hansId){
        String result;
        switch (language) {
            case "zh-Hant":
                result = activity.getString(hantId);
                break;
            case "zh-Hans":
                result = activity.getString(hansId);
                break;
            case "id-ID":
                result = activity.getString(idId);
                break;
            default:
                result = activity.getString(baseId);
        }
        return result;
    }

    public String getMsg (int baseId, int idId, int hantId, int hansId){
        String result;
        switch (language) {
            case "zh-Hant":
                result = activity.getString(hantId);
                break;
            case "zh-Hans":
                result = activity.getString(hansId);
                break;
            case "id-ID":
                result = activity.getString(idId);
                break;
            default:
                result = activity.getString(baseId);
        }
        return result;
    }

    /**
     * Builds "first parameter second", joined by single spaces, from two resources of the chosen
     * language. For example, "Checked in", "3" and "minutes ago" give "Checked in 3 minutes ago".
     */
    public String getMsgWithParameter (int baseId, int idId, int hantId, int hansId, int baseId2, int idId2, int hantId2, int hansId2, String parameter){
        String result;
        switch (language) {
            case "zh-Hant":
                result = activity.getString(hantId) + " " + parameter + " " + activity.getString(hantId2);
                break;
            case "zh-Hans":
                result = activity.getString(hansId) + " " + parameter + " " + activity.getString(hansId2) ;
                break;
            case "id-ID":
                result = activity.getString(idId) + " " + parameter + " " + activity.getString(idId2);
                break;
            default:
                result = activity.getString(baseId) + " " + parameter + " " + activity.getString(baseId2);
        }
        return result;
    }
}
