/*
 * Stand-in for ML Kit face detection (com.google.mlkit.vision.face), which no registry here serves:
 * only the members FaceCaptureActivity calls. It finds one "face" as the extent of the pixels that
 * differ clearly from the image's corner colour (none when no pixel does), with head angles 0 and
 * eye probabilities unknown, and hands the answer on through a real Task, on the main thread.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.abs

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

class Face(val boundingBox: Rect) {
    val headEulerAngleX = 0f
    val headEulerAngleY = 0f
    val leftEyeOpenProbability: Float? = null
    val rightEyeOpenProbability: Float? = null
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : AutoCloseable {

    /** Listeners added without an executor run on the main thread, as ML Kit's do. */
    fun process(image: InputImage): Task<List<Face>> {
        val bitmap = image.bitmapInternal ?: return Tasks.forException(IllegalArgumentException("no bitmap"))
        val corner = bitmap.getPixel(0, 0)
        var left = Int.MAX_VALUE
        var top = Int.MAX_VALUE
        var right = -1
        var bottom = -1
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val c = bitmap.getPixel(x, y)
                val diff = abs((c shr 16 and 255) - (corner shr 16 and 255)) +
                    abs((c shr 8 and 255) - (corner shr 8 and 255)) + abs((c and 255) - (corner and 255))
                if (diff > 90) {
                    left = minOf(left, x); top = minOf(top, y)
                    right = maxOf(right, x); bottom = maxOf(bottom, y)
                }
            }
        }
        val faces = if (right < 0) emptyList() else listOf(Face(Rect(left, top, right + 1, bottom + 1)))
        return Tasks.forResult(faces)
    }

    override fun close() {}
}
