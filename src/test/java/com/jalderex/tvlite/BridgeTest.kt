package com.jalderex.tvlite

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val activity = Host.start().get()

    @Test
    fun appVersionIsTheBuildVersion() {
        assertEquals(BuildConfig.VERSION_NAME, activity.bridge<SettingsBridge>("AndroidBridge").getAppVersion())
    }
}
