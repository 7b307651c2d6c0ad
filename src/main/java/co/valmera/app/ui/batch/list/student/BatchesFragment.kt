package co.valmera.app.ui.batch.list.student

import co.valmera.app.ui.common.PlainTabFragment
import co.valmera.app.ui.common.PlainTabFragment.Companion.handed

/** The student's batches tab (plainest form): the batch code and sub-screen it was opened with. */
class BatchesFragment : PlainTabFragment() {
    interface BatchesFragmentListener {
        fun refreshCurrentTab()
    }

    fun refresh() = loadData()

    companion object {
        fun newInstance(batchCode: String?, screenName: String?) =
            BatchesFragment().handed("batchCode" to batchCode, "screenName" to screenName)
    }
}
