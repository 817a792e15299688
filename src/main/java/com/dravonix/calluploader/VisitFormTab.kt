/*
 * Drives a tab for capturing a visit form and sending it to a server. The user picks a CP or
 * in-house declaration, then scans the front page and then the back, using the ML Kit document
 * scanner or a plain camera capture if that fails. Each capture is turned into an upright,
 * downscaled JPEG in app storage. Upload puts the paths and fields into a JSON queue kept in
 * SharedPreferences, and a background thread posts each entry as multipart form data. MainActivity
 * must forward the camera permission result and the activity results to the three public
 * callbacks. The recent list shows queued entries above the server's own upload rows.
 */
package com.dravonix.calluploader

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ExifInterface
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Visit tab — reps scan the site visit form (front + back).
 *
 * Guided flow: a "CP visit" / "In-house visit" declaration, then scan the front, which
 * shows in a preview, then scan the back, then Upload. Uploads are offline-safe via an
 * outbox that is drained in the background. The scanner is the Play-Services "Document
 * scanner" where available; a plain camera capture is the fallback.
 */
class VisitFormTab(private val activity: MainActivity) {

    /**
     * Shared by sendOne and fetchRecent; the long write timeout gives room to post two JPEGs of up
     * to about 5 MB each in one request.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Holds server_url, device_token, the doc_scanner_ok flag and the vf_outbox queue, all read
     * and written only through this instance's helpers.
     */
    private val prefs = activity.getSharedPreferences("uploader", Context.MODE_PRIVATE)

    /**
     * These lookups run at construction, so the activity's layout must already be inflated when
     * this tab is created, or the non-null fields fail at once.
     */
    private val scanFrontBtn: Button = activity.findViewById(R.id.formScanFrontBtn)
    private val scanBackBtn: Button = activity.findViewById(R.id.formScanBackBtn)
    private val previewFront: ImageView = activity.findViewById(R.id.formPreviewFront)
    private val previewBack: ImageView = activity.findViewById(R.id.formPreviewBack)
    private val formNoInput: EditText = activity.findViewById(R.id.formNoInput)
    private val uploadBtn: Button = activity.findViewById(R.id.formUploadBtn)
    private val statusView: TextView = activity.findViewById(R.id.formStatus)
    private val recentBox: LinearLayout = activity.findViewById(R.id.formRecent)
    private val cpBtn: Button = activity.findViewById(R.id.formCpBtn)
    private val inHouseBtn: Button = activity.findViewById(R.id.formInHouseBtn)

    // The scanned pages awaiting upload, and the side the last permission request was for.
    private var frontFile: File? = null
    private var backFile: File? = null
    private var pendingSide = ""

    // "What was this visit?" declaration; "individual" = declared an in-house visit.
    private var cpDeclared = ""
    /**
     * The last uploads array from the server, drawn again before each new fetch so the list isn't
     * blank while the request is in flight.
     */
    private var lastRecent: JSONArray? = null

    /**
     * Text colours handed to status() and line().
     */
    private val ink = 0xFF1C2732.toInt()
    private val gray = 0xFF7A8C80.toInt()
    private val green = 0xFF16A34A.toInt()
    private val red = 0xFFB91C1C.toInt()
    private val amber = 0xFFB45309.toInt()

    /**
     * The first renderCompose hides everything except the two declaration buttons, because
     * cpDeclared starts empty.
     */
    init {
        scanFrontBtn.setOnClickListener { startCapture("front") }
        scanBackBtn.setOnClickListener { startCapture("back") }
        uploadBtn.setOnClickListener { upload() }
        cpBtn.setOnClickListener { pickDeclaration("cp") }
        inHouseBtn.setOnClickListener { pickDeclaration("individual") }
        renderCompose()
    }

    /**
     * Converts dp to pixels with truncation; for example, at density 2.75, dp(7) = 19.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()
    /**
     * Checked before touching views from callbacks and worker threads, which can finish after the
     * activity has gone.
     */
    private fun dead(): Boolean = activity.isFinishing || activity.isDestroyed

    /** Tap-to-toggle the declaration. */
    private fun pickDeclaration(which: String) {
        // Tapping the selected choice again clears it, and tapping the other one switches; an
        // empty value hides the front-scan button again.
        cpDeclared = if (cpDeclared == which) "" else which
        renderCompose()
    }

    /** Called when the tab shows. */
    fun open() {
        // Draws the cached rows first, then refreshes them from the server and starts draining the
        // queue; both run on their own threads.
        renderRecent(lastRecent)
        fetchRecent()
        syncOutbox()
    }

    // --- capture: Document scanner first, plain-JPEG camera fallback -------

    private fun rawFile(side: String): File {
        // One fixed name per side under the cache dir, so each new capture of a side overwrites
        // the last raw file for it.
        val dir = File(activity.cacheDir, "scans").apply { mkdirs() }
        return File(dir, "scan_raw_$side.jpg")
    }

    private fun startCapture(side: String) {
        // Without camera permission, the side is saved and request code 4 is raised; the answer
        // comes back through onCameraPermission, which starts again here.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingSide = side
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 4)
            return
        }
        // Kept on the granted path too, so pendingSide always names the side of the latest
        // capture.
        pendingSide = side
        startDocumentScanner(side)
    }

    /**
     * Google Play Services document scanner — full-screen, auto-capture, auto-crop.
     * Degrades gracefully: if the play-services runtime is missing, the call throws or
     * fails asynchronously and we fall back to a plain-JPEG camera capture.
     */
    private fun startDocumentScanner(side: String) {
        // One page, JPEG output and no gallery import, so the result holds exactly one camera
        // image for onScanResult to copy.
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(false)
            .setPageLimit(1)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
        // There are three routes to the fallback: getClient throwing, the intent task failing, or
        // the intent sender failing to launch.
        try {
            val scanner = GmsDocumentScanning.getClient(options)
            scanner.getStartScanIntent(activity)
                .addOnSuccessListener { intentSender ->
                    try {
                        // Request code 8 means front and 9 means back; onScanResult maps them back
                        // to the side.
                        activity.startIntentSenderForResult(
                            intentSender,
                            if (side == "front") 8 else 9,
                            null, 0, 0, 0,
                        )
                    } catch (e: Exception) {
                        startPlainCamera(side)
                    }
                }
                .addOnFailureListener { startPlainCamera(side) }
        } catch (e: Throwable) {
            startPlainCamera(side)
        }
    }

    /** Fallback — ACTION_IMAGE_CAPTURE to a FileProvider file, then the same processing/upload path. */
    private fun startPlainCamera(side: String) {
        // Deleting first means a capture that writes nothing leaves no file, so processScan fails
        // instead of reusing an old photo.
        val f = rawFile(side).apply { delete() }
        // The authority string must match the FileProvider declared in the app manifest, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", f)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting clipData makes the read and write grant flags apply to this URI for the camera
        // app that receives it.
        intent.clipData = ClipData.newRawUri("scan", uri)
        try {
            // Request code 6 means front and 7 means back, as read by onCaptureResult.
            activity.startActivityForResult(
                intent,
                if (side == "front") 6 else 7,
            )
        } catch (e: Exception) {
            // Reached when no activity can handle ACTION_IMAGE_CAPTURE.
            status("No camera app on this phone.", red)
        }
    }

    /** Permission result hand-off from MainActivity. */
    fun onCameraPermission(granted: Boolean) {
        // If no side was saved, the capture defaults to the front page.
        if (granted) startCapture(pendingSide.ifEmpty { "front" }) else {
            if (dead()) return
            AlertDialog.Builder(activity)
                .setTitle("Camera is off for FormDesk")
                .setMessage(
                    "To scan the form, allow Camera for FormDesk in the phone's " +
                    "Settings → Apps."
                )
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /** Document-scanner result: copy page 1 out of the scanner URI, then process it. */
    fun onScanResult(requestCode: Int, ok: Boolean, data: Intent?) {
        // Any code other than 8, including 9, is treated as the back page.
        val side = if (requestCode == 8) "front" else "back"
        if (!ok) {
            // Once the scanner has delivered a scan on this phone, a cancel is the user's;
            // before that, fall back to the plain camera.
            if (prefs.getBoolean("doc_scanner_ok", false)) {
                status("Scan cancelled.", gray)
            } else {
                status("Opening the camera…", gray)
                startPlainCamera(side)
            }
            return
        }
        // Only the first page is used, matching the page limit of one set in startDocumentScanner.
        val uri = GmsDocumentScanningResult.fromActivityResultIntent(data)
            ?.pages?.firstOrNull()?.imageUri
        if (uri == null) {
            status("Couldn't read that scan — try again.", red)
            return
        }
        // From now on, a cancelled scanner result is treated as the user's choice and no longer
        // opens the camera fallback.
        prefs.edit().putBoolean("doc_scanner_ok", true).apply()
        status("Processing the scan…", gray)
        // The copy and the image processing run off the UI thread; status updates go back through
        // runOnUiThread.
        Thread {
            val copied = try {
                val raw = rawFile(side).apply { delete() }
                activity.contentResolver.openInputStream(uri)?.use { input ->
                    raw.outputStream().use { input.copyTo(it) }
                }
                // Anything of 1024 bytes or less counts as a failed copy, including the case where
                // openInputStream returns null and the deleted file stays empty.
                raw.length() > 1024
            } catch (e: Exception) { false }
            if (!copied) {
                activity.runOnUiThread {
                    if (!dead()) status("Couldn't save that scan — try again.", red)
                }
                return@Thread
            }
            // Runs on this worker thread; finishSide switches to the UI thread itself for the view
            // changes.
            finishSide(side)
        }.start()
    }

    /** Fallback camera result: the full photo is at the FileProvider target path. */
    fun onCaptureResult(requestCode: Int, ok: Boolean) {
        // Any code other than 6 is treated as the back page.
        val side = if (requestCode == 6) "front" else "back"
        if (!ok) {
            status("Scan cancelled.", gray)
            return
        }
        status("Processing the photo…", gray)
        // The camera wrote straight to rawFile(side), so processing starts at once on a worker
        // thread.
        Thread { finishSide(side) }.start()
    }

    /** Process the raw capture, then show it in a preview to confirm. */
    private fun finishSide(side: String) {
        // The output goes to filesDir under a millisecond-timestamp name, so every capture gets
        // its own file that outlives the reused raw file.
        val outDir = File(activity.filesDir, "vf_out").apply { mkdirs() }
        val out = File(outDir, "${System.currentTimeMillis()}_$side.jpg")
        // On success, processScan also deletes the raw capture.
        val ok = processScan(rawFile(side), out)
        activity.runOnUiThread {
            if (dead()) return@runOnUiThread
            if (!ok) {
                status("Couldn't read that photo — try again.", red)
                return@runOnUiThread
            }
            if (side == "front") {
                // Only an unqueued capture is deleted here; upload() nulls these fields after
                // queueing, so queued files are never removed by a retake.
                frontFile?.delete()
                frontFile = out
            } else {
                backFile?.delete()
                backFile = out
            }
            // Clears the status line; renderCompose may then set the "scan the back page" prompt
            // again.
            status("", gray)
            renderCompose()
        }
    }

    /**
     * Raw capture -> right-side-up, downscaled JPEG (under 5 MB). Returns false when
     * the photo can't be read or saved.
     */
    private fun processScan(raw: File, out: File): Boolean {
        return try {
            // A missing file or one under 1024 bytes is rejected before any decoding.
            if (!raw.exists() || raw.length() < 1024) return false
            // 1. Bounds-only decode to size the INPUT subsample.
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(raw.path, probe)
            // Zero or negative bounds mean BitmapFactory could not read the file as an image.
            if (probe.outWidth <= 0 || probe.outHeight <= 0) return false
            val target = 2400 // longest working edge
            var sample = 1
            // Doubles the sample while halving still leaves an edge of at least 2400. For
            // 9000x6000, 4500 ≥ 2400 gives sample 2; then 2250 < 2400 and 1500 < 2400, so the loop
            // stops at 2 and the image decodes to 4500x3000.
            while (probe.outWidth / (sample * 2) >= target || probe.outHeight / (sample * 2) >= target) {
                sample *= 2
            }
            // 2. Decode subsampled to near the working size.
            var bmp: Bitmap = BitmapFactory.decodeFile(
                raw.path, BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return false
            // 3. Downscale to the working size.
            val scale = minOf(1f, target.toFloat() / maxOf(bmp.width, bmp.height))
            // Continuing the example, scale = 2400/4500 ≈ 0.533, giving 2400x1600; a 4000x3000
            // photo decodes at sample 1 and scales by 0.6 to 2400x1800.
            if (scale < 1f) {
                bmp = Bitmap.createScaledBitmap(
                    bmp,
                    maxOf(1, (bmp.width * scale).toInt()),
                    maxOf(1, (bmp.height * scale).toInt()),
                    true,
                )
            }
            // 4. Apply the EXIF orientation.
            val exifRot = when (
                ExifInterface(raw.path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
                )
            ) {
                // Only the three plain rotations are handled; mirrored or other EXIF values fall
                // through to 0, with no change.
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (exifRot != 0f) {
                val m = Matrix().apply { postRotate(exifRot) }
                // The rotation runs after the downscale, so the matrix works on the smaller
                // bitmap.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            }
            // 5. Encode under the 5 MB ceiling.
            for (q in intArrayOf(82, 70, 55)) {
                // Qualities 82, 70 and 55 are tried in turn, each overwriting out, and the loop
                // stops at the first file under 4.5 MB; if none gets there, the quality-55 file
                // remains.
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, q, it) }
                if (out.length() < 4_500_000) break
            }
            // The raw file is deleted only on this path; early returns and exceptions leave it in
            // place.
            raw.delete() // the raw capture is no longer needed
            // Succeeds only for a file between 1024 bytes and just under 5 MB, so a file over 5 MB
            // even at quality 55 is still rejected.
            out.length() in 1024..4_999_999
        } catch (e: Exception) {
            false
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch to
            // turn a huge decode into false.
            false
        }
    }

    // --- compose UI: three guided steps ------------------------------------

    private fun renderCompose() {
        // The checks use exists() rather than nulls alone, so a deleted file hides its step again.
        val hasFront = frontFile?.exists() == true
        val hasBack = backFile?.exists() == true
        // Declaration toggles — the selected one is filled and bold.
        listOf(cpBtn to "cp", inHouseBtn to "individual").forEach { (btn, value) ->
            val on = cpDeclared == value
            // The selected declaration is filled and bold, and the other is drawn as a plain card.
            btn.setBackgroundResource(if (on) R.drawable.bg_btn_primary else R.drawable.bg_btn_card)
            btn.setTextColor(if (on) 0xFFFFFFFF.toInt() else ink)
            btn.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
        }
        // Guided step visibility — the front scan waits for the declaration; the back
        // scan, form number and upload appear as the earlier steps are done.
        scanFrontBtn.visibility = if (cpDeclared.isEmpty()) View.GONE else View.VISIBLE
        // Each step appears once the step before it is done: the front preview and back button
        // after the front, and the form number and Upload after both pages.
        previewFront.visibility = if (hasFront) View.VISIBLE else View.GONE
        scanBackBtn.visibility = if (hasFront) View.VISIBLE else View.GONE
        formNoInput.visibility = if (hasFront && hasBack) View.VISIBLE else View.GONE
        uploadBtn.visibility = if (hasFront && hasBack) View.VISIBLE else View.GONE

        scanFrontBtn.text = if (hasFront) "Retake the front page" else "Scan the form (front)"
        // thumb() decodes at 1/8 size, so a 2400-pixel edge shows at 300 pixels.
        if (hasFront) previewFront.setImageBitmap(thumb(frontFile!!))
        previewBack.visibility = if (hasBack) View.VISIBLE else View.GONE
        scanBackBtn.text = if (hasBack) "Retake the back page" else "Scan the back page"
        if (hasBack) previewBack.setImageBitmap(thumb(backFile!!))
        // This prompt replaces any status while only the front exists; once the back exists,
        // nothing clears it here.
        if (hasFront && !hasBack) status("Now scan the back page — both sides are needed.", gray)
    }

    /**
     * Returns null if decoding fails, which leaves the ImageView with no image.
     */
    private fun thumb(f: File): Bitmap? = try {
        BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = 8 })
    } catch (e: Exception) { null }

    private fun status(msg: String, color: Int) {
        // An empty message hides the status line instead of showing a blank row.
        statusView.visibility = if (msg.isEmpty()) View.GONE else View.VISIBLE
        statusView.text = msg
        statusView.setTextColor(color)
    }

    // --- upload: offline-safe outbox ---------------------------------------

    private fun upload() {
        val f = frontFile
        val b = backFile
        // Checks run in guided order: front, back, then declaration, so the first missing step is
        // the one reported.
        if (f == null || !f.exists()) { status("Scan the front page first.", red); return }
        if (b == null || !b.exists()) { status("Scan the back page too — both sides are needed.", red); return }
        // Declaration is mandatory.
        if (cpDeclared.isEmpty()) {
            status("Tap CP visit or In-house visit first.", red)
            return
        }
        // The entry is keyed by its creation time in milliseconds, stored under the id key that
        // every other outbox helper matches on.
        val entry = JSONObject()
            .put("", System.currentTimeMillis())
            .put("front", f.path)
            .put("back", b.path)
            .put(
                "form_no",
                // Keep digits only.
                (formNoInput.text?.toString() ?: "").filter { it.isDigit() },
            )
            .put("cp_declared", cpDeclared)
        // The entry is saved before the fields are cleared, so the two JPEGs now belong to the
        // queue and are deleted only by outboxRemove.
        outboxAdd(entry)
        // Clear the compose state for the next visit.
        frontFile = null
        backFile = null
        formNoInput.setText("")
        cpDeclared = ""
        renderCompose()
        status("Uploading…", gray)
        syncOutbox()
    }

    /**
     * Text that fails to parse gives an empty queue rather than an exception.
     */
    private fun outbox(): JSONArray = synchronized(outLock) {
        try { JSONArray(prefs.getString("vf_outbox", "[]")) } catch (e: Exception) { JSONArray() }
    }
    private fun outboxSave(arr: JSONArray) = synchronized(outLock) {
        prefs.edit().putString("vf_outbox", arr.toString()).apply()
    }
    /**
     * This is a read-modify-write under the lock, so an entry added while the sender removes
     * another isn't lost.
     */
    private fun outboxAdd(item: JSONObject) = synchronized(outLock) {
        val arr = outbox()
        arr.put(item)
        outboxSave(arr)
    }
    /**
     * Rebuilds the array without every entry whose id matches; deleteFiles also deletes that
     * entry's JPEGs.
     */
    private fun outboxRemove(id: Long, deleteFiles: Boolean) = synchronized(outLock) {
        val arr = outbox()
        val keep = JSONArray()
        for (i in 0 until arr.length()) {
            val entry = arr.getJSONObject(i)
            if (entry.optLong("") == id) {
                if (deleteFiles) {
                    File(entry.optString("front")).delete()
                    if (entry.has("back")) File(entry.optString("back")).delete()
                }
            } else keep.put(entry)
        }
        outboxSave(keep)
    }
    /**
     * A non-empty error makes syncOutbox skip the entry; writing an empty error makes it eligible
     * again.
     */
    private fun outboxMark(id: Long, error: String) = synchronized(outLock) {
        val arr = outbox()
        for (i in 0 until arr.length()) {
            val entry = arr.getJSONObject(i)
            if (entry.optLong("") == id) entry.put("error", error)
        }
        outboxSave(arr)
    }
    // All live reads/writes of the queue funnel through one monitor so the background
    // sender's outboxRemove/outboxMark can never race the UI thread's outboxAdd/mark.
    private val outLock = Any()

    /**
     * Volatile so the worker's reset in finally is seen by later calls on the UI thread; it stops
     * a second drain thread from starting while one runs.
     */
    @Volatile private var syncing = false

    /** Drains the outbox in the background. */
    fun syncOutbox() {
        if (syncing) return
        val server = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("device_token", "") ?: ""
        // Without a server address and device token nothing is sent, and entries wait in the
        // queue.
        if (server.isEmpty() || token.isEmpty()) return
        if (outbox().length() == 0) return
        syncing = true
        Thread {
            try {
                // Bound the number of passes; anything left is picked up by the next
                // call to syncOutbox().
                var passes = 0
                // Each pass retries every entry without an error. For example, if one entry
                // uploads and another gets a 5xx, the next pass retries only the second; if that
                // fails again, nothing progressed and the loop stops.
                do {
                    passes++
                    val snapshot = outbox()
                    val items = (0 until snapshot.length()).map { snapshot.getJSONObject(it) }
                        .filter { it.optString("error").isEmpty() } // rejected ones wait for the user
                    if (items.isEmpty()) break
                    var progressed = false
                    for (entry in items) if (sendOne(server, token, entry)) progressed = true
                    // A full pass that made no progress — stop until the next syncOutbox().
                    if (!progressed) break
                } while (passes < 10)
            } finally {
                // Resets the flag even if a send throws, then redraws the queue rows and fetches
                // server rows on the UI thread.
                syncing = false
                activity.runOnUiThread { if (!dead()) { renderRecent(lastRecent); fetchRecent() } }
            }
        }.start()
    }

    /** Returns true when the item is done for now (uploaded, gone, or marked as rejected). */
    private fun sendOne(server: String, token: String, item: JSONObject): Boolean {
        val front = File(item.optString("front"))
        // If the front file is gone, the entry is dropped without deleting files and counts as
        // done.
        if (!front.exists()) { outboxRemove(item.optLong(""), false); return true } // nothing to send
        try {
            val jpeg = "image/jpeg".toMediaType()
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "front", "front.jpg",
                    front.asRequestBody(jpeg),
                )
            val back = item.optString("back")
            // The back part is sent only when its path is set and the file still exists.
            if (back.isNotEmpty() && File(back).exists()) {
                body.addFormDataPart(
                    "back", "back.jpg",
                    File(back).asRequestBody(jpeg),
                )
            }
            val formNo = item.optString("form_no")
            // Empty form_no and cp_declared values are left out of the request entirely.
            if (formNo.isNotEmpty()) body.addFormDataPart("form_no", formNo)
            val cpDeclared = item.optString("cp_declared")
            if (cpDeclared.isNotEmpty()) body.addFormDataPart("cp_declared", cpDeclared)
            // trimEnd drops trailing slashes from the saved address, so joining the path gives no
            // double slash.
            val req = Request.Builder()
                .url(server.trimEnd('/') + "/api/v1/app/visit-form/")
                .header("Authorization", "Bearer $token")
                .post(body.build())
                .build()
            // The return inside use closes the response before sendOne returns.
            client.newCall(req).execute().use { resp ->
                val json = try { JSONObject(resp.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
                // A 2xx response removes the entry with its files, a 4xx response marks it with
                // the error, and anything else returns false so the entry is retried on a later
                // pass.
                return when (resp.code) {
                    in 200..299 -> {
                        outboxRemove(item.optLong(""), true)
                        // The server's form number is shown if the response includes one;
                        // otherwise the message leaves it blank.
                        val no = json.optJSONObject("form")?.optString("form_no") ?: ""
                        activity.runOnUiThread {
                            if (!dead()) status("Uploaded ✓ $no — it will read itself in a few minutes.", green)
                        }
                        true
                    }
                    in 400..499 -> {
                        // Auth failure or a permanently-invalid image: mark so it doesn't
                        // retry forever; the row shows the error with retry/delete options.
                        val msg = json.optString("error").ifEmpty { "The server refused this upload." }
                        // The server's error text, or a default, becomes the row label in
                        // renderRecent and the message in queuedDialog.
                        outboxMark(item.optLong(""), msg)
                        true
                    }
                    else -> false // 5xx or weird: retry later
                }
            }
        } catch (e: Exception) {
            // Network and parse exceptions leave the entry untouched for a later syncOutbox.
            return false // offline / timeout — retry later
        }
    }

    // --- "Recent uploads" (queue + server rows) ----------------------------

    private fun fetchRecent() {
        val server = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("device_token", "") ?: ""
        // Without a server or token the cached rows stay, and no request is made.
        if (server.isEmpty() || token.isEmpty()) return
        Thread {
            try {
                val req = Request.Builder()
                    .url(server.trimEnd('/') + "/api/v1/app/visit-form/")
                    .header("Authorization", "Bearer $token")
                    .get().build()
                client.newCall(req).execute().use { resp ->
                    if (resp.code !in 200..299) return@Thread
                    val json = JSONObject(resp.body?.string() ?: "{}")
                    val uploads = json.optJSONArray("uploads")
                    activity.runOnUiThread {
                        // lastRecent is updated only on the UI thread, the same thread that reads
                        // it.
                        if (!dead()) { lastRecent = uploads; renderRecent(uploads) }
                    }
                }
            } catch (e: Exception) { /* offline — recent simply stays as-is */ }
        }.start()
    }

    private fun line(t: String, color: Int, bold: Boolean = false): TextView =
        TextView(activity).apply {
            text = t
            textSize = 13f
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            // Top padding only, to space the stacked rows.
            setPadding(0, dp(7), 0, 0)
        }

    private fun renderRecent(rows: JSONArray?) {
        // The whole list is rebuilt on each call, with queue entries read fresh from prefs.
        recentBox.removeAllViews()
        // Queued (not-yet-uploaded) scans first, above server rows.
        val queued = outbox()
        for (i in 0 until queued.length()) {
            val item = queued.getJSONObject(i)
            val err = item.optString("error")
            // Waiting entries are amber and marked entries are red, showing the server's message;
            // tapping either opens queuedDialog.
            val label = if (err.isEmpty()) "Waiting to upload…" else err
            recentBox.addView(line(
                "• Scan from ${fmtTime(item.optLong(""))} — $label",
                if (err.isEmpty()) amber else red,
            ).apply {
                setOnClickListener { queuedDialog(item) }
            })
        }
        // The "nothing uploaded" line appears only when both the queue and the server list are
        // empty.
        if (rows == null || rows.length() == 0) {
            if (queued.length() == 0) recentBox.addView(line("Nothing uploaded from this phone yet.", gray))
            return
        }
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            val name = r.optString("client_name")
            val st = r.optString("status")
            // Statuses are checked in order: pending, then failed, then done with or without a
            // client name.
            val result = when {
                st == "pending" -> "reading…"
                st == "failed" -> "couldn't read — the office will check"
                name.isEmpty() -> "done"
                else -> "done: $name"
            }
            // Server rows aren't tappable; only queue rows open a dialog.
            recentBox.addView(line("${r.optString("form_no")} — $result", ink))
        }
    }

    private fun queuedDialog(item: JSONObject) {
        if (dead()) return
        // The dialog works on a copy of the entry read at render time, and acts by id on the live
        // queue.
        val id = item.optLong("")
        val err = item.optString("error")
        AlertDialog.Builder(activity)
            .setTitle("Scan from ${fmtTime(id)}")
            .setMessage(
                if (err.isEmpty()) "Waiting for internet — it uploads by itself."
                else err
            )
            .setPositiveButton("Try again") { _, _ ->
                outboxMark(id, "")
                // The error was cleared just above, so the entry passes syncOutbox's filter; the
                // list redraws when that drain finishes.
                syncOutbox()
            }
            .setNegativeButton("Delete scan") { _, _ ->
                outboxRemove(id, true) // also deletes the photo files
                // The server rows are redrawn from the cache, so the removed queue row disappears
                // without a network call.
                renderRecent(lastRecent)
            }
            .also { b ->
                if (err.isNotEmpty() && item.optString("form_no").isNotEmpty()) {
                    // Offered only for a marked entry that carries a form number, so it can be
                    // sent again with the number left out.
                    b.setNeutralButton("Retry without the number") { _, _ ->
                        synchronized(outLock) {
                            // The change happens inside the lock, so the edit can't interleave
                            // with the sender's own read-modify-write of the queue.
                            val arr = outbox()
                            for (i in 0 until arr.length()) {
                                val entry = arr.getJSONObject(i)
                                if (entry.optLong("") == id) {
                                    // An empty form_no is left out by sendOne, and an empty error
                                    // lets syncOutbox pick the entry up again.
                                    entry.put("form_no", "")
                                    entry.put("error", "")
                                }
                            }
                            outboxSave(arr)
                        }
                        syncOutbox()
                    }
                }
            }
            .show()
    }

    /**
     * Formats with a fixed US locale and lowercases the result, giving day, short month and
     * 12-hour time with a lowercase am or pm.
     */
    private fun fmtTime(millis: Long): String =
        SimpleDateFormat("d MMM, h:mm a", Locale.US).format(Date(millis)).lowercase(Locale.US)
}
