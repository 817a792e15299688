/*
 * Sends visits to a VisitFormServer on a free local port that expects the token tok-1. The tests
 * cover a successful upload, a refused token, a visit queued while no server answers, deleting a
 * queued visit, and a retry without a duplicate number. The server starts only inside the tests
 * that need it, so in queueWithNoServer the connection fails. A queued entry's dialog opens from
 * the first row of the recent list.
 */
package com.dravonix.calluploader

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dravonix.calluploader.stub.VisitFormServer
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class UploadTest : AppTest() {
    /**
     * The OS picks a free port and it is released at once, so the server can bind it later.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val folder = File(System.getProperty("java.io.tmpdir"), "visit-form-stub-$port")
    private val server = VisitFormServer(port, "tok-1", folder)

    @Before
    fun settings() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        view<EditText>(R.id.serverUrl).setText("http://127.0.0.1:$port/")
        // These settings are saved to preferences by MainActivity's watchers.
        token("tok-1")
    }

    @After
    fun stop() {
        server.stop()
        folder.deleteRecursively()
    }

    private fun token(t: String) = view<EditText>(R.id.deviceToken).setText(t)
    /**
     * Queued visits are kept as a JSON array under "vf_outbox", which reads "[]" when empty.
     */
    private fun outbox() = activity.getSharedPreferences("uploader", Context.MODE_PRIVATE).getString("vf_outbox", "[]")
    /**
     * Counts the processed photos still on the phone; vf_out must already exist.
     */
    private fun photos() = File(activity.filesDir, "vf_out").listFiles()!!.size

    private fun uploadVisit(formNo: String) {
        scanVisit()
        view<EditText>(R.id.formNoInput).setText(formNo)
        tap(R.id.formUploadBtn)
    }

    private fun queuedDialog(): AlertDialog {
        view<LinearLayout>(R.id.formRecent).getChildAt(0).performClick()
        idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun anUploadReachesTheServerAndClearsTheForm() {
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        // "12-a3" reaches the server as "123", so only the digits are sent.
        uploadVisit("12-a3")
        assertEquals("Uploading…", text(R.id.formStatus))
        for (id in listOf(R.id.formScanFrontBtn, R.id.formPreviewFront, R.id.formPreviewBack, R.id.formUploadBtn)) {
            assertEquals(View.GONE, view<View>(id).visibility)
        }
        // The form clears as soon as the upload starts, before the server answers.
        assertEquals("", text(R.id.formNoInput))

        waitFor("recent list") { recent() == listOf("123 — reading…") }
        assertTrue(text(R.id.formStatus).startsWith("Uploaded ✓ 123 — "))
        val got = server.uploads.single()
        assertEquals("123", got.formNo)
        assertEquals("cp", got.cpDeclared)
        assertTrue(got.front.length() > 1024 && got.back!!.length() > 1024)
        // After success the outbox is empty and both photos are deleted.
        assertEquals("[]", outbox())
        assertEquals(0, photos())
    }

    @Test
    fun aRefusedUploadStaysInRedUntilTriedAgain() {
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        // With a wrong token the server answers 401 with an error, which shows on the row in red.
        token("wrong")
        uploadVisit("55")
        waitFor("refusal") { recent().single().endsWith(" — This phone's device token isn't known.") }
        val row = view<LinearLayout>(R.id.formRecent).getChildAt(0) as TextView
        assertEquals(0xFFB91C1C.toInt(), row.currentTextColor)
        assertTrue(server.uploads.isEmpty())

        token("tok-1")
        // Try again resends using the token as it stands now.
        queuedDialog().getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Try again", text) }.performClick()
        waitFor("upload") { recent() == listOf("55 — reading…") }
        assertEquals("55", server.uploads.single().formNo)
    }

    private fun queueWithNoServer() {
        uploadVisit("77")
        waitFor("queued row") { recent().single().endsWith(" — Waiting to upload…") }
        // Front and back stay on the phone while the visit waits.
        assertEquals(2, photos())
    }

    @Test
    fun withNoServerTheVisitWaitsAndIsSentByTheNextOpen() {
        queueWithNoServer()

        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        // Pause and resume run onResume again, which sends the waiting visit.
        controller.pause().resume()
        waitFor("upload") { recent() == listOf("77 — reading…") }
        assertEquals(0, photos())
    }

    @Test
    fun aQueuedVisitCanBeDeletedWithItsPhotos() {
        queueWithNoServer()
        queuedDialog().getButton(AlertDialog.BUTTON_NEGATIVE).apply { assertEquals("Delete scan", text) }.performClick()
        idle()
        assertEquals(listOf("Nothing uploaded from this phone yet."), recent())
        assertEquals("[]", outbox())
        assertEquals(0, photos())
    }

    @Test
    fun aNumberTheServerRefusesCanBeDropped() {
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        uploadVisit("9")
        waitFor("first upload") { recent() == listOf("9 — reading…") }
        // A second upload with the same number gets a 409 conflict; the newest row is listed
        // first.
        uploadVisit("9")
        waitFor("conflict") { recent().size == 2 && recent()[0].endsWith(" — Form 9 was already uploaded.") }
        assertEquals("9 — reading…", recent()[1])

        // The server skips its duplicate check for an empty number, so this retry is accepted.
        queuedDialog().getButton(AlertDialog.BUTTON_NEUTRAL)
            .apply { assertEquals("Retry without the number", text) }.performClick()
        waitFor("second upload") { recent() == listOf(" — reading…", "9 — reading…") }
        assertEquals(listOf("9", ""), server.uploads.map { it.formNo })
        // The retried entry no longer carries number 9 in the outbox.
        assertFalse(outbox()!!.contains("form_no\":\"9"))
    }
}
