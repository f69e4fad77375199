/*
 * Sends remote-control key events to MainActivity and checks the script each key sends to the
 * page, using the WebView shadow's last script and its result callback to play the page's part.
 * BACK takes two steps: the activity asks the page whether a modal was closed, and only a CANVAS
 * answer counts toward exiting.
 */
package com.jalderex.tvlite

import android.app.AlarmManager
import android.content.Context
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val controller: ActivityController<MainActivity> = Host.start()
    private val activity = controller.get()
    private val page = shadowOf(activity.page())

    /** Presses a key on the remote and returns the script that MainActivity sent to the page. */
    private fun press(code: Int): String {
        // A key the activity handles must be consumed, so dispatchKeyEvent returns true.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)))
        return page.lastEvaluatedJavascript
    }

    /** Presses BACK and answers its script as the page would. */
    private fun back(answer: String) {
        assertTrue(press(KeyEvent.KEYCODE_BACK).contains("return 'MODAL_CLOSED'"))
        // evaluateJavascript results arrive JSON-encoded, hence the quotes around the answer.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"$answer\"")
    }

    @Test
    fun backShowsTheExitHintThenExitsOnASecondPress() {
        // The first CANVAS answer shows a toast and calls the page's own exit hint; the activity
        // finishes only on a second answer within the time the toast names.
        back("CANVAS")
        assertEquals("Press BACK again within 2 seconds to exit Lumen Display", ShadowToast.getTextOfLatestToast())
        assertTrue(page.lastEvaluatedJavascript.contains("window.showExitToast()"))
        assertFalse(activity.isFinishing)
        back("CANVAS")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosingTheModalIsNoPressAndExplicitExitLeavesNoWatchdog() {
        // MODAL_CLOSED counts as no BACK press: no toast appears, and the next CANVAS answer still
        // shows only the first hint.
        back("MODAL_CLOSED")
        assertEquals(0, ShadowToast.shownToastCount())
        // Stopping schedules the watchdog alarm; after an exit by double BACK, destroy leaves no
        // alarm, unlike a plain destroy.
        controller.pause().stop()
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(1, alarms.scheduledAlarms.size)
        back("CANVAS")
        assertEquals(1, ShadowToast.shownToastCount())
        back("CANVAS")
        assertTrue(activity.isFinishing)
        controller.destroy()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun okClicksTheFocusedElement() {
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER).contains("el.click();"))
        assertTrue(press(KeyEvent.KEYCODE_ENTER).contains("el.click();"))
    }

    @Test
    fun arrowsNavigateThePage() {
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP).contains("window.tvNavigate('up')"))
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN).contains("window.tvNavigate('down')"))
        assertTrue(press(KeyEvent.KEYCODE_DPAD_LEFT).contains("window.tvNavigate('left')"))
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT).contains("window.tvNavigate('right')"))
    }

    @Test
    fun menuKeysOpenTheSettingsModal() {
        for (code in listOf(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_SETTINGS)) {
            // Resetting the last script to an empty string makes each assert see only what this
            // key sent.
            activity.page().evaluateJavascript("", null)
            assertTrue(KeyEvent.keyCodeToString(code), press(code).contains("openSettingsModal();"))
        }
    }
}
