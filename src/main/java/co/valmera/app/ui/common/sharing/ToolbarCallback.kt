package co.valmera.app.ui.common.sharing

/** What the home toolbar asks of its screen. */
interface ToolbarCallback {
    fun onRetry()
}
