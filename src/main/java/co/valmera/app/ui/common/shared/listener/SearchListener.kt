package co.valmera.app.ui.common.shared.listener

/** The two buttons of a search (code entry) dialog, with the text entered. */
interface SearchListener {
    fun onNegativeClick(text: String)
    fun onPositiveClick(text: String)
}
