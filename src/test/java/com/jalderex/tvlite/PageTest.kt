/*
 * Exercises the WebView clients that MainActivity installs: the page-finished hook that injects TV
 * helper scripts and restores pairing into localStorage, the permission handler that admits only
 * the gateway origin, and recovery from a renderer crash. Saved state is written to the
 * preferences before Host.start(), so the activity reads it at launch. The clients are called
 * directly with fake WebView and PermissionRequest objects, because the test WebView runs no page.
 */
package com.jalderex.tvlite

import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageTest {
    /** The page as MainActivity's clients see it: records every script sent to it. */
    private class RecordingPage(activity: MainActivity) : WebView(activity) {
        val scripts = mutableListOf<String>()
        /**
         * Records each script without running it and never calls the callback, so a client waiting
         * for a result gets none.
         */
        override fun evaluateJavascript(script: String, resultCallback: android.webkit.ValueCallback<String>?) {
            scripts += script
        }
    }

    /**
     * A fake request for video capture only; grant and deny record the outcome, so tests can check
     * that exactly one happened.
     */
    private class Request(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    private fun finishPage(activity: MainActivity): List<String> {
        val page = RecordingPage(activity)
        // The activity's own client is handed a separate recording page, so the scripts land in
        // its list rather than on the activity's WebView.
        shadowOf(activity.page()).webViewClient.onPageFinished(page, "https://player-gateway.example/player")
        return page.scripts
    }

    @Test
    fun pageFinishedInjectsTvHelpersAndRestoresPairingAsQuotedStrings() {
        // The token contains a double quote, which shows values are written as escaped
        // double-quoted literals rather than spliced raw into the script.
        Host.prefs().edit().putInt("nexus_screen_rotation", 90).putString("nexus_screen_token", "tok\"1")
            .putString("screen_id", "scr-7").putString("nexus_device_id", "dev-3").commit()
        val scripts = finishPage(Host.start().get())
        // The first script carries the focus style and the navigation and exit-toast helpers; the
        // last one is the restore script.
        assertTrue(scripts[0].contains("tvlite-focus-style"))
        assertTrue(scripts[0].contains("window.tvNavigate = function(direction)"))
        assertTrue(scripts[0].contains("window.showExitToast = function()"))
        val restore = scripts.last()
        assertTrue(restore.contains("applyDisplayRotation(90)"))
        // if (true) tells the page it is paired; here the screen id comes from the legacy key, and
        // the device id is restored alongside it.
        assertTrue(restore.contains("if (true)"))
        assertTrue(restore.contains("localStorage.setItem('screenToken', \"tok\\\"1\")"))
        assertTrue(restore.contains("localStorage.setItem('pairedScreenId', \"scr-7\")"))
        assertTrue(restore.contains("localStorage.setItem('US_DEVICE_ID', \"dev-3\")"))
    }

    @Test
    fun pageFinishedRestoresNothingWhenUnpaired() {
        // A device id alone does not count as paired, so the restore block is guarded by if
        // (false).
        Host.prefs().edit().putString("nexus_device_id", "dev-3").commit()
        val restore = finishPage(Host.start().get()).last()
        assertTrue(restore.contains("if (false)"))
    }

    @Test
    fun pageFinishedRestoresTheSavedSessionWhenNoTokenIsStored() {
        // With only a saved session, the screen still counts as paired, and the session JSON is
        // restored with its quotes escaped.
        Host.prefs().edit().putString("ultimate_signs_player_session", "{\"status\":\"paired\",\"screenId\":\"s1\"}").commit()
        val restore = finishPage(Host.start().get()).last()
        assertTrue(restore.contains("if (true)"))
        assertTrue(restore.contains("localStorage.setItem('ultimate_signs_player_session', \"{\\\"status\\\":\\\"paired\\\",\\\"screenId\\\":\\\"s1\\\"}\")"))
    }

    @Test
    fun permissionsGrantedToTheGatewayOrigin() {
        val chrome = shadowOf(Host.start().get().page()).webChromeClient
        val same = Request("https://player-gateway.example")
        chrome.onPermissionRequest(same)
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, same.granted?.single())
    }

    @Test
    fun permissionsCompareSchemeHostAndEffectivePort() {
        val chrome = shadowOf(Host.start().get().page()).webChromeClient
        // The host's case differs and port 443 is explicit, yet access is granted: hosts compare
        // without case, and 443 equals https's default port.
        val defaultPort = Request("https://PLAYER-gateway.example:443")
        chrome.onPermissionRequest(defaultPort)
        assertTrue(defaultPort.granted != null)
        // A different host, the http scheme and a non-default port each end in deny, with nothing
        // granted.
        for (origin in listOf("https://other.example", "http://player-gateway.example", "https://player-gateway.example:8443")) {
            val request = Request(origin)
            chrome.onPermissionRequest(request)
            assertTrue(origin, request.denied && request.granted == null)
        }
    }

    @Test
    fun rendererCrashDestroysTheWebViewAndRecreatesTheActivity() {
        val controller = Host.start()
        val activity = controller.get()
        val page = activity.page()
        // onRenderProcessGone must return true to claim the crash; once queued work runs, the old
        // WebView is destroyed and the controller holds a new activity instance.
        assertTrue(shadowOf(page).webViewClient.onRenderProcessGone(page, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(page).wasDestroyCalled())
        assertNotSame(activity, controller.get())
    }
}
