/*
 * Holds one live-session participant as the list shows it, together with its HMSPeer and the
 * student's metadata. Only the mute state, the student metadata and the hms unique id can change
 * after construction; every other field is fixed by the constructor.
 */
package co.valmera.app.data.model.antmedia;

import co.valmera.app.data.model.hms.HmsStudentMetaData;
import live.hms.video.sdk.models.HMSPeer;

/** One participant of the live session, as the participant list shows it. */
public class RoomParticipants {
    private String name;
    private String displayName;
    private int image;
    private boolean muted;
    private boolean videoMuted;
    private int state;
    private int role;
    private String uniqueID;
    private String connectionID;
    private boolean handRaised;
    private HMSPeer hmsPeer;
    private HmsStudentMetaData studentMetaData;
    private String hmsUniqueID;

    public RoomParticipants(String name, String displayName, int image, boolean muted, boolean videoMuted, int state,
                            int role, String uniqueID, String connectionID, boolean handRaised, HMSPeer hmsPeer,
                            HmsStudentMetaData studentMetaData) {
        this.name = name;
        this.displayName = displayName;
        this.image = image;
        this.muted = muted;
        this.videoMuted = videoMuted;
        this.state = state;
        this.role = role;
        this.uniqueID = uniqueID;
        this.connectionID = connectionID;
        this.handRaised = handRaised;
        this.hmsPeer = hmsPeer;
        this.studentMetaData = studentMetaData;
        // Starts equal to uniqueID; setHmsUniqueID can later replace it without touching uniqueID.
        this.hmsUniqueID = uniqueID;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public int getRole() { return role; }
    public String getUniqueID() { return uniqueID; }
    public String getConnectionID() { return connectionID; }
    public HMSPeer getHmsPeer() { return hmsPeer; }
    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public HmsStudentMetaData getStudentMetaData() { return studentMetaData; }
    public void setStudentMetaData(HmsStudentMetaData studentMetaData) { this.studentMetaData = studentMetaData; }
    public String getHmsUniqueID() { return hmsUniqueID; }
    public void setHmsUniqueID(String hmsUniqueID) { this.hmsUniqueID = hmsUniqueID; }
}
