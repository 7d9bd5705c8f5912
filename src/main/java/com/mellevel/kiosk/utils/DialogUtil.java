package com.mellevel.kiosk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows one message dialog over the activity, 90% of the screen wide and the given share of its
 * height. dismissDialog may be called from any thread, and when nothing is shown.
 */
public class DialogUtil {
    private final Activity activity;
    private Dialog dialog;

    public DialogUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * recordId, isSuccess, isAutoClose, isExpired and type name the kind of message; the dialog
     * looks the same for all. A blocking dialog can't be closed by the user.
     */
    public void showDialog(String message, String recordId, boolean isSuccess, boolean isAutoClose, boolean isExpired,
                           boolean isCancelable, float heightRatio, boolean isBlocking, String type) {
        if (activity.isFinishing()) return;
        TextView text = new TextView(activity);
        text.setText(message);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20);
        dialog = new Dialog(activity);
        dialog.setContentView(text);
        dialog.setCancelable(isCancelable && !isBlocking);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9),
                    (int) (activity.getResources().getDisplayMetrics().heightPixels * heightRatio));
        }
    }

    /** Closes the dialog; call it on the main thread. */
    public void cancelDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /** Closes the dialog from any thread. */
    public void dismissDialog(Activity activity) {
        Dialog shown = dialog;
        if (shown == null) return;
        activity.runOnUiThread(() -> {
            if (shown.isShowing()) shown.dismiss();
        });
    }
}
