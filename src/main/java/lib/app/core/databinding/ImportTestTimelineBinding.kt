/*
 * Inflates import_test_timeline with no parent, then the constructor looks up each child once and
 * keeps it in a field. The embedded test row is wrapped through ItemTimelineTestBinding.bind, so
 * callers reach the row's views through itemTest.
 */
package lib.app.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of layout import_test_timeline (written by hand: no binding generator here). */
class ImportTestTimelineBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    /**
     * The view with id itemTest must be a LinearLayout, because bind casts it.
     */
    val itemTest: ItemTimelineTestBinding = ItemTimelineTestBinding.bind(root.findViewById(R.id.itemTest))
    val llTime: LinearLayout = root.findViewById(R.id.llTime)
    val tvStartTime: TextView = root.findViewById(R.id.tvStartTime)
    val tvEndTimeLabel: TextView = root.findViewById(R.id.tvEndTimeLabel)
    val tvEndTime: TextView = root.findViewById(R.id.tvEndTime)
    val llNonCmsOptions: LinearLayout = root.findViewById(R.id.llNonCmsOptions)
    val llAttempts: LinearLayout = root.findViewById(R.id.llAttempts)
    val tvAttempts: TextView = root.findViewById(R.id.tvAttempts)
    /**
     * btnDone is typed as View, so any widget class in the layout fits.
     */
    val btnDone: View = root.findViewById(R.id.btnDone)

    companion object {
        // @JvmStatic lets Java call inflate on the class. Because the parent is null, the root's
        // layout_ attributes take effect only once it is added to a parent.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ImportTestTimelineBinding(inflater.inflate(R.layout.import_test_timeline, null, false) as LinearLayout)
    }
}
