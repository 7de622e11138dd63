/*
 * A kiosk screen opens the front camera, takes one still photo when asked, and turns it into a
 * cropped face JPEG and a raw float vector file, whose paths go back to the caller. onCreate
 * checks the camera permission and calls startCamera, which binds the preview and capture use
 * cases. The capture button calls takePhoto, whose saved-image callback passes the file to
 * processCapturedFile. That method runs detectFace, checks quality with faceQualityMessage, crops
 * with cropFace, then writes both outputs and sets the result. The capturing flag blocks
 * overlapping captures, and resetCaptureButton clears it on each failure path; finishing stops any
 * further processing once a result is set or the activity is destroyed.
 */
package com.pelravel.dinankit.kiosk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.pelravel.dinankit.kiosk.databinding.ActivityFaceCaptureBinding
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class FaceCaptureActivity : AppCompatActivity() {

  private lateinit var binding: ActivityFaceCaptureBinding
  private var imageCapture: ImageCapture? = null
  /**
   * Classification mode is what fills in the eye-open probabilities read by faceQualityMessage.
   * The minimum size of 0.12 makes the detector ignore faces whose width is under 12% of the image
   * width.
   */
  private val faceDetector =
      FaceDetection.getClient(
          FaceDetectorOptions.Builder()
              .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
              .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
              .setMinFaceSize(0.12f)
              .build()
      )

  /**
   * Falls back to capture mode when no mode is given, and is sent back unchanged as EXTRA_MODE in
   * the result.
   */
  private var mode: String = MODE_CAPTURE_FACE
  /**
   * Touched only from main-thread callbacks, so a plain flag is enough to ignore repeated taps
   * while a photo is being processed.
   */
  private var capturing = false
  /**
   * Set just before the result is delivered and in onDestroy, so detection callbacks that arrive
   * late do nothing.
   */
  private val finishing = AtomicBoolean(false)

  /**
   * Registered as a field initializer so that registration happens before the activity starts, as
   * the result API requires. A denial closes the screen.
   */
  private val cameraPermission =
      registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
          startCamera()
        } else {
          Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_LONG).show()
          finish()
        }
      }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    binding = ActivityFaceCaptureBinding.inflate(layoutInflater)
    setContentView(binding.root)

    val employeeName = intent.getStringExtra(EXTRA_EMPLOYEE_NAME).orEmpty()
    mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_CAPTURE_FACE

    binding.textCaptureHint.text =
        when (mode) {
          MODE_AUTO_IDENTIFY -> getString(R.string.auto_capture_hint)
          MODE_CHECK_IN -> getString(R.string.checkin_for, employeeName)
          else -> getString(R.string.capture_for_checkin, employeeName)
        }
    // Appends the general face hint under the mode-specific line.
    binding.textCaptureHint.text = "${binding.textCaptureHint.text}\n\n${getString(R.string.face_capture_hint)}"

    binding.buttonCancel.setOnClickListener { finish() }
    binding.buttonCapture.setOnClickListener { takePhoto() }

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    ) {
      startCamera()
    } else {
      cameraPermission.launch(android.Manifest.permission.CAMERA)
    }
  }

  private fun startCamera() {
    val providerFuture = ProcessCameraProvider.getInstance(this)
    // The listener runs on the main executor, so it may touch views and bind to this lifecycle.
    // unbindAll clears any earlier binding so that a second call does not bind the use cases
    // twice.
    providerFuture.addListener(
        {
          val cameraProvider = providerFuture.get()
          val preview =
              Preview.Builder().build().also {
                it.setSurfaceProvider(binding.previewView.surfaceProvider)
              }
          imageCapture =
              ImageCapture.Builder()
                  .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                  .setTargetRotation(display.rotation)
                  .build()

          cameraProvider.unbindAll()
          cameraProvider.bindToLifecycle(
              this,
              CameraSelector.DEFAULT_FRONT_CAMERA,
              preview,
              imageCapture,
          )
        },
        ContextCompat.getMainExecutor(this),
    )
  }

  private fun takePhoto() {
    if (capturing) {
      return
    }
    // Returns quietly if the camera is not bound yet. This happens before the flag is set, so the
    // button stays usable.
    val imageCapture = imageCapture ?: return
    capturing = true
    binding.buttonCapture.isEnabled = false

    val photoFile = File(cacheDir, "face_capture_${System.currentTimeMillis()}.jpg")
    // Refreshes the rotation at shutter time so that turning the device after startCamera is taken
    // into account.
    imageCapture.targetRotation = display.rotation
    val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(this),
        object : ImageCapture.OnImageSavedCallback {
          override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            // Runs on the main executor, so the later UI and flag updates stay on the main thread.
            processCapturedFile(photoFile)
          }

          override fun onError(exception: ImageCaptureException) {
            resetCaptureButton()
            Toast.makeText(
                    this@FaceCaptureActivity,
                    exception.message ?: "Capture failed",
                    Toast.LENGTH_SHORT,
                )
                .show()
          }
        },
    )
  }

  private fun processCapturedFile(photoFile: File) {
    if (finishing.get()) {
      return
    }
    detectFace(photoFile) { faces, faceBitmap ->
      try {
        // Faces can be found while the bitmap is still null when the oriented bitmap fails to
        // load; that case counts as no face.
        if (faces.isEmpty() || faceBitmap == null) {
          faceBitmap?.recycle()
          resetCaptureButton()
          Toast.makeText(this, getString(R.string.no_face_detected), Toast.LENGTH_LONG).show()
          return@detectFace
        }

        // Keeps the face with the largest box area; for example, 200×250 = 50000 wins over 180×180
        // = 32400.
        val face = faces.maxBy { it.boundingBox.width() * it.boundingBox.height() }

        val qualityError = faceQualityMessage(faces, face, faceBitmap)
        if (qualityError != null) {
            faceBitmap.recycle()
            resetCaptureButton()
            Toast.makeText(this, qualityError, Toast.LENGTH_LONG).show()
            return@detectFace
        }

        // Null means the padded region is smaller than 8 px on a side.
        val faceRect = cropFace(faceBitmap, face.boundingBox)
        if (faceRect == null) {
          resetCaptureButton()
          Toast.makeText(this, getString(R.string.no_face_detected), Toast.LENGTH_LONG).show()
          return@detectFace
        }
        // A crop of the whole frame is the frame itself, which is still needed.
        if (faceRect != faceBitmap) faceBitmap.recycle()

        val vector = FaceVectorUtil.vectorFromBitmap(faceRect)
        if (vector == null) {
          faceRect.recycle()
          resetCaptureButton()
          Toast.makeText(this, "Could not process face", Toast.LENGTH_SHORT).show()
          return@detectFace
        }

        val faceFile = File(cacheDir, "face_result_${System.currentTimeMillis()}.jpg")
        val saved = FaceVectorUtil.writeFaceJpeg(faceFile, faceRect)
        faceRect.recycle()
        if (!saved) {
          resetCaptureButton()
          Toast.makeText(this, "Could not save face photo", Toast.LENGTH_SHORT).show()
          return@detectFace
        }
        // The raw shutter photo is deleted only after the cropped face JPEG has been saved.
        photoFile.delete()

        // The face vector is stored as raw little-endian float32 values.
        val vectorFile = File(cacheDir, "face_vec_${System.currentTimeMillis()}.bin")
        FileOutputStream(vectorFile).use { out ->
            val buffer = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            for (v in vector) buffer.putFloat(v)
            out.write(buffer.array())
        }

        // Set before setResult and finish so that a detection result arriving later returns early
        // in processCapturedFile.
        finishing.set(true)
        setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra(EXTRA_MODE, mode)
                .putExtra(RESULT_PHOTO_PATH, faceFile.absolutePath)
                .putExtra(RESULT_VECTOR_FILE, vectorFile.absolutePath),
        )
        finish()
      } catch (e: Exception) {
        resetCaptureButton()
        Toast.makeText(this, e.message ?: "Error processing photo", Toast.LENGTH_LONG).show()
      }
    }
  }

  /**
   * First tries detection from the file URI. If the image cannot be built, detection fails or no
   * face is found, it retries on a decoded bitmap. On the first path the bitmap is loaded only
   * when faces were found.
   */
  private fun detectFace(photoFile: File, callback: (List<Face>, Bitmap?) -> Unit) {
    val image =
        try {
          InputImage.fromFilePath(this, Uri.fromFile(photoFile))
        } catch (_: Exception) {
          null
        }

    if (image != null) {
      faceDetector
          .process(image)
          .addOnSuccessListener { faces ->
            if (faces.isNotEmpty()) {
              val bitmap = FaceVectorUtil.loadOrientedBitmap(photoFile)
              callback(faces, bitmap)
            } else {
              detectFaceOnBitmap(photoFile, callback)
            }
          }
          .addOnFailureListener { detectFaceOnBitmap(photoFile, callback) }
    } else {
      detectFaceOnBitmap(photoFile, callback)
    }
  }

  /**
   * Passes rotation 0, which treats the loaded bitmap as already upright. A load failure or a
   * detector failure reports an empty list with a null bitmap, which the caller shows as no face
   * detected.
   */
  private fun detectFaceOnBitmap(photoFile: File, callback: (List<Face>, Bitmap?) -> Unit) {
    val bitmap = FaceVectorUtil.loadOrientedBitmap(photoFile)
    if (bitmap == null) {
      callback(emptyList(), null)
      return
    }
    val image = InputImage.fromBitmap(bitmap, 0)
    faceDetector
        .process(image)
        .addOnSuccessListener { faces -> callback(faces, bitmap) }
        .addOnFailureListener {
          bitmap.recycle()
          callback(emptyList(), null)
        }
  }

  /**
   * Runs the checks in order and returns the first failing message; null means the face is
   * accepted. Example: a primary box of 200×200 = 40000 against a second face of 150×150 = 22500
   * is rejected, because 22500 > 40000 × 0.55 = 22000.
   */
  private fun faceQualityMessage(faces: List<Face>, primary: Face, bitmap: Bitmap): String? {
    val box = primary.boundingBox
    val primaryArea = box.width() * box.height()
    // Compares by identity, so only the chosen object is excluded, even if another face has an
    // equal box.
    val others = faces.filter { it !== primary }
    val secondLargest = others.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
    if (secondLargest != null) {
      val otherArea = secondLargest.boundingBox.width() * secondLargest.boundingBox.height()
      if (otherArea > primaryArea * 0.55) {
        return getString(R.string.face_one_person)
      }
    }

    // On a frame 1080 px wide, the face box must be at least 172.8 px wide.
    if (box.width() < bitmap.width * 0.16f) {
      return getString(R.string.face_too_small)
    }

    // Y is the head turn and X is the head tilt, in degrees; either limit being exceeded rejects
    // the shot.
    if (abs(primary.headEulerAngleY) > 28f || abs(primary.headEulerAngleX) > 22f) {
      return getString(R.string.face_look_straight)
    }

    val leftEye = primary.leftEyeOpenProbability
    val rightEye = primary.rightEyeOpenProbability
    // Rejects only when both eyes are likely closed. If either probability is missing, this check
    // is skipped.
    if (leftEye != null && rightEye != null && leftEye < 0.25f && rightEye < 0.25f) {
      return getString(R.string.face_open_eyes)
    }

    return null
  }

  /**
   * Pads the box by 18% of its width on each side and 22% of its height above and below, then
   * clamps to the bitmap. Example: box (100,120)-(300,370) gives padX 36 and padY 55, so the crop
   * is (64,65)-(336,425), which is 272×360.
   */
  private fun cropFace(bitmap: Bitmap, box: Rect): Bitmap? {
    val padX = (box.width() * 0.18f).toInt()
    val padY = (box.height() * 0.22f).toInt()
    val left = max(0, box.left - padX)
    val top = max(0, box.top - padY)
    val right = min(bitmap.width, box.right + padX)
    val bottom = min(bitmap.height, box.bottom + padY)
    val width = right - left
    val height = bottom - top
    if (width < 8 || height < 8) {
      return null
    }
    return Bitmap.createBitmap(bitmap, left, top, width, height)
  }

  /**
   * Called on each failure path so the user can try again.
   */
  private fun resetCaptureButton() {
    capturing = false
    binding.buttonCapture.isEnabled = true
  }

  override fun onDestroy() {
    // Marks the screen as finishing before closing the detector, so pending callbacks stop early
    // in processCapturedFile.
    finishing.set(true)
    faceDetector.close()
    super.onDestroy()
  }

  /**
   * Intent keys and mode values shared with callers. The result carries the mode, the face photo
   * path and the vector file path.
   */
  companion object {
    const val EXTRA_MODE = "mode"
    const val EXTRA_EMPLOYEE_ID = "employee_id"
    const val EXTRA_EMPLOYEE_NAME = "employee_name"
    const val MODE_CAPTURE_FACE = "capture_face"
    const val MODE_CHECK_IN = "check_in"
    const val MODE_AUTO_IDENTIFY = "auto_identify"
    const val RESULT_PHOTO = "photo_data_uri"
    const val RESULT_PHOTO_PATH = "photo_path"
    const val RESULT_VECTOR_FILE = "vector_file"
    const val RESULT_FACE_VECTOR_SIZE = "vector_size"
    const val RESULT_SCORE = "face_score"
    const val RESULT_MATCH_EMPLOYEE_ID = "match_employee_id"
    const val RESULT_MATCH_SCORE = "match_score"
  }
}
