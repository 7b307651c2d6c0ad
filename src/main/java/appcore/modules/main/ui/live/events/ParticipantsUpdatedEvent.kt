/*
 * A marker event that carries no fields, so only its type tells a receiver anything.
 */
package appcore.modules.main.ui.live.events

class ParticipantsUpdatedEvent
