/*
 * An event holding one nullable flag, endedByTutor.
 */
package app.core.shared.utils.events

class SessionEndedEvent(val endedByTutor: Boolean?)
