/*
 * Wraps a plain Dialog holding a ProgressBar, with a transparent background, that the user cannot
 * cancel.
 */
package com.mellevel.kiosk.facerecognition.mlkit.loading;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A modal busy indicator over the activity. dismissDialog may be called from any thread, and when
 * nothing is shown.
 */
public class LoadingDialog {
    private final Activity activity;
    private Dialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public LoadingDialog(Activity activity, boolean isCancelable) {
        this(activity);
    }

    public void startLoadingDialog() {
        // No dialog is shown for an activity that is finishing.
        if (activity.isFinishing()) return;
        // Creates and shows the dialog on the calling thread; unlike dismissDialog, it does not
        // post itself to the UI thread.
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public void dismissDialog() {
        // Captures the dialog shown now, so a later start does not change what this call
        // dismisses.
        Dialog shown = dialog;
        if (shown == null) return;
        activity.runOnUiThread(() -> {
            if (shown.isShowing()) shown.dismiss();
        });
    }
}
