package lib.app.core.ui.common.freeresources.freetest.bottomsheets

/** What the timeline sheets report back to their screen. */
interface TimelineCallbacks {
    /** The chosen start, as shown and as epoch ms. */
    fun setStartTime(startTime: String, startTimeEpoch: Long)

    /** The chosen end, as shown and as epoch ms; an empty text and 0 when the test has no end. */
    fun setEndTime(endTime: String, endTimeEpoch: Long)

    /** The chosen attempts as shown: a number or "Unlimited". */
    fun setAttempts(attemptsText: String)
}
