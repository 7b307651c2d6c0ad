package co.valmera.app.ui.antmedia.events

/** What happens in a live class, as the room's event stream delivers it to the screen. */
sealed class LiveEvent

class OnClassStarted(val streamId: String, val baseUrl: String) : LiveEvent()
object OnStartSession : LiveEvent()
object OnTutorVideoEnabled : LiveEvent()
object OnTutorVideoDisabled : LiveEvent()
object OnTutorAudioEnabled : LiveEvent()
object OnTutorAudioDisabled : LiveEvent()
object OnTutorDisconnected : LiveEvent()
object OnTutorEndedSession : LiveEvent()
class OnTimerTick(val time: Long) : LiveEvent()
class OnPollCreated(val pollId: String, val pollJson: String) : LiveEvent()
class OnPollEndedWithResult(val resultJson: String) : LiveEvent()
