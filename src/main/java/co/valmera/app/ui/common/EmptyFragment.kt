package co.valmera.app.ui.common

/** The page of a tab whose screen the app does not know. */
class EmptyFragment : PlainTabFragment()
