package core.app.shared.ui.live.session.hms.components

import co.valmera.app.ui.common.views.dialogs.PanelFragment

/** The live session's participants panel. */
class ParticipantsViewModel : PanelFragment("Participants") {
    private var handRaiseAccepted = false

    fun setHandRaiseAccepted(accepted: Boolean) {
        handRaiseAccepted = accepted
    }
}

/** The live session's polls panel. */
class PollViewModel : PanelFragment("Polls") {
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
