package co.valmera.app.ui.common.profile.search

import co.valmera.app.ui.common.PlainTabFragment

/** A page that can be searched (plainest form). */
class SearchableFragment : PlainTabFragment() {
    interface SearchableFragmentListener {
        fun onSearchTextChanged(name: String)
    }
}
