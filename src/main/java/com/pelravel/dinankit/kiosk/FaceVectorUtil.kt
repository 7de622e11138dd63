/*
 * Turns face images into fixed-length gradient-orientation vectors, compares two vectors by
 * cosine, and loads, orients, saves and Base64-encodes JPEG photos. vectorFromJpeg and
 * vectorFromFaceCrop both feed vectorFromBitmap, which pads the image to a square with grey,
 * scales it to 64×64, converts it to luminance and passes it to hogVector. Every vector has 7×7
 * blocks × 4 cells × 8 bins = 1568 floats, so any two can be passed to cosineSimilarity. The
 * object keeps no state. Bitmaps it creates are recycled inside the method that made them, while a
 * caller's bitmap is left alone.
 */
package com.pelravel.dinankit.kiosk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Base64

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

/**
 * HOG gradient vector:
 * pad → 64×64 grayscale → 8×8 cells × 8 bins → 7×7 blocks of 2×2 cells → L2 per block; compared by cosine.
 */
object FaceVectorUtil {
    private const val SIZE = 64

    /** In-memory bitmap → HOG vector. */
    fun vectorFromBitmap(source: Bitmap): FloatArray? {
        // Either side below 8 pixels gives null, the same minimum that vectorFromFaceCrop checks.
        if (source.width < 8 || source.height < 8) return null
        // Padding keeps the aspect ratio, so the scale to 64×64 does not stretch the face. For
        // example, a 100×150 image becomes 150×150 with the image drawn at x = 25.
        val squared = padSquare(source)
        val scaled = Bitmap.createScaledBitmap(squared, SIZE, SIZE, true)
        // padSquare returns the caller's own bitmap when it is already square, so only a padded
        // copy is recycled here.
        if (squared != source) squared.recycle()

        val gray = FloatArray(SIZE * SIZE)
        var i = 0
        for (y in 0 until SIZE) {
            for (x in 0 until SIZE) {
                val c = scaled.getPixel(x, y)
                // The alpha byte is ignored, and each channel is scaled to 0..1.
                val r = ((c shr 16) and 255) / 255f
                val g = ((c shr 8) and 255) / 255f
                val b = (c and 255) / 255f
                gray[i++] = 0.299f * r + 0.587f * g + 0.114f * b
            }
        }
        // createScaledBitmap can hand back the same object when the size already matches, so the
        // identity check keeps the caller's bitmap alive.
        if (scaled != source) scaled.recycle()
        return hogVector(gray)
    }

    private fun padSquare(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val side = maxOf(w, h)
        if (w == side && h == side) return source
        val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The padding is flat mid-grey, so it adds no gradients of its own. Only its border with
        // the photo can add gradients.
        canvas.drawColor(Color.rgb(128, 128, 128))
        // Integer division centres the image. When the size difference is odd, the extra pixel
        // goes to the right or bottom.
        canvas.drawBitmap(source, ((side - w) / 2).toFloat(), ((side - h) / 2).toFloat(), null)
        return out
    }

    private fun hogVector(gray: FloatArray): FloatArray {
        val cellsX = 8
        val cellsY = 8
        val bins = 8
        val cellHist = FloatArray(cellsX * cellsY * bins)
        // Central differences need both neighbours, so the outer ring of pixels is skipped. This
        // leaves x and y in 1..62 and cells 0..7, and the edge cells gather from fewer pixels.
        for (y in 1 until SIZE - 1) {
            for (x in 1 until SIZE - 1) {
                val gx = gray[y * SIZE + x + 1] - gray[y * SIZE + x - 1]
                val gy = gray[(y + 1) * SIZE + x] - gray[(y - 1) * SIZE + x]
                val mag = sqrt(gx * gx + gy * gy)
                // Gradients below 0.02, measured in 0..1 luminance units, are dropped, so flat
                // areas and faint noise add nothing.
                if (mag < 0.02f) continue
                var angle = atan2(gy.toDouble(), gx.toDouble())
                // Direction sign is discarded: atan2's range (-π, π] is folded into [0, π), and
                // exactly π wraps to 0.
                if (angle < 0) angle += PI
                if (angle >= PI) angle = 0.0
                // Each bin spans 22.5°. For example, 100° gives 100/180 × 8 = 4.44, so it lands in
                // bin 4.
                var bin = floor((angle / PI) * bins).toInt()
                if (bin < 0) bin = 0
                if (bin >= bins) bin = bins - 1
                val cx = (x / 8).coerceAtMost(cellsX - 1)
                val cy = (y / 8).coerceAtMost(cellsY - 1)
                // Each pixel adds its full magnitude to one bin of one cell, with no
                // interpolation.
                cellHist[(cy * cellsX + cx) * bins + bin] += mag
            }
        }
        // Blocks of 2×2 cells move one cell at a time, so neighbouring blocks overlap and 8 cells
        // per side give 7 blocks per side.
        val blocksX = cellsX - 1
        val blocksY = cellsY - 1
        val out = FloatArray(blocksX * blocksY * bins * 4)
        var idx = 0
        for (by in 0 until blocksY) {
            for (bx in 0 until blocksX) {
                val start = idx
                var normSq = 0.0
                for (cy in by until by + 2) {
                    for (cx in bx until bx + 2) {
                        val base = (cy * cellsX + cx) * bins
                        for (b in 0 until bins) {
                            val v = cellHist[base + b]
                            // A block stores its four cells in row-major order (top-left,
                            // top-right, bottom-left, bottom-right), 8 bins each.
                            out[idx++] = v
                            normSq += (v * v).toDouble()
                        }
                    }
                }
                // A block with no gradients gets a norm of 1, so it stays all zeros instead of
                // dividing by zero.
                val norm = sqrt(normSq).let { if (it < 1e-6) 1f else it.toFloat() }
                for (j in start until idx) {
                    out[j] = out[j] / norm
                }
            }
        }
        return out
    }

    /** Crop rectangle from full-frame bitmap, then same pipeline. */
    fun vectorFromFaceCrop(source: Bitmap, faceBox: Rect): FloatArray? {
        // The box grows by 15% of its width on each side and 20% of its height on top and bottom,
        // then is clamped to the frame. For example, a 100×120 box at (200,150) becomes a 130×168
        // crop from (185,126).
        val padX = (faceBox.width() * 0.15f).toInt()
        val padY = (faceBox.height() * 0.20f).toInt()
        val left = max(0, faceBox.left - padX)
        val top = max(0, faceBox.top - padY)
        val right = minOf(source.width, faceBox.right + padX)
        val bottom = minOf(source.height, faceBox.bottom + padY)
        val w = right - left
        val h = bottom - top
        // Also catches a box that lies mostly or entirely outside the frame after clamping.
        if (w < 8 || h < 8) return null
        val crop = Bitmap.createBitmap(source, left, top, w, h)
        val vec = vectorFromBitmap(crop)
        // A crop of a whole immutable frame is the caller's own bitmap, which stays alive.
        if (crop != source) crop.recycle()
        return vec
    }

    fun vectorFromJpeg(bytes: ByteArray): FloatArray? {
        // Bytes that cannot be decoded give null.
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val vec = vectorFromBitmap(raw)
        raw.recycle()
        return vec
    }

    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        // Vectors of different lengths, or empty ones, score 0 rather than throwing.
        if (a.size != b.size || a.isEmpty()) return 0f
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        if (na <= 0.0 || nb <= 0.0) return 0f
        // The result is clamped to 0..1. HOG vectors have no negative entries, so 1 means the same
        // direction and 0 means no overlap.
        return (dot / (sqrt(na) * sqrt(nb))).toFloat().coerceIn(0f, 1f)
    }

    fun bitmapToJpegDataUri(bitmap: Bitmap, quality: Int = 85): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // NO_WRAP keeps the Base64 text on one line, as a data URI needs.
        val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        return "data:image/jpeg;base64,$b64"
    }

    fun rotateBitmap(source: Bitmap, degrees: Int): Bitmap {
        // At 0° the same instance comes back, which is how loadOrientedBitmap knows there is
        // nothing extra to recycle.
        if (degrees == 0) return source
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /** Camera JPEG → rotation in degrees needed to make it upright, from its EXIF orientation. */
    fun exifRotationDegrees(file: File): Int {
        return try {
            val exif = ExifInterface(file.absolutePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
            // Mirrored and transposed orientations fall through to 0, so only pure rotations are
            // corrected.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (_: Exception) {
            // A missing or unreadable file, or bad EXIF data, is treated as already upright.
            0
        }
    }

    fun loadOrientedBitmap(file: File, maxEdge: Int = 1280): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the image size without allocating pixels.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample size doubles until both edges fit. For example, 4000×3000 with maxEdge 1280
        // gives sample 4, about 1000×750.
        while (bounds.outWidth / sample > maxEdge || bounds.outHeight / sample > maxEdge) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return null
        // BitmapFactory does not apply EXIF orientation, so the rotation is read separately and
        // applied after decoding.
        val rotation = exifRotationDegrees(file)
        if (rotation == 0) return bitmap
        val rotated = rotateBitmap(bitmap, rotation)
        if (rotated != bitmap) bitmap.recycle()
        return rotated
    }

    /** Raw JPEG bytes → data URI without decoding; [quality] is not used. */
    fun fileToJpegDataUri(file: File, quality: Int = 85): String {
        // The file's bytes are encoded as they are and labelled image/jpeg. Nothing is decoded or
        // re-encoded.
        val bytes = file.readBytes()
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "data:image/jpeg;base64,$b64"
    }

    fun writeFaceJpeg(file: File, bitmap: Bitmap, quality: Int = 88): Boolean {
        // This returns what compress returns, and use closes the stream. An existing file is
        // overwritten, and a failure to open it throws.
        return FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
    }
}
