/*
 * Lists the callbacks a podium config can ask for, each under the key that PodiumCallbacksAdapter
 * compares against the value it pulls out of a JSON string.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep

@Keep
enum class PodiumCallback(val key: String) {
    MESSAGE("message"),
    DELETE_IF_NO_FACE("delete_if_no_face"),
    FLARE_IF_NO_FACE_AND_DARK("flare_if_no_face_and_dark"),
    START_CAPTURE("start_capture"),
    RESTART("restart"),
    CHECK_GESTURE("check_gesture"),
    GESTURE_SUCCESS("gesture_success"),
    NOTHING_TO_DO("nothing_to_do"),
    SAVE_LAST_FRAME("save_last_frame"),
    /**
     * The key is return_saved_frame, so config text must use that spelling and not the constant's
     * name.
     */
    RETURN_LAST_FRAME("return_saved_frame"),
    IF_TIME_LIMIT_RETURN_SAVED_FRAME("if_time_limit_return_saved_frame"),
    PREPARING_TIMEOUT("preparing_timeout"),
    ACTION_TIMEOUT("action_timeout"),
    SUCCESS("success")
}
