package e.a.a.x.t0

/** A live class ended; sent on the application's event bus. */
class LiveClassEndedEvent(val endedByTutor: Boolean?)
