/*
 * Runs the app's single screen: it fills the server URL and device token fields from the
 * "uploader" preferences and writes each edit back, creates the Visit tab, and hands it the
 * platform callbacks by request code. Code 4 is the camera permission answer, 8 and 9 the front
 * and back scanner results, and 6 and 7 the front and back camera photos.
 */
package com.dravonix.calluploader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** The app's start: shows the Visit tab, with the server settings that it reads. */
class MainActivity : Activity() {

    private lateinit var visitTab: VisitFormTab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val prefs = getSharedPreferences("uploader", Context.MODE_PRIVATE)
        listOf(R.id.serverUrl to "server_url", R.id.deviceToken to "device_token").forEach { (id, key) ->
            val field: EditText = findViewById(id)
            // The text is set before the watcher is added, so filling the field does not write the
            // stored value back.
            field.setText(prefs.getString(key, ""))
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    prefs.edit().putString(key, s?.toString() ?: "").apply()
                }
            })
        }
        visitTab = VisitFormTab(this)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the screen, so the tab opens again each time; UploadTest
        // relies on this to send queued visits.
        visitTab.open()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 4) {
            // An empty result, as from a dismissed request, counts as denied.
            visitTab.onCameraPermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            8, 9 -> visitTab.onScanResult(requestCode, resultCode == RESULT_OK, data)
            // No intent is passed on, since the camera writes its photo into the uri that the app
            // gave it.
            6, 7 -> visitTab.onCaptureResult(requestCode, resultCode == RESULT_OK)
        }
    }
}
