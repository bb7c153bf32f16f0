/*
 * Hosts a Compose screen that holds a web view, and passes purchases between its page and the
 * billing manager. When the page asks for a purchase, the request goes to billingManager.purchase.
 * The three outcome callbacks send the result back through the notify functions, but only once
 * onWebViewReady has stored the web view reference. Billing connects in onCreate before the
 * content is set and disconnects in onDestroy, which also clears the reference, so any outcome
 * that arrives afterwards is only logged.
 */
package ir.daldalio.main

import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import ir.daldalio.main.billing.BazaarBillingManager
import ir.daldalio.main.ui.theme.RevalTheme
import ir.daldalio.main.webview.RevalWebView
import ir.daldalio.main.webview.notifyPurchaseCanceled
import ir.daldalio.main.webview.notifyPurchaseError
import ir.daldalio.main.webview.notifyPurchaseSuccess

class MainActivity : ComponentActivity() {
    private lateinit var billingManager: BazaarBillingManager
    /**
     * Kept as a field because the billing callbacks are built before the composable creates the
     * web view. It is null until onWebViewReady runs and again after onDestroy.
     */
    private var webViewRef: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager calls these callbacks through its runOnMain dispatch, so reading webViewRef
        // and calling into the WebView both happen on the main thread.
        billingManager = BazaarBillingManager(
            activity = this,
            onPurchaseSuccess = { skuId, purchaseToken ->
                Log.d(TAG, "MainActivity → notifyPurchaseSuccess sku=$skuId")
                val webView = webViewRef
                if (webView != null) {
                    // skuId here is the productId reported in the purchase info, not the id the
                    // page passed in.
                    webView.notifyPurchaseSuccess(skuId, purchaseToken)
                } else {
                    Log.w(TAG, "WebView ref is null; cannot deliver purchase success")
                }
            },
            onPurchaseCanceled = { skuId ->
                Log.d(TAG, "MainActivity → notifyPurchaseCanceled sku=$skuId")
                val webView = webViewRef
                if (webView != null) {
                    // Delivered only if the manager was given this callback, which is done here
                    // for all three outcomes.
                    webView.notifyPurchaseCanceled(skuId)
                } else {
                    Log.w(TAG, "WebView ref is null; cannot deliver purchase canceled")
                }
            },
            onPurchaseError = { skuId, message ->
                Log.d(TAG, "MainActivity → notifyPurchaseError sku=$skuId message=$message")
                val webView = webViewRef
                if (webView != null) {
                    webView.notifyPurchaseError(skuId, message)
                } else {
                    Log.w(TAG, "WebView ref is null; cannot deliver purchase error")
                }
            },
        )
        // This must run before the page can ask for a purchase. A purchase made while the
        // connection is not yet in the Connected state goes straight to onPurchaseError.
        billingManager.connect()
        enableEdgeToEdge()
        setContent {
            RevalTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    RevalWebView(
                        onPurchaseRequested = { skuId ->
                            Log.d(TAG, "JS requested purchase skuId=$skuId")
                            billingManager.purchase(skuId)
                        },
                        onWebViewReady = { webView ->
                            webViewRef = webView
                            Log.d(TAG, "WebView ready")
                        },
                        modifier = Modifier.padding(innerPadding),
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // The connection is closed before super.onDestroy, while the activity is still valid.
        billingManager.disconnect()
        webViewRef = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BazaarWebView"
    }
}
