/*
 * Tests a CP visit's scan step: the document scanner's result, the fallback to the plain camera,
 * and the processed photo in vf_out. Scanner answers come through AppTest.scan. Camera answers
 * come through camera(), which writes a JPEG into the uri the app handed out, after which the test
 * delivers the result for code 6 or 7. Background processing is awaited with waitFor.
 */
package com.dravonix.calluploader

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanTest : AppTest() {

    @Before
    fun grantCamera() {
        // With the permission granted, a scan starts at once instead of asking, and CP is declared
        // so that the scan buttons show.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap(R.id.formCpBtn)
    }

    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE

    /** The plain camera's request: checks it, then "takes" a photo of the given size into its uri. */
    private fun camera(requestCode: Int, width: Int, height: Int): Intent {
        // This takes the next queued start off the shadow, so each call uses up one camera
        // request.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        @Suppress("DEPRECATION")
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.dravonix.calluploader.fileprovider", uri.authority)
        // The photo is written through the content resolver, the way a camera app would write to a
        // FileProvider uri.
        jpeg(activity.contentResolver.openOutputStream(uri)!!, width, height)
        return started.intent
    }

    @Test
    fun aScannedPageIsProcessedAndShownInThePreview() {
        // For a 3200×2000 page tagged ROTATE_90, the longest side is scaled to 2400, giving
        // 2400×1500, and turning it upright gives 1500×2400.
        scan(R.id.formScanFrontBtn, page(3200, 2000, rotate90 = true))
        waitFor("front preview") { visible(R.id.formPreviewFront) }
        // The raw copy of the scan is gone once processing ends.
        assertFalse(File(activity.cacheDir, "scans/scan_raw_front.jpg").exists())
        val out = File(activity.filesDir, "vf_out").listFiles()!!.single()
        assertTrue(out.name.endsWith("_front.jpg") && out.length() < 5_000_000)
        // Downscaled to 2400 px, then turned upright: the landscape page stands as a portrait.
        val bmp = BitmapFactory.decodeFile(out.path)
        assertEquals(1500, bmp.width)
        assertEquals(2400, bmp.height)
        // Next step: the back, with no number or Upload yet.
        assertEquals("Now scan the back page — both sides are needed.", text(R.id.formStatus))
        assertTrue(visible(R.id.formScanBackBtn))
        assertFalse(visible(R.id.formNoInput) || visible(R.id.formUploadBtn))
        assertEquals("Retake the front page", text(R.id.formScanFrontBtn))

        scan(R.id.formScanFrontBtn, page(1200, 900))
        // A retake deletes the earlier output, so exactly one file remains.
        waitFor("retaken front") { !out.exists() }
        assertEquals(1, File(activity.filesDir, "vf_out").listFiles()!!.size)
    }

    @Test
    fun aScanWithNoPageIsNotRead() {
        // An intent with no ClipData holds no pages, so nothing is read and no preview is shown.
        scan(R.id.formScanFrontBtn, Intent())
        assertEquals("Couldn't read that scan — try again.", text(R.id.formStatus))
        assertFalse(visible(R.id.formPreviewFront))
    }

    @Test
    fun aCancelOpensTheCameraUntilTheScannerHasDelivered() {
        // A cancel before the scanner has delivered any page falls back to the camera with code 6.
        scan(R.id.formScanFrontBtn, null, Activity.RESULT_CANCELED)
        assertEquals("Opening the camera…", text(R.id.formStatus))
        camera(6, 10, 10)
        shadowOf(activity).callOnActivityResult(6, Activity.RESULT_CANCELED, null)
        assertEquals("Scan cancelled.", text(R.id.formStatus))

        scan(R.id.formScanFrontBtn, page(1200, 900))
        waitFor("front preview") { visible(R.id.formPreviewFront) }
        scan(R.id.formScanBackBtn, null, Activity.RESULT_CANCELED)
        assertEquals("Scan cancelled.", text(R.id.formStatus))
        // This drains every queued start until null, to show that a cancel after a delivered page
        // opens no camera.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList()
        assertTrue(started.none { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
    }

    @Test
    fun thePlainCameraScansBothSides() {
        scan(R.id.formScanFrontBtn, null, Activity.RESULT_CANCELED)
        camera(6, 1600, 1200)
        shadowOf(activity).callOnActivityResult(6, Activity.RESULT_OK, null)
        waitFor("front preview") { visible(R.id.formPreviewFront) }

        scan(R.id.formScanBackBtn, null, Activity.RESULT_CANCELED)
        camera(7, 1600, 1200)
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null)
        waitFor("back preview") { visible(R.id.formPreviewBack) }
        // The number field and Upload appear only once both sides are done.
        assertTrue(visible(R.id.formNoInput) && visible(R.id.formUploadBtn))
        assertEquals("Retake the back page", text(R.id.formScanBackBtn))
        assertFalse(File(activity.cacheDir, "scans/scan_raw_back.jpg").exists())
    }

    @Test
    fun aPhotoTooSmallToReadIsRefused() {
        scan(R.id.formScanFrontBtn, null, Activity.RESULT_CANCELED)
        // An 8×8 photo is refused after processing, and no preview is shown.
        camera(6, 8, 8)
        shadowOf(activity).callOnActivityResult(6, Activity.RESULT_OK, null)
        waitFor("refusal") { text(R.id.formStatus) == "Couldn't read that photo — try again." }
        assertFalse(visible(R.id.formPreviewFront))
    }
}
