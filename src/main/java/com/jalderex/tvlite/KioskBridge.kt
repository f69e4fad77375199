package com.jalderex.tvlite

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Lets a page ask for the WebView to be reloaded.
 */
class KioskBridge(private val webView: WebView) {
    @JavascriptInterface
    fun retryLoad() {
        webView.post { webView.reload() }
    }
}
