package com.zenmebex.liveness.sdk.customization

/**
 * Shape of the face frame. ratio is the frame's height to its width; radius rounds the corners of
 * Square and Rectangle.
 */
sealed class GeometryType(val ratio: Float, val radius: Float) {
    object Circle : GeometryType(1f, 0f)

    object Oval : GeometryType(1.6f, 0f)

    class Square(radius: Float = 0f) : GeometryType(1f, radius)

    class Rectangle(radius: Float = 0f, ratio: Float = 1.6f) : GeometryType(ratio, radius)
}
