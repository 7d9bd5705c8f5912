// Stand-in for Google Play services on the device (a host program): the com.google.android.gms
// package with the token-registration service (com.google.android.c2dm.intent.REGISTER) that
// firebase-messaging binds to. A token request comes as a message carrying its reply Messenger;
// the token is made from the request (the asking app, its sender id and its app instance), so each
// app instance gets its own. It isn't signed with Google's certificate, so Play services' own
// signature check still reports Play services as not available.
package jshost;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import static org.robolectric.Shadows.shadowOf;

public class PlayServices extends Service {
    private static final String PACKAGE = "com.google.android.gms";
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::register));

    /** Installs the package, at the version the app's Play services library asks for, and starts its service. */
    public static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        info.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(PACKAGE, PlayServices.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(REGISTER));
        Intent register = new Intent(REGISTER).setPackage(PACKAGE);
        IBinder binder = Robolectric.buildService(PlayServices.class, register).create().get().onBind(register);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(register, component, binder);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** A token request: "pkg" and the request's "data" ("sender", "appid"); the answer goes to its replyTo with the same arg1. */
    private boolean register(Message request) {
        Bundle asked = request.getData().getBundle("data");
        String instance = asked.getString("appid");
        Bundle token = new Bundle();
        token.putString("registration_id", instance + ":" + digest(request.getData().getString("pkg") + "|" + asked.getString("sender") + "|" + instance));
        Bundle data = new Bundle();
        data.putBundle("data", token);
        Message reply = Message.obtain();
        reply.arg1 = request.arg1;
        reply.setData(data);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
