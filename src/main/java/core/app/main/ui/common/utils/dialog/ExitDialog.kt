/*
 * Builds an AlertDialog from string resources whose two buttons call the listener's positive or
 * negative callback. The listener is held only in a field, so a dialog recreated by the system, or
 * one shown before setListener, closes without telling anyone.
 */
package core.app.main.ui.common.utils.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.shared.core.ui.common.views.listeners.DialogActionListener
import co.valmera.app.R

/** Asks whether to leave the live class; its listener hears the answer. */
class ExitDialog : DialogFragment() {
    private var listener: DialogActionListener? = null

    fun setListener(listener: DialogActionListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.exit_live_class_title)
            .setMessage(R.string.exit_live_class_msg)
            .setPositiveButton(R.string.exit_live_class_confirm) { _, _ -> listener?.onPositiveClick() }
            .setNegativeButton(R.string.exit_live_class_cancel) { _, _ -> listener?.onNegativeClick() }
            .create()
}
