/*
 * Holds the tabs, subscription card and reviewer flag that HomeApi.bottomTabs returns; Gson fills
 * each field by its name.
 */
package co.valmera.app.data.model.tabs

import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel

/** The backend's answer for the home tabs. */
class BottomTabsResponse(val data: Data? = null) {
    class Data(
        val tabs: ArrayList<BottomTabs>? = null,
        val subscription: FixedModel? = null,
        private val isReviewer: Int? = null
    ) {
        fun isReviewer(): Int? = isReviewer
    }
}
