/*
 * Hands confirm-dialog creation straight to ConfirmDialogFragment.newInstance, passing cancel,
 * confirm, title and the nullable message through unchanged.
 */
package core.app.main.ui.common.utils.dialogs

import app.shared.core.ui.common.views.dialogs.ConfirmDialogFragment

/** Makes the app's confirm dialogs. */
object DialogFactory {
    fun newInstance(cancel: String, confirm: String, title: String, message: String?) =
        ConfirmDialogFragment.newInstance(cancel, confirm, title, message)
}
