/*
 * Handles incoming push messages. A message whose data type is wipeData posts a notification,
 * clears the app's data and ends the process. Any other message posts a notification from its
 * title and body and emits a notificationReceived event to the React Native side. Every
 * notification uses id 0, so each new one replaces the last.
 */
package com.mellevel.kiosk.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mellevel.kiosk.R;
import com.mellevel.kiosk.activity.MainActivity;
import com.mellevel.kiosk.modules.GeneralModule;
import com.mellevel.kiosk.utils.GeneralUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingController extends FirebaseMessagingService {
    private NotificationManager mNotificationManager;

    private void sendNotification(String title, String message) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "channel_001");
        // Tapping the notification opens MainActivity with inboxNotification set. The clear-top
        // and single-top flags reuse a running MainActivity instead of stacking a new one.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("inboxNotification", true);

        // A time-based request code separates this PendingIntent from earlier ones. FLAG_IMMUTABLE
        // is required for PendingIntents on recent Android versions.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setColor(Color.parseColor("#3060ac"));
        mBuilder.setSmallIcon(R.drawable.ic_bipo_notification);

        // A null or empty title leaves the notification untitled, so only the text shows.
        if (title != null && !title.isEmpty()) mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);

        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O every notification needs a channel, so one is created with high
        // importance, and its id replaces the builder's initial channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Your_channel_id", "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId("Your_channel_id");
        }
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().get("type") != null && remoteMessage.getData().get("type").equals("wipeData")) {
            Log.e("wipe", "wipe data");
            String title = remoteMessage.getData().get("title");
            String body = "Wipe Application Data";
            sendNotification(title, body);
            // Data is cleared before the process is killed, so the logging at the end of this
            // method is never reached on this path.
            GeneralUtil.clearApplicationData(getApplicationContext());
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
            WritableMap params = new WritableNativeMap();
            params.putBoolean("isReceiveNotification", true);
            GeneralModule.sendEvent("notificationReceived", params, getApplicationContext());
        }
        Log.e("test", "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d("test", "Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.d("test", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
