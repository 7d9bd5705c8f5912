/*
 * Describes one output buffer by index, shape and dtype. toPodiumOutput allocates nested arrays
 * for that output, and getAnalysisOutput later reads a filled buffer of the same shape back into
 * an AnalysisOutput. Both methods branch on the number of dimensions and support one to three.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
internal data class PodiumOutputInfo(
    val index: Int,
    val shape: List<Int>,
    val dtype: DTYPE
) {
    /**
     * Only the last dimension, plus the middle one for rank 3, sets the size; the outer level
     * always holds one element. For example, int32 [1, 4] gives one IntArray(4). Any other rank
     * gives an empty IntArray.
     */
    fun toPodiumOutput(): Any = when (shape.size) {
        1 -> {
            if (dtype == DTYPE.FLOAT_32) {
                FloatArray(shape.first())
            } else {
                IntArray(shape.first())
            }
        }

        2 -> {
            if (dtype == DTYPE.FLOAT_32) {
                arrayOf(FloatArray(shape.last()))
            } else {
                arrayOf(IntArray(shape.last()))
            }
        }

        3 -> {
            if (dtype == DTYPE.FLOAT_32) {
                arrayOf(Array(shape[1]) {
                    FloatArray(shape.last())
                })
            } else {
                arrayOf(Array(shape[1]) {
                    IntArray(shape.last())
                })
            }
        }

        else -> IntArray(0)
    }

    fun getAnalysisOutput(data: Any): AnalysisOutput? {
        return when (shape.size) {
            1 -> {
                when (data) {
                    is IntArray -> AnalysisOutput.IntOutput(data.first())
                    is FloatArray -> AnalysisOutput.FloatOutput(data.first())
                    else -> null
                }

            }

            // Only IntArray rows are read: a size-1 row becomes an IntOutput, a size-4 row becomes
            // a BoundingBox in index order, and float rows give null.
            2 -> {
                (data as? Array<*>)?.firstOrNull()?.let {
                    (it as? IntArray)?.let {
                        when (it.size) {
                            1 -> AnalysisOutput.IntOutput(it.first())
                            4 -> AnalysisOutput.BoundingBox(it[0], it[1], it[2], it[3])
                            else -> null
                        }
                    }
                }
            }

            // Needs exactly six rows; int32 [1, 6, 2] gives six IntArrays for FacialLandmarks, and
            // any row that is not an IntArray is dropped.
            3 -> {
                (data as? Array<*>)?.firstOrNull()?.let {
                    (it as? Array<*>)?.let { points2D ->
                        when (points2D.size) {
                            6 -> {
                                val points = points2D.mapNotNull { point ->
                                    (point as? IntArray)
                                }
                                AnalysisOutput.FacialLandmarks(points)
                            }
                            else -> null
                        }
                    }
                }
            }

            else -> null
        }
    }

    /**
     * The serialized names float32 and int32 map config text to these constants.
     */
    enum class DTYPE {
        @SerializedName("float32")
        FLOAT_32,

        @SerializedName("int32")
        INT_32
    }
}
