package co.valmera.app.ui.common.loginV2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the SMS Retriever's message (an SMS that ends with the app's hash) and relays its 4-digit
 * code to the OTP screen as the local broadcast "INTENT_FILTER_SMS" with "PARAM_SMS"; a message
 * without a code, or the retriever's time-out, relays no code and the screen asks the user to type it.
 */
class SmsRetrieverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        val relay = Intent("INTENT_FILTER_SMS")
        if ((extras.get(SmsRetriever.EXTRA_STATUS) as? Status)?.statusCode == CommonStatusCodes.SUCCESS) {
            val code = Regex("\\b\\d{4}\\b").find(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty())?.value
            if (code != null) relay.putExtra("PARAM_SMS", code)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(relay)
    }
}
