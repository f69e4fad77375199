/*
 * Hosts a full-screen WebView player page on a TV device and drives it from the remote control.
 * onCreate reads the saved rotation from shared preferences, builds the WebView with its
 * JavaScript bridges, and loads the URL from getActiveTargetUrl. After each page load it injects
 * focus styling, a D-pad navigation helper and an exit toast, then copies stored pairing values
 * into the page's localStorage. Key presses are caught in dispatchKeyEvent and turned into
 * evaluateJavascript calls against those injected helpers, so remote navigation works only after
 * onPageFinished has run. Unless the user exits with a double BACK press, stopping or destroying
 * the activity arms an alarm that relaunches it, gated by a watchdog flag in the same preferences.
 */
package com.jalderex.tvlite

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import org.json.JSONObject

/**
 * Single Activity that owns the WebView, the preferences handle and the back-press timing state
 * shared by its key handlers and lifecycle callbacks.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * Preferences file opened in onCreate and handed to the storage and settings bridges, so
         * native code and page script work on the same store.
         */
        private const val PREFS_NAME = "nexus_tvlite_storage"
        /**
         * Watchdog flag, read with a default of true, so relaunching stays on until something
         * writes false.
         */
        private const val KEY_WATCHDOG = "nexus_watchdog_enabled"
        private const val KEY_GATEWAY_URL = "nexus_gateway_url"
        /**
         * Holds either a name such as "portrait" or, once applyDisplayRotation has run, the degree
         * string it wrote, such as "90"; applyOrientation accepts both forms.
         */
        private const val KEY_ORIENTATION = "nexus_screen_orientation"
        private const val DEFAULT_PLAYER_URL = "https://player-gateway.example/player"
        /**
         * Delay in milliseconds between the activity stopping or being destroyed and the relaunch
         * alarm firing.
         */
        private const val WATCHDOG_RELAUNCH_DELAY_MS = 2000L
    }

    /**
     * Null until onCreate builds it, and most uses go through ?., so calls made earlier, such as
     * applyDisplayRotation during onCreate, skip the page update.
     */
    private var webView: WebView? = null
    /**
     * Null if getSharedPreferences throws; readers then fall back to their defaults through the ?:
     * operators.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Set only by a double BACK press; once true, onStop, onDestroy and scheduleWatchdogRelaunch
     * stop arming the relaunch alarm.
     */
    private var isExplicitExit = false
    /**
     * Time of the last BACK press that showed the exit hint; starting at 0 puts the first press
     * far outside the 2000 ms window.
     */
    private var lastBackPressMs = 0L

    /**
     * Builds the view tree and WebView, wires the clients and bridges, then loads the gateway
     * page. The whole body sits in one try, so an exception stops the rest of the setup and is
     * only printed.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on while this window is visible, independent of what the page is doing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try {
            prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // A stored numeric rotation wins over the orientation name, and -1 marks it as never
            // saved, so only a store without this key goes through applyOrientation.
            val savedRotation = prefs?.getInt("nexus_screen_rotation", -1) ?: -1
            if (savedRotation >= 0) {
                // webView is still null here, so this only saves the value and sets
                // requestedOrientation; the page side is applied later by the restore script in
                // onPageFinished.
                applyDisplayRotation(savedRotation)
            } else {
                // With nothing saved, the default "landscape" maps to 0 degrees, and
                // applyOrientation writes that number back, so the next launch takes the branch
                // above.
                val savedOrientationStr = prefs?.getString(KEY_ORIENTATION, "landscape")
                applyOrientation(savedOrientationStr)
            }

            // Create full-screen parent layout
            val rootLayout = FrameLayout(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(android.graphics.Color.BLACK)
            }

            // Initialize WebView
            webView = WebView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(android.graphics.Color.BLACK)
                // Draws the WebView on a hardware layer; the injected CSS further down also pushes
                // video and media elements onto GPU compositing.
                setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
                // Focusable in both modes so the WebView can hold focus and receive remote keys
                // once requestFocus is called below.
                isFocusable = true
                isFocusableInTouchMode = true

                settings.apply {
                    // JavaScript is needed for every injected helper, and DOM storage for the
                    // localStorage values the restore script writes.
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    // Lets video and audio start without a user gesture, since nobody taps the
                    // screen to begin playback.
                    mediaPlaybackRequiresUserGesture = false
                    // A secure page may not load any insecure subresource.
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    allowFileAccess = true
                    allowContentAccess = true
                    // Together with loadWithOverviewMode, lays the page out at its declared
                    // viewport width and scales it to fit the screen.
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    cacheMode = WebSettings.LOAD_DEFAULT
                    setSupportZoom(false)
                    displayZoomControls = false
                    builtInZoomControls = false
                    setRenderPriority(WebSettings.RenderPriority.HIGH)
                    // Keeps rasterizing the page while it is off screen so it redraws quickly when
                    // shown again.
                    setOffscreenPreRaster(true)
                    setGeolocationEnabled(false)
                    try {
                        // Looks up setSupportSpatialNavigation by reflection on the settings
                        // object and enables it if present; if the method is missing or the call
                        // fails, the throw is swallowed and movement relies on the injected
                        // tvNavigate helper.
                        javaClass.getMethod("setSupportSpatialNavigation", Boolean::class.javaPrimitiveType).invoke(settings, true)
                    } catch (e: Throwable) {}
                }

                // Bridges are registered only when prefs was obtained, so with a null prefs the
                // page sees none of these objects. They become globals under these names for pages
                // loaded after registration, which is why this runs before loadUrl.
                prefs?.let { p ->
                    addJavascriptInterface(StorageBridge(p), "AndroidStorageBridge")
                    addJavascriptInterface(SettingsBridge(this@MainActivity, this, p), "AndroidSettingsBridge")
                    // A second SettingsBridge over the same preferences, so script can reach it as
                    // AndroidBridge too.
                    addJavascriptInterface(SettingsBridge(this@MainActivity, this, p), "AndroidBridge")
                    addJavascriptInterface(KioskBridge(this), "AndroidKioskBridge")
                }

                webChromeClient = object : WebChromeClient() {
                    // Returns a 1x1 transparent bitmap so a video shows nothing, rather than the
                    // default placeholder, before its first frame.
                    override fun getDefaultVideoPoster(): Bitmap? {
                        val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                        bmp.eraseColor(android.graphics.Color.TRANSPARENT)
                        return bmp
                    }

                    override fun onPermissionRequest(request: PermissionRequest?) {
                        try {
                            if (request == null) return
                            // Grants every requested resource only to a page whose scheme, host
                            // and effective port match the configured gateway URL; any other
                            // origin is denied, and a throw during the check leaves the request
                            // unanswered.
                            if (isGatewayOrigin(request.origin)) {
                                request.grant(request.resources)
                            } else {
                                request.deny()
                            }
                        } catch (e: Throwable) {}
                    }
                }

                webViewClient = object : WebViewClient() {
                    // After the renderer dies this WebView cannot be used again, so it is
                    // destroyed and the activity recreated, rebuilding everything from onCreate.
                    // Returning true tells the system the loss was handled, so the app process is
                    // not killed.
                    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                        try {
                            view?.destroy()
                            this@MainActivity.recreate()
                        } catch (e: Throwable) {}
                        return true
                    }

                    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                        super.onReceivedError(view, errorCode, description, failingUrl)
                    }

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        super.onReceivedError(view, request, error)
                    }

                    // Runs after each page load: persists cookies, injects the TV helper script,
                    // then injects the pairing restore script built from preferences. Any
                    // exception is swallowed, which leaves the page without the remaining helpers.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        try {
                            // Writes the in-memory cookie store to persistent storage so cookies
                            // survive a crash or relaunch.
                            CookieManager.getInstance().flush()
                            
                            // Sets platform markers on window, adds the focus and toast stylesheet
                            // once per document (guarded by the style element's id), and defines
                            // window.tvNavigate and window.showExitToast for the key handlers.
                            // tvNavigate searches only the settings modal while it is open,
                            // otherwise visible focusable elements outside it; when no candidate
                            // has focus it focuses a preferred starting element instead of moving.
                            // showExitToast creates its element once and restarts a 2000 ms timer
                            // on each call, so repeated presses keep it visible.
                            view?.evaluateJavascript("""
                                (function() {
                                    window.isAndroidApk = true;
                                    window.isTVLite = true;
                                    window.devicePlatform = 'android-tvlite';
                                    
                                    if (!document.getElementById('tvlite-focus-style')) {
                                        var style = document.createElement('style');
                                        style.id = 'tvlite-focus-style';
                                        style.innerHTML = `
                                            /* ── NEON CYAN GLOWING FOCUS RING FOR TV STICK REMOTE (#00F2FE) ── */
                                            :focus,
                                            :focus-visible,
                                            .dpad-focused,
                                            [tabindex="0"]:focus,
                                            button:focus,
                                            input:focus,
                                            select:focus,
                                            a:focus {
                                                outline: 3px solid #00F2FE !important;
                                                outline-offset: 2px !important;
                                                box-shadow: 0 0 16px rgba(0, 242, 254, 0.85), 0 0 28px rgba(0, 242, 254, 0.45) !important;
                                                transform: scale(1.05) !important;
                                                transition: transform 0.15s ease, outline 0.15s ease, box-shadow 0.15s ease !important;
                                                z-index: 9999 !important;
                                            }
                                            
                                            /* Clean up modal header close button */
                                            .modal-header-btn:focus, .settings-modal-header button:focus {
                                                outline: 2px solid #00F2FE !important;
                                                box-shadow: 0 0 12px rgba(0, 242, 254, 0.6) !important;
                                                transform: scale(1.05) !important;
                                            }

                                            #player-container, video, img, .media-buffer, #playback-view {
                                                transform: translateZ(0) !important;
                                                -webkit-transform: translateZ(0) !important;
                                                will-change: transform, opacity !important;
                                                backface-visibility: hidden !important;
                                                -webkit-backface-visibility: hidden !important;
                                            }
                                            /* Disable expensive Mali GPU blur filters on low-end TV sticks */
                                            *, *::before, *::after {
                                                backdrop-filter: none !important;
                                                -webkit-backdrop-filter: none !important;
                                            }
                                            .card-code, .card-qr, .modal-backdrop, .settings-modal-dialog {
                                                background: rgba(10, 15, 29, 0.96) !important;
                                            }
                                            video::-webkit-media-controls { display: none !important; -webkit-appearance: none; }
                                            video::-webkit-media-controls-play-button { display: none !important; -webkit-appearance: none; }
                                            video::-webkit-media-controls-start-playback-button { display: none !important; -webkit-appearance: none; }
                                            video::-webkit-media-controls-overlay-play-button { display: none !important; -webkit-appearance: none; opacity: 0 !important; }

                                            /* Double-Back Exit Toast */
                                            #tv-exit-toast {
                                                position: fixed;
                                                bottom: 36px;
                                                left: 50%;
                                                transform: translateX(-50%) translateY(20px);
                                                background: rgba(8, 12, 22, 0.95);
                                                border: 1.5px solid #00F2FE;
                                                box-shadow: 0 0 24px rgba(0, 242, 254, 0.6), 0 10px 40px rgba(0, 0, 0, 0.8);
                                                color: #ffffff;
                                                font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif;
                                                padding: 12px 28px;
                                                border-radius: 9999px;
                                                font-size: 13.5px;
                                                font-weight: 700;
                                                letter-spacing: 0.5px;
                                                z-index: 999999;
                                                opacity: 0;
                                                pointer-events: none;
                                                transition: opacity 0.25s cubic-bezier(0.16, 1, 0.3, 1), transform 0.25s cubic-bezier(0.16, 1, 0.3, 1);
                                            }
                                            #tv-exit-toast.show {
                                                opacity: 1;
                                                transform: translateX(-50%) translateY(0);
                                            }
                                        `;
                                        document.head.appendChild(style);
                                    }

                                    // ── TV Remote D-Pad Directional Navigation System ──
                                    window.tvNavigate = function(direction) {
                                        document.body.classList.add('dpad-active');
                                        var modal = document.getElementById('modal-settings');
                                        var isModalOpen = modal && (modal.classList.contains('open') || window.getComputedStyle(modal).display !== 'none');
                                        var container = isModalOpen ? modal : document.body;

                                        var candidates = Array.from(container.querySelectorAll(
                                            'button:not([disabled]), input:not([disabled]), select:not([disabled]), [tabindex="0"], a[href]'
                                        )).filter(function(el) {
                                            if (el.offsetWidth === 0 || el.offsetHeight === 0) return false;
                                            var style = window.getComputedStyle(el);
                                            if (style.display === 'none' || style.visibility === 'hidden' || style.opacity === '0') return false;
                                            if (!isModalOpen && modal && modal.contains(el)) return false;
                                            return true;
                                        });

                                        if (!candidates.length) return false;

                                        var active = document.activeElement;
                                        if (!active || !candidates.includes(active)) {
                                            var initial = isModalOpen
                                                ? (document.getElementById('input-server-url') || candidates[0])
                                                : (document.getElementById('btn-refresh-pairing-code') || document.getElementById('btn-open-settings') || candidates[0]);
                                            if (initial) {
                                                initial.focus();
                                                return true;
                                            }
                                        }

                                        var activeRect = active.getBoundingClientRect();
                                        var curCenterX = activeRect.left + activeRect.width / 2;
                                        var curCenterY = activeRect.top + activeRect.height / 2;

                                        var bestEl = null;
                                        var minScore = Infinity;

                                        for (var i = 0; i < candidates.length; i++) {
                                            var el = candidates[i];
                                            if (el === active) continue;
                                            var rect = el.getBoundingClientRect();
                                            var candCenterX = rect.left + rect.width / 2;
                                            var candCenterY = rect.top + rect.height / 2;

                                            var dX = candCenterX - curCenterX;
                                            var dY = candCenterY - curCenterY;

                                            var isValid = false;
                                            var score = Infinity;

                                            switch (direction) {
                                                case 'up':
                                                    if (dY < -4) {
                                                        isValid = true;
                                                        score = Math.abs(dY) + Math.abs(dX) * 2.5;
                                                    }
                                                    break;
                                                case 'down':
                                                    if (dY > 4) {
                                                        isValid = true;
                                                        score = dY + Math.abs(dX) * 2.5;
                                                    }
                                                    break;
                                                case 'left':
                                                    if (dX < -4) {
                                                        isValid = true;
                                                        score = Math.abs(dX) + Math.abs(dY) * 2.5;
                                                    }
                                                    break;
                                                case 'right':
                                                    if (dX > 4) {
                                                        isValid = true;
                                                        score = dX + Math.abs(dY) * 2.5;
                                                    }
                                                    break;
                                            }

                                            if (isValid && score < minScore) {
                                                minScore = score;
                                                bestEl = el;
                                            }
                                        }

                                        if (bestEl) {
                                            bestEl.focus();
                                            if (typeof bestEl.scrollIntoView === 'function') {
                                                bestEl.scrollIntoView({ behavior: 'smooth', block: 'nearest' });
                                            }
                                            return true;
                                        }
                                        return false;
                                    };

                                    // ── TV Remote Toast Notification ──
                                    var exitToastTimer = null;
                                    window.showExitToast = function() {
                                        var toast = document.getElementById('tv-exit-toast');
                                        if (!toast) {
                                            toast = document.createElement('div');
                                            toast.id = 'tv-exit-toast';
                                            toast.textContent = 'Press BACK again within 2 seconds to exit Lumen Display';
                                            document.body.appendChild(toast);
                                        }
                                        clearTimeout(exitToastTimer);
                                        toast.classList.add('show');
                                        exitToastTimer = setTimeout(function() {
                                            toast.classList.remove('show');
                                        }, 2000);
                                    };
                                })();
                            """.trimIndent(), null)

                            // Default 0 here, unlike the -1 marker in onCreate, so a missing value
                            // renders unrotated.
                            val appRotation = prefs?.getInt("nexus_screen_rotation", 0) ?: 0
                            // Id, token and device id each try a primary key, then an alternate,
                            // and end at an empty string.
                            val sId = prefs?.getString("nexus_screen_id", null) ?: prefs?.getString("screen_id", null) ?: ""
                            val sTok = prefs?.getString("nexus_screen_token", null) ?: prefs?.getString("screen_token", null) ?: ""
                            val sDev = prefs?.getString("nexus_device_id", null) ?: prefs?.getString("nexus_hardware_id", null) ?: ""
                            // Session and playlist stay nullable; a blank or missing one becomes
                            // the bare JavaScript literal null below.
                            val sSess = prefs?.getString("ultimate_signs_player_session", null)
                            val sPlaylist = prefs?.getString("nexus_playlist_json", null) ?: prefs?.getString("nexus_cached_playlist", null)

                            // The page counts as paired when there is a stored token or a stored
                            // session; without either the restore script only applies rotation.
                            val isPairedCheck = sTok.isNotBlank() || !sSess.isNullOrBlank()

                            // JSONObject.quote yields a double-quoted, escaped string literal that
                            // is also valid JavaScript, so stored text containing quotes or
                            // newlines stays inside the literal.
                            val sSessJson = if (!sSess.isNullOrBlank()) JSONObject.quote(sSess) else "null"
                            val sPlaylistJson = if (!sPlaylist.isNullOrBlank()) JSONObject.quote(sPlaylist) else "null"

                            // Stored values are embedded as quoted JS string literals
                            val sIdJs = JSONObject.quote(sId)
                            val sTokJs = JSONObject.quote(sTok)
                            val sDevJs = JSONObject.quote(sDev)

                            // Applies rotation through the page's own applyDisplayRotation if
                            // defined, else restyles the first root element found. When paired,
                            // copies id, token, device id and playlist into several localStorage
                            // key names. A session already in the page's localStorage is kept;
                            // otherwise the stored session is copied in, or one is built from id,
                            // token and device id plus the parsed playlist. Errors are logged to
                            // the console and do not stop the page.
                            val restoreScript = """
                                (function() {
                                    try {
                                        // 1. Apply display rotation
                                        if (typeof applyDisplayRotation === 'function') {
                                            applyDisplayRotation($appRotation);
                                        } else {
                                            var el = document.getElementById('player-root-canvas') || document.getElementById('player-root') || document.getElementById('app-root');
                                            if (el) {
                                                el.classList.remove('rotated-0', 'rotated-90', 'rotated-180', 'rotated-270');
                                                el.classList.add('rotated-' + $appRotation);
                                                if ($appRotation === 90 || $appRotation === 270) {
                                                    el.style.position = 'fixed';
                                                    el.style.top = '50%';
                                                    el.style.left = '50%';
                                                    el.style.width = '100vh';
                                                    el.style.height = '100vw';
                                                    el.style.transformOrigin = 'center center';
                                                    el.style.transform = 'translate(-50%, -50%) rotate(' + $appRotation + 'deg)';
                                                    el.style.margin = '0';
                                                    el.style.padding = '0';
                                                    el.style.overflow = 'hidden';
                                                } else if ($appRotation === 180) {
                                                    el.style.position = 'fixed';
                                                    el.style.top = '0';
                                                    el.style.left = '0';
                                                    el.style.width = '100vw';
                                                    el.style.height = '100vh';
                                                    el.style.transformOrigin = 'center center';
                                                    el.style.transform = 'rotate(180deg)';
                                                    el.style.margin = '0';
                                                    el.style.padding = '0';
                                                    el.style.overflow = 'hidden';
                                                } else {
                                                    el.style.position = 'fixed';
                                                    el.style.top = '0';
                                                    el.style.left = '0';
                                                    el.style.width = '100vw';
                                                    el.style.height = '100vh';
                                                    el.style.transformOrigin = 'center center';
                                                    el.style.transform = 'none';
                                                    el.style.margin = '0';
                                                    el.style.padding = '0';
                                                    el.style.overflow = 'hidden';
                                                }
                                            }
                                        }

                                        // 2. Restore paired state from native TV storage
                                        if ($isPairedCheck) {
                                            if ($sIdJs) {
                                                localStorage.setItem('pairedScreenId', $sIdJs);
                                                localStorage.setItem('paired_screen_id', $sIdJs);
                                                localStorage.setItem('nexus_screen_id', $sIdJs);
                                            }
                                            if ($sTokJs) {
                                                localStorage.setItem('screenToken', $sTokJs);
                                                localStorage.setItem('US_DISPLAY_AUTH_TOKEN', $sTokJs);
                                                localStorage.setItem('authToken', $sTokJs);
                                            }
                                            if ($sDevJs) {
                                                localStorage.setItem('displayKey', $sDevJs);
                                                localStorage.setItem('US_DEVICE_ID', $sDevJs);
                                            }
                                            if ($sPlaylistJson) {
                                                localStorage.setItem('nexus_cached_playlist', $sPlaylistJson);
                                            }
                                            var existingSession = localStorage.getItem('ultimate_signs_player_session');
                                            if (!existingSession && $sSessJson) {
                                                localStorage.setItem('ultimate_signs_player_session', $sSessJson);
                                                sessionStorage.setItem('ultimate_signs_player_session', $sSessJson);
                                            } else if (!existingSession) {
                                                var sessionObj = {
                                                    status: 'paired',
                                                    deviceId: $sDevJs,
                                                    screenId: $sIdJs,
                                                    authToken: $sTokJs,
                                                    pairedConfig: {
                                                        screenId: $sIdJs,
                                                        authToken: $sTokJs,
                                                        deviceId: $sDevJs
                                                    }
                                                };
                                                if ($sPlaylistJson) {
                                                    try { sessionObj.playlist = JSON.parse($sPlaylistJson); } catch(_) {}
                                                }
                                                localStorage.setItem('ultimate_signs_player_session', JSON.stringify(sessionObj));
                                                sessionStorage.setItem('ultimate_signs_player_session', JSON.stringify(sessionObj));
                                            }
                                            console.log('[TVLiteBridge] Restored pairing state from native TV Stick storage');
                                        }
                                    } catch(e) {
                                        console.warn('[TVLiteBridge] Restore error:', e);
                                    }
                                })();
                            """.trimIndent()

                            // No result callback is passed, so restore failures show up only in
                            // the page console.
                            view?.evaluateJavascript(restoreScript, null)
                        } catch (e: Throwable) {}
                    }
                }
            }

            // The WebView fills the black root layout, which becomes the whole content view.
            rootLayout.addView(webView)
            setContentView(rootLayout)

            // Make sure WebView actively grabs focus to receive hardware remote input keys
            webView?.requestFocus()

            // Load primary URL
            val targetUrl = getActiveTargetUrl()
            // The URL is the stored gateway with /player appended, or the built-in default.
            webView?.loadUrl(targetUrl)

        } catch (e: Exception) {
            // Any setup failure is printed and otherwise ignored; the activity stays open in
            // whatever state it reached.
            e.printStackTrace()
        }
    }

    /**
     * Derives both the page to load and the origin isGatewayOrigin compares against. Whitespace
     * and all trailing slashes are removed and "/player" is appended unless already present: a
     * stored "X//" becomes "X/player", while "X/player" is returned unchanged. A missing or blank
     * value, or a preferences failure, yields DEFAULT_PLAYER_URL.
     */
    fun getActiveTargetUrl(): String {
        try {
            val preferredUrl = prefs?.getString(KEY_GATEWAY_URL, null)?.trim()?.trimEnd('/')
            if (!preferredUrl.isNullOrBlank()) {
                return if (!preferredUrl.endsWith("/player")) "$preferredUrl/player" else preferredUrl
            }
        } catch (e: Throwable) {}
        return DEFAULT_PLAYER_URL
    }

    /**
     * Treats two URIs as the same origin when scheme and host match ignoring case and their
     * effective ports are equal; a null origin, or one without a scheme or host, is rejected. For
     * example, an origin written with an explicit :443 matches an https target with no port,
     * because effectivePort gives 443 for both.
     */
    private fun isGatewayOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        // Re-reads the target on every call, so a gateway URL changed in preferences applies to
        // the next permission request.
        val target = Uri.parse(getActiveTargetUrl())
        val scheme = origin.scheme ?: return false
        val host = origin.host ?: return false
        if (!scheme.equals(target.scheme, ignoreCase = true)) return false
        if (!host.equals(target.host, ignoreCase = true)) return false
        return effectivePort(origin) == effectivePort(target)
    }

    /**
     * Returns the explicit port, or the scheme default when the URI has none (port -1): 443 for
     * https, 80 for http, and -1 for any other scheme, so two such URIs compare equal on -1.
     */
    private fun effectivePort(uri: Uri): Int {
        if (uri.port != -1) return uri.port
        return when (uri.scheme?.lowercase()) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }

    /**
     * Maps an orientation name or degree string to degrees, lowercased and trimmed, then
     * delegates. For example " Portrait (9:16) " becomes "portrait (9:16)" and maps to 90; null
     * and any unlisted text, including "landscape", fall to 0.
     */
    fun applyOrientation(orientation: String?) {
        val key = orientation?.lowercase()?.trim() ?: "landscape"
        val deg = when (key) {
            "portrait", "portrait (9:16)", "90" -> 90
            "reverse portrait", "portrait ccw", "270" -> 270
            "inverted", "inverted landscape", "180" -> 180
            else -> 0
        }
        applyDisplayRotation(deg)
    }

    /**
     * Persists the rotation, turns it into the Android requested orientation and pushes it into
     * the page. Values other than 90, 180 and 270 are treated as 0, so 45 or -90 render unrotated.
     */
    fun applyDisplayRotation(deg: Int) {
        val safeDeg = when (deg) {
            90, 180, 270 -> deg
            else -> 0
        }

        try {
            // Stores the number that onCreate reads first and its string form under the
            // orientation key, keeping both in step.
            prefs?.edit()?.putInt("nexus_screen_rotation", safeDeg)?.putString(KEY_ORIENTATION, safeDeg.toString())?.apply()
            // Maps degrees to a fixed screen orientation: 90 portrait, 270 reverse portrait, 180
            // reverse landscape, 0 landscape. A throw here is swallowed and the page update below
            // still runs.
            requestedOrientation = when (safeDeg) {
                90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        } catch (e: Throwable) {}

        // Same page-side rotation as the restore script: prefer the page's applyDisplayRotation,
        // else restyle the first root element found. For 90 or 270 the element is centered with
        // width and height swapped (100vh wide, 100vw tall) before rotating. Does nothing while
        // webView is null.
        webView?.evaluateJavascript("""
            (function() {
                if (typeof applyDisplayRotation === 'function') {
                    applyDisplayRotation($safeDeg);
                } else {
                    var el = document.getElementById('player-root-canvas') || document.getElementById('player-root') || document.getElementById('app-root');
                    if (el) {
                        el.classList.remove('rotated-0', 'rotated-90', 'rotated-180', 'rotated-270');
                        el.classList.add('rotated-' + $safeDeg);
                        if ($safeDeg === 90 || $safeDeg === 270) {
                            el.style.position = 'fixed';
                            el.style.top = '50%';
                            el.style.left = '50%';
                            el.style.width = '100vh';
                            el.style.height = '100vw';
                            el.style.transformOrigin = 'center center';
                            el.style.transform = 'translate(-50%, -50%) rotate(' + $safeDeg + 'deg)';
                            el.style.margin = '0';
                            el.style.padding = '0';
                            el.style.overflow = 'hidden';
                        } else if ($safeDeg === 180) {
                            el.style.position = 'fixed';
                            el.style.top = '0';
                            el.style.left = '0';
                            el.style.width = '100vw';
                            el.style.height = '100vh';
                            el.style.transformOrigin = 'center center';
                            el.style.transform = 'rotate(180deg)';
                            el.style.margin = '0';
                            el.style.padding = '0';
                            el.style.overflow = 'hidden';
                        } else {
                            el.style.position = 'fixed';
                            el.style.top = '0';
                            el.style.left = '0';
                            el.style.width = '100vw';
                            el.style.height = '100vh';
                            el.style.transformOrigin = 'center center';
                            el.style.transform = 'none';
                            el.style.margin = '0';
                            el.style.padding = '0';
                            el.style.overflow = 'hidden';
                        }
                    }
                }
            })();
        """.trimIndent(), null)
    }

    /**
     * Defaults to true when the flag is unset or prefs is null.
     */
    fun isWatchdogActive(): Boolean {
        return prefs?.getBoolean(KEY_WATCHDOG, true) ?: true
    }

    /**
     * Does nothing when prefs is null; the write is applied asynchronously.
     */
    fun setWatchdogActive(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_WATCHDOG, enabled)?.apply()
    }

    /**
     * Arms a one-shot alarm that starts this activity again after delayMs. Because the
     * PendingIntent uses a fixed request code and FLAG_UPDATE_CURRENT, calls from both onStop and
     * onDestroy leave one alarm, set to the later call's time.
     */
    private fun scheduleWatchdogRelaunch(delayMs: Long) {
        // Checked here as well, so no caller can arm the alarm while the watchdog is off or after
        // a double-BACK exit.
        if (!isWatchdogActive() || isExplicitExit) return
        val am = getSystemService(Context.ALARM_SERVICE) as? android.app.AlarmManager ?: return
        val relaunchIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // NEW_TASK lets the alarm start the activity outside an existing task; CLEAR_TOP with
            // SINGLE_TOP brings a running instance to the front instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code must equal the one in cancelWatchdogRelaunch so both refer to the same
        // PendingIntent; FLAG_IMMUTABLE is added only from API 23, where it exists.
        val pi = PendingIntent.getActivity(
            this,
            9002,
            relaunchIntent,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        // From API 23 setExactAndAllowWhileIdle fires even while the device is idle; earlier
        // versions use setExact. RTC_WAKEUP wakes the device at that wall-clock time.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi)
            } else {
                am.setExact(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi)
            }
        } catch (e: Throwable) {
            // If the exact call throws, an inexact alarm is tried; if that fails too, no relaunch
            // is scheduled.
            try {
                am.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi)
            } catch (e2: Throwable) {}
        }
    }

    /**
     * Removes a pending relaunch alarm. The intent has the same component, action and category and
     * the same request code as the scheduled one; launch flags play no part in PendingIntent
     * matching, so this matches the armed alarm.
     */
    private fun cancelWatchdogRelaunch() {
        val am = getSystemService(Context.ALARM_SERVICE) as? android.app.AlarmManager ?: return
        val relaunchIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val pi = PendingIntent.getActivity(
            this,
            9002,
            relaunchIntent,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        try {
            // Errors from cancel are ignored.
            am.cancel(pi)
        } catch (e: Throwable) {}
    }

    /**
     * Every stop, including moving to the background, arms the relaunch unless the watchdog is off
     * or the user exited with a double BACK.
     */
    override fun onStop() {
        super.onStop()
        if (isWatchdogActive() && !isExplicitExit) {
            scheduleWatchdogRelaunch(WATCHDOG_RELAUNCH_DELAY_MS)
        }
    }

    /**
     * Arms the relaunch again, replacing any alarm onStop set, then releases the WebView. This
     * also runs when onRenderProcessGone calls recreate, so that path arms the relaunch too.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isWatchdogActive() && !isExplicitExit) {
            scheduleWatchdogRelaunch(WATCHDOG_RELAUNCH_DELAY_MS)
        }
        try {
            webView?.destroy()
        } catch (e: Throwable) {}
    }

    /**
     * Intercepts hardware keyboard and TV remote keys directly.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are intercepted; key-up events for these keys, and key-down events
        // for every other key, go to the default dispatch at the end.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val code = event.keyCode

            // BACK is consumed here, so the default finish never runs and leaving the app goes
            // through handleBackPress.
            if (code == KeyEvent.KEYCODE_BACK) {
                handleBackPress()
                return true
            }
            // OK and both Enter codes click the focused page element, with a fallback inside
            // handleCenterOkPress.
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER ||
                code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                handleCenterOkPress(event)
                return true
            }
            // Each arrow is routed to the injected tvNavigate helper rather than to the WebView's
            // own key handling.
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                handleDirectionalDpad("up")
                return true
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                handleDirectionalDpad("down")
                return true
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                handleDirectionalDpad("left")
                return true
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                handleDirectionalDpad("right")
                return true
            }
            // MENU, F2, INFO and SETTINGS all open the page's settings modal.
            if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_F2) {
                openPlayerSettingsModal()
                return true
            }
            if (code == KeyEvent.KEYCODE_INFO || code == KeyEvent.KEYCODE_SETTINGS) {
                openPlayerSettingsModal()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Closes an open settings modal first; only when none is open does BACK count toward exiting.
     * A second press within 2000 ms of the last counted press sets isExplicitExit, cancels the
     * relaunch alarm and finishes; otherwise the press is recorded and the exit hint is shown as
     * an Android toast and as the page toast.
     */
    private fun handleBackPress() {
        // The modal counts as open when it has the open class or is not display:none. It is closed
        // through the page's closeSettingsModal if defined, else by class and style, and focus
        // returns to the first trigger button found.
        webView?.evaluateJavascript("""
            (function() {
                var modal = document.getElementById('modal-settings') || document.querySelector('.settings-modal-dialog');
                var isModalOpen = modal && (modal.classList.contains('open') || window.getComputedStyle(modal).display !== 'none');
                if (isModalOpen) {
                    if (typeof closeSettingsModal === 'function') {
                        closeSettingsModal();
                    } else if (modal.classList) {
                        modal.classList.remove('open');
                        modal.style.display = 'none';
                    }
                    var triggerBtn = document.getElementById('btn-open-settings') ||
                                     document.getElementById('btn-refresh-pairing-code') ||
                                     document.getElementById('btn-toggle-audio');
                    if (triggerBtn && typeof triggerBtn.focus === 'function') {
                        triggerBtn.focus();
                    }
                    return 'MODAL_CLOSED';
                }
                return 'CANVAS';
            })();
        """.trimIndent()) { result ->
            val status = result?.replace("\"", "")?.trim()
            // The callback receives the value JSON-encoded, wrapped in double quotes, which are
            // stripped first. A closed modal consumes the press without touching lastBackPressMs.
            if (status == "MODAL_CLOSED") return@evaluateJavascript

            val now = System.currentTimeMillis()
            // Example: presses at 10000 and 11500 ms differ by 1500, under 2000, so the second
            // exits; had it come at 12500, it would only record a new hint press.
            if ((now - lastBackPressMs) < 2000L) {
                // Explicit exit (double-back pressed)
                isExplicitExit = true
                // isExplicitExit is already true, so the onStop and onDestroy that follow finish()
                // skip the alarm; this cancel removes one armed earlier.
                cancelWatchdogRelaunch()
                finish()
            } else {
                // Single back press: show exit hint
                lastBackPressMs = now
                runOnUiThread {
                    Toast.makeText(applicationContext, "Press BACK again within 2 seconds to exit Lumen Display", Toast.LENGTH_SHORT).show()
                }
                // Also shows the in-page toast if the helper from onPageFinished is present.
                webView?.evaluateJavascript("""
                    (function() {
                        if (typeof window.showExitToast === 'function') {
                            window.showExitToast();
                        }
                    })();
                """.trimIndent(), null)
            }
        }
    }

    /**
     * Clicks the page's focused element unless focus is on the body or the document root. If
     * nothing was clicked, the original key-down event goes to the WebView's own dispatch so its
     * native handling can act on it.
     */
    private fun handleCenterOkPress(event: KeyEvent) {
        webView?.evaluateJavascript("""
            (function() {
                var el = document.activeElement;
                if (el && typeof el.click === 'function' && el !== document.body && el !== document.documentElement) {
                    el.click();
                    return 'CLICKED';
                }
                return 'NOT_HANDLED';
            })();
        """.trimIndent()) { result ->
            val status = result?.replace("\"", "")?.trim()
            if (status != "CLICKED") {
                try {
                    webView?.dispatchKeyEvent(event)
                } catch (e: Throwable) {}
            }
        }
    }

    private fun handleDirectionalDpad(direction: String) {
        // Uses window.tvNavigate from onPageFinished; before it exists the press does nothing.
        // Among candidates more than 4 px past the current center in the pressed direction, it
        // picks the lowest score: distance along the axis plus 2.5 times the cross-axis offset.
        // Moving right, a target 100 px right and 10 px down scores 125 and beats one 60 px right
        // and 30 px down at 135. direction is always one of the four literals passed from
        // dispatchKeyEvent.
        webView?.evaluateJavascript("""
            (function() {
                if (typeof window.tvNavigate === 'function') {
                    return window.tvNavigate('$direction');
                }
                return false;
            })();
        """.trimIndent(), null)
    }

    private fun openPlayerSettingsModal() {
        // Opens settings through the page's openSettingsModal if defined, else clicks the first
        // settings button found by id; the boolean result is ignored.
        webView?.evaluateJavascript("""
            (function() {
                if (typeof openSettingsModal === 'function') {
                    openSettingsModal();
                    return true;
                }
                var btn = document.getElementById('btn-open-settings') ||
                          document.getElementById('btn-player-settings-gear') || 
                          document.getElementById('btn-player-settings-bottom');
                if (btn && typeof btn.click === 'function') {
                    btn.click();
                    return true;
                }
                return false;
            })();
        """.trimIndent(), null)
    }

    /**
     * Reapplies the immersive full-screen flags each time the window regains focus, since the
     * system can clear them when bars or dialogs appear; IMMERSIVE_STICKY lets swiped-in bars hide
     * again by themselves. Failures are ignored.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            try {
                window.decorView.systemUiVisibility = (
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
            } catch (e: Throwable) {}
        }
    }
}
