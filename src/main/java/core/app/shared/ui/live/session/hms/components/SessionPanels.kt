package core.app.shared.ui.live.session.hms.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.common.views.dialogs.PanelFragment

/** The live session's participants panel. */
class ParticipantsViewModel : PanelFragment("Participants") {
    private var handRaiseAccepted = false

    fun setHandRaiseAccepted(accepted: Boolean) {
        handRaiseAccepted = accepted
    }
}

/** The live session's polls panel: the running poll's options A., B., ... (with the tutor's results); a tap answers. */
class PollViewModel : PanelFragment("Polls") {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val poll = ViewModelProvider(requireActivity()).get(LiveSessionViewModel::class.java).getCreatedPoll()
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Polls" })
            poll?.optionList?.forEachIndexed { i, option ->
                addView(TextView(context).apply {
                    text = "${'A' + i}. ${option.text}" + (if (option.name.isNotEmpty()) " ${option.percent.toInt()}%" else "") + (if (option.selection > 0) " ✓" else "")
                    setOnClickListener { (activity as? LiveSessionActivity)?.handlePollOptionSelected(option) }
                })
            }
        }
    }

    private var started = false
    private var loading = false

    fun setPollStarted(started: Boolean) {
        this.started = started
    }

    fun setPollLoading(loading: Boolean) {
        this.loading = loading
    }
}

/** The live session's course panel. */
class StatsReporter : PanelFragment("Course")
