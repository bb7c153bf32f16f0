/*
 * Stand-in for the app store's billing library (Poolakey), which no registry here serves. It keeps
 * only what BazaarBillingManager calls. A purchase is sent to the store as an activity for result
 * through the caller's ActivityResultRegistry; where no store activity is installed, as on this
 * machine, the flow begins and ends canceled, so nothing is ever paid here.
 */
package ir.cafebazaar.poolakey

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Payment(private val context: Context, config: PaymentConfiguration) {

    fun connect(callback: ConnectionCallback.() -> Unit): Connection =
        Connection(ConnectionCallback().apply(callback)).also { it.callback.succeed() }

    fun purchaseProduct(
        registry: ActivityResultRegistry,
        request: PurchaseRequest,
        callback: PurchaseCallback.() -> Unit,
    ) {
        val handlers = PurchaseCallback().apply(callback)
        val intent = Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT_ID, request.productId)
        if (context.packageManager.resolveActivity(intent, 0) == null) {
            handlers.flowBegan()
            handlers.canceled()
            return
        }
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = registry.register(ACTION_PURCHASE, ActivityResultContracts.StartActivityForResult()) {
            launcher.unregister()
            val data = it.data
            if (it.resultCode == Activity.RESULT_OK && data != null) {
                handlers.succeed(
                    PurchaseInfo(
                        data.getStringExtra(EXTRA_PRODUCT_ID).orEmpty(),
                        data.getStringExtra(EXTRA_PURCHASE_TOKEN).orEmpty(),
                    )
                )
            } else {
                handlers.canceled()
            }
        }
        launcher.launch(intent)
        handlers.flowBegan()
    }

    companion object {
        const val ACTION_PURCHASE = "ir.cafebazaar.poolakey.PURCHASE"
        const val EXTRA_PRODUCT_ID = "productId"
        const val EXTRA_PURCHASE_TOKEN = "purchaseToken"
    }
}

sealed class ConnectionState {
    object Connected : ConnectionState()
    object Disconnected : ConnectionState()
}

class Connection internal constructor(internal val callback: ConnectionCallback) {
    var state: ConnectionState = ConnectionState.Connected
        private set

    fun disconnect() {
        state = ConnectionState.Disconnected
        callback.disconnected()
    }
}

class ConnectionCallback {
    internal var succeed: () -> Unit = {}
    internal var disconnected: () -> Unit = {}

    fun connectionSucceed(block: () -> Unit) { succeed = block }
    // Connecting to this stand-in never fails.
    fun connectionFailed(block: (Throwable) -> Unit) {}
    fun disconnected(block: () -> Unit) { disconnected = block }
}

class PurchaseInfo(val productId: String, val purchaseToken: String)

class PurchaseCallback {
    internal var flowBegan: () -> Unit = {}
    internal var succeed: (PurchaseInfo) -> Unit = {}
    internal var canceled: () -> Unit = {}

    fun purchaseFlowBegan(block: () -> Unit) { flowBegan = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    // The store's answer is either a purchase or a cancel: the flow neither fails to begin nor fails.
    fun failedToBeginFlow(block: (Throwable) -> Unit) {}
    fun purchaseFailed(block: (Throwable) -> Unit) {}
}
