package co.valmera.app.ui.common.home

/** What a home tab tells its screen. */
interface HomeTabListener {
    fun onHomeTabEvent()
}
