package co.valmera.app.ui.base

import androidx.fragment.app.Fragment

/** What the app's fragments share: a page that loads its data when it is first shown. */
abstract class BaseFragment : Fragment() {

    /** True once the page has its data. */
    open fun isDataLoaded(): Boolean = false

    open fun loadData() {}
}
