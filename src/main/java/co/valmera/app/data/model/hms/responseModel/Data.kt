/*
 * Holds the payload of a session-room response: join URL, room id, stream key, token, recording
 * info and per-session switches such as hand-raise, echo cancellation, zero lag and rejoin delay.
 * Gson maps each JSON key named in @SerializedName onto one property, and the var properties can
 * be changed after parsing.
 */
package co.valmera.app.data.model.hms.responseModel

import co.valmera.app.data.model.hms.MetaDataStateFromDB
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Data(
    @Expose
    @SerializedName("meetingUrl")
    val meetingUrl: String,
    @Expose
    @SerializedName("roomId")
    val roomId: String,
    @Expose
    @SerializedName("streamKey")
    val streamKey: String,
    @Expose
    @SerializedName("token")
    val token: String,
    @Expose
    @SerializedName("hasRecording")
    val hasRecording: RecordingModel,
    @Expose
    @SerializedName("allowHandraise")
    var allowHandraise: Boolean,
    @Expose
    @SerializedName("hlsUrl")
    var hlsUrl: String?,
    @Expose
    @SerializedName("rejoinDelay")
    var rejoinDelay: Int,
    @Expose
    @SerializedName("echoCancellation")
    var echoCancellation:Boolean,
    @Expose
    @SerializedName("screenMirroring")
    var screenMirroring:Boolean,
    @Expose
    @SerializedName("hideStudentCount")
    var hideStudentCount:Boolean,
    @Expose
    @SerializedName("zeroLag")
    var zeroLag:Boolean,
    @SerializedName("doubleStudentCount")
    val doubleStudentCount:Boolean,

    @Expose
    @SerializedName("entityType")
    var entityType:String,
    @SerializedName("hybridSession")
    var hybridSession: Boolean,
    @SerializedName("metadata")
    var metadata: MetaDataStateFromDB?

)
