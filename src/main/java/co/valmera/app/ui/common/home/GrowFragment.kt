package co.valmera.app.ui.common.home

import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.ui.common.PlainTabFragment
import co.valmera.app.ui.common.PlainTabFragment.Companion.handed

/** The home (grow) tab (plainest form): its query, paywall and screen. */
class GrowFragment : PlainTabFragment() {
    companion object {
        fun newInstance(query: String?, paywall: FixedModel?, isChild: Boolean, screen: String?) =
            GrowFragment().handed("query" to query, "paywall" to paywall?.title, "isChild" to isChild, "screen" to screen)
    }
}
