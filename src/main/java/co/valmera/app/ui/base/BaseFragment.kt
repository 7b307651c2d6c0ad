package co.valmera.app.ui.base

import androidx.fragment.app.Fragment

/** What the app's fragments share: a page loads its data once, when it is first shown. */
open class BaseFragment : Fragment() {
    private var dataLoaded = false

    open fun loadData() {
        dataLoaded = true
    }

    open fun isDataLoaded(): Boolean = dataLoaded
}
