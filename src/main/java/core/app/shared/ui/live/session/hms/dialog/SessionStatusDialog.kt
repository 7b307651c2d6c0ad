package core.app.shared.ui.live.session.hms.dialog

import android.app.AlertDialog
import co.valmera.app.ui.common.views.dialogs.MessageDialogFragment

/** The tutor's session-status dialog: a status line and a second line, updated in place. */
class SessionStatusDialog : MessageDialogFragment() {
    fun updateStatus(status: String, secondary: String) {
        title = status
        message = secondary
        (dialog as? AlertDialog)?.apply {
            setTitle(status)
            setMessage(secondary)
        }
    }

    companion object {
        fun newInstance(status: String, secondary: String) = SessionStatusDialog().apply {
            title = status
            message = secondary
        }
    }
}
