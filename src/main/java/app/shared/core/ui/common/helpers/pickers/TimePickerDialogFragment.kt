package app.shared.core.ui.common.helpers.pickers

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** A time picker dialog: opens on the time set and hands the picked hour and minute to its listener. */
class TimePickerDialogFragment : DialogFragment() {
    private var hour = 0
    private var minute = 0
    private var is24HourView = false
    private var listener: ((hour: Int, minute: Int) -> Unit)? = null

    fun setTime(hour: Int, minute: Int, is24HourView: Boolean) {
        this.hour = hour
        this.minute = minute
        this.is24HourView = is24HourView
    }

    fun setOnTimeSetListener(listener: (hour: Int, minute: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(requireContext(), { _, h, m -> listener?.invoke(h, m) }, hour, minute, is24HourView)

    companion object {
        const val TAG = "TimePickerDialogFragment"
    }
}
