package app.shared.core.ui.common.views.listeners

/** What a confirmation dialog tells its owner: confirmed (positive) or cancelled (negative). */
interface DialogActionListener {
    fun onPositiveClick()
    fun onNegativeClick()
}
