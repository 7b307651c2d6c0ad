/*
 * Reuses FreeResourceListFragment and supplies only the videos request and a refresh on resume.
 */
package co.valmera.app.ui.tutor.batchdetails.resources

import android.os.Bundle
import co.valmera.app.data.remote.FreeResourcesApi
import co.valmera.app.ui.common.freeresources.FreeResourceListFragment

/** The videos tab: here the free videos of the organisation (no batch code). */
class ResourcesFragment : FreeResourceListFragment() {

    interface Listener {
        fun refreshVisibleFragments()
        fun onTabSelectedChanged(selected: Boolean)
        fun isSwipeEnabled(): Boolean
    }

    /**
     * The list's tags filter goes straight to the videos call.
     */
    override fun fetch(api: FreeResourcesApi, tags: String?) = api.videos(tags)

    override fun onResume() {
        // On every resume the host is asked to refresh its visible fragments, but only when the
        // activity implements Listener.
        super.onResume()
        (activity as? Listener)?.refreshVisibleFragments()
    }

    companion object {
        fun newInstance(batchCode: String?, folderId: String?, isFree: Boolean, tabIndex: Int, showCategory: Boolean) =
            ResourcesFragment().apply { arguments = Bundle().apply { putBoolean(ARG_SHOW_CATEGORY, showCategory) } }
    }
}
