/*
 * Wraps the Poolakey Payment object for one activity. It sets up signature checking, opens a
 * connection, starts purchase flows and passes each outcome to the caller's callbacks on the main
 * thread. purchase refuses to start unless the stored connection reports Connected, and reports
 * that refusal as an error. Every outcome goes through the dispatch methods, which use runOnMain.
 * The cancel and error callbacks are optional, so when they are null those outcomes are only
 * logged.
 */
package ir.daldalio.main.billing

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.ConnectionState
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.request.PurchaseRequest

class BazaarBillingManager(
    private val activity: ComponentActivity,
    private val onPurchaseSuccess: (String, String) -> Unit,
    private val onPurchaseCanceled: ((String) -> Unit)? = null,
    private val onPurchaseError: ((String, String) -> Unit)? = null,
) {
    /**
     * Used to post callbacks to the main thread when a dispatch happens on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val payment = Payment(
        activity,
        PaymentConfiguration(
            run {
                val rsaPublicKey = "MIHNMA0GCSqGSIb3DQEBAQUAA4G7ADCBtwKBrwC1tuMMRTcSbfgA0sRfdnjWAdVIoJNLu8m+g7LHyUn/fDeR6FY1hjHx1+zJCwbDnz0+q20b8DzXO//Oje4Hnwo7Kh+UOo8jJAWlovro3AbZeUM2L7dSZEJS9bz+XzahnT/0Pllm7JhJLHVZj8r5Swyg23kdOOnOC2WovPLV8FuwJu+yPCyuBkXHE4blbg5v3rXRN1XBsFrdiZx8i5fHaFWC4h63L75G5I/ZQdQcwaMCAwEAAQ=="
                // Local signature checks are skipped when no key is configured.
                if (rsaPublicKey.isBlank()) SecurityCheck.Disable else SecurityCheck.Enable(rsaPublicKey)
            },
        ),
    )
    /**
     * Null before connect and after disconnect. isConnected reads its state.
     */
    private var paymentConnection: Connection? = null

    fun connect() {
        // Establish a Connection to Bazaar billing service.
        paymentConnection = payment.connect {
            connectionSucceed {
                Log.d(TAG, "Bazaar billing connected")
            }
            connectionFailed { throwable ->
                Log.e(TAG, "Bazaar billing connection failed", throwable)
            }
            disconnected {
                Log.d(TAG, "Bazaar billing disconnected")
            }
        }
    }

    fun disconnect() {
        // Disconnect the Connection established previously in connect method.
        paymentConnection?.disconnect()
        // Clearing the field makes isConnected return false, so later purchases are refused.
        paymentConnection = null
    }

    fun isConnected(): Boolean {
        // A null connection gives false, because null is not a ConnectionState.Connected.
        return paymentConnection?.state is ConnectionState.Connected
    }

    fun purchase(skuId: String) {
        if (!isConnected()) {
            Log.w(TAG, "Billing service is not connected")
            // The caller still hears about the refusal, as long as an error callback was supplied.
            dispatchError(skuId, "Billing service is not connected")
            return
        }
        Log.d(TAG, "Starting purchase for skuId=$skuId")
        val request = PurchaseRequest(skuId)
        // The flow is launched through the activity's result registry, and its outcome comes back
        // through the handlers below.
        payment.purchaseProduct(activity.activityResultRegistry, request) {
            purchaseFlowBegan {
                Log.d(TAG, "Purchase flow began for $skuId")
            }
            failedToBeginFlow { throwable ->
                Log.e(TAG, "Failed to begin purchase for $skuId", throwable)
                dispatchError(skuId, throwable.message ?: "Failed to begin purchase")
            }
            purchaseSucceed { purchaseInfo ->
                Log.d(TAG, "Purchase succeeded productId=${purchaseInfo.productId}")
                // The success callback receives the productId and purchaseToken from purchaseInfo,
                // not the requested skuId.
                dispatchSuccess(purchaseInfo.productId, purchaseInfo.purchaseToken)
            }
            purchaseCanceled {
                Log.d(TAG, "Purchase canceled for $skuId")
                dispatchCanceled(skuId)
            }
            purchaseFailed { throwable ->
                Log.e(TAG, "Purchase failed for $skuId", throwable)
                // When the throwable has no message, a fixed text is sent instead, so the callback
                // always gets a non-null string.
                dispatchError(skuId, throwable.message ?: "Purchase failed")
            }
        }
    }

    private fun dispatchCanceled(skuId: String) {
        runOnMain {
            Log.d(TAG, "Dispatching canceled to WebView skuId=$skuId")
            // If no cancel callback was given, the cancellation goes nowhere apart from the log
            // line.
            onPurchaseCanceled?.invoke(skuId)
        }
    }

    private fun dispatchError(skuId: String, message: String) {
        runOnMain {
            Log.d(TAG, "Dispatching error to WebView skuId=$skuId message=$message")
            onPurchaseError?.invoke(skuId, message)
        }
    }

    companion object {
        private const val TAG = "BazaarWebView"
    }

    private fun dispatchSuccess(skuId: String, purchaseToken: String) {
        runOnMain {
            Log.d(TAG, "Dispatching success to WebView skuId=$skuId")
            // This callback is required, so success is always delivered.
            onPurchaseSuccess(skuId, purchaseToken)
        }
    }

    private fun runOnMain(block: () -> Unit) {
        // On the main looper the block runs at once, before dispatch returns. From any other
        // thread it is queued on mainHandler and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        mainHandler.post { block() }
    }
}
