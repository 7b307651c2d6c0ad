package co.valmera.app.ui.common.views.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/** A side panel of the live session: its name, and what it was handed, one a line. */
open class PanelFragment(private val panelName: String) : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            text = (listOf(panelName) + arguments?.keySet().orEmpty().map { "$it: ${arguments?.get(it)}" }).joinToString("\n")
        }
}
