package com.dravonix.calluploader

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity as Robolectric starts it, and the steps that the Visit tab's tests share. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    init {
        // FileProvider caches its roots per authority for the process; each Robolectric test has its own cacheDir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun tap(id: Int) { view<View>(id).performClick(); idle() }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun recent(): List<String> = view<LinearLayout>(R.id.formRecent).let { box ->
        (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() }
    }

    /** Idles the main looper until the background threads' work shows. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** A real JPEG, red on its left half and blue on the right. */
    fun jpeg(out: OutputStream, width: Int, height: Int) {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bmp.setPixels(IntArray(width * height) { if (it % width < width / 2) Color.RED else Color.BLUE }, 0, width, 0, 0, width, height)
        out.use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    fun page(width: Int, height: Int, rotate90: Boolean = false): Intent {
        val f = File(activity.cacheDir, "scanner_page_${System.nanoTime()}.jpg")
        jpeg(f.outputStream(), width, height)
        if (rotate90) ExifInterface(f.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return Intent().apply { clipData = ClipData.newRawUri("page", Uri.fromFile(f)) }
    }

    /** Taps a scan button and answers the document scanner's screen with `result`. */
    fun scan(button: Int, result: Intent?, resultCode: Int = Activity.RESULT_OK) {
        tap(button)
        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals(if (button == R.id.formScanFrontBtn) 8 else 9, request.requestCode)
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, result)
    }

    /** A declared visit with both sides scanned by the document scanner. */
    fun scanVisit() {
        tap(R.id.formCpBtn)
        scan(R.id.formScanFrontBtn, page(1200, 900))
        waitFor("front preview") { view<View>(R.id.formScanBackBtn).visibility == View.VISIBLE }
        scan(R.id.formScanBackBtn, page(1200, 900))
        waitFor("back preview") { view<View>(R.id.formUploadBtn).visibility == View.VISIBLE }
    }
}
