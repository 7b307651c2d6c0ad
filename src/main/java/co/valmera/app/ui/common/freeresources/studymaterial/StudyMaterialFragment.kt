/*
 * The study-material tab. It passes the selected tag ids (comma-separated) to the backend's
 * study-material call. On every resume it asks its activity, if the activity implements Listener,
 * to refresh the visible tabs. newInstance stores only whether categories show.
 */
package co.valmera.app.ui.common.freeresources.studymaterial

import android.os.Bundle
import co.valmera.app.data.remote.FreeResourcesApi
import co.valmera.app.ui.common.freeresources.FreeResourceListFragment

/** The study-material tab of the free resources. */
class StudyMaterialFragment : FreeResourceListFragment() {

    interface Listener {
        fun refreshVisibleFragments()
    }

    override fun fetch(api: FreeResourcesApi, tags: String?) = api.studyMaterial(tags)

    override fun onResume() {
        super.onResume()
        (activity as? Listener)?.refreshVisibleFragments()
    }

    companion object {
        fun newInstance(showCategory: Boolean) = StudyMaterialFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SHOW_CATEGORY, showCategory) }
        }
    }
}
