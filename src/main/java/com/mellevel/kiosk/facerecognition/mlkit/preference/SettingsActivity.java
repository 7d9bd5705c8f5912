/*
 * Uses a single checkbox as the whole screen; it shows and writes the accurate-mode key that
 * PreferenceUtils reads.
 */
package com.mellevel.kiosk.facerecognition.mlkit.preference;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.mellevel.kiosk.R;

/** The live preview's face detector setting: fast or accurate detection. */
public class SettingsActivity extends AppCompatActivity {

    /** The screen that opened the settings (extra "extra_launch_source"). */
    public enum LaunchSource {
        /**
         * The only launch source; this class does not read it.
         */
        LIVE_PREVIEW
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckBox accurate = new CheckBox(this);
        accurate.setText(R.string.faceDetectionAccurateMode);
        accurate.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PreferenceUtils.ACCURATE_MODE, false));
        // Each toggle is saved at once with apply, so the next detector options built by
        // PreferenceUtils use it.
        accurate.setOnCheckedChangeListener((view, isChecked) ->
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PreferenceUtils.ACCURATE_MODE, isChecked).apply());
        setContentView(accurate);
    }
}
