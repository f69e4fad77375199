package com.jalderex.tvlite

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (mvn test -Dtest=StartAsLauncher): Robolectric, the Android host here, starts
 * MainActivity as the TV launcher does and prints what it did. Its WebView runs no page.
 */
@RunWith(RobolectricTestRunner::class)
class StartAsLauncher {
    @Test
    fun start() {
        val activity = Host.start().get()
        val webView = shadowOf(activity.page())
        println("label: " + activity.packageManager.getActivityInfo(activity.componentName, 0).loadLabel(activity.packageManager))
        println("loaded: " + webView.lastLoadedUrl)
        println("bridges: " + Host.BRIDGES.filter { webView.getJavascriptInterface(it) != null }.joinToString())
    }
}
