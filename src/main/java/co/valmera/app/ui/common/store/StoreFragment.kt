package co.valmera.app.ui.common.store

import co.valmera.app.ui.common.PlainTabFragment
import co.valmera.app.ui.common.PlainTabFragment.Companion.handed

/** The store tab (plainest form): its query and whether it shows a back arrow. */
class StoreFragment : PlainTabFragment() {
    companion object {
        fun newInstance(query: String?, showBack: Boolean) = StoreFragment().handed("query" to query, "showBack" to showBack)
    }
}
