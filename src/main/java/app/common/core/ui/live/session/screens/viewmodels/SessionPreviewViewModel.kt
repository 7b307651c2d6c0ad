/*
 * Holds the preview screen's state before a live session: the mic, camera and lens choices, the
 * audio recorder and amplitude calculator the screen hands in, and the session's identifiers. Only
 * two methods call the backend. setParamList requests the join settings and posts a successful
 * result to the LiveData behind getJoinSessionResponse. setTutorPrivateChat sends the tutor's
 * private-chat choice. Both read the session id from the ParamList first and fall back to
 * setSessionId's value, so setSessionId has to come first when the ParamList may lack one.
 */
package app.common.core.ui.live.session.screens.viewmodels

import android.app.Application
import androidx.camera.core.CameraSelector
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.common.core.utils.audio.amplitude.AmplitudeCalculator
import app.common.core.utils.audio.recorder.AudioRecorder
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.LiveApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ResourceStatus

/** The preview's choices before a live session (camera, mic, lens), its recorder, and the session's join settings. */
class SessionPreviewViewModel(application: Application, private val dataManager: UserPrefs) : AndroidViewModel(application) {
    /**
     * Built on the first backend call, so a view model that never joins or sets private chat never
     * creates the client.
     */
    private val api: LiveApi by lazy { ApiClient.create(application, LiveApi::class.java) }
    private val joinResponse = MutableLiveData<JoinHMSSessionResponseModel?>()
    private val joinResponseV3 = MutableLiveData<JoinHmsSessionResponseV3?>()
    private var amplitudeCalculator: AmplitudeCalculator? = null
    private var audioRecorder: AudioRecorder? = null
    private var micEnabled = true
    private var cameraEnabled = true
    /**
     * Nullable and true by default; callers get a Boolean? back from isVideoOn and isAudioOn.
     */
    private var videoOn: Boolean? = true
    private var audioOn: Boolean? = true
    /**
     * CameraX's front-lens constant until setLensFacing changes it.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    private var sessionId: Int? = null
    private var existingSession: String? = null
    private var whoCalledMe = ""
    private var isAgora: Int? = null
    private var trialClass: Boolean? = false
    private var paramList: ParamList? = null
    private var sessionTitle = ""
    private var tutorPrivateChat = false

    fun getAmplitudeCalculator() = amplitudeCalculator
    fun setAmplitudeCalculator(calculator: AmplitudeCalculator) { amplitudeCalculator = calculator }
    fun getAudioRecorder() = audioRecorder
    fun setAudioRecorder(recorder: AudioRecorder) { audioRecorder = recorder }
    fun isMicEnabled() = micEnabled
    fun setMicEnabled(enabled: Boolean) { micEnabled = enabled }
    fun isCameraEnabled() = cameraEnabled
    fun setCameraEnabled(enabled: Boolean) { cameraEnabled = enabled }
    fun getLensFacing() = lensFacing
    fun setLensFacing(lens: Int) { lensFacing = lens }
    fun getJoinSessionResponse(): LiveData<JoinHMSSessionResponseModel?> = joinResponse
    fun getJoinSessionResponseV3(): LiveData<JoinHmsSessionResponseV3?> = joinResponseV3
    fun setVideoStatus(on: Boolean) { videoOn = on }
    fun isVideoOn() = videoOn
    fun setAudioStatus(on: Boolean) { audioOn = on }
    fun isAudioOn() = audioOn
    fun getSessionId() = sessionId
    fun setSessionId(id: Int) { sessionId = id }
    fun getExistingSession() = existingSession
    fun setExistingSession(session: String?) { existingSession = session }
    fun getWhoCalledMe() = whoCalledMe
    fun setWhoCalledMe(caller: String) { whoCalledMe = caller }
    fun getIsAgora() = isAgora
    fun setIsAgora(flag: Int) { isAgora = flag }
    fun isTrialClass() = trialClass
    fun setTrialClass(trial: Boolean) { trialClass = trial }
    /**
     * Spreads the varargs into a new array, so the caller gets an array of its own, e.g.
     * ("CAMERA", "RECORD_AUDIO") becomes a two-element array.
     */
    fun getPermissionArray(vararg permissions: String): Array<String> = arrayOf(*permissions)
    fun setSessionTitle(title: String) { sessionTitle = title }
    /** The tutor's private-chat choice goes to the session on the backend, which hands it to everyone who joins. */
    fun setTutorPrivateChat(privateChat: Boolean) {
        tutorPrivateChat = privateChat
        // If neither the ParamList nor setSessionId gave an id, it returns before the request but
        // after storing the choice. "TUTOR_ONLY" turns private chat on and null turns it off. The
        // response is ignored.
        api.setPrivateChat(paramList?.sessionId ?: sessionId ?: return, mapOf("userId" to dataManager.getUserId().toString(),
            "privateChatStatus" to if (privateChat) "TUTOR_ONLY" else null)).enqueue { }
    }

    /** The session the preview is for: its join settings (hybrid or not) load into getJoinSessionResponse. */
    fun setParamList(list: ParamList?) {
        // A null list changes nothing and sends no request. Only a SUCCESS result reaches
        // joinResponse, so a failed join leaves its previous value in place.
        paramList = list ?: return
        api.joinSession(mapOf("sessionId" to (list.sessionId ?: sessionId), "userId" to dataManager.getUserId().toString(),
            "entityName" to list.entityName)).enqueue { res ->
            if (res.status == ResourceStatus.SUCCESS) joinResponse.value = res.data
        }
    }
}
