package co.valmera.app.ui.common.views.dialogs

import android.app.AlertDialog
import android.content.Context

/** An alert with an image, a title, a text and a primary button, reporting its buttons to [listener]. */
class DialogListener(
    context: Context,
    private val action: Int,
    imageRes: Int,
    title: String,
    description: String,
    positiveText: String,
    private val listener: OnActionListener,
    showSecondary: Boolean,
    secondaryText: String
) : AlertDialog(context) {

    interface OnActionListener {
        fun onPrimaryClick(action: Int)
        fun onSecondaryClick(action: Int)
    }

    init {
        setTitle(title)
        setMessage(description)
        setIcon(imageRes)
        setButton(BUTTON_POSITIVE, positiveText) { _, _ -> listener.onPrimaryClick(action) }
        if (showSecondary) setButton(BUTTON_NEGATIVE, secondaryText) { _, _ -> listener.onSecondaryClick(action) }
    }
}
