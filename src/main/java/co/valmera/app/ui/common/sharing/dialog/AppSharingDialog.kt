/*
 * Builds its layout in code: a text view with the sharing text and one Share button. Share logs
 * the optional analytics event, opens the system chooser for a plain-text send, tells the
 * HomeTabListener and closes the dialog, in that order.
 */
package co.valmera.app.ui.common.sharing.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.home.HomeTabListener

/** Asks the user to share the app: shows the backend's text and link, and Share sends them on. */
class AppSharingDialog private constructor(
    private val activity: Activity,
    private val data: AppSharingData,
    private val listener: HomeTabListener
) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null parts are dropped: a title with no link gives just the title, with no newline.
        val text = listOfNotNull(data.title, data.link).joinToString("\n")
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so the spacing varies with screen density.
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply { this.text = text })
            addView(Button(context).apply {
                setText(R.string.home_share)
                setOnClickListener {
                    // Logged only when an event name exists; missing event data is sent as an
                    // empty map.
                    data.analyticsEventData?.eventName?.let { AnalyticsTracker.logEvent(it, data.analyticsEventData?.data ?: HashMap(), activity) }
                    // The shared text is the same string the dialog shows. A null chooser title
                    // leaves the system's default.
                    activity.startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
                    listener.onHomeTabEvent()
                    dismiss()
                }
            })
        })
    }

    companion object {
        /**
         * The constructor is private, so this is the way to build the dialog.
         */
        fun newInstance(activity: Activity, data: AppSharingData, listener: HomeTabListener) = AppSharingDialog(activity, data, listener)
    }
}
