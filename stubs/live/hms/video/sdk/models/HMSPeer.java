// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: a peer of the
// room. Written in Java so that both forms, peer.peerID and peer.getPeerID(), work from Kotlin.
package live.hms.video.sdk.models;

import live.hms.video.media.tracks.HMSAudioTrack;
import live.hms.video.media.tracks.HMSVideoTrack;

public abstract class HMSPeer {
    public abstract String getPeerID();
    public abstract String getName();
    /** The user id that the auth token was issued for. */
    public abstract String getCustomerUserID();
    public abstract HMSRole getHmsRole();
    public abstract String getMetadata();
    public abstract boolean isLocal();
    public abstract HMSAudioTrack getAudioTrack();
    public abstract HMSVideoTrack getVideoTrack();

    @Override
    public String toString() {
        return "HMSPeer(" + getName() + ", " + getHmsRole() + ", " + getPeerID() + ")";
    }
}
