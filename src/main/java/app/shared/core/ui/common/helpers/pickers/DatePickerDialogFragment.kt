/*
 * A date-picker dialog fragment configured through setters before it is shown. It opens on the set
 * date, optionally limited by a minimum date and titled. The picked year, month and day go to the
 * listener.
 */
package app.shared.core.ui.common.helpers.pickers

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import javax.inject.Inject

/** A date picker dialog: opens on the date set, not before the minimum, and hands the picked date to its listener. */
class DatePickerDialogFragment @Inject constructor() : DialogFragment() {
    private var title: String? = null
    /**
     * Today unless setDate changes it. Months are zero-based as in Calendar, so setDate(2030, 0,
     * 15) opens on 15 January.
     */
    private val date: Calendar = Calendar.getInstance()
    private var minDate: Long? = null
    /**
     * Receives the DatePicker's zero-based month, so January arrives as 0.
     */
    private var listener: ((year: Int, month: Int, day: Int) -> Unit)? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setDate(year: Int, month: Int, day: Int) {
        date.set(year, month, day)
    }

    fun setMinDate(minDate: Long) {
        this.minDate = minDate
    }

    fun setOnDateSetListener(listener: (year: Int, month: Int, day: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, year, month, day -> listener?.invoke(year, month, day) },
            date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).apply {
            // The minimum is epoch milliseconds and applies only if setMinDate was called.
            minDate?.let { datePicker.minDate = it }
            title?.let { setTitle(it) }
        }

    companion object {
        const val TAG = "DatePickerDialogFragment"
    }
}
