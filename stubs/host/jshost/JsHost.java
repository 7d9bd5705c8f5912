// Stand-in for the React Native host and its JavaScript side. It starts the app under Robolectric
// (Android's host here), reads a JSON file of calls (-Dhost.calls) and makes each call as the
// JavaScript side would, printing what each call returned, resolved, rejected or invoked; emitted
// events are printed by the event emitter stand-in.
package jshost;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mellevel.kiosk.activity.MainActivity;
import com.mellevel.kiosk.modules.GeneralModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import kioskserver.KioskServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsHost {
    private static KioskServer kioskServer;

    @Test
    public void run() throws Exception {
        Device.startProviders();
        PlayServices.install(org.robolectric.RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("host.calls")))));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (call.has("activity")) {
                activityEvent(controller, call);
            } else if (call.has("device")) {
                deviceEvent(activity, call);
            } else {
                String label = call.getString("module") + "." + call.getString("method");
                try {
                    invoke(host.getNativeModule(call.getString("module")), call.getString("method"),
                            new JSONArray(substitute(String.valueOf(call.optJSONArray("args") == null ? "[]" : call.getJSONArray("args")))), label);
                } catch (Exception e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    System.out.println(label + " threw " + cause);
                }
            }
            // While waiting, the app's main thread goes on and its clock keeps pace (servers' answers reach it).
            for (long waited = 0; waited < call.optLong("waitMs"); waited += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            followScreens(activity);
        }
    }

    /** The screen a call opened over MainActivity, and the request code it was opened with. */
    private static ActivityController<?> screen;
    private static int screenRequestCode;

    /**
     * Opens the screen that the app started, and hands its result back to MainActivity when it
     * closes, as Android would.
     */
    private void followScreens(MainActivity activity) {
        if (screen != null && screen.get().isFinishing()) {
            System.out.println("screen " + screen.get().getClass().getSimpleName() + " closed");
            if (screenRequestCode >= 0) {
                shadowOf(activity).callOnActivityResult(screenRequestCode, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
            }
            screen = null;
        }
        // Only the intents that MainActivity itself started are checked here, and at most one new
        // screen opens per call. Android would also open a screen that the open screen starts, and
        // would open each screen started during a call.
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started == null || started.getComponent() == null) return;
        try {
            screen = Device.launch(activity);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screenRequestCode = forResult != null ? forResult.requestCode : -1;
        System.out.println("screen " + screen.get().getClass().getSimpleName() + " opened");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the device does to the app's screen: {"activity":"newIntent","extras":{...}},
     * {"activity":"pause"}, {"activity":"resume"}.
     */
    private void activityEvent(ActivityController<MainActivity> controller, JSONObject call) throws Exception {
        switch (call.getString("activity")) {
            case "newIntent":
                Intent intent = new Intent(controller.get(), MainActivity.class);
                JSONObject extras = call.optJSONObject("extras");
                if (extras != null) {
                    for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = extras.get(key);
                        if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                        else intent.putExtra(key, String.valueOf(value));
                    }
                }
                controller.newIntent(intent);
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            default:
                throw new IllegalArgumentException(call.toString());
        }
        System.out.println("activity " + call.getString("activity"));
    }

    /**
     * What the device delivers to the app, as {"device": name, ...} (the tests deliver theirs here too).
     */
    public static void deviceEvent(MainActivity activity, JSONObject call) throws Exception {
        android.app.Activity top = screen != null ? (android.app.Activity) screen.get() : activity;
        switch (call.getString("device")) {
            case "picture":
                ShadowPictureCamera.handPicture(Files.readAllBytes(Paths.get(call.getString("file"))));
                break;
            case "click":
                top.findViewById(top.getResources().getIdentifier(call.getString("view"), "id", top.getPackageName())).performClick();
                break;
            case "back":
                top.onBackPressed();
                break;
            case "kioskServer": // the kiosk server stand-in; ${kioskServer} is its address
                kioskServer = KioskServer.start("stubs/host/kioskserver/employees.json");
                vars.put("kioskServer", kioskServer.url());
                break;
            case "mail": // the one-time code the server mailed to "email" becomes ${otp}
                vars.put("otp", kioskServer.code(call.getString("email")));
                break;
            case "frame": // the open camera's next preview frame is the picture "file"
                if (!DeviceCamera.frame(top, call.getString("file"))) System.out.println("device frame: no camera is open");
                break;
            case "type": // the user types "text" into the field "view" (on the screen or a dialog)
                ((android.widget.TextView) Device.view(top, call.getString("view"))).setText(substitute(call.getString("text")));
                break;
            case "look": // the text of the view "view", or what the dialogs and the last toast show
                System.out.println("device sees " + (call.has("view") ? ((android.widget.TextView) Device.view(top, call.getString("view"))).getText()
                        : Device.dialogTexts(top) + (ShadowToast.getTextOfLatestToast() != null ? " toast \"" + ShadowToast.getTextOfLatestToast() + "\"" : "")));
                ShadowToast.reset();
                return;
            case "appFile": // the deployment puts the file "name" with "text" in the app's files folder
                Files.write(new java.io.File(activity.getFilesDir(), call.getString("name")).toPath(), call.getString("text").getBytes());
                break;
            case "push": // an FCM message reaches the service the manifest names for it; "cold": the app's process had no React context yet
                RemoteMessage.Builder message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com");
                JSONObject data = call.getJSONObject("data");
                for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    message.addData(key, data.getString(key));
                }
                String name = activity.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName()), 0).serviceInfo.name;
                Object context = ReflectionHelpers.getStaticField(GeneralModule.class, "reactContext");
                if (call.optBoolean("cold")) ReflectionHelpers.setStaticField(GeneralModule.class, "reactContext", null);
                ((FirebaseMessagingService) Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get()).onMessageReceived(message.build());
                ReflectionHelpers.setStaticField(GeneralModule.class, "reactContext", context);
                Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
                System.out.println("device push " + data + ": notification \"" + shown.extras.get(Notification.EXTRA_TITLE) + "\" \"" + shown.extras.get(Notification.EXTRA_TEXT) + "\", "
                        + (ShadowProcess.wasKilled(android.os.Process.myPid()) ? "process killed, files left in the app's data " + Files.walk(activity.getCacheDir().getParentFile().toPath()).filter(Files::isRegularFile).count()
                        : "stored badge count " + activity.getSharedPreferences("messageNumber", 0).getInt("messageNumber", 0)));
                ShadowProcess.clearKilledProcesses();
                break;
            case "jobs": // the system runs the jobs the app scheduled, once their delay is over
                JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
                for (JobInfo job : scheduler.getAllPendingJobs()) {
                    // Every pending job runs now, whatever its delay, period or constraints,
                    // unlike JobScheduler, which waits for them. The job is cancelled first and
                    // nothing schedules it again, so a periodic job runs once here. Android would
                    // keep running it.
                    scheduler.cancel(job.getId());
                    JobService service = (JobService) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
                    // onStartJob gets null here, whereas Android always passes the job's
                    // JobParameters. A service that reads its parameters or calls jobFinished with
                    // them will fail.
                    System.out.println("device job " + job.getService().getShortClassName() + " started, still running: " + service.onStartJob(null));
                }
                break;
            case "permission": // the user allows the permissions in "grant"
                for (int i = 0; i < call.getJSONArray("grant").length(); i++) {
                    shadowOf(activity.getApplication()).grantPermissions(call.getJSONArray("grant").getString(i));
                }
                break;
            case "feature": // the device has the hardware feature "name"
                shadowOf(activity.getPackageManager()).setSystemFeature(call.getString("name"), true);
                break;
            case "location": // a fix from "provider" (gps), "mock": true when a mock location app made it
                Location fix = new Location(call.optString("provider", LocationManager.GPS_PROVIDER));
                fix.setLatitude(call.getDouble("lat"));
                fix.setLongitude(call.getDouble("lng"));
                fix.setAccuracy((float) call.optDouble("accuracy", 10));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                fix.setMock(call.optBoolean("mock"));
                shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            case "geocodingServer": // the reverse-geocoding stand-in, with the app's settings pointed at it
                vars.put("geocodingServer", GeocodingServer.start(activity));
                break;
            case "analysisServer": // the liveness SDK's analysis server stand-in, with the account "login"/"password"
                vars.put("analysisServer", analysisserver.AnalysisServer.start(call.getString("login"), call.getString("password")));
                analysisserver.AnalysisServer.tokenLifetimeMs = call.optLong("tokenLifetimeMs", analysisserver.AnalysisServer.tokenLifetimeMs);
                break;
            case "sdkAnalysis": // an app calling the liveness SDK: connects to "url" as "login"/"password" and analyses "files" on the server
                java.util.List<String> files = new java.util.ArrayList<>();
                for (int i = 0; call.has("files") && i < call.getJSONArray("files").length(); i++) files.add(call.getJSONArray("files").getString(i));
                SdkCaller.analyse(activity, substitute(call.getString("url")), call.getString("login"), call.getString("password"), files);
                break;
            case "wifi": // joins Wi-Fi "ssid" (without "ssid": loses the network), then the broadcast
                WifiInfo wifi = ShadowWifiInfo.newInstance();
                NetworkInfo network = null;
                if (call.has("ssid")) {
                    shadowOf(wifi).setSSID(call.getString("ssid"));
                    shadowOf(wifi).setBSSID(call.optString("bssid", "02:00:00:00:00:01"));
                    shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
                    network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                }
                shadowOf(activity.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
                shadowOf(activity.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
                activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "smsRetrieved": // Play services' broadcast: "status" (a CommonStatusCodes name) and "message"
                shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION); // the sender's, which Robolectric checks on this app
                activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.class.getField(call.optString("status", "SUCCESS")).getInt(null)))
                        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, call.optString("message")));
                break;
            case "beacon": // an iBeacon's advertisement, reported to each running Bluetooth LE scan
                ScanResult beacon = beaconScanResult(call.getString("uuid"), call.getInt("major"), call.getInt("minor"), call.optInt("txPower", -59), call.optInt("rssi", -65));
                for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon);
                }
                break;
            case "biometric": // the person at the biometric prompt: "success", "failed" (not recognised), "cancel" (taps its Cancel button) or "timeout"
                if (call.getString("outcome").equals("success")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else if (call.getString("outcome").equals("failed")) ShadowBiometricPrompt.failCurrentSessionOnce();
                else if (call.getString("outcome").equals("cancel")) {
                    Object cancel = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
                    ((java.util.concurrent.Executor) ReflectionHelpers.getField(cancel, "executor")).execute(() ->
                            ((android.content.DialogInterface.OnClickListener) ReflectionHelpers.getField(cancel, "listener")).onClick(null, android.content.DialogInterface.BUTTON_NEGATIVE));
                } else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "Timed out");
                break;
            case "networkCountry": // the mobile network's country code "iso"
                shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso(call.getString("iso"));
                break;
            case "keyboards": // the enabled keyboards ("enabled": [{"package", "system"}]) and the "default" one's package
                List<InputMethodInfo> keyboards = new ArrayList<>();
                String chosen = null;
                for (int i = 0; i < call.getJSONArray("enabled").length(); i++) {
                    JSONObject enabled = call.getJSONArray("enabled").getJSONObject(i);
                    String keyboardPackage = enabled.getString("package");
                    InputMethodInfo keyboard = new InputMethodInfo(keyboardPackage, keyboardPackage + ".Keyboard", keyboardPackage, null);
                    if (enabled.optBoolean("system")) keyboard.getServiceInfo().applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
                    if (keyboardPackage.equals(call.optString("default"))) chosen = keyboard.getId();
                    keyboards.add(keyboard);
                }
                shadowOf(activity.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(keyboards);
                Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, chosen);
                break;
            case "geocoder": // the address the device's geocoder answers: "lines" and the parts "feature", "thoroughfare", "adminArea", "postalCode", "country"
                Address address = new Address(Locale.getDefault());
                for (int i = 0; call.has("lines") && i < call.getJSONArray("lines").length(); i++) address.setAddressLine(i, call.getJSONArray("lines").getString(i));
                address.setFeatureName(call.optString("feature", null));
                address.setThoroughfare(call.optString("thoroughfare", null));
                address.setAdminArea(call.optString("adminArea", null));
                address.setPostalCode(call.optString("postalCode", null));
                address.setCountryName(call.optString("country", null));
                DeviceGeocoder.answer(address);
                break;
            default:
                throw new IllegalArgumentException(call.toString());
        }
        System.out.println("device " + call.getString("device"));
    }

    /** The scan result of an iBeacon frame (Apple's manufacturer data: 02 15, UUID, major, minor, power at 1 m). */
    private static ScanResult beaconScanResult(String uuid, int major, int minor, int txPower, int rssi) {
        UUID id = UUID.fromString(uuid);
        byte[] advertisement = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 21})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) txPower).array();
        // Every beacon reports the same remote device address. A real advertisement carries the
        // address of the beacon that sent it.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
    }

    private void invoke(NativeModule module, String name, JSONArray args, String label) throws Exception {
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getAnnotation(ReactMethod.class) == null) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            boolean answers = false;
            for (int i = 0; i < types.length; i++) {
                answers |= types[i] == Promise.class || types[i] == Callback.class;
                if (types[i] == Promise.class) values[i] = new PrintingPromise(label);
                else if (types[i] == Callback.class) values[i] = (Callback) result -> System.out.println(label + " invoked " + Arrays.deepToString(result));
                else values[i] = convert(args.isNull(next) ? null : args.get(next), types[i]);
                if (types[i] != Promise.class && types[i] != Callback.class) next++;
            }
            method.setAccessible(true);
            Object result;
            if (method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) {
                // React Native calls these on its JavaScript thread, while the app's main thread goes on.
                FutureTask<Object> call = new FutureTask<>(() -> method.invoke(module, values));
                new Thread(call, "js").start();
                while (!call.isDone()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                try {
                    result = call.get();
                } catch (ExecutionException e) {
                    throw (Exception) e.getCause();
                }
            } else {
                // Ordinary React methods run inline on the test's thread and finish before the
                // next call starts. React Native queues them to its native modules thread and lets
                // the JavaScript side go on at once.
                result = method.invoke(module, values);
            }
            if (method.getReturnType() != void.class) System.out.println(label + " returned " + result);
            else if (!answers) System.out.println(label + " called");
            return;
        }
        throw new NoSuchMethodException(label);
    }

    private Object convert(Object value, Class<?> type) {
        if (value == null) return null;
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == boolean.class || type == Boolean.class || type == String.class) return value;
        return Arguments.fromJavaObject(value);
    }

    /** Values a run learns (a server's address, say), put in string arguments as ${name}. */
    static final java.util.Map<String, String> vars = new java.util.HashMap<>();

    private static String substitute(String value) {
        for (java.util.Map.Entry<String, String> var : vars.entrySet()) {
            value = value.replace("${" + var.getKey() + "}", var.getValue());
        }
        return value;
    }

    private static class PrintingPromise implements Promise {
        private final String label;
        private boolean settled;

        PrintingPromise(String label) {
            this.label = label;
        }

        /** React Native keeps the first answer of a promise. */
        private void settle(String answer) {
            if (!settled) System.out.println(label + " " + answer);
            settled = true;
        }

        @Override
        public void resolve(Object value) {
            String text = String.valueOf(value);
            settle("resolved " + (text.length() > 200 ? text.substring(0, 200) + "... (" + text.length() + " characters)" : text));
        }

        @Override
        public void reject(String code, String message) {
            settle("rejected " + code + " " + message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            settle("rejected " + code + " " + throwable);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            settle("rejected " + code + " " + message);
        }

        @Override
        public void reject(Throwable throwable) {
            settle("rejected " + throwable);
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            settle("rejected " + code + " " + message + " " + userInfo);
        }
    }
}
