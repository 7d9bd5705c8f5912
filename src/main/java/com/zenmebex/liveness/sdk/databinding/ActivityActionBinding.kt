/*
 * Inflates the action screen's layout and finds each of its views once, when the binding is built.
 * inflate creates the tree without a parent and hands it to bind, which casts the root to
 * RelativeLayout. The property initializers then run in order and throw a NullPointerException for
 * any id the layout lacks, so a removed view fails at construction, not at first use.
 */
package com.zenmebex.liveness.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.widgets.AutoFitTextureView
import com.zenmebex.liveness.sdk.widgets.FaceFrameView

/**
 * The views of layout/activity_action, as view binding would generate them.
 */
class ActivityActionBinding private constructor(val root: RelativeLayout) {
    /**
     * A view of the wrong type for its id fails here as well, with a ClassCastException.
     */
    val preview: AutoFitTextureView = root.findViewById<AutoFitTextureView>(R.id.preview)!!
    val frameView: FaceFrameView = root.findViewById<FaceFrameView>(R.id.frame_view)!!
    val statusBar: View = root.findViewById<View>(R.id.status_bar)!!
    val toolbar: RelativeLayout = root.findViewById<RelativeLayout>(R.id.toolbar)!!
    val ibClose: ImageButton = root.findViewById<ImageButton>(R.id.ib_close)!!
    val tvTitle: TextView = root.findViewById<TextView>(R.id.tv_title)!!
    val centerHint: TextView = root.findViewById<TextView>(R.id.center_hint)!!
    val lottieView: LottieAnimationView = root.findViewById<LottieAnimationView>(R.id.lottie_view)!!
    val llAntiscam: LinearLayout = root.findViewById<LinearLayout>(R.id.ll_antiscam)!!
    val lottieAntiscam: LottieAnimationView = root.findViewById<LottieAnimationView>(R.id.lottie_antiscam)!!
    val tvAntiscam: TextView = root.findViewById<TextView>(R.id.tv_antiscam)!!
    val logo: ImageView = root.findViewById<ImageView>(R.id.logo)!!
    val versionText: TextView = root.findViewById<TextView>(R.id.version_text)!!
    val logText: TextView = root.findViewById<TextView>(R.id.log_text)!!
    val viewLog: TextView = root.findViewById<TextView>(R.id.view_log)!!

    companion object {
        /**
         * With a null parent, the root's layout_ attributes from XML are not turned into layout
         * params.
         */
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_action, null, false))

        /**
         * Throws ClassCastException for any view that is not a RelativeLayout.
         */
        fun bind(view: View) = ActivityActionBinding(view as RelativeLayout)
    }
}
