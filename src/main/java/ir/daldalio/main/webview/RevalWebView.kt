/*
 * Builds one configured WebView per composition, installs a client that limits navigation by host,
 * and registers an AndroidBridge through which page JavaScript asks for purchases. The view goes
 * to onWebViewReady before the first load, and back presses go to the WebView's history only while
 * it has entries. The notify extensions report purchase outcomes back to the page: each builds a
 * script with JSON-quoted arguments that calls whichever window callbacks the page defines, and
 * runs it on the main thread. On dispose the bridge is removed and the view destroyed, so a
 * reference kept from onWebViewReady is unusable after that.
 */
package ir.daldalio.main.webview

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import org.json.JSONObject

/**
 * Log tag for every script evaluation and thread hop in evaluateJsOnMainThread.
 */
private const val BAZAAR_WEBVIEW_TAG = "BazaarWebView"

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun RevalWebView(
    url: String = "https://portal.example/dashboard",
    allowedHost: String = "portal.example",
    onPurchaseRequested: (String) -> Unit,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Drives BackHandler below; set from the client's history updates and reset to false on
    // dispose.
    var canGoBack by remember { mutableStateOf(false) }

    val updateCanGoBack = { value: Boolean ->
        canGoBack = value
    }

    // remember has no keys, so the view, its client and its bridge are built once with the first
    // allowedHost and onPurchaseRequested; later values of those parameters are not picked up.
    val webView = remember {
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            configureSettings()
            // Passing true also drops disk cache files; together with the form data and history
            // clears, the new view starts with no back stack.
            clearCache(true)
            clearFormData()
            clearHistory()
            webChromeClient = WebChromeClient()
            webViewClient = SecureWebViewClient(
                allowedHost = allowedHost,
                onHistoryChanged = updateCanGoBack
            )
            val bridge = AndroidBridge(onPurchaseRequested)
            // The page reaches the bridge as window.AndroidBridge; the same name is used to remove
            // it on dispose.
            addJavascriptInterface(bridge, "AndroidBridge")
        }
    }

    // Enabled only when there is history, so otherwise the back press falls through to other
    // handlers.
    BackHandler(
        enabled = canGoBack,
        onBack = {
            webView.goBack()
        }
    )

    // The key is the remembered view, which never changes, so this runs once: a new url argument
    // does not trigger a reload.
    DisposableEffect(webView) {
        onWebViewReady(webView)
        webView.loadUrl(url)

        // Loading is stopped and the interface removed before destroy, because the view cannot be
        // used afterwards; resetting canGoBack disables the BackHandler.
        onDispose {
            webView.stopLoading()
            webView.removeJavascriptInterface("AndroidBridge")
            webView.destroy()
            updateCanGoBack(false)
        }
    }

    // The factory ignores its context and returns the remembered view, which was built with the
    // composition's LocalContext.
    AndroidView(
        factory = { webView },
        modifier = modifier.fillMaxSize()
    )
}

private fun WebView.configureSettings() {
    settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        useWideViewPort = true
        loadWithOverviewMode = true
        setSupportMultipleWindows(false)
        javaScriptCanOpenWindowsAutomatically = false

        allowFileAccess = false
        allowContentAccess = false
        mediaPlaybackRequiresUserGesture = true

        cacheMode = WebSettings.LOAD_DEFAULT
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // The safeBrowsingEnabled setter only exists from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            safeBrowsingEnabled = true
        }
    }

    // Third-party cookie acceptance is a per-view setting, so it is applied to this WebView.
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
}

// Runs the script directly on the main thread, otherwise posts it there.
private fun WebView.evaluateJsOnMainThread(script: String, logMessage: String) {
    // Exceptions are logged rather than thrown, and the null callback discards the script's
    // result.
    val runnable = Runnable {
        try {
            Log.d(BAZAAR_WEBVIEW_TAG, "evaluateJavascript → $logMessage")
            evaluateJavascript(script, null)
        } catch (t: Throwable) {
            Log.e(BAZAAR_WEBVIEW_TAG, "evaluateJavascript failed: $logMessage", t)
        }
    }

    // Comparing loopers tells whether the caller is already on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        runnable.run()
    } else {
        Log.d(BAZAAR_WEBVIEW_TAG, "Posting to main thread: $logMessage")
        Handler(Looper.getMainLooper()).post(runnable)
    }
}

fun WebView.notifyPurchaseSuccess(
    skuId: String,
    purchaseToken: String
) {
    // JSONObject.quote yields a double-quoted, escaped string, so a SKU such as a"b becomes
    // "a\"b", a valid JavaScript literal.
    val skuIdJson = JSONObject.quote(skuId)
    val tokenJson = JSONObject.quote(purchaseToken)
    // Both callbacks fire if both are defined, with opposite argument order: onPurchaseSuccess
    // gets (token, sku) and onPurchaseUpdated gets (sku, token); a missing one is skipped.
    val script = """
        (function() {
            if (typeof window.onPurchaseSuccess === 'function') {
                window.onPurchaseSuccess($tokenJson, $skuIdJson);
            }
            if (typeof window.onPurchaseUpdated === 'function') {
                window.onPurchaseUpdated($skuIdJson, $tokenJson);
            }
        })();
    """.trimIndent()
    // The log records the SKU but not the token.
    evaluateJsOnMainThread(script, "onPurchaseSuccess skuId=$skuId")
}

/**
 * Alias for [notifyPurchaseSuccess].
 */
@Deprecated(
    message = "Use notifyPurchaseSuccess(skuId, purchaseToken)",
    replaceWith = ReplaceWith("notifyPurchaseSuccess(skuId, purchaseToken)")
)
fun WebView.notifyPurchaseUpdated(
    skuId: String,
    purchaseToken: String
) {
    notifyPurchaseSuccess(skuId, purchaseToken)
}

fun WebView.notifyPurchaseCanceled(
    skuId: String
) {
    val skuIdJson = JSONObject.quote(skuId)
    // onPurchaseCanceled takes no arguments, while onPurchaseFailed gets the SKU and the fixed
    // text "Purchase canceled".
    val script = """
        (function() {
            if (typeof window.onPurchaseCanceled === 'function') {
                window.onPurchaseCanceled();
            }
            if (typeof window.onPurchaseFailed === 'function') {
                window.onPurchaseFailed($skuIdJson, "Purchase canceled");
            }
        })();
    """.trimIndent()
    evaluateJsOnMainThread(script, "onPurchaseCanceled skuId=$skuId")
}

fun WebView.notifyPurchaseError(
    skuId: String,
    message: String
) {
    val skuIdJson = JSONObject.quote(skuId)
    val messageJson = JSONObject.quote(message)
    // onPurchaseError receives only the message; onPurchaseFailed receives the SKU and the
    // message.
    val script = """
        (function() {
            if (typeof window.onPurchaseError === 'function') {
                window.onPurchaseError($messageJson);
            }
            if (typeof window.onPurchaseFailed === 'function') {
                window.onPurchaseFailed($skuIdJson, $messageJson);
            }
        })();
    """.trimIndent()
    evaluateJsOnMainThread(script, "onPurchaseError skuId=$skuId message=$message")
}

/**
 * Alias for [notifyPurchaseError].
 */
@Deprecated(
    message = "Use notifyPurchaseError(skuId, message)",
    replaceWith = ReplaceWith("notifyPurchaseError(skuId, message)")
)
fun WebView.notifyPurchaseFailed(
    skuId: String,
    message: String
) {
    notifyPurchaseError(skuId, message)
}
