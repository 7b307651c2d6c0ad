/*
 * Stand-in for the payment gateway (Razorpay checkout) behind CommonOnlinePayActivity, which can't be
 * had here. It is billing: every payment comes back unpaid unless a test's own call sets paid = true.
 */
package billing

object PaymentGateway {
    /** Set only by a test: payments go through while it holds. */
    @JvmStatic
    var paid = false
    private var payments = 0

    /** Charges [amount] (hundredths of the currency unit): the gateway's payment id, or null when unpaid. */
    @Synchronized
    fun checkout(amount: Long): String? = if (paid) "pay_${++payments}_$amount" else null
}
