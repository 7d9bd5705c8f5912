/*
 * Exposes device, security and storage helpers to the React Native JavaScript layer, answering
 * through Promises, Callbacks or, for the blocking synchronous methods, direct return values.
 * Keyboard queries compare each enabled input method's id with the system's default input method
 * setting. Security checks combine results from SecurityUtil into a single boolean per call. The
 * unread count is kept in the "messageNumber" preferences file, where setApplicationBadgeNumber
 * overwrites it and the static sendEvent increments it when no React context has been stored yet.
 * Other key-value settings are split between the current activity's own preferences, the default
 * shared preferences and a "faceRecogniton" file, so readers and writers of each key must use the
 * same store.
 */
package com.mellevel.kiosk.modules;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;

import com.mellevel.kiosk.R;
import com.mellevel.kiosk.activity.MainActivity;
import com.mellevel.kiosk.utils.GeneralUtil;
import com.mellevel.kiosk.utils.SecurityUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class GeneralModule extends ReactContextBaseJavaModule {
    /**
     * Static so that sendEvent, which has no module instance, can reach the JavaScript event
     * emitter; it stays null until a GeneralModule is constructed in this process, and each new
     * construction replaces it.
     */
    private static ReactApplicationContext reactContext;

    public GeneralModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        reactContext = reactApplicationContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this exact string, so renaming it breaks every
        // caller on that side.
        return "GeneralModule";
    }

    @ReactMethod
    public void appInstalledOrNot(String packageName, Promise promise) {
        PackageManager pm = this.getReactApplicationContext().getPackageManager();

        // Presence is judged only by whether the package manager knows the name: a lookup that
        // succeeds resolves true, NameNotFoundException resolves false, and any other exception
        // escapes without resolving the promise.
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            promise.resolve(true);
            return;
        } catch (PackageManager.NameNotFoundException e) {
        }
        promise.resolve(false);
    }

    @ReactMethod
    public void isUsingCustomInputMethod(Callback successCallback) {
        // Stays false when the default input method does not match any enabled one, so the
        // callback then reports false rather than an error.
        boolean isCustom = false;
        InputMethodManager inputMethodManager = (InputMethodManager) this.getReactApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledInputMethodsList = inputMethodManager.getEnabledInputMethodList();

        for (InputMethodInfo inputMethodInfo : enabledInputMethodsList) {
            String id = inputMethodInfo.getId();
            // The default input method setting is read again on every loop pass; its value is an
            // input method id, which is why it is compared with getId and not with the package
            // name.
            String selectedInputMethodId = Settings.Secure.getString(this.getReactApplicationContext().getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            if (id.equals(selectedInputMethodId)) {
                // FLAG_SYSTEM marks an input method shipped in the system image; only a default
                // method without it makes the result true.
                boolean isSystemApp = (inputMethodInfo.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                        != 0;
                if (!isSystemApp) {
                    isCustom = true;
                }
            }
        }
        successCallback.invoke(isCustom);
    }

    @ReactMethod
    public void getKeyboardInstalled(Callback successCallback) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getReactApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledInputMethodsList = inputMethodManager.getEnabledInputMethodList();

        // Collects the package name of every enabled input method in list order, so a package
        // offering several methods appears once per method.
        WritableArray writableArray = new WritableNativeArray();

        for (InputMethodInfo inputMethodInfo : enabledInputMethodsList) {
            String packageName = inputMethodInfo.getPackageName();
            writableArray.pushString(packageName);

            Log.e("packageName", packageName);
        }
        successCallback.invoke(writableArray);
    }

    @ReactMethod
    public void getDefaultKeyboard(Callback successCallback) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getReactApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledInputMethodsList = inputMethodManager.getEnabledInputMethodList();
        // The empty string is what JavaScript receives when no enabled input method's id matches
        // the default input method setting.
        String selectedPackName = "";

        for (InputMethodInfo inputMethodInfo : enabledInputMethodsList) {
            //get package name of the input method
            String packageName = inputMethodInfo.getPackageName();
            String id = inputMethodInfo.getId();
            String selectedInputMethodId = Settings.Secure.getString(this.getReactApplicationContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            if (id.equals(selectedInputMethodId)) {
                selectedPackName = packageName;
            }
        }
        successCallback.invoke(selectedPackName);
    }

    @ReactMethod
    public void isRootDetected(Callback successCallback) {
        if (!SecurityUtil.checkRoot() && !SecurityUtil.checkRunningServices(this.getReactApplicationContext())) {
            successCallback.invoke(true);
        } else successCallback.invoke(false);
    }

    @ReactMethod
    public void isDebugDetected(Callback successCallback) {
        // checks stop at the first positive result
        boolean isDebugDetected = SecurityUtil.isDebuggable(this.getReactApplicationContext())
                || SecurityUtil.detectDebugger()
                || SecurityUtil.checkRunningProcesses()
                || SecurityUtil.detect_threadCpuTimeNanos()
                || android.provider.Settings.Secure.getInt(this.getReactApplicationContext().getContentResolver(), android.provider.Settings.Global.ADB_ENABLED, 0) == 1
                || SecurityUtil.checkFridaRunningProcesses(this.getReactApplicationContext())
                || SecurityUtil.detectFrida()
                || SecurityUtil.detectTamperingWithJavaRuntime();
        if (isDebugDetected)
            successCallback.invoke(true);
        else successCallback.invoke(false);
    }

    @ReactMethod
    public void isModified(Callback successCallback) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // The callback gets false only when checkAppSignature returns true and crcTest returns
        // false; any other pairing reports true, and the declared exceptions are not caught here.
        if (SecurityUtil.checkAppSignature(this.getReactApplicationContext())
                && !SecurityUtil.crcTest(this.getReactApplicationContext())) successCallback.invoke(false);
        else successCallback.invoke(true);
    }

    @ReactMethod
    public void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) this.getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, including the inbox count notification
        // built in setApplicationBadgeNumber.
        notificationManager.cancelAll();
    }

    @ReactMethod
    public void setBadgeNumber(int number) {
        ShortcutBadger.applyCount(this.getReactApplicationContext(), number);
    }

    @ReactMethod
    void setApplicationBadgeNumber(int badgeNumber, String title, String text) {
        try {
            // Zero clears both the launcher badge and all posted notifications; the stored count
            // is still written below, so the preference becomes 0.
            if (badgeNumber == 0) {
                ShortcutBadger.removeCount(this.getReactApplicationContext());
                this.cancelNotification();
            } else {
                int currentapiVersion = Build.VERSION.SDK_INT;
                if (currentapiVersion >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager =
                            (NotificationManager) this.getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    // A notification is built only when the app has none showing; otherwise the
                    // badge is updated through ShortcutBadger alone and no notification is
                    // changed.
                    StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

                    if (activeNotifications.length == 0) {
                        if (currentapiVersion >= Build.VERSION_CODES.O) {
                            CharSequence name = "Inbox Popup Notification";
                            String description = "INBOX_POPUP_NOTIFICATION";
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            // Creating a channel again with the same id leaves the existing one in
                            // place, so this block can run on every call; channel_002 uses minimum
                            // importance and carries the count notification.
                            NotificationChannel mChannel = new NotificationChannel("channel_001", name, importance);
                            mChannel.setDescription(description);
                            notificationManager.createNotificationChannel(mChannel);

                            CharSequence count = "Bipo Service Inbox Count";
                            String inboxDescription = "YOUR_INBOX_NOTIFICATION";
                            int countImportance = NotificationManager.IMPORTANCE_MIN;
                            NotificationChannel inboxCountChannel = new NotificationChannel("channel_002", count, countImportance);
                            inboxCountChannel.setDescription(inboxDescription);
                            notificationManager.createNotificationChannel(inboxCountChannel);
                        }
                        NotificationCompat.Builder ncb = new NotificationCompat.Builder(this.getReactApplicationContext(), "channel_002")
                                .setAutoCancel(false)
                                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                                .setContentText(text)
                                .setContentTitle(title)
                                .setNumber(badgeNumber)
                                .setSmallIcon(R.mipmap.ic_launcher);
                        Intent intent = new Intent(this.getReactApplicationContext(), MainActivity.class);
                        intent.putExtra("inboxNotification", true);
                        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and clears
                        // activities above it instead of stacking a new copy; the
                        // inboxNotification extra lets MainActivity tell that it was opened from
                        // this notification.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The cast keeps the low 32 bits of the millisecond clock, giving each
                        // call its own request code and so its own PendingIntent rather than
                        // reusing an earlier one.
                        int notificationId = (int) System.currentTimeMillis();
                        PendingIntent contentIntent = PendingIntent.getActivity(this.getReactApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        ncb.setContentIntent(contentIntent);
                        // Fixed id 0 means any later post with this id replaces this notification
                        // instead of adding a second one.
                        notificationManager.notify(0, ncb.build());
                    }
                }

                ShortcutBadger.applyCount(this.getReactApplicationContext(), badgeNumber);

            }
            // Stores the count that sendEvent increments when no React context exists; it is
            // written for zero and nonzero counts alike, but skipped if an earlier step throws,
            // since the catch below swallows every exception.
            SharedPreferences.Editor editor = this.getReactApplicationContext().getSharedPreferences("messageNumber", Context.MODE_PRIVATE).edit();
            editor.putInt("messageNumber", badgeNumber);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With a stored React context the event goes straight to JavaScript listeners and the badge is
     * untouched; without one the stored count rises by one and the badge follows, for example 3
     * becomes 4 and applyCount receives 4.
     */
    public static void sendEvent(String eventName, WritableMap params, Context context) {
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } else {
            // Uses the caller's Context because no React context is available in this branch.
            SharedPreferences sp = context.getSharedPreferences("messageNumber", Context.MODE_PRIVATE);
            int messageNumber = sp.getInt("messageNumber", 0);
            messageNumber += 1;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("messageNumber", messageNumber);
            editor.apply();
            ShortcutBadger.applyCount(context, messageNumber);
        }
    }

    @ReactMethod
    public void getDeviceCountry(Promise promise) {
        TelephonyManager manager =
                (TelephonyManager) this.getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the country code from the mobile network the device is registered on, not from the
        // SIM or the device locale.
        String countryISO = manager.getNetworkCountryIso();
        promise.resolve(countryISO);
    }

    @ReactMethod
    public void clearApplicationData(Promise promise) {
        GeneralUtil.clearApplicationData(this.getReactApplicationContext());
        // Resolves true as soon as GeneralUtil.clearApplicationData returns, without checking what
        // it did.
        promise.resolve(true);
    }

    @ReactMethod
    public void callBroadCast(String url) {
        ReactApplicationContext context = this.getReactApplicationContext();
        // Asks the media scanner to index the file the URL points to, so newly saved media becomes
        // visible to gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri file = Uri.parse(url);
        mediaScanIntent.setData(file);
        context.sendBroadcast(mediaScanIntent);
    }

    @ReactMethod
    public void getIsGoToInboxPage(Promise promise) {
        // Read-and-clear: the flag is reset to false after reading, so only the first call after
        // it is set sees true; a null current activity throws inside the try and the promise
        // resolves false.
        boolean isGoToInboxPage = false;
        try {
            // getPreferences is scoped to the current activity's class, so the flag is found only
            // when the same activity that stored it is in front.
            SharedPreferences prefs = this.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            isGoToInboxPage = prefs.getBoolean("isGoToInboxPage", false);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isGoToInboxPage", false);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        promise.resolve(isGoToInboxPage);

    }

    /**
     * Blocking synchronous methods run on the JavaScript thread and hand their return value
     * straight back, so these reads must stay fast.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getCurrentAppVersion() {
        String appVersion = "";
        try {
            // Returns the empty string when the key is missing or when no activity is current,
            // since the null activity throws and is caught.
            SharedPreferences prefs = this.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            appVersion = prefs.getString("AppVersion", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    @ReactMethod
    public void setCurrentAppVersion(String appVersion) {
        try {
            // Written to the current activity's preferences, the same store getCurrentAppVersion
            // reads; with no activity the value is silently dropped.
            SharedPreferences prefs = this.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("AppVersion", appVersion);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDeploymentKeyCodePush() {
        String deploymentKey = "";
        try {
            // Same activity-scoped store and empty-string fallback as getCurrentAppVersion, keyed
            // by DeploymentKeyCodePush.
            SharedPreferences prefs = this.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            deploymentKey = prefs.getString("DeploymentKeyCodePush", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return deploymentKey;

    }

    @ReactMethod
    public void setDeploymentKeyCodePush(String deploymentKey) {
        try {
            SharedPreferences prefs = this.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DeploymentKeyCodePush", deploymentKey);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setCookie(String cookie) {
        try {
            // Uses the default shared preferences, which unlike the activity-scoped stores above
            // do not need a current activity, so this works while none is in front.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getReactApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cookie", cookie);
            editor.apply();
        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e));
            e.printStackTrace();
        }

    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setLanguage(String language) {
        try {
            // Stored in the "faceRecogniton" preferences file, separate from the other stores in
            // this module; a reader must open that exact file name.
            SharedPreferences prefs = this.getCurrentActivity().getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("language", language);
            editor.apply();
        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e));
            e.printStackTrace();
        }

    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getCookie() {
        // Becomes a map with cookie, isSetCookie and token keys, or stays null when reading the
        // preferences throws, and JavaScript then receives null.
        WritableMap cookieResponse = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getReactApplicationContext());
            boolean isSetCookie = prefs.getBoolean("isSetCookie", false);
            String saveCookie = prefs.getString("cookie", "");
            // The token is read from the "authorization" key, which nothing in this module writes;
            // it comes back as an empty string when absent.
            String saveToken = prefs.getString("authorization", "");

            Log.e("getCookie", String.valueOf(isSetCookie));
            cookieResponse = new WritableNativeMap();
            cookieResponse.putString("cookie", saveCookie);
            cookieResponse.putBoolean("isSetCookie", isSetCookie);
            cookieResponse.putString("token", saveToken);


        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e));
            e.printStackTrace();
            return null;
        }
        return cookieResponse;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setIsSetCookie(Boolean isSetCookie) {

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getReactApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // Unboxing a null Boolean from JavaScript throws here, is caught, and leaves the
            // stored flag unchanged.
            editor.putBoolean("isSetCookie", isSetCookie);
            editor.apply();
        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e));
            e.printStackTrace();
        }

    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public Boolean getIsExpired() {
        // Read-and-clear like getIsGoToInboxPage: a true value is returned once and then reset to
        // false, and a failure returns false.
        Boolean isExpired = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getReactApplicationContext());
            isExpired = prefs.getBoolean("isExpired", false);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isExpired", false);
            editor.apply();
        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e));
            e.printStackTrace();
            return false;
        }
        return isExpired;
    }

    @ReactMethod
    public void validateJailbroken(Promise promise) {
        // Resolves with whatever GeneralUtil.isDeviceRooted returns; this check is separate from
        // the SecurityUtil checks used by isRootDetected.
        promise.resolve(GeneralUtil.isDeviceRooted());
    }

    @ReactMethod
    public void hideContentOnRecentMenu(boolean isHidden) {
        try {
            // Only records the choice under webConfigValue in the current activity's preferences;
            // nothing in this method changes how the app appears in the recent apps list.
            SharedPreferences prefs = this.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("webConfigValue", isHidden);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
