package co.valmera.app.ui.common.utils

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import billing.PaymentGateway
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.NumberFormatter

/**
 * The payment screen: shows the amount (PARAM_AMOUNT, in hundredths) and what it pays for
 * (PARAM_ID_LABEL, PARAM_ID), and on Pay charges it through the gateway. Paid, it returns RESULT_OK
 * with the gateway's payment id (PARAM_RAZORPAY_ID) beside the extras it was given; unpaid,
 * RESULT_CANCELED.
 */
class CommonOnlinePayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_online_pay)
        val amount = (intent.extras?.get("PARAM_AMOUNT") as? Number)?.toLong() ?: 0L
        findViewById<TextView>(R.id.tv_pay_label).text =
            listOfNotNull(intent.getStringExtra("PARAM_ID_LABEL"), intent.getStringExtra("PARAM_ID")).joinToString(" ")
        findViewById<TextView>(R.id.tv_pay_amount).text =
            NumberFormatter.getInstance().formatCurrency((amount / 100.0).toString())
        findViewById<Button>(R.id.btn_pay_now).setOnClickListener {
            val paymentId = PaymentGateway.checkout(amount)
            if (paymentId == null) {
                setResult(RESULT_CANCELED)
            } else {
                setResult(RESULT_OK, Intent().putExtras(intent).putExtra("PARAM_RAZORPAY_ID", paymentId))
            }
            finish()
        }
    }
}
