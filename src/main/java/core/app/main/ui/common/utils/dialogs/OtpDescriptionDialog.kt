package core.app.main.ui.common.utils.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R

/** What the organisation says about its one-time codes: its heading and its text. */
class OtpDescriptionDialog(context: Context, description: String?, heading: String?) : AlertDialog(context) {
    init {
        setTitle(heading)
        setMessage(description)
        setButton(BUTTON_POSITIVE, context.getString(R.string.otp_dialog_ok)) { dialog, _ -> dialog.dismiss() }
    }
}
