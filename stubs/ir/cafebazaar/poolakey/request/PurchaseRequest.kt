/* Stand-in for the app store's billing library (Poolakey): what a purchase asks for. */
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String)
