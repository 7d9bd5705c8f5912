/*
 * Holds one rule parsed by Gson, with custom adapters for the transformation list and the nullable
 * operator, and nested sub_rules of the same shape. Its snake_case field names double as the JSON
 * keys. The rule's message_key and animation_key are turned into a hint for the user. messageResId
 * picks a string resource, getHintIcon picks an icon from the SDK's current face frame
 * customization, and hintOutput joins the two.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep
import androidx.annotation.StringRes
import com.google.gson.annotations.JsonAdapter
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.customization.Icon

@Keep
data class Rule(
    val output: List<String>,
    @JsonAdapter(TransformationsAdapter::class)
    val transformation: List<Transformation>,
    @JsonAdapter(OperatorAdapter::class)
    val operator: Operator?,
    val threshold: Float,
    val message_key: String,
    val animation_key: String?,
    val sub_rules: List<Rule>?
) {

    /**
     * Returns null for a null animation_key or for any key not listed, so a hint can carry text
     * with no icon; for example "turn_left" yields icons.arrowLeft.
     */
    private fun getHintIcon(): Icon? {
        // The icons are read from the global config on each call rather than cached, so they
        // follow whatever customization is in force when the hint is built.
        val icons = OzLivenessSDK.config.customization.faceFrameCustomization.visualization.icons

        // Horizontal shifts use the opposite-side fade icon
        return when (animation_key) {
            "zoom_in" -> icons.zoomIn
            "zoom_out" -> icons.zoomOut
            "shift_up" -> icons.fadeUp
            "shift_down" -> icons.fadeDown
            "shift_left" -> icons.fadeRight
            "shift_right" -> icons.fadeLeft
            "turn_left" -> icons.arrowLeft
            "turn_right" -> icons.arrowRight
            "tilt_up" -> icons.arrowUp
            "tilt_down" -> icons.arrowDown
            "light_on" -> icons.lightOn
            "light_off" -> icons.lightOff
            "no_smile" -> icons.fromSmile
            "open_eyes" -> icons.openEyeWide
            "occlusion" -> icons.accessories
            else -> null
        }
    }

    /**
     * The message decides whether a hint exists at all: message_key "blur" with animation_key
     * "zoom_in" gives a Hint with the blur string and the zoomIn icon, while an unknown
     * message_key gives null even when the animation key is known.
     */
    val hintOutput: AnalysisResult.Hint?
        get() = messageResId?.let { AnalysisResult.Hint(it, getHintIcon()) }

    /**
     * Any message_key not listed maps to null, which in turn suppresses the hint.
     */
    @get:StringRes
    val messageResId: Int?
        get() = when (message_key) {
            "no_face" -> R.string.action_hint_no_face
            "no_face_and_dark" -> R.string.action_hint_no_face_and_dark
            "dark_background" -> R.string.action_hint_dark_background
            "bright_background" -> R.string.action_hint_bright_background
            "nonuniform_lighting" -> R.string.action_hint_nonuniform_lightning
            "underexposed_face" -> R.string.action_hint_underexposed_face
            "overexposed_face" -> R.string.action_hint_overexposed_face
            "overexposed_face_and_background" -> R.string.action_hint_overexposed_face_and_background
            "overexposed_face_and_dark_background" -> R.string.action_hint_overexposed_face_and_dark_background
            "blink" -> R.string.action_hint_blink
            "smile" -> R.string.action_hint_smile
            "smile_later" -> R.string.action_hint_smile_later
            "too_many_faces" -> R.string.action_hint_too_many_faces
            "not_central_x" -> R.string.action_hint_not_central_x
            "not_central_y" -> R.string.action_hint_not_central_y
            "not_frontal_up" -> R.string.action_hint_not_frontal_up
            "not_frontal_down" -> R.string.action_hint_not_frontal_down
            "not_frontal_left_right" -> R.string.action_hint_not_frontal_left_right
            "too_close" -> R.string.action_hint_too_close
            "too_far" -> R.string.action_hint_too_far
            "blink_or_underexposed_face" -> R.string.action_hint_blink_or_underexposed_face
            "object_on_face" -> R.string.action_hint_object_on_face
            "object_or_blur" -> R.string.action_hint_object_or_blur
            "object_or_overexposed_face" -> R.string.action_hint_object_or_overexposed_face
            "object_or_underexposed_face" -> R.string.action_hint_object_or_underexposed_face
            "object_or_light_or_shadow_on_face" -> R.string.action_hint_object_or_light_or_shadow_on_face
            "low_confidence" -> R.string.action_hint_low_confidence
            "blur" -> R.string.action_hint_blur

            else -> null
        }
}
