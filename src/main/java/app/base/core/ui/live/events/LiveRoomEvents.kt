package app.base.core.ui.live.events

import co.valmera.app.data.model.antmedia.CreatedPollData

// Events that the live-session screen sends on the room's event bus for the chat and poll panels.
class ChatMessageModel
class MicMutedTutorEvent
class TutorVideoEnabledEvent
class TutorVideoDisabledEvent
class EndSessionEvent
class PollCreatedEvent(val poll: CreatedPollData?)
