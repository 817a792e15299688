/*
 * Checks the screen on first start, the settings kept in preferences across a rebuilt activity,
 * the CP and In-house toggle, and the camera permission request with code 4. Each test starts from
 * AppTest's fresh activity, with no declaration chosen and nothing uploaded.
 */
package com.dravonix.calluploader

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class StartTest : AppTest() {

    @Test
    fun startShowsTheVisitTab() {
        assertEquals("CP visit", text(R.id.formCpBtn))
        assertEquals("In-house visit", text(R.id.formInHouseBtn))
        // Scanning stays hidden until a visit type is declared.
        assertEquals(View.GONE, view<View>(R.id.formScanFrontBtn).visibility)
        assertEquals(listOf("Nothing uploaded from this phone yet."), recent())
    }

    @Test
    fun settingsAreKeptAcrossARestart() {
        view<EditText>(R.id.serverUrl).setText("http://localhost:8000")
        view<EditText>(R.id.deviceToken).setText("tok-1")
        // The old activity is destroyed and a new one is built; controller is replaced so that
        // `activity` points at the new one.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("http://localhost:8000", text(R.id.serverUrl))
        assertEquals("tok-1", text(R.id.deviceToken))
        // The watchers wrote both values under these keys.
        val prefs = activity.getSharedPreferences("uploader", Context.MODE_PRIVATE)
        assertEquals("http://localhost:8000", prefs.getString("server_url", null))
        assertEquals("tok-1", prefs.getString("device_token", null))
    }

    @Test
    fun aDeclarationTogglesAndSwitches() {
        val cp = view<Button>(R.id.formCpBtn)
        val inHouse = view<Button>(R.id.formInHouseBtn)
        // A selected button shows bold white text.
        fun selected(b: Button) = b.typeface?.style == Typeface.BOLD && b.currentTextColor == 0xFFFFFFFF.toInt()
        tap(R.id.formCpBtn)
        assertTrue(selected(cp))
        assertFalse(selected(inHouse))
        assertEquals(View.VISIBLE, view<View>(R.id.formScanFrontBtn).visibility)
        tap(R.id.formInHouseBtn)
        assertTrue(selected(inHouse))
        assertFalse(selected(cp))
        // Tapping the selected type again clears the declaration and hides the scan buttons.
        tap(R.id.formInHouseBtn)
        assertFalse(selected(inHouse) || selected(cp))
        assertEquals(View.GONE, view<View>(R.id.formScanFrontBtn).visibility)
    }

    @Test
    fun cameraPermissionIsAskedForThenStartsTheScanOrExplains() {
        tap(R.id.formCpBtn)
        tap(R.id.formScanFrontBtn)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(4, asked.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // No scan starts while the permission answer is still pending.
        assertEquals(null, shadowOf(activity).lastIntentSenderRequest)

        // The result is called on the activity directly, so a denial shows the explaining dialog,
        // which OK dismisses.
        activity.onRequestPermissionsResult(4, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Camera is off for FormDesk", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("OK", text) }.performClick()
        idle()
        assertFalse(dialog.isShowing)

        // The shadow grant goes in before the granted answer is delivered, and then the front scan
        // starts with code 8.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(4, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(8, shadowOf(activity).lastIntentSenderRequest.requestCode)
    }
}
