/*
 * Runs FaceCaptureActivity under Robolectric, with CameraX bound to one front camera registered
 * through Robolectric's camera shadows. @Before builds that camera before any activity starts, and
 * @After shuts down the process-wide ProcessCameraProvider. The tests do not take real pictures:
 * they write a JPEG to the cache, call the private processCapturedFile by reflection, and wait
 * until the activity either finishes or shows a toast. Host.photo supplies synthetic faces,
 * too-narrow faces and plain backgrounds.
 */
package com.pelravel.dinankit.kiosk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.View
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class FaceCaptureActivityTest {

    /** The camera device's stand-in: one front camera through Robolectric's own shadows. */
    @Before fun frontCamera() {
        // Activities get a display-bound context, as on a device (FaceCaptureActivity reads display.rotation).
        System.setProperty("robolectric.createActivityContexts", "true")
        // All the setup below targets the application's services, which the activities built
        // afterwards share.
        val app = RuntimeEnvironment.getApplication()
        // What the manifest's MlKitInitProvider does at a device's app start (Robolectric starts providers on first use)
        MlKitContext.initializeIfNeeded(app)
        // An empty characteristics object is made and then filled through its shadow, because the
        // real class has no public setters.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            // HAL formats: 0x21 JPEG, 0x22 PRIVATE, 0x23 YUV_420_888
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, Size(640, 480)).addOutputSize(0x22, Size(320, 240))
                .addOutputSize(0x23, Size(320, 240)).build())
        }
        // Registers the camera under id "1". The front-camera system feature is set as well, so
        // that any feature check on the package manager also passes.
        Shadow.extract<ShadowCameraManager>(app.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
    }

    /** ProcessCameraProvider is one per process: shut down so cameras do not leak into the next test. */
    @After fun shutDownCameraX() {
        // Clears the property set in @Before so it does not carry into other test classes in the
        // same JVM.
        System.clearProperty("robolectric.createActivityContexts")
        // The 5-second timeouts make a stuck provider throw TimeoutException instead of hanging
        // the run.
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get(5, TimeUnit.SECONDS)
            .shutdownAsync().get(5, TimeUnit.SECONDS)
    }

    /**
     * CAMERA is granted before the activity is built, so it requests no permission. Camera binding
     * finishes later, so the test waits until the private imageCapture field is set.
     */
    private fun open(): FaceCaptureActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(RuntimeEnvironment.getApplication(), FaceCaptureActivity::class.java)
            .putExtra(FaceCaptureActivity.EXTRA_MODE, FaceCaptureActivity.MODE_AUTO_IDENTIFY)
        val activity = Robolectric.buildActivity(FaceCaptureActivity::class.java, intent).setup().get()
        Host.waitUntil { field(activity, "imageCapture") != null }
        return activity
    }

    /**
     * Reflection on the private field; it throws NoSuchFieldException if the field is renamed.
     */
    private fun field(activity: FaceCaptureActivity, name: String) =
        FaceCaptureActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    /** Hands [jpeg] to the activity's capture-saved path, as the camera's callback would. */
    private fun captured(activity: FaceCaptureActivity, jpeg: ByteArray) {
        // Uses a fixed file name in cacheDir, so each call overwrites the previous capture.
        val file = File(activity.cacheDir, "face_capture_test.jpg").apply { writeBytes(jpeg) }
        FaceCaptureActivity::class.java.getDeclaredMethod("processCapturedFile", File::class.java)
            .apply { isAccessible = true }.invoke(activity, file)
        // Finishing marks an accepted face and a toast marks a refusal, so the wait covers both
        // outcomes.
        Host.waitUntil { activity.isFinishing || ShadowToast.getLatestToast() != null }
    }

    /**
     * Built without the grant, the activity asks only for CAMERA; denying it shows the toast and
     * finishes.
     */
    @Test fun deniedCameraPermissionShowsTheMessageAndCloses() {
        val activity = Robolectric.buildActivity(FaceCaptureActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    /**
     * getInstance returns the same per-process provider the activity bound to, so isBound shows
     * that the capture use case is live.
     */
    @Test fun withTheCameraGrantedPreviewAndCaptureAreBoundToTheFrontCamera() {
        val activity = open()
        val provider = ProcessCameraProvider.getInstance(activity).get(5, TimeUnit.SECONDS)
        assertTrue(provider.isBound(field(activity, "imageCapture") as ImageCapture))
    }

    /**
     * An accepted face sets RESULT_OK, echoes the mode and writes a non-empty photo file along
     * with a vector file.
     */
    @Test fun aFacePhotoReturnsTheFaceJpegAndItsVector() {
        val activity = open()
        captured(activity, Host.photo())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(FaceCaptureActivity.MODE_AUTO_IDENTIFY, result.getStringExtra(FaceCaptureActivity.EXTRA_MODE))
        assertTrue(File(result.getStringExtra(FaceCaptureActivity.RESULT_PHOTO_PATH)!!).length() > 0)
        // Four bytes per float32, the same layout Host.captureResult writes.
        assertEquals(1568L * 4, File(result.getStringExtra(FaceCaptureActivity.RESULT_VECTOR_FILE)!!).length())
    }

    @Test fun aPlainPhotoOrAFaceTooNarrowIsRefusedAndCaptureIsEnabledAgain() {
        val activity = open()
        val button = Host.find<View>(activity, R.id.buttonCapture)
        // The button is disabled by hand so the test can see that a refusal enables it again.
        button.isEnabled = false
        // With faceWidth 0, u is infinite or NaN for every pixel, so the photo is background only.
        captured(activity, Host.photo(faceWidth = 0))
        assertEquals("No face detected. Try again.", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
        // Without this reset, the next capture's wait would end at once on the earlier toast.
        ShadowToast.reset()
        // A face 30 pixels wide on a 240-pixel photo is refused as too small, and the activity
        // stays open.
        captured(activity, Host.photo(faceWidth = 30))
        assertEquals("Move closer to the camera.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    /**
     * Cancel finishes with RESULT_CANCELED and no result intent is checked.
     */
    @Test fun cancelClosesWithNoResult() {
        val activity = open()
        Host.find<View>(activity, R.id.buttonCancel).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
