// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the client of
// the video service. It joins the room named by the auth token (see HMSRoomService), and sends and
// receives peers, tracks, messages, metadata, roles and the HLS state through the in-process rooms.
// Every callback reaches the listener on the main thread, as the real SDK delivers them.
// Written in Java so that both forms, sdk.localPeer and sdk.getLocalPeer(), work from Kotlin.
package live.hms.video.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kotlin.Unit;
import live.hms.video.connection.stats.HMSStatsObserver;
import live.hms.video.error.HMSException;
import live.hms.video.media.settings.HMSTrackSettings;
import live.hms.video.media.tracks.HMSAudioTrack;
import live.hms.video.media.tracks.HMSLocalAudioTrack;
import live.hms.video.media.tracks.HMSLocalVideoTrack;
import live.hms.video.media.tracks.HMSTrack;
import live.hms.video.sdk.models.HMSConfig;
import live.hms.video.sdk.models.HMSHLSConfig;
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant;
import live.hms.video.sdk.models.HMSHLSStreamingState;
import live.hms.video.sdk.models.HMSHLSVariant;
import live.hms.video.sdk.models.HMSLocalPeer;
import live.hms.video.sdk.models.HMSMessage;
import live.hms.video.sdk.models.HMSPeer;
import live.hms.video.sdk.models.HMSRemotePeer;
import live.hms.video.sdk.models.HMSRemovedFromRoom;
import live.hms.video.sdk.models.HMSRole;
import live.hms.video.sdk.models.HMSRoleChangeRequest;
import live.hms.video.sdk.models.HMSRoom;
import live.hms.video.sdk.models.enums.HMSPeerUpdate;
import live.hms.video.sdk.models.enums.HMSRoomUpdate;
import live.hms.video.sdk.models.enums.HMSTrackUpdate;

public class HMSSDK {
    private static final Object lock = HMSRoomService.INSTANCE;
    private final Context context;
    private final HMSTrackSettings trackSettings;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<HMSLocalPeer, HMSRemotePeer> remotes = new HashMap<>();
    private HMSUpdateListener listener;
    private HMSRoomService.Room joined;
    private HMSRoom room;
    private HMSLocalPeer localPeer;
    private HMSStatsObserver statsObserver;

    private HMSSDK(Context context, HMSTrackSettings trackSettings) {
        this.context = context.getApplicationContext();
        this.trackSettings = trackSettings;
    }

    public static class Builder {
        private final Context context;
        private HMSTrackSettings trackSettings = new HMSTrackSettings.Builder().build();

        public Builder(Context context) { this.context = context; }

        public Builder setTrackSettings(HMSTrackSettings trackSettings) {
            this.trackSettings = trackSettings;
            return this;
        }

        public HMSSDK build() { return new HMSSDK(context, trackSettings); }
    }

    /** Joins the room that config's auth token names, with the token's role and user id. */
    public void join(HMSConfig config, HMSUpdateListener listener) {
        this.listener = listener;
        HMSRoomService.Claims claims = HMSRoomService.INSTANCE.claims(config.getAuthtoken());
        if (claims == null) {
            deliver(l -> l.onError(error(401, "INVALID_TOKEN", "The auth token is not valid")));
            return;
        }
        if (joined != null) leave(null);
        List<HMSSDK> others;
        synchronized (lock) {
            HMSRoomService.Room r = HMSRoomService.INSTANCE.room(claims.getRoomId());
            if (r.getLocked()) {
                deliver(l -> l.onError(error(403, "ROOM_LOCKED", "The room was ended and locked")));
                return;
            }
            localPeer = new HMSLocalPeer(UUID.randomUUID().toString(), config.getUserName(), claims.getUserId(),
                    new HMSRole(claims.getRole()), config.getMetadata());
            localPeer.setTracks(
                    new HMSLocalAudioTrack(UUID.randomUUID().toString(), trackSettings.getAudioSettings(), this::muteChanged),
                    new HMSLocalVideoTrack(UUID.randomUUID().toString(), trackSettings.getVideoSettings(), this::muteChanged,
                            done -> {
                                if (done != null) main.post(done::onSuccess);
                                return Unit.INSTANCE;
                            }));
            joined = r;
            room = new HMSRoom(r.getId(), r.getId(), this::getPeers, r::getHls);
            others = new ArrayList<>(r.getMembers());
            r.getMembers().add(this);
        }
        HMSRoom joinedRoom = room;
        deliver(l -> l.onJoin(joinedRoom));
        for (HMSSDK other : others) deliverPeer(HMSPeerUpdate.PEER_JOINED, other.localPeer);
        deliverTracks(HMSTrackUpdate.TRACK_ADDED, localPeer);
        for (HMSSDK other : others) deliverTracks(HMSTrackUpdate.TRACK_ADDED, other.localPeer);
        for (HMSSDK other : others) {
            other.deliverPeer(HMSPeerUpdate.PEER_JOINED, localPeer);
            other.deliverTracks(HMSTrackUpdate.TRACK_ADDED, localPeer);
        }
    }

    public void leave() { leave(null); }

    public void leave(HMSActionResultListener listener) {
        HMSLocalPeer left = localPeer;
        List<HMSSDK> others;
        synchronized (lock) { others = detach(); }
        for (HMSSDK other : others) {
            other.deliverTracks(HMSTrackUpdate.TRACK_REMOVED, left);
            other.deliverPeer(HMSPeerUpdate.PEER_LEFT, left);
            other.remotes.remove(left);
        }
        if (listener != null) main.post(listener::onSuccess);
    }

    /** Removes everyone from the room; [lock] keeps it closed to later joins. */
    public void endRoom(String reason, boolean lock, HMSActionResultListener listener) {
        if (notJoined(listener::onError)) return;
        HMSLocalPeer ender = localPeer;
        List<HMSSDK> others;
        synchronized (HMSSDK.lock) {
            HMSRoomService.Room r = joined;
            others = detach();
            for (HMSSDK other : others) other.detach();
            r.setLocked(lock);
            r.setHls(null);
        }
        for (HMSSDK other : others) {
            HMSRemovedFromRoom notice = new HMSRemovedFromRoom(reason, new HMSRemotePeer(ender), true);
            other.deliver(l -> l.onRemovedFromRoom(notice));
        }
        main.post(listener::onSuccess);
    }

    /** The connection to the service drops and comes back: the listener hears onReconnecting, then onReconnected; the room stays joined. */
    public void reconnect() {
        HMSException lost = error(1003, "WEBSOCKET_CONNECTION_LOST", "The network connection was lost");
        deliver(l -> l.onReconnecting(lost));
        deliver(HMSUpdateListener::onReconnected);
    }

    public HMSLocalPeer getLocalPeer() { return localPeer; }

    public HMSRoom getRoom() { return room; }

    /** The peers of the joined room, this device's own first. */
    public List<HMSPeer> getPeers() {
        List<HMSPeer> peers = new ArrayList<>();
        for (HMSSDK member : members()) peers.add(viewOf(member.localPeer));
        if (localPeer != null) peers.remove(localPeer);
        if (localPeer != null) peers.add(0, localPeer);
        return peers;
    }

    /**
     * The 100ms SDK takes the roles from the role policy its service sends on joining. This stub
     * always rebuilds the list from the fixed HMSRoomService.templateRoles, so it is the same
     * before joining and after leaving.
     */
    public List<HMSRole> getRoles() {
        List<HMSRole> roles = new ArrayList<>();
        for (String name : HMSRoomService.INSTANCE.getTemplateRoles()) roles.add(new HMSRole(name));
        return roles;
    }

    public void sendBroadcastMessage(String message, String type, HMSMessageResultListener listener) {
        if (notJoined(listener::onError)) return;
        for (HMSSDK member : members()) if (member != this) member.receive(message, type, localPeer);
        HMSMessage sent = new HMSMessage(message, type, localPeer, new Date());
        main.post(() -> listener.onSuccess(sent));
    }

    public void sendDirectMessage(String message, String type, HMSPeer peer, HMSMessageResultListener listener) {
        if (notJoined(listener::onError)) return;
        HMSSDK to = member(peer);
        if (to == null) {
            main.post(() -> listener.onError(error(404, "PEER_NOT_FOUND", "The peer is not in the room")));
            return;
        }
        to.receive(message, type, localPeer);
        HMSMessage sent = new HMSMessage(message, type, localPeer, new Date());
        main.post(() -> listener.onSuccess(sent));
    }

    /** Sets the local peer's metadata; every peer of the room hears of it. */
    public void changeMetadata(String metadata, HMSActionResultListener listener) {
        if (notJoined(listener::onError)) return;
        localPeer.setMetadata(metadata);
        for (HMSSDK member : members()) member.deliverPeer(HMSPeerUpdate.METADATA_CHANGED, localPeer);
        main.post(listener::onSuccess);
    }

    /** With force the role changes at once; otherwise the peer is asked (onRoleChangeRequest). */
    public void changeRoleOfPeer(HMSPeer peer, HMSRole toRole, boolean force, HMSActionResultListener listener) {
        if (notJoined(listener::onError)) return;
        HMSSDK target = member(peer);
        if (target == null) {
            main.post(() -> listener.onError(error(404, "PEER_NOT_FOUND", "The peer is not in the room")));
            return;
        }
        if (force) {
            target.localPeer.setHmsRole(toRole);
            for (HMSSDK member : members()) member.deliverPeer(HMSPeerUpdate.ROLE_CHANGED, target.localPeer);
        } else {
            HMSRoleChangeRequest request = new HMSRoleChangeRequest(target.viewOf(localPeer), toRole);
            target.deliver(l -> l.onRoleChangeRequest(request));
        }
        main.post(listener::onSuccess);
    }

    /** Starts the room's HLS broadcast: one stream a meeting URL; every peer hears of it. */
    public void startHLSStreaming(HMSHLSConfig config, HMSActionResultListener listener) {
        if (notJoined(listener::onError)) return;
        List<HMSHLSMeetingURLVariant> meetings = config == null ? null : config.getMeetingURLVariants();
        if (meetings == null || meetings.isEmpty()) meetings = Collections.singletonList(new HMSHLSMeetingURLVariant(null, ""));
        List<HMSHLSVariant> variants = new ArrayList<>();
        for (HMSHLSMeetingURLVariant meeting : meetings) {
            variants.add(new HMSHLSVariant(streamUrl(joined.getId(), variants.size()), meeting.getMeetingUrl(), new Date()));
        }
        // The broadcast counts as running at once, and every member's room update is posted ahead
        // of onSuccess. The 100ms service reports the running state only once the stream has
        // actually started.
        setHls(new HMSHLSStreamingState(true, variants));
        main.post(listener::onSuccess);
    }

    public void stopHLSStreaming(HMSHLSConfig config, HMSActionResultListener listener) {
        if (notJoined(listener::onError)) return;
        setHls(new HMSHLSStreamingState(false, Collections.emptyList()));
        main.post(listener::onSuccess);
    }

    /**
     * The observer is only stored, and nothing in this stub reads statsObserver. The 100ms SDK
     * calls it with local, remote and RTC statistics while the peer is in a room.
     */
    public void addRtcStatsObserver(HMSStatsObserver observer) { statsObserver = observer; }

    public void removeRtcStatsObserver() { statsObserver = null; }

    // ---- the room service's side

    private void setHls(HMSHLSStreamingState state) {
        joined.setHls(state);
        for (HMSSDK member : members()) {
            HMSRoom memberRoom = member.room;
            member.deliver(l -> l.onRoomUpdate(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED, memberRoom));
        }
    }

    /** The address of a running broadcast's stream, under the app's one backend address. */
    private String streamUrl(String roomId, int variant) {
        int id = context.getResources().getIdentifier("backend_base_url", "string", context.getPackageName());
        return (id == 0 ? "/" : context.getString(id)) + "hls/" + roomId + "/" + variant + "/index.m3u8";
    }

    private Unit muteChanged(HMSTrack track) {
        HMSTrackUpdate type = track.isMute() ? HMSTrackUpdate.TRACK_MUTED : HMSTrackUpdate.TRACK_UNMUTED;
        HMSLocalPeer owner = localPeer;
        if (owner == null) return Unit.INSTANCE;
        for (HMSSDK member : members()) {
            HMSPeer view = member.viewOf(owner);
            HMSTrack seen = track instanceof HMSAudioTrack ? view.getAudioTrack() : view.getVideoTrack();
            member.deliver(l -> l.onTrackUpdate(type, seen, view));
        }
        return Unit.INSTANCE;
    }

    private void receive(String message, String type, HMSLocalPeer from) {
        HMSMessage received = new HMSMessage(message, type, viewOf(from), new Date());
        deliver(l -> l.onMessageReceived(received));
    }

    private void deliverPeer(HMSPeerUpdate type, HMSLocalPeer peer) {
        HMSPeer view = viewOf(peer);
        deliver(l -> l.onPeerUpdate(type, view));
    }

    private void deliverTracks(HMSTrackUpdate type, HMSLocalPeer peer) {
        HMSPeer view = viewOf(peer);
        deliver(l -> l.onTrackUpdate(type, view.getAudioTrack(), view));
        deliver(l -> l.onTrackUpdate(type, view.getVideoTrack(), view));
    }

    /** Posts [call] to this device's listener on the main thread. */
    private void deliver(Consumer<HMSUpdateListener> call) {
        HMSUpdateListener target = listener;
        if (target != null) main.post(() -> call.accept(target));
    }

    private HMSPeer viewOf(HMSLocalPeer peer) {
        if (peer == localPeer) return peer;
        synchronized (lock) {
            return remotes.computeIfAbsent(peer, HMSRemotePeer::new);
        }
    }

    private HMSSDK member(HMSPeer peer) {
        for (HMSSDK member : members()) if (member.localPeer.getPeerID().equals(peer.getPeerID())) return member;
        return null;
    }

    private List<HMSSDK> members() {
        synchronized (lock) {
            return joined == null ? new ArrayList<>() : new ArrayList<>(joined.getMembers());
        }
    }

    /** Takes this device out of its room; returns the members left there. */
    private List<HMSSDK> detach() {
        List<HMSSDK> others = new ArrayList<>();
        if (joined != null) {
            joined.getMembers().remove(this);
            others.addAll(joined.getMembers());
        }
        joined = null;
        room = null;
        localPeer = null;
        remotes.clear();
        return others;
    }

    private boolean notJoined(Consumer<HMSException> onError) {
        if (joined != null) return false;
        main.post(() -> onError.accept(error(400, "NOT_JOINED", "Not joined to a room")));
        return true;
    }

    private static HMSException error(int code, String name, String message) {
        return new HMSException(code, name, message, message, "");
    }
}
