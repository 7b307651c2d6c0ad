/*
 * Inflates sheet_timeline_count, then fills its radio group in code with eleven buttons. Checking
 * a button passes that button's label to the callbacks and closes the sheet.
 */
package lib.app.core.ui.common.freeresources.freetest.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Lists the attempt counts (Unlimited, 1 to 10) with [attempts] checked, and reports the one tapped to [callbacks]. */
class CountBottomSheet(
    private val callbacks: TimelineCallbacks,
    private val attempts: Int?
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_timeline_count, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val group = view.findViewById<RadioGroup>(R.id.rgAttempts)
        (listOf(-1) + (1..10)).forEach { count ->
            group.addView(RadioButton(requireContext()).apply {
                // Fresh ids are needed because RadioGroup tracks the checked button by id, and the
                // listener finds the tapped button by that id.
                id = View.generateViewId()
                // -1 labels Unlimited, so attempts of -1 checks Unlimited, 3 checks "3", and null
                // checks none.
                text = if (count == -1) getString(R.string.unlimited) else "$count"
                isChecked = count == attempts
            })
        }
        // The listener is set after the buttons are added, so the initial check is never reported.
        // The text passed on is the label, either a number or the Unlimited string.
        group.setOnCheckedChangeListener { _, checkedId ->
            callbacks.setAttempts(view.findViewById<RadioButton>(checkedId).text.toString())
            dismiss()
        }
    }
}
