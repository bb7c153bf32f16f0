/*
 * Limits WebView navigation to one host and its subdomains and tells a callback whether back
 * navigation is possible. Both shouldOverrideUrlLoading overloads return true for other hosts,
 * which cancels the navigation, and onPageStarted stops a page that still starts on one. After
 * each history update the callback gets the view's canGoBack.
 */
package ir.daldalio.main.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.Locale

internal class SecureWebViewClient(
    private val allowedHost: String,
    private val onHistoryChanged: (Boolean) -> Unit
) : WebViewClient() {

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        onHistoryChanged(view?.canGoBack() == true)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // A parse failure becomes null, which isAllowedHost rejects; super is skipped for a stopped
        // page.
        val host = runCatching { Uri.parse(url).host }.getOrNull()
        if (!isAllowedHost(host)) {
            view?.stopLoading()
            return
        }
        super.onPageStarted(view, url, favicon)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val host = runCatching { Uri.parse(url).host }.getOrNull()
        return !isAllowedHost(host)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val host = request?.url?.host
        return !isAllowedHost(host)
    }

    // Accepts the allowed host itself and any of its subdomains.
    private fun isAllowedHost(host: String?): Boolean {
        // URLs without a host, such as about:blank, are rejected.
        if (host.isNullOrBlank()) return false
        val normalizedHost = host.lowercase(Locale.ROOT)
        val normalizedAllowedHost = allowedHost.lowercase(Locale.ROOT)

        // The leading dot matters: with allowed host portal.example, api.portal.example passes but
        // myportal.example does not; ROOT lowercasing makes the match case-insensitive whatever
        // the device locale.
        return normalizedHost == normalizedAllowedHost ||
            normalizedHost.endsWith(".$normalizedAllowedHost")
    }
}
