/*
 * Launches MainActivity as the TV launcher does and checks what it sets up at start: the manifest
 * label and theme, a screen kept on, WebView settings for script, storage and media playback, the
 * default player URL and every bridge. It also checks the orientation restored from saved
 * preferences and the system bars hidden once the window has focus.
 */
package com.jalderex.tvlite

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsThePlayerWithItsBridgesAndPackagedLook() {
        val activity = Host.start().get()
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals("Lumen Display", info.loadLabel(activity.packageManager).toString())
        assertEquals(R.style.Theme_JaldeRex, info.themeResource)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        val page = activity.page()
        assertTrue(page.settings.javaScriptEnabled && page.settings.domStorageEnabled)
        // Media may start without a user gesture, and mixed content is never allowed.
        assertFalse(page.settings.mediaPlaybackRequiresUserGesture)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.settings.mixedContentMode)
        assertEquals("https://player-gateway.example/player", shadowOf(page).lastLoadedUrl)
        Host.BRIDGES.forEach { assertNotNull(it, shadowOf(page).getJavascriptInterface(it)) }
    }

    @Test
    fun savedRotationSetsTheOrientationAtStart() {
        // Both a rotation and a name are saved; the rotation wins, so 270 gives reverse portrait
        // even though the name says portrait.
        Host.prefs().edit().putInt("nexus_screen_rotation", 270).putString("nexus_screen_orientation", "portrait").commit()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, Host.start().get().requestedOrientation)
    }

    @Test
    fun savedOrientationNameAppliesWhenNoRotationIsStored() {
        // With only a name saved, Portrait maps to 90 degrees, and that value is written back as
        // the stored rotation.
        Host.prefs().edit().putString("nexus_screen_orientation", "Portrait").commit()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Host.start().get().requestedOrientation)
        assertEquals(90, Host.prefs().getInt("nexus_screen_rotation", -1))
    }

    @Test
    fun windowFocusHidesTheSystemBars() {
        val activity = Host.start().get()
        // Called directly because nothing here delivers a focus change; masking with the flags
        // checks only those bits, whatever else is set.
        activity.onWindowFocusChanged(true)
        val hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        assertEquals(hidden, activity.window.decorView.systemUiVisibility and hidden)
    }
}
