/*
 * Shows one text view listing the class name, the arguments sorted by key as "key: value", and
 * "loaded" once loadData has run. The text is rebuilt when the view is created and after each
 * loadData. handed() sets the arguments, storing every value as its string or as null.
 */
package co.valmera.app.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/**
 * A home page in its plainest form: shows its name and what it was handed, and once its data is
 * loaded says so.
 */
open class PlainTabFragment : BaseFragment() {
    private var content: TextView? = null
    private var dataLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_tab, container, false).also {
            content = it.findViewById(R.id.tv_tab_content)
            show()
        }

    override fun loadData() {
        dataLoaded = true
        show()
    }

    override fun isDataLoaded(): Boolean = dataLoaded

    protected fun show() {
        // For example, arguments {screen="a", query=null} give "query: null, screen: a". An empty
        // bundle gives an empty string, which takeIf then drops.
        val handed = arguments?.keySet()?.sorted()?.joinToString(", ") { "$it: ${arguments?.get(it)}" }
        content?.text = listOfNotNull(javaClass.simpleName, handed?.takeIf { it.isNotEmpty() },
            if (isDataLoaded()) "loaded" else null).joinToString("\n")
    }

    companion object {
        fun <F : PlainTabFragment> F.handed(vararg values: Pair<String, Any?>): F =
            apply { arguments = Bundle().apply { values.forEach { (k, v) -> putString(k, v?.toString()) } } }
    }
}
