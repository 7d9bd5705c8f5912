package com.mellevel.kiosk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.mellevel.kiosk.modules.CamerasModule;
import com.mellevel.kiosk.utils.NotificationUtil;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        handleInboxNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleInboxNotification(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 || requestCode == 2) {
            CamerasModule.onCameraResult(resultCode, data);
        }
    }

    /**
     * The window shown in the recents menu is hidden when JS asked for it (hideContentOnRecentMenu).
     */
    @Override
    protected void onPause() {
        if (getPreferences(MODE_PRIVATE).getBoolean("webConfigValue", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onPause();
    }

    /**
     * A tap on an inbox notification opens the inbox page, which JS asks for with getIsGoToInboxPage,
     * and a job tells JS shortly after (notificationReceived) to load the new messages.
     */
    private void handleInboxNotification(Intent intent) {
        if (intent != null && intent.getBooleanExtra("inboxNotification", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("isGoToInboxPage", true).apply();
            NotificationUtil.scheduleJob(this);
        }
    }
}
