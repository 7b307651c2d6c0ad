/*
 * Wraps an already inflated item_timeline_test row: bind casts the given view to LinearLayout, and
 * the constructor finds the icon, the name and the four action views once for callers to reuse.
 */
package lib.app.core.databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/** View binding of layout item_timeline_test, the row of one test or folder (written by hand). */
class ItemTimelineTestBinding private constructor(val root: LinearLayout) {
    val ivIcon: ImageView = root.findViewById(R.id.ivIcon)
    val tvName: TextView = root.findViewById(R.id.tvName)
    val detailsView: View = root.findViewById(R.id.detailsView)
    val editView: View = root.findViewById(R.id.editView)
    val deleteView: View = root.findViewById(R.id.deleteView)
    val optionsView: View = root.findViewById(R.id.optionsView)

    companion object {
        // A view that is not a LinearLayout throws ClassCastException here.
        @JvmStatic
        fun bind(view: View) = ItemTimelineTestBinding(view as LinearLayout)
    }
}
