/*
 * An AlertDialog fragment whose four texts come from the arguments newInstance stores. Button taps
 * go to the DialogActionListener given through setListener.
 */
package app.shared.core.ui.common.views.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.shared.core.ui.common.views.listeners.DialogActionListener

/** Asks the user to confirm: a title, a text, a cancel and a confirm button. */
class ConfirmDialogFragment : DialogFragment() {
    /**
     * Optional. Without it, either button just dismisses the dialog.
     */
    private var listener: DialogActionListener? = null

    fun setListener(listener: DialogActionListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws IllegalStateException if the fragment was created without arguments, i.e. not
        // through newInstance.
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setMessage(args.getString("message"))
            .setNegativeButton(args.getString("cancel")) { _, _ -> listener?.onNegativeClick() }
            .setPositiveButton(args.getString("confirm")) { _, _ -> listener?.onPositiveClick() }
            .create()
    }

    companion object {
        fun newInstance(cancel: String, confirm: String, title: String, message: String?) = ConfirmDialogFragment().apply {
            arguments = Bundle().apply {
                putString("cancel", cancel)
                putString("confirm", confirm)
                putString("title", title)
                // message may be null. getString then returns null and the dialog shows no
                // message.
                putString("message", message)
            }
        }
    }
}
