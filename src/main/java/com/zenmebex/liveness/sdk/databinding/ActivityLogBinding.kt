/*
 * Inflates the log screen's layout and finds its scroll view, text and two buttons at
 * construction, failing with a NullPointerException if any id is missing.
 */
package com.zenmebex.liveness.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.zenmebex.liveness.sdk.R

/**
 * The views of layout/activity_log, as view binding would generate them.
 */
class ActivityLogBinding private constructor(val root: View) {
    val scrollView: ScrollView = root.findViewById<ScrollView>(R.id.scroll_view)!!
    val logText: TextView = root.findViewById<TextView>(R.id.log_text)!!
    val clearButton: Button = root.findViewById<Button>(R.id.clear_button)!!
    val copyButton: Button = root.findViewById<Button>(R.id.copy_button)!!

    companion object {
        /**
         * Inflated without a parent; there is no bind here, and the root may be any View.
         */
        fun inflate(inflater: LayoutInflater) = ActivityLogBinding(inflater.inflate(R.layout.activity_log, null, false))
    }
}
