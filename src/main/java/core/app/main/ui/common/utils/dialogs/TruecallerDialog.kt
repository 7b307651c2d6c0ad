package core.app.main.ui.common.utils.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R

/** Offers to log in with Truecaller when the code can't be sent: Continue or Cancel goes back to [callback]. */
class TruecallerDialog(context: Context, message: String?, callback: TruecallerCallback) : AlertDialog(context) {

    interface TruecallerCallback {
        fun onCancelClicked()
        fun onContinueClicked()
    }

    init {
        setMessage(message ?: context.getString(R.string.truecaller_dialog_message))
        setButton(BUTTON_POSITIVE, context.getString(R.string.truecaller_dialog_continue)) { _, _ -> callback.onContinueClicked() }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.truecaller_dialog_cancel)) { _, _ -> callback.onCancelClicked() }
    }
}
