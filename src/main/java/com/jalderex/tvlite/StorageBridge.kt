package com.jalderex.tvlite

import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * Provides a JavaScript bridge to SharedPreferences-backed storage.
 *
 * Pairing helpers:
 * - savePairingSession(deviceId, screenId, authToken, playlistJson):
 *     saves each non-blank value under its nexus_ key in one edit.
 * - getPairingSession():
 *     returns a JSON string {deviceId, screenId, authToken, rotation, playlist}
 * - clearPairing():
 *     removes the stored token, screen id, playlist and player session keys.
 * - isPaired():
 *     true when a token or a player session is present.
 */
class StorageBridge(private val prefs: SharedPreferences) {

    // Plain key-value methods

    @JavascriptInterface
    fun getItem(key: String): String? = prefs.getString(key, null)

    @JavascriptInterface
    fun setItem(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    @JavascriptInterface
    fun removeItem(key: String) {
        prefs.edit().remove(key).apply()
    }

    @JavascriptInterface
    fun clear() {
        prefs.edit().clear().apply()
    }

    // Pairing session API

    /**
     * Saves the non-blank values, trimmed, under their `nexus_` keys.
     */
    @JavascriptInterface
    fun savePairingSession(
        deviceId:     String?,
        screenId:     String?,
        authToken:    String?,
        playlistJson: String?
    ) {
        val editor = prefs.edit()
        if (!deviceId.isNullOrBlank())     editor.putString("nexus_device_id",        deviceId.trim())
        if (!screenId.isNullOrBlank())     editor.putString("nexus_screen_id",         screenId.trim())
        if (!authToken.isNullOrBlank())    editor.putString("nexus_screen_token",      authToken.trim())
        if (!playlistJson.isNullOrBlank()) editor.putString("nexus_playlist_json",     playlistJson.trim())
        editor.apply()
    }

    /**
     * Returns a JSON snapshot of the current pairing session, or "{}" on failure.
     */
    @JavascriptInterface
    fun getPairingSession(): String {
        return try {
            val json = JSONObject()
            json.put("deviceId",  prefs.getString("nexus_device_id",    "") ?: "")
            json.put("screenId",  prefs.getString("nexus_screen_id",    "") ?: "")
            json.put("authToken", prefs.getString("nexus_screen_token", "") ?: "")
            json.put("rotation",  prefs.getInt("nexus_screen_rotation", 0))
            val playlist = prefs.getString("nexus_playlist_json", null)
            if (!playlist.isNullOrBlank()) json.put("playlist", playlist)
            json.toString()
        } catch (_: Throwable) { "{}" }
    }

    /**
     * Returns true when a screen token or a player session is stored.
     * Checks both nexus_ and legacy token keys so an old-schema pairing still counts.
     */
    @JavascriptInterface
    fun isPaired(): Boolean {
        val token   = prefs.getString("nexus_screen_token", null)
                   ?: prefs.getString("screen_token", null)
        val session = prefs.getString("ultimate_signs_player_session", null)
        return !token.isNullOrBlank() || !session.isNullOrBlank()
    }

    /**
     * Removes the credential keys (nexus_ and legacy aliases), the playlist and the player session.
     */
    @JavascriptInterface
    fun clearPairing() {
        prefs.edit()
            .remove("nexus_screen_token")
            .remove("nexus_screen_id")
            .remove("screen_token")
            .remove("screen_id")
            .remove("nexus_playlist_json")
            .remove("ultimate_signs_player_session")
            .apply()
    }
}
