package app.base.core.ui.live.session.common.chat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import co.valmera.app.data.model.antmedia.Events;
import co.valmera.app.data.model.antmedia.JoinSession;
import co.valmera.app.data.model.antmedia.Messages;
import co.valmera.app.data.model.antmedia.RoomParticipants;
import co.valmera.app.ui.antmedia.events.LiveEvent;
import co.valmera.app.utils.RxBus;
import io.reactivex.Observable;
import app.base.core.ui.live.events.ChatMessageModel;
import app.base.core.ui.live.events.EndSessionEvent;
import app.base.core.ui.live.events.MicMutedTutorEvent;
import app.base.core.ui.live.events.PollCreatedEvent;
import app.base.core.ui.live.events.TutorVideoDisabledEvent;
import app.base.core.ui.live.events.TutorVideoEnabledEvent;
import co.valmera.app.data.model.antmedia.CreatedPollData;
import co.valmera.app.ui.antmedia.events.OnPollCreated;
import co.valmera.app.ui.antmedia.events.OnTutorAudioDisabled;
import co.valmera.app.ui.antmedia.events.OnTutorAudioEnabled;
import co.valmera.app.ui.antmedia.events.OnTutorEndedSession;
import co.valmera.app.ui.antmedia.events.OnTutorVideoDisabled;
import co.valmera.app.ui.antmedia.events.OnTutorVideoEnabled;
import co.valmera.app.ui.antmedia.ui.session.hms.HmsManager;
import com.google.gson.Gson;
import io.reactivex.subjects.PublishSubject;
import live.hms.video.sdk.models.HMSPeer;

/**
 * What the live session's panels share: the participants, the chat messages with their unread
 * count, the room's events, and the event bus on which the screen tells the panels what happened.
 */
public class ChatCountManager {
    public static final ChatCountManager instance = new ChatCountManager();

    public static ChatCountManager getInstance() {
        return instance;
    }

    /** The panels' event bus. */
    public final RxBus bus = new RxBus();
    private List<RoomParticipants> participants = new ArrayList<>();
    private final List<Messages> chatMessages = new ArrayList<>();
    private final List<Events> events = new ArrayList<>();
    private final MutableLiveData<Integer> chatCount = new MutableLiveData<>(0);
    private final AtomicBoolean chatDisabledFlag = new AtomicBoolean(false);
    private final StudentCount studentCount = new StudentCount();
    private boolean chatActive;
    private boolean sessionEnded;
    private boolean micMuted;
    private boolean videoMuted;
    private boolean handRaised;
    private boolean audioOn;

    /** The room's live events, as the session screen subscribes to them. */
    public static class StudentCount {
        private final PublishSubject<LiveEvent> summary = PublishSubject.create();

        /** The events posted here, and those the screen sends on the panels' bus, as live events. */
        public Observable<LiveEvent> getSummary() {
            return summary.mergeWith(instance.bus.toObservable().concatMap(StudentCount::toLiveEvent));
        }

        private static Observable<LiveEvent> toLiveEvent(Object event) {
            if (event instanceof MicMutedTutorEvent) return Observable.just(OnTutorAudioDisabled.INSTANCE);
            if (event instanceof ChatMessageModel) return Observable.just(OnTutorAudioEnabled.INSTANCE);
            if (event instanceof TutorVideoEnabledEvent) return Observable.just(OnTutorVideoEnabled.INSTANCE);
            if (event instanceof TutorVideoDisabledEvent) return Observable.just(OnTutorVideoDisabled.INSTANCE);
            if (event instanceof EndSessionEvent) return Observable.just(OnTutorEndedSession.INSTANCE);
            if (event instanceof PollCreatedEvent && ((PollCreatedEvent) event).getPoll() != null) {
                CreatedPollData poll = ((PollCreatedEvent) event).getPoll();
                return Observable.just(new OnPollCreated(String.valueOf(poll.getPollId()), new Gson().toJson(poll)));
            }
            return Observable.empty();
        }

        public void post(LiveEvent event) {
            summary.onNext(event);
        }
    }

    /** A new session starts with no participants, messages or events of an earlier one. */
    public void startSession() {
        participants = new ArrayList<>();
        chatMessages.clear();
        events.clear();
        chatActive = false;
        sessionEnded = false;
        chatDisabledFlag.set(false);
        clearUnreadCount();
    }

    public RxBus getEventBus() {
        return bus;
    }

    public StudentCount getStudentCount() {
        return studentCount;
    }

    /** A stream event of the room: [type] with its [code] for the stream [streamId]. */
    public void sendEvent(boolean isLocal, int code, String streamId) {
        events.add(new Events(streamId, streamId, "", code, isLocal, code, "", ""));
    }

    /** A peer that left (or joined again) leaves the participants: a new list, as callers may be going through the old one. */
    public void addEvent(Events event) {
        events.add(event);
        List<RoomParticipants> staying = new ArrayList<>();
        for (RoomParticipants participant : participants) {
            String peerId = participant.getConnectionID();
            if (peerId == null || !(peerId.equals(event.getConnectionID()) || peerId.equals(event.getUniqueID()))) staying.add(participant);
        }
        participants = staying;
        refreshParticipants();
    }

    public List<Events> getEvents() {
        return events;
    }

    public List<RoomParticipants> getParticipants() {
        return participants;
    }

    /** Adds a peer that joined the room to the participants. */
    public void addParticipant(JoinSession session, HMSPeer peer) {
        RoomParticipants participant = new RoomParticipants(session.getName(), session.getName(),
                android.R.drawable.sym_contact_card, false, false, 0, session.isTutor() ? 0 : 1,
                session.getCustomerUserID(), session.getPeerID(), false, peer, null);
        participant.setHmsUniqueID(session.getHmsUniqueID());
        participants.add(participant);
        refreshParticipants();
    }

    /** Tells the panels that the participant list changed. */
    public void refreshParticipants() {
        bus.send(participants);
    }

    public String getDisplayName() {
        return participants.isEmpty() ? "" : String.valueOf(participants.get(0).getDisplayName());
    }

    public List<Messages> getChatMessages() {
        return chatMessages;
    }

    /** A new message counts as unread unless the chat is open; the open chat panel redraws with it. */
    public void addMessage(Messages message) {
        chatMessages.add(message);
        bus.send(message);
        if (!chatActive) chatCount.setValue(chatCount.getValue() == null ? 1 : chatCount.getValue() + 1);
    }

    public LiveData<Integer> getChatCount() {
        return chatCount;
    }

    public void clearUnreadCount() {
        chatCount.setValue(0);
    }

    public void markChatOpened() {
        chatActive = true;
        clearUnreadCount();
    }

    public boolean isChatActive() {
        return chatActive;
    }

    public void leaveChatPortrait() {
        chatActive = false;
    }

    public void leaveChatLandscape() {
        chatActive = false;
    }

    public AtomicBoolean getChatDisabledFlag() {
        return chatDisabledFlag;
    }

    public void setSessionEnded(boolean ended) {
        sessionEnded = ended;
    }

    /** The tutor's mic is on or off (the handler passes the on state): the tutor's metadata tells the students. */
    public void setMicMuted(boolean micOn) {
        micMuted = !micOn;
        HmsManager.INSTANCE.setTutorStatus("micStatus", micOn ? "TUTOR_MIC_UNMUTED" : "TUTOR_MIC_MUTED");
    }

    /** The tutor's camera is on or off (the handler passes the on state): the tutor's metadata tells the students. */
    public void setVideoMuted(boolean videoOn) {
        videoMuted = !videoOn;
        HmsManager.INSTANCE.setTutorStatus("videoStatus", videoOn ? "TUTOR_VIDEO_ENABLED" : "TUTOR_VIDEO_DISABLED");
    }

    public void updateChatState(boolean isHandRaised, boolean audioOn) {
        this.handRaised = isHandRaised;
        this.audioOn = audioOn;
    }
}
