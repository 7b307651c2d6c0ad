/*
 * A message dialog for a disconnecting session. newInstance sets its title and message before it
 * is shown.
 */
package app.core.shared.ui.live.session.room.dialog

import co.valmera.app.ui.common.views.dialogs.MessageDialogFragment

/** Shown while the session disconnects. */
class DisconnectingDialogFragment : MessageDialogFragment() {
    companion object {
        fun newInstance(title: String, message: String) = DisconnectingDialogFragment().apply {
            this.title = title
            this.message = message
        }
    }
}
