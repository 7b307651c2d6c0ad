/*
 * Holds only a factory that passes the query to handed under the key "query".
 */
package co.valmera.app.ui.common.oldstore

import co.valmera.app.ui.common.PlainTabFragment
import co.valmera.app.ui.common.PlainTabFragment.Companion.handed

/** The old store tab (plainest form). */
class OldStoreFragment : PlainTabFragment() {
    companion object {
        fun newInstance(query: String) = OldStoreFragment().handed("query" to query)
    }
}
