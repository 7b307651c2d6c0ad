/*
 * The tests tab. It fetches the backend's test list without passing the selected tags. On every
 * resume it asks its activity, if the activity implements Listener, to refresh the visible tabs.
 */
package co.valmera.app.ui.common.freeresources.freetest

import android.os.Bundle
import co.valmera.app.data.remote.FreeResourcesApi
import co.valmera.app.ui.common.freeresources.FreeResourceListFragment

/** The tests tab of the free resources. */
class FreeTestFragment : FreeResourceListFragment() {

    interface Listener {
        fun refreshVisibleFragments()
    }

    override fun fetch(api: FreeResourcesApi, tags: String?) = api.tests()

    override fun onResume() {
        super.onResume()
        (activity as? Listener)?.refreshVisibleFragments()
    }

    companion object {
        fun newInstance(folderId: String?, showCategory: Boolean) = FreeTestFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SHOW_CATEGORY, showCategory) }
        }
    }
}
