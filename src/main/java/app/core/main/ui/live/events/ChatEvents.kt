/*
 * Three event classes without fields, told apart only by type.
 */
package app.core.main.ui.live.events

class ChatEnabledEvent
class ChatDisabledEvent
class PlaybackStartedEvent
