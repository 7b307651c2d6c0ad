package co.valmera.app.utils.events

/** A live class ended; sent on the application's event bus. */
class LiveClassEndedEvent(val endedByTutor: Boolean?)
