/*
 * Stand-in for Play Services' document scanner (com.google.mlkit.vision.documentscanner), which no
 * registry here serves and which runs inside Play Services on a phone. Only the members that
 * VisitFormTab calls. The scanner's screen belongs to the host: getStartScanIntent hands back an
 * IntentSender for it, and its result intent carries the scanned pages' uris as ClipData.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor(internal val extras: Intent) {

    class Builder {
        private val extras = Intent()
        fun setGalleryImportAllowed(allowed: Boolean) = apply { extras.putExtra("gallery_import", allowed) }
        fun setPageLimit(limit: Int) = apply { extras.putExtra("page_limit", limit) }
        fun setResultFormats(vararg formats: Int) = apply { extras.putExtra("result_formats", formats) }
        fun setScannerMode(mode: Int) = apply { extras.putExtra("scanner_mode", mode) }
        fun build() = GmsDocumentScannerOptions(extras)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val SCANNER_MODE_FULL = 1
    }
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {

    /** The scanner's screen, with the options, as an IntentSender for startIntentSenderForResult. */
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val screen = Intent("com.google.mlkit.vision.documentscanner.SCAN").putExtras(options.extras)
        return Tasks.forResult(
            PendingIntent.getActivity(activity, 0, screen, PendingIntent.FLAG_IMMUTABLE).intentSender,
        )
    }
}

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>) {

    class Page(val imageUri: Uri)

    companion object {
        /** The pages that the scanner's result intent carries, or null where it carries none. */
        @JvmStatic
        fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? {
            val clip = data?.clipData ?: return null
            val pages = (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }.map(::Page)
            return if (pages.isEmpty()) null else GmsDocumentScanningResult(pages)
        }
    }
}
