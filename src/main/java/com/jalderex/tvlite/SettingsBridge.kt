/*
 * Exposes settings actions to page JavaScript: the gateway URL, display rotation, the watchdog
 * toggle, a credential reset and a reload. Calls that touch the WebView or the display go through
 * runOnUiThread, because JavaScript interface methods are not called on the UI thread. Watchdog
 * state and the active target URL come from MainActivity, while rotation and the gateway are read
 * from or written to SharedPreferences.
 */
package com.jalderex.tvlite

import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Provides a JavaScript bridge for the settings panel.
 *
 * JavaScript usage:
 *   saveGatewayUrl(url)                → stores the gateway and loads its /player page immediately
 *   getGatewayUrl()                    → returns active URL
 *   setDisplayRotation(0|90|180|270)   → rotates display
 *   getDisplayRotation()               → returns stored degrees (0/90/180/270)
 *   setWatchdogEnabled(true|false)
 *   isWatchdogEnabled()
 *   resetScreen()                      → clears credentials, reloads
 *   reload()                           → loads the active target URL
 *   getAppVersion()                    → returns APK version string
 */
class SettingsBridge(
    private val activity: MainActivity,
    private val webView: WebView,
    private val prefs: SharedPreferences
) {
    @JavascriptInterface
    fun getGatewayUrl(): String = activity.getActiveTargetUrl()

    @JavascriptInterface
    fun saveGatewayUrl(url: String) {
        val trimmed = url.trim().trimEnd('/')
        val normalized = when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            else -> "https://$trimmed"
        }
        val player = if (normalized.endsWith("/player")) normalized else "${normalized.trimEnd('/')}/player"
        // Only the text before the first "/player" is stored, so the suffix is never saved.
        prefs.edit().putString("nexus_gateway_url", normalized.substringBefore("/player", normalized)).apply()
        activity.runOnUiThread { webView.loadUrl(player) }
    }

    @JavascriptInterface
    fun setDisplayRotation(deg: Int) {
        activity.runOnUiThread { activity.applyDisplayRotation(deg) }
    }

    @JavascriptInterface
    fun getDisplayRotation(): Int = prefs.getInt("nexus_screen_rotation", 0)

    @JavascriptInterface
    fun setOrientation(orientation: String) {
        val normalized = orientation.lowercase().trim()
        // Input is lowercased and trimmed first, so " Portrait " maps to 90. Any unmatched value,
        // including an empty string, maps to 0.
        val degrees = when (normalized) {
            "inverted", "inverted landscape" -> 180
            "portrait", "portrait (9:16)" -> 90
            "reverse portrait", "portrait ccw" -> 270
            "90"   -> 90
            "180"  -> 180
            "270"  -> 270
            else -> 0
        }
        setDisplayRotation(degrees)
    }

    @JavascriptInterface
    fun isWatchdogEnabled(): Boolean = activity.isWatchdogActive()

    @JavascriptInterface
    fun setWatchdogEnabled(enabled: Boolean) {
        activity.setWatchdogActive(enabled)
    }

    @JavascriptInterface
    fun resetScreen() {
        // Removes the same keys as StorageBridge.clearPairing, covering both the nexus_ and the
        // older key names, then loads the active target.
        prefs.edit()
            .remove("nexus_screen_token")
            .remove("nexus_screen_id")
            .remove("screen_token")
            .remove("screen_id")
            .remove("nexus_playlist_json")
            .remove("ultimate_signs_player_session")
            .apply()
        activity.runOnUiThread { webView.loadUrl(activity.getActiveTargetUrl()) }
    }

    @JavascriptInterface
    fun reload() {
        activity.runOnUiThread { webView.loadUrl(activity.getActiveTargetUrl()) }
    }

    @JavascriptInterface
    fun getAppVersion(): String = BuildConfig.VERSION_NAME
}
