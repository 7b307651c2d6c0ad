// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the peer that
// this device joined as. It holds the peer's state; other devices see it through HMSRemotePeer.
// Its setters are for the room service (HMSSDK): the app changes them through HMSSDK's calls.
package live.hms.video.sdk.models;

import live.hms.video.media.tracks.HMSLocalAudioTrack;
import live.hms.video.media.tracks.HMSLocalVideoTrack;

public class HMSLocalPeer extends HMSPeer {
    private final String peerID;
    private final String name;
    private final String customerUserID;
    private HMSRole hmsRole;
    private String metadata;
    private HMSLocalAudioTrack audioTrack;
    private HMSLocalVideoTrack videoTrack;

    public HMSLocalPeer(String peerID, String name, String customerUserID, HMSRole hmsRole, String metadata) {
        this.peerID = peerID;
        this.name = name;
        this.customerUserID = customerUserID;
        this.hmsRole = hmsRole;
        this.metadata = metadata;
    }

    @Override public String getPeerID() { return peerID; }
    @Override public String getName() { return name; }
    @Override public String getCustomerUserID() { return customerUserID; }
    @Override public HMSRole getHmsRole() { return hmsRole; }
    @Override public String getMetadata() { return metadata; }
    @Override public boolean isLocal() { return true; }
    @Override public HMSLocalAudioTrack getAudioTrack() { return audioTrack; }
    @Override public HMSLocalVideoTrack getVideoTrack() { return videoTrack; }

    public void setHmsRole(HMSRole hmsRole) { this.hmsRole = hmsRole; }
    public void setMetadata(String metadata) { this.metadata = metadata; }

    public void setTracks(HMSLocalAudioTrack audioTrack, HMSLocalVideoTrack videoTrack) {
        this.audioTrack = audioTrack;
        this.videoTrack = videoTrack;
    }
}
