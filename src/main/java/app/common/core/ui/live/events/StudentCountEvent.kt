package app.common.core.ui.live.events

/** How many students are in the session now. */
class StudentCountEvent(val type: Int, val count: Int)
