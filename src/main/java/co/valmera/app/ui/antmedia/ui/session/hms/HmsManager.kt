package co.valmera.app.ui.antmedia.ui.session.hms

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.utils.AppLogger
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSMessage

/**
 * The one 100ms SDK instance of the live session, and the room state the session keeps beside it:
 * the local mic and camera, the chat switch and the room's metadata.
 */
object HmsManager {
    private const val TAG = "HmsManager"
    private var hmsSdk: HMSSDK? = null
    private var hmsSession = false
    private var chatDisabled = false
    private var handRaiseEnabled = true
    private var metaFlag = false
    private var metaData: HMSMetaDataValues? = null
    private var poll: CreatedPollData? = null
    private val pollAnswers = LinkedHashMap<String, String>()
    var isMicMuted = false
    var isVideoMuted = false

    fun getHmsSdk(): HMSSDK? = hmsSdk

    fun setHmsSdk(sdk: HMSSDK) {
        hmsSdk = sdk
    }

    fun setHmsSession(isHms: Boolean) {
        hmsSession = isHms
    }

    fun isChatDisabled() = chatDisabled

    /** Remembers the room state a tutor joins with, so a rejoin restores it. */
    fun saveRoomState(isMuted: Boolean, isVideoMuted: Boolean, chatDisabled: Boolean, handRaiseEnabled: Boolean, metaFlag: Boolean) {
        isMicMuted = isMuted
        this.isVideoMuted = isVideoMuted
        this.chatDisabled = chatDisabled
        this.handRaiseEnabled = handRaiseEnabled
        this.metaFlag = metaFlag
    }

    fun setMicEnabled(enabled: Boolean) {
        isMicMuted = !enabled
        hmsSdk?.getLocalPeer()?.audioTrack?.setMute(!enabled)
    }

    fun setLocalVideoEnabled(enabled: Boolean) {
        isVideoMuted = !enabled
        hmsSdk?.getLocalPeer()?.videoTrack?.setMute(!enabled)
    }

    /** The tutor lets students raise their hand or not: the tutor's metadata tells the room. */
    fun setHandRaiseEnabled(enabled: Boolean) {
        handRaiseEnabled = enabled
        updateMetadata("isHandraiseEnable", JsonPrimitive(if (enabled) "HANDRAISE_ENABLED" else "HANDRAISE_DISABLED"))
    }

    /** The tutor's mic or camera state ([name] micStatus or videoStatus) goes into the tutor's metadata, which students read; a student's own mic writes none. */
    fun setTutorStatus(name: String, status: String) {
        if (hmsSdk?.getLocalPeer()?.hmsRole?.name?.startsWith("student") != true) updateMetadata(name, JsonPrimitive(status))
    }

    /** The tutor starts a poll: the room hears of it, the tutor's metadata holds it (a rejoining student reads it there), and the students' answers count from now on. */
    fun startPoll(created: CreatedPollData) {
        poll = created
        pollAnswers.clear()
        updateMetadata("poll", Gson().toJsonTree(created))
        hmsSdk?.sendBroadcastMessage(Gson().toJson(created), "POLL_CREATED", object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) = AppLogger.d(TAG, "poll started")
            override fun onError(error: HMSException) = AppLogger.e(TAG, "poll: ${error.message}")
        })
    }

    /** A student's answer to the running poll: each option's share and count go into the tutor's metadata. */
    fun addPollAnswer(answer: SubmitPollData) {
        val running = poll?.takeIf { it.pollId == answer.pollId } ?: return
        pollAnswers[answer.userId] = answer.optionId
        val options = running.optionList.orEmpty().map { option ->
            val count = pollAnswers.values.count { it == option.index }
            PollResultData(option.index, 100f * count / pollAnswers.size, count)
        }
        updateMetadata("pollResults", Gson().toJsonTree(PollResultDataHMS(running.pollId, options)))
    }

    private fun updateMetadata(name: String, value: JsonElement) {
        val sdk = hmsSdk ?: return
        val metadata = JsonParser.parseString(sdk.getLocalPeer()?.metadata ?: "{}").asJsonObject
        metadata.add(name, value)
        sdk.changeMetadata(metadata.toString(), object : HMSActionResultListener {
            override fun onSuccess() = AppLogger.d(TAG, "metadata: $name")
            override fun onError(error: HMSException) = AppLogger.e(TAG, "metadata $name: ${error.message}")
        })
    }

    /** Takes the room metadata that arrived: keeps it and hands it on, or reports that no room is joined. */
    fun handleMetaData(values: HMSMetaDataValues, onSuccess: (HMSMetaDataValues) -> Unit, onFailure: () -> Unit) {
        if (hmsSdk == null) {
            onFailure()
            return
        }
        metaData = values
        chatDisabled = !values.chat
        onSuccess(values)
    }

    /** Hands [callback] the room metadata last received. */
    fun fetchMetaData(callback: (HMSMetaDataValues?) -> Unit) {
        callback(metaData)
    }

    /** Sends a student's poll answer to the room, where the tutor collects it. */
    fun submitPollAnswerTime(data: SubmitPollData) {
        hmsSdk?.sendBroadcastMessage(Gson().toJson(data), "POLL_SUBMITTED", object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) = AppLogger.d(TAG, "poll answer sent")
            override fun onError(error: HMSException) = AppLogger.e(TAG, "poll answer: ${error.message}")
        })
    }

    /** Leaves the room and forgets the SDK. */
    fun leave() {
        hmsSdk?.leave(object : HMSActionResultListener {
            override fun onSuccess() = AppLogger.d(TAG, "left the room")
            override fun onError(error: HMSException) = AppLogger.e(TAG, "leave: ${error.message}")
        })
        release()
    }

    fun release() {
        hmsSdk = null
        metaData = null
    }
}
