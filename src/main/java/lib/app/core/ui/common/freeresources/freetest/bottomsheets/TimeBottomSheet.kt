/*
 * Inflates sheet_timeline_time and seeds the start and end pickers from the given texts, parsed
 * with DateUtils.FORMATTED_DATE_PATTERN. The end pickers show only while the end checkbox is
 * ticked. The Set button turns the pickers into epoch ms and reports the start and then the end to
 * the callbacks before dismissing.
 */
package lib.app.core.ui.common.freeresources.freetest.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import app.base.core.utils.DateUtils
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Picks a start and an optional end date and time, starting from the times shown on the screen
 * ([fromTime], [toTime]: DateUtils.getFormattedDate texts, or empty), and reports them to [callbacks].
 */
class TimeBottomSheet(
    private val callbacks: TimelineCallbacks,
    private val fromTime: String,
    private val toTime: String
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_timeline_time, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dpStart = view.findViewById<DatePicker>(R.id.dpStart)
        val tpStart = view.findViewById<TimePicker>(R.id.tpStart)
        val dpEnd = view.findViewById<DatePicker>(R.id.dpEnd)
        val tpEnd = view.findViewById<TimePicker>(R.id.tpEnd)
        val cbEndTime = view.findViewById<CheckBox>(R.id.cbEndTime)
        view.findViewById<TextView>(R.id.tvSheetStartTime).text = fromTime
        view.findViewById<TextView>(R.id.tvSheetEndTime).text = toTime
        // An empty or unparsable text leaves its pickers at the current date and time.
        show(fromTime, dpStart, tpStart)
        show(toTime, dpEnd, tpEnd)
        // The listener is registered before isChecked is assigned, so that assignment can apply
        // visibility. If the box already holds the assigned value, no change fires and the end
        // pickers keep the layout's visibility.
        cbEndTime.setOnCheckedChangeListener { _, checked ->
            dpEnd.visibility = if (checked) View.VISIBLE else View.GONE
            tpEnd.visibility = dpEnd.visibility
        }
        cbEndTime.isChecked = toTime.isNotEmpty()
        view.findViewById<View>(R.id.btnSetTime).setOnClickListener {
            val start = epoch(dpStart, tpStart)
            // The start is always reported; orEmpty turns a null formatted text into an empty one.
            callbacks.setStartTime(DateUtils.getFormattedDate(start).orEmpty(), start)
            if (cbEndTime.isChecked) {
                val end = epoch(dpEnd, tpEnd)
                callbacks.setEndTime(DateUtils.getFormattedDate(end).orEmpty(), end)
            } else {
                // Unticked means no end: an empty text and 0, which the timeline view model reads
                // as none because it keeps only values above 0.
                callbacks.setEndTime("", 0L)
            }
            dismiss()
        }
    }

    /** Sets the pickers to [time], when it is a time; else they stay at now. */
    private fun show(time: String, date: DatePicker, clock: TimePicker) {
        // The pattern is parsed in the default locale; any parse failure, including an empty text,
        // is caught and leaves the pickers unchanged.
        val parsed = runCatching { SimpleDateFormat(DateUtils.FORMATTED_DATE_PATTERN, Locale.getDefault()).parse(time) }.getOrNull()
            ?: return
        val calendar = Calendar.getInstance().apply { this.time = parsed }
        date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // These older TimePicker setters take the hour from 0 to 23 whatever the picker's display
        // mode.
        clock.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        clock.currentMinute = calendar.get(Calendar.MINUTE)
    }

    /**
     * Builds the epoch in the device's default time zone with seconds and milliseconds zeroed, so
     * two picks of the same minute always give the same value.
     */
    private fun epoch(date: DatePicker, clock: TimePicker) = Calendar.getInstance().apply {
        set(date.year, date.month, date.dayOfMonth, clock.currentHour, clock.currentMinute, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
