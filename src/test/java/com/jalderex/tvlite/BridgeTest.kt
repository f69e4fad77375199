/*
 * Drives the JavaScript bridge objects that MainActivity registers on its WebView directly from
 * Kotlin, standing in for the page. It checks their effects through the shared preferences, the
 * WebView shadow's last loaded URL and evaluated script, the requested orientation and
 * AlarmManager. Several tests show that the storage and settings bridges share one preferences
 * store, because a value written through one is read back through the other.
 */
package com.jalderex.tvlite

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts its own launched
     * activity; the controller is kept so tests can drive pause, stop and destroy.
     */
    private val controller: ActivityController<MainActivity> = Host.start()
    private val activity = controller.get()
    /**
     * The declared types fix the unchecked cast inside bridge(), so a name registered with another
     * type fails here with a ClassCastException.
     */
    private val storage: StorageBridge = activity.bridge("AndroidStorageBridge")
    private val settings: SettingsBridge = activity.bridge("AndroidSettingsBridge")
    private val prefs = Host.prefs()

    /**
     * Gives the URL last passed to loadUrl on the page, so a test that needs to see a new load
     * first points the page elsewhere.
     */
    private fun loaded() = shadowOf(activity.page()).lastLoadedUrl
    private val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private fun alarms() = shadowOf(alarmManager).scheduledAlarms

    @Test
    fun storageKeepsKeysAndValues() {
        storage.setItem("a", "1")
        storage.setItem("b", "2")
        assertEquals("1", storage.getItem("a"))
        // removeItem drops a single key; clear then empties the rest, so b also reads null.
        storage.removeItem("a")
        assertNull(storage.getItem("a"))
        storage.clear()
        assertNull(storage.getItem("b"))
    }

    @Test
    fun pairingSessionIsSavedReadAndCleared() {
        // Padded ids and the token are stored trimmed, as the reads below show.
        storage.savePairingSession(" dev-1 ", " scr-2 ", " tok-3 ", "[1]")
        assertTrue(storage.isPaired())
        val session = JSONObject(storage.getPairingSession())
        assertEquals("dev-1", session.getString("deviceId"))
        assertEquals("scr-2", session.getString("screenId"))
        assertEquals("tok-3", session.getString("authToken"))
        assertEquals("[1]", session.getString("playlist"))
        storage.clearPairing()
        assertFalse(storage.isPaired())
    }

    @Test
    fun pairingSkipsBlanksCountsLegacyTokensAndClearsOnlyItsKeys() {
        // The second call passes blank, null and empty values, and the asserts show none of them
        // overwrite the first call's values; the padded playlist is trimmed to [2]. The authToken
        // argument is stored under the screen token key.
        storage.savePairingSession("dev-1", "scr-2", "tok-3", null)
        storage.savePairingSession("  ", null, "", " [2] ")
        assertEquals("dev-1", prefs.getString("nexus_device_id", null))
        assertEquals("tok-3", prefs.getString("nexus_screen_token", null))
        assertEquals("[2]", prefs.getString("nexus_playlist_json", null))

        // clearPairing keeps the device id; after it, a legacy screen token alone, or a saved
        // player session alone, is enough for isPaired to report true.
        storage.clearPairing()
        assertEquals("dev-1", prefs.getString("nexus_device_id", null))
        storage.setItem("screen_token", "legacy")
        assertTrue(storage.isPaired())
        storage.clearPairing()
        storage.setItem("ultimate_signs_player_session", "{}")
        assertTrue(storage.isPaired())
    }

    @Test
    fun gatewayIsStoredAndItsPlayerLoaded() {
        settings.saveGatewayUrl(" gw.example:8080 ")
        assertEquals("https://gw.example:8080", prefs.getString("nexus_gateway_url", null))
        assertEquals("https://gw.example:8080/player", loaded())
        assertEquals("https://gw.example:8080/player", settings.getGatewayUrl())
        // Loading about:blank first makes the next assert prove that reload loaded the player URL
        // again, rather than reading the earlier load.
        activity.page().loadUrl("about:blank")
        settings.reload()
        assertEquals("https://gw.example:8080/player", loaded())
    }

    @Test
    fun gatewayKeepsHttpAndAnExistingPlayerPathAndTrailingSlash() {
        settings.saveGatewayUrl("http://gw.local")
        assertEquals("http://gw.local/player", loaded())
        settings.saveGatewayUrl("https://gw.example/player")
        assertEquals("https://gw.example", prefs.getString("nexus_gateway_url", null))
        assertEquals("https://gw.example/player", loaded())
        settings.saveGatewayUrl("https://gw.example/")
        assertEquals("https://gw.example/player", loaded())
        assertEquals("https://gw.example/player", settings.getGatewayUrl())
        settings.saveGatewayUrl("https://gw.example/player/")
        assertEquals("https://gw.example/player", loaded())
        // Writing the raw value through the storage bridge under the gateway key shows that
        // getGatewayUrl also normalizes on read, not only on save.
        storage.setItem("nexus_gateway_url", "https://gw.example/player/")
        assertEquals("https://gw.example/player", settings.getGatewayUrl())
    }

    @Test
    fun displayRotationIsStoredRequestedAndSentToThePage() {
        // 180 degrees maps to reverse landscape, and the value is also sent to the page as an
        // applyDisplayRotation call.
        settings.setDisplayRotation(180)
        assertEquals(180, settings.getDisplayRotation())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
        assertTrue(shadowOf(activity.page()).lastEvaluatedJavascript.contains("applyDisplayRotation(180)"))
    }

    @Test
    fun orientationNamesDegreesAndUnknownValues() {
        // Names match regardless of case and may be words or degree numbers; an unknown name falls
        // back to 0 degrees and plain landscape.
        for ((name, degrees, requested) in listOf(Triple("Portrait", 90, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
                Triple("inverted landscape", 180, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
                Triple("270", 270, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
                Triple("sideways", 0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))) {
            settings.setOrientation(name)
            // The orientation name is the assert message, so a failure shows which entry broke.
            assertEquals(name, degrees, settings.getDisplayRotation())
            assertEquals(name, requested, activity.requestedOrientation)
        }
        // 45 is not one of the four quarter turns, so it reads back as 0.
        settings.setDisplayRotation(45)
        assertEquals(0, settings.getDisplayRotation())
    }

    @Test
    fun watchdogIsOnByDefaultAndRelaunchesTheLauncherActivityAfterStopAndDestroy() {
        assertTrue(settings.isWatchdogEnabled())
        val before = System.currentTimeMillis()
        // Stopping schedules exactly one alarm, due 2 to 3 seconds after the time taken before the
        // stop; single() fails on zero alarms or on several.
        controller.pause().stop()
        val alarm = alarms().single()
        assertTrue(alarm.triggerAtTime - before in 2000..3000)
        // The alarm's PendingIntent carries an explicit MAIN/LAUNCHER intent for MainActivity, and
        // that intent resolves to exactly one activity.
        val relaunch = shadowOf(alarm.operation).savedIntent
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        assertEquals(Intent.ACTION_MAIN, relaunch.action)
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals(1, activity.packageManager.queryIntentActivities(relaunch, 0).size)
        // The stop alarm is cancelled first, so the single alarm found after destroy must have
        // been scheduled by destroy itself.
        alarmManager.cancel(alarm.operation!!)
        controller.destroy()
        assertEquals(1, alarms().size)
    }

    @Test
    fun watchdogOffSchedulesNothing() {
        settings.setWatchdogEnabled(false)
        assertFalse(settings.isWatchdogEnabled())
        // With the watchdog off, no lifecycle step up to destroy leaves an alarm.
        controller.pause().stop().destroy()
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun resetScreenForgetsTheScreenAndReloadsThePlayer() {
        // resetScreen must remove these keys; the device id is written too and must survive.
        val forgotten = listOf("nexus_screen_token", "nexus_screen_id", "screen_token", "screen_id",
            "nexus_playlist_json", "ultimate_signs_player_session")
        (forgotten + "nexus_device_id").forEach { storage.setItem(it, "x") }
        // about:blank again so the check below sees the load done by resetScreen, which goes to
        // the default gateway because none was saved.
        activity.page().loadUrl("about:blank")
        settings.resetScreen()
        forgotten.forEach { assertNull(it, storage.getItem(it)) }
        assertEquals("x", storage.getItem("nexus_device_id"))
        assertEquals("https://player-gateway.example/player", loaded())
    }

    @Test
    fun appVersionIsTheBuildVersion() {
        // The object registered as AndroidBridge is used as a SettingsBridge and must report the
        // build's version name.
        assertEquals(BuildConfig.VERSION_NAME, activity.bridge<SettingsBridge>("AndroidBridge").getAppVersion())
    }

    @Test
    fun kioskRetryReloadsTheWebView() {
        activity.bridge<KioskBridge>("AndroidKioskBridge").retryLoad()
        // Idling the main looper runs work that retryLoad queued, so the reload count is read
        // afterwards; exactly one reload is expected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(activity.page()).reloadInvocations)
    }
}
