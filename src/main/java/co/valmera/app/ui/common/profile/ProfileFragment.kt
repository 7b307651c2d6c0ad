package co.valmera.app.ui.common.profile

import co.valmera.app.ui.common.PlainTabFragment
import co.valmera.app.ui.common.PlainTabFragment.Companion.handed

/** The profile tab (plainest form): the user it shows, and the search it was asked for. */
class ProfileFragment : PlainTabFragment() {
    interface ProfileFragmentListener {
        fun toggleSearch(show: Boolean)
    }

    fun toggleSearch(show: Boolean) {
        arguments?.putString("search", show.toString())
        show()
    }

    fun searchByName(name: String) {
        arguments?.putString("searchText", name)
        show()
    }

    companion object {
        fun newInstance(userId: Int, query: String) = ProfileFragment().handed("userId" to userId, "query" to query)
    }
}
