// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: another
// device's peer as this device sees it. It reads the state of that device's HMSLocalPeer.
package live.hms.video.sdk.models;

import live.hms.video.media.tracks.HMSRemoteAudioTrack;
import live.hms.video.media.tracks.HMSRemoteVideoTrack;

public class HMSRemotePeer extends HMSPeer {
    private final HMSLocalPeer source;
    private final HMSRemoteAudioTrack audioTrack;
    private final HMSRemoteVideoTrack videoTrack;

    public HMSRemotePeer(HMSLocalPeer source) {
        this.source = source;
        audioTrack = source.getAudioTrack() == null ? null : new HMSRemoteAudioTrack(source.getAudioTrack());
        videoTrack = source.getVideoTrack() == null ? null : new HMSRemoteVideoTrack(source.getVideoTrack());
    }

    @Override public String getPeerID() { return source.getPeerID(); }
    @Override public String getName() { return source.getName(); }
    @Override public String getCustomerUserID() { return source.getCustomerUserID(); }
    @Override public HMSRole getHmsRole() { return source.getHmsRole(); }
    @Override public String getMetadata() { return source.getMetadata(); }
    @Override public boolean isLocal() { return false; }
    @Override public HMSRemoteAudioTrack getAudioTrack() { return audioTrack; }
    @Override public HMSRemoteVideoTrack getVideoTrack() { return videoTrack; }
}
