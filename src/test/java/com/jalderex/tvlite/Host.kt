/*
 * Starts MainActivity through the manifest's leanback launcher intent and gives tests access to
 * its WebView, its registered JavaScript bridges and the preferences file that holds the app's
 * state. page() and bridge() are extension functions, so every test class reaches those objects in
 * the same way.
 */
package com.jalderex.tvlite

import android.content.Intent
import android.content.SharedPreferences
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the TV launcher does and reaches its WebView, where the tests play the page's part. */
object Host {
    /**
     * Names under which the activity must register its bridge objects; tests check that each one
     * is present.
     */
    val BRIDGES = listOf("AndroidStorageBridge", "AndroidSettingsBridge", "AndroidBridge", "AndroidKioskBridge")

    fun prefs(): SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences("nexus_tvlite_storage", 0)

    /** The launcher's intent, resolved through the packaged manifest. */
    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(context.packageName)
        // single() fails unless exactly one activity in this package answers the leanback launcher
        // intent.
        val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        return intent.setClassName(info.packageName, info.name)
    }

    /**
     * setup() takes the activity through create, start and resume to visible, so the page is
     * already loaded when a test reads it.
     */
    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
}

/**
 * Depends on the layout: the content view's first child must be a container whose first child is
 * the WebView; any other shape throws here.
 */
fun MainActivity.page(): WebView =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/**
 * The cast is unchecked, so a wrong type shows up as a ClassCastException where the caller uses
 * the result as that type.
 */
@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.bridge(name: String): T = shadowOf(page()).getJavascriptInterface(name) as T
