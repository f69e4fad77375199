package com.jalderex.tvlite

import android.view.WindowManager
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
        assertFalse(page.settings.mediaPlaybackRequiresUserGesture)
        assertEquals("https://player-gateway.example/player", shadowOf(page).lastLoadedUrl)
        Host.BRIDGES.forEach { assertNotNull(it, shadowOf(page).getJavascriptInterface(it)) }
    }
}
