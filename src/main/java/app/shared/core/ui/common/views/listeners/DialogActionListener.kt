package app.shared.core.ui.common.views.listeners

interface DialogActionListener {
    fun onCancelClick()
    fun onConfirmClick()
}
