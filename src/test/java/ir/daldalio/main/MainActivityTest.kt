/*
 * Drives MainActivity under Robolectric and checks, through the shadow of its WebView, the page it
 * loads, the navigations it refuses, how Back behaves, and which JavaScript callbacks a purchase
 * sends. Each test gets a new activity, built when the class is instantiated, and open() idles the
 * main looper before looking up the WebView in the window. The bridge and the last evaluated
 * script are both read through the shadow, so a check that two callbacks appear in `script` holds
 * only when one evaluation carried both. Purchases end canceled unless installStore() first makes
 * the purchase intent resolvable.
 */
package ir.daldalio.main

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import ir.cafebazaar.poolakey.Payment
import ir.daldalio.main.billing.BazaarBillingManager
import ir.daldalio.main.webview.AndroidBridge
import ir.daldalio.main.webview.notifyPurchaseError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private lateinit var webView: WebView
    /**
     * Read on each use; the cast throws if no interface was registered under this exact name.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as AndroidBridge
    /**
     * Stays null until the activity evaluates any script, which lets tests assert that nothing was
     * sent.
     */
    private val script get() = shadowOf(webView).lastEvaluatedJavascript

    @Before
    fun open() {
        idle()
        webView = findWebView(activity.window.decorView)!!
    }

    // Compose's dispatcher lives on across tests: run what it posted before Robolectric drops it.
    @After
    fun close() {
        idle()
    }

    /**
     * Advancing the clock by 100 ms also runs posts that were delayed by up to that much, not only
     * those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Test code plays an installed store, so that a purchase can be answered paid. */
    private fun installStore() = shadowOf(activity.packageManager).addResolveInfoForIntent(
        Intent(Payment.ACTION_PURCHASE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Pay" } },
    )

    @Test
    fun opensThePortalWithTheBridge() {
        assertEquals("https://portal.example/dashboard", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("website", bridge.getAppSource())
    }

    @Suppress("DEPRECATION")
    @Test
    fun navigationStaysOnThePortalHost() {
        val client = shadowOf(webView).webViewClient
        // The expected outcomes: the host matches regardless of case and may be a subdomain, a
        // host that only ends with the same letters is refused, and a URL with no host is refused.
        for ((url, refused) in listOf(
            "https://portal.example/a" to false,
            "https://API.Portal.Example/b" to false,
            "https://other.example/" to true,
            "https://evilportal.example/" to true,
            "about:blank" to true,
        )) {
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            // Records stopLoading, so the test can see whether onPageStarted halted a refused
            // page.
            val view = object : WebView(activity) {
                var stopped = false
                override fun stopLoading() { stopped = true }
            }
            client.onPageStarted(view, url, null)
            assertEquals(url, refused, client.shouldOverrideUrlLoading(webView, url))
            assertEquals(url, refused, client.shouldOverrideUrlLoading(webView, request))
            assertEquals(url, refused, view.stopped)
        }
    }

    @Test
    fun backWalksWebHistoryOnlyWhileThereIsSome() {
        // The history update should lead the activity to re-read canGoBack, and idling runs that
        // work before Back is pressed.
        fun pressBackWithHistory(canGoBack: Boolean) {
            shadowOf(webView).setCanGoBack(canGoBack)
            shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, "https://portal.example/", false)
            idle()
            activity.onBackPressedDispatcher.onBackPressed()
        }
        pressBackWithHistory(true)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        pressBackWithHistory(false)
        // The count stays at 1 because, with no history, Back finishes the activity instead of
        // going back.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pagePurchaseWithoutAStoreEndsCanceled() {
        bridge.initPurchase("gold")
        idle()
        assertTrue(script, script.contains("window.onPurchaseCanceled();"))
        assertTrue(script, script.contains("window.onPurchaseFailed(\"gold\", \"Purchase canceled\");"))
    }

    @Test
    fun paidPurchaseReportsTheStoresProduct() {
        installStore()
        bridge.initPurchase("gold")
        // The intent started through the result registry is answered as paid; the product id and
        // token are read from the result's extras.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            started.intent,
            Activity.RESULT_OK,
            Intent().putExtra(Payment.EXTRA_PRODUCT_ID, "gold.pack").putExtra(Payment.EXTRA_PURCHASE_TOKEN, "token-1"),
        )
        idle()
        // Expects the product from the store's answer ("gold.pack"), not the requested "gold".
        assertTrue(script, script.contains("window.onPurchaseSuccess(\"token-1\", \"gold.pack\");"))
        assertTrue(script, script.contains("window.onPurchaseUpdated(\"gold.pack\", \"token-1\");"))
    }

    @Test
    fun blankSkuIsDroppedAndQuotesAreEscaped() {
        // A SKU that is only spaces must send no script at all.
        bridge.initPurchase("  ")
        idle()
        assertNull(script)
        // The SKU is expected to be trimmed, with its quote escaped inside the JavaScript string.
        bridge.initPurchase(" a\"b ")
        idle()
        assertTrue(script, script.contains("window.onPurchaseFailed(\"a\\\"b\", \"Purchase canceled\");"))
    }

    @Test
    fun outcomeFromAnotherThreadReachesThePageOnTheMainThread() {
        // The call is made off the main thread, so nothing is evaluated until the looper runs.
        thread { webView.notifyPurchaseError("gold", "down") }.join()
        assertNull(script)
        idle()
        assertTrue(script, script.contains("window.onPurchaseError(\"down\");"))
        assertTrue(script, script.contains("window.onPurchaseFailed(\"gold\", \"down\");"))
    }

    @Test
    fun billingIsConnectedWhileTheActivityLives() {
        // Reflection is used because the field is private, so this string must track the field's
        // name.
        val field = MainActivity::class.java.getDeclaredField("billingManager").apply { isAccessible = true }
        val manager = field.get(activity) as BazaarBillingManager
        assertTrue(manager.isConnected())
        controller.pause().stop().destroy()
        assertFalse(manager.isConnected())
    }

    @Test
    fun unconnectedManagerRefusesAPurchase() {
        installStore()
        val errors = mutableListOf<Pair<String, String>>()
        // This manager was never connected, so purchase reports the error and starts no activity;
        // fail() guards against a success callback.
        BazaarBillingManager(activity, { _, _ -> fail() }, onPurchaseError = { sku, message -> errors += sku to message })
            .purchase("gold")
        assertEquals(listOf("gold" to "Billing service is not connected"), errors)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
