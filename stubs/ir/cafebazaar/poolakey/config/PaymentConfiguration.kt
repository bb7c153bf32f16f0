/* Stand-in for the app store's billing library (Poolakey): the payment settings it is given. */
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(val localSecurityCheck: SecurityCheck)

sealed class SecurityCheck {
    object Disable : SecurityCheck()
    class Enable(val rsaPublicKey: String) : SecurityCheck()
}
