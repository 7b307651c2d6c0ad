package co.valmera.app.ui.common.views.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** A dialog that shows a title and a message, the plain form the live session's dialogs share. */
open class MessageDialogFragment : DialogFragment() {
    protected var title: String = ""
    protected var message: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message).create()
}
