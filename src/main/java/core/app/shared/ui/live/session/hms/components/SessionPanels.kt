/*
 * Three PanelFragment subclasses for the live session, each building its views in code rather than
 * from a layout. The participants and polls panels read shared state from the activity-scoped
 * LiveSessionViewModel and from the ChatCountManager and HmsManager singletons. Each redraw
 * removes every row and rebuilds the list from that shared state. The participants panel redraws
 * on peer data changes and on list events from the event bus, and releases the bus subscription in
 * onDestroyView. The polls panel redraws when setPollLoading(false) is called while its view
 * exists.
 */
package core.app.shared.ui.live.session.hms.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.common.views.dialogs.PanelFragment
import app.base.core.ui.live.session.common.chat.ChatCountManager
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.antmedia.ui.session.hms.HmsManager
import co.valmera.app.utils.AppLogger
import com.google.gson.Gson
import io.reactivex.disposables.Disposable
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSMessage

/**
 * The live session's participants panel: the students in the room with their mic state, redrawn as they join, leave
 * or change; a raised hand gets Accept (the student is moved to the speaking role) and Reject (told in the room).
 */
class ParticipantsViewModel : PanelFragment("Participants") {
    private var handRaiseAccepted = false
    /**
     * This is the panel's root, which draw() rebuilds. It is null until onCreateView, and until
     * then draw() returns without doing anything.
     */
    private var list: LinearLayout? = null
    /**
     * The event-bus subscription. It is disposed in onDestroyView so that bus events stop
     * redrawing a view that no longer exists.
     */
    private var updates: Disposable? = null

    fun setHandRaiseAccepted(accepted: Boolean) {
        handRaiseAccepted = accepted
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        // The ViewModel is scoped to the activity, so this panel shares it with the session
        // screen. The peer data value itself is ignored: any change only triggers a full redraw
        // from ChatCountManager's participants. Observing through viewLifecycleOwner stops the
        // observer when the view is destroyed.
        ViewModelProvider(requireActivity()).get(LiveSessionViewModel::class.java).getPeerData().observe(viewLifecycleOwner) { draw() }
        // Only events that are Lists pass the filter; every other event type on the bus is
        // dropped.
        updates = ChatCountManager.getInstance().eventBus.toObservable().filter { it is List<*> }.subscribe { draw() }
        // Draws immediately so the panel is filled even before either source emits.
        draw()
        return list!!
    }

    override fun onDestroyView() {
        updates?.dispose()
        super.onDestroyView()
    }

    private fun draw() {
        val list = list ?: return
        // Everything is rebuilt on each call, so repeated events never duplicate rows; the cost
        // grows with the participant count.
        list.removeAllViews()
        list.addView(TextView(list.context).apply { text = "Participants" })
        for (participant in ChatCountManager.getInstance().participants) {
            // For example, a participant named P1 with isMuted true is shown as "P1 (mic off)".
            list.addView(TextView(list.context).apply { text = "${participant.name} (mic ${if (participant.isMuted) "off" else "on"})" })
            // A participant with no HMS peer, no pending request, or no SDK available gets only
            // the name line, and the loop moves on to the next participant.
            val peer = participant.hmsPeer ?: continue
            // Buttons appear only while the status equals the enum name HR_REQ; null metadata also
            // skips them.
            if (participant.studentMetaData?.handraiseStatus != HandRaiseState.HR_REQ.name) continue
            val sdk = HmsManager.getHmsSdk() ?: continue
            list.addView(Button(list.context).apply {
                text = "Accept"
                setOnClickListener {
                    handRaiseAccepted = true
                    // Requires a role named studenthandraise among the SDK's roles, because
                    // first() throws when none matches.
                    sdk.changeRoleOfPeer(peer, sdk.getRoles().first { it.name == "studenthandraise" }, true, Logged)
                }
            })
            list.addView(Button(list.context).apply {
                text = "Reject"
                setOnClickListener {
                    // The rejection goes to the whole room as a broadcast of type HR_REQ_REJ. Its
                    // JSON body names the student by uniqueID and name.
                    sdk.sendBroadcastMessage(Gson().toJson(HandRaiseMessage(participant.uniqueID, participant.name)), "HR_REQ_REJ", Logged)
                }
            })
        }
    }

    /**
     * One shared listener serves both the role change and the broadcast. Successes are ignored and
     * errors are only logged under the ParticipantsPanel tag, so the user sees nothing when a call
     * fails.
     */
    private object Logged : HMSActionResultListener, HMSMessageResultListener {
        override fun onSuccess() {}
        override fun onSuccess(hmsMessage: HMSMessage) {}
        override fun onError(error: HMSException) = AppLogger.e("ParticipantsPanel", "${error.message}")
    }
}

/**
 * The live session's polls panel: the running poll's options A., B., ... (with the tutor's results); a tap answers.
 * The tutor's starts a poll of the options typed, one minute long.
 */
class PollViewModel : PanelFragment("Polls") {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = ViewModelProvider(requireActivity()).get(LiveSessionViewModel::class.java)
        // The role is read each time the view is created. With no SDK, no local peer or any other
        // role name, the answer panel below is built instead.
        if (HmsManager.getHmsSdk()?.localPeer?.hmsRole?.name == "tutor") return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            val options = EditText(context).apply { hint = "Options, separated by commas" }
            addView(TextView(context).apply { text = "Polls" })
            addView(options)
            addView(Button(context).apply {
                text = "Start poll"
                setOnClickListener {
                    // For example, "A, ,B" becomes [A, B] because parts are trimmed and empty ones
                    // dropped. An empty field yields a poll with no options.
                    val texts = options.text.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    // The poll id is the current epoch ms as text, 60 is passed as the third
                    // value, and each option's id is its 0-based position as text.
                    HmsManager.startPoll(CreatedPollData(System.currentTimeMillis().toString(), viewModel.getLiveClassId(), 60,
                        texts.mapIndexed { i, option -> OptionData(i.toString(), option) }))
                }
            })
        }
        // Stores the root in panel before calling draw so that the first draw can fill it.
        return LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }.also { panel = it; draw() }
    }

    override fun onDestroyView() {
        // Cleared so that a later setPollLoading(false) draws nothing while the view is gone.
        panel = null
        super.onDestroyView()
    }

    /** The running poll's options, with the results that have arrived. */
    private fun draw() {
        val panel = panel ?: return
        panel.removeAllViews()
        panel.addView(TextView(panel.context).apply { text = "Polls" })
        // With no poll, or a poll whose option list is null, only the heading is shown.
        ViewModelProvider(requireActivity()).get(LiveSessionViewModel::class.java).getCreatedPoll()?.optionList?.forEachIndexed { i, option ->
            panel.addView(TextView(panel.context).apply {
                // 'A' + i gives the letter, so index 2 shows as C. The percent appears only when
                // the option's name is non-empty, with toInt dropping any fraction. The tick
                // appears only when selection is above 0.
                text = "${'A' + i}. ${option.text}" + (if (option.name.isNotEmpty()) " ${option.percent.toInt()}%" else "") + (if (option.selection > 0) " ✓" else "")
                // The tap reaches the activity only when the host is a LiveSessionActivity; under
                // any other host it does nothing.
                setOnClickListener { (activity as? LiveSessionActivity)?.handlePollOptionSelected(option) }
            })
        }
    }

    private var panel: LinearLayout? = null
    private var started = false
    private var loading = false

    fun setPollStarted(started: Boolean) {
        this.started = started
    }

    /** Once the results are in, the open panel shows them. */
    fun setPollLoading(loading: Boolean) {
        this.loading = loading
        // Only a change to not-loading redraws; setting loading to true leaves the panel as it is.
        if (!loading) draw()
    }
}

/** The live session's course panel. */
class StatsReporter : PanelFragment("Course")
