/*
 * Exposes methods to page JavaScript: non-blank purchase SKUs reach the callback trimmed;
 * getAppSource returns a fixed string.
 */
package ir.daldalio.main.webview

import android.webkit.JavascriptInterface

class AndroidBridge(
    private val onPurchaseRequested: (String) -> Unit
) {
    @JavascriptInterface
    fun initPurchase(skuId: String) {
        if (skuId.isBlank()) return
        onPurchaseRequested(skuId.trim())
    }

    @JavascriptInterface
    fun getAppSource(): String = "website"
}
