package com.zenmebex.liveness.sdk.podium.entity

/**
 * One output of the podium model. string is its text form for the debug log.
 */
sealed class AnalysisOutput {
    open val string: String get() = toString()

    data class IntOutput(val data: Int) : AnalysisOutput()

    data class FloatOutput(val data: Float) : AnalysisOutput()

    class BoundingBox(x1: Int, y1: Int, x2: Int, y2: Int) : AnalysisOutput() {
        val x1 = x1.toFloat()
        val y1 = y1.toFloat()
        val x2 = x2.toFloat()
        val y2 = y2.toFloat()

        override val string: String get() = "BoundingBox($x1, $y1, $x2, $y2)"
    }

    class FacialLandmarks(val data: List<IntArray>) : AnalysisOutput() {
        override val string: String get() = "FacialLandmarks(${data.joinToString { it.contentToString() }})"
    }
}
