/*
 * Shows a pre-join screen for a live session: a camera preview, a microphone level meter, camera
 * and mic toggles with device spinners, and a private-chat switch, then opens LiveSessionActivity
 * with the chosen settings. Launcher.createIntent writes the extras that getIntentData copies into
 * SessionPreviewViewModel, which holds the shared state: session fields, camera and mic switches,
 * lens facing, the audio recorder and the amplitude calculator. onCreate prepares the window,
 * observes join responses, reads extras, injects, and starts camera and audio once both
 * permissions are held, otherwise asking for them. Recorder bytes go through onAmplitude to the
 * meter on the main thread, and onStartSession hands the view-model state on and finishes.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.analytics.events.AnalyticsTracker
import app.common.core.databinding.ActivitySessionPreviewBinding
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import app.common.core.ui.live.session.screens.viewmodels.SessionPreviewViewModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppLogger
import app.common.core.utils.PermissionEvent
import app.common.core.utils.audio.amplitude.AmplitudeCalculator
import app.common.core.utils.audio.recorder.AmplitudeListener
import app.common.core.utils.audio.recorder.AudioRecorder
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.antmedia.ui.session.views.StepProgressBar
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import javax.inject.Inject
import kotlin.math.sqrt

class SessionPreviewActivity : BaseActivity() {

    /**
     * Filled by getActivityComponent().inject in onCreate, after getIntentData. It is read only in
     * onStartSession and showTutorPlaceholder, which run from clicks after onCreate.
     */
    @Inject
    lateinit var dataManager: UserPrefs
    private lateinit var binding: ActivitySessionPreviewBinding


    /**
     * Set by requestCameraProvider only after permissions are granted. While it is null, camera
     * toggles and spinner changes bind nothing.
     */
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    private var liveSessionViewModel: LiveSessionViewModel? = null
    /**
     * Main-looper handler created in initAudio. Until then it is null, so onAmplitude computes a
     * level but never shows it.
     */
    private var handler: Handler? = null


    /**
     * Created on first access, which is observeViewModel in onCreate, using the factory supplied
     * by BaseActivity.
     */
    private val viewModel: SessionPreviewViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SessionPreviewViewModel::class.java)
    }

    /**
     * Built on first use in initAudio and passed to the AudioRecorder, which reports audio bytes
     * through it.
     */
    private val amplitudeListener : AmplitudeListener by lazy {
        AmplitudeListener { byteArray: ByteArray? -> onAmplitude(byteArray) }
    }

    companion object Launcher{
        /**
         * The extra keys must match those read in getIntentData. Nullable isTrialClass and isAgora
         * are stored as boxed values, so a null reads back as the defaults false and -1.
         * PARAM_LIST is read in onCreate and onStartSession but is not written here, so without it
         * both get null.
         */
        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isDeeplink: Boolean,
            isExistingSession: String?,
            whoCalledMe: String,
            isTrialClass: Boolean?,
            isAgora: Int?,
            title: String?
        ): Intent {
            val intent = Intent(context, SessionPreviewActivity::class.java)
            intent.putExtra("PARAM_IS_TUTOR", isTutor)
            intent.putExtra("LIVE_SESSION_ID", sessionID)
            intent.putExtra("PARAM_IS_DEEPLINK", isDeeplink)
            intent.putExtra("PARAM_IS_EXISTING_SESSION", isExistingSession)
            intent.putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
            intent.putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
            intent.putExtra("PARAM_IS_AGORA", isAgora)
            intent.putExtra("PARAM_TITLE", title)
            return intent
        }
    }

    /**
     * Feeds the bytes to the view model's calculator, then reads the resulting level. If no
     * calculator is set yet, the level is null and the meter is left as it is.
     */
    private fun onAmplitude(bs: ByteArray?) {
        viewModel.getAmplitudeCalculator()?.process(bs)
        val amplitudeValue = viewModel.getAmplitudeCalculator()?.getAmplitude()

        Log.i("SessionPreviewActivity", "Amplitude: ==>>>>> $amplitudeValue")
        // Posted to the main looper so the StepProgressBar is changed on the UI thread, whichever
        // thread the recorder calls back on.
        handler?.post {
            updateVoiceStrength(amplitudeValue)
        }
    }
    /**
     * Maps the level to a dot index as sqrt(level) / 10. For example, 2500 gives 50 and then dot
     * 5, and 99 gives 9 and then dot 0. Nothing changes while the mic is off or the level is null.
     */
    private fun updateVoiceStrength(amplitudeValue : Int?){
        if(viewModel.isMicEnabled() && amplitudeValue != null)
        findViewById<StepProgressBar>(R.id.spbVoiceStrength).setCurrentProgressDot(sqrt(amplitudeValue.toDouble()).toInt()/10)
    }

    private fun bindCamera(cameraProvider: ProcessCameraProvider) {
        // Unbinding first leaves exactly one preview bound, so a lens switch replaces the old
        // camera instead of adding another.
        cameraProvider.unbindAll()
        val preview = Preview.Builder().build()
        // Lens comes from the view model, which the camera spinner sets.
        val cameraSelector = CameraSelector.Builder().requireLensFacing(viewModel.getLensFacing()).build()
        preview.setSurfaceProvider(binding.previewView.surfaceProvider)
        // Binding to this activity's lifecycle lets CameraX start and stop the preview with it.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    private fun observeViewModel() {
        // Both join response versions end in the same private-chat visibility update, each reading
        // hybridSession from its own nesting.
        viewModel.getJoinSessionResponse().observe(this) {
            onJoinSuccess(it)
        }

        viewModel.getJoinSessionResponseV3().observe(this) {
            onJoinV3Success(it)
        }
    }

    /**
     * The response must be non-null, or the !! throws NullPointerException.
     */
    private fun onJoinSuccess(joinHMSSessionResponseModel: JoinHMSSessionResponseModel?) {

        updatePrivateChatVisibility(joinHMSSessionResponseModel!!.data.hybridSession)
    }


    private fun onJoinV3Success(joinHMSSessionResponseModel: JoinHmsSessionResponseV3?) {
        updatePrivateChatVisibility(joinHMSSessionResponseModel!!.data.hms.hybridSession)
    }

    private fun initAudio() {
        viewModel.setAudioRecorder(AudioRecorder(amplitudeListener))
        viewModel.setAmplitudeCalculator(AmplitudeCalculator())
        handler = Handler(Looper.getMainLooper())
    }

    /**
     * Obtains the camera provider and binds the preview once it is ready.
     */
    private fun requestCameraProvider() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding happens on the UI thread once the
        // provider is available.
        cameraProviderFuture!!.addListener({ onCameraProviderReady() }, ContextCompat.getMainExecutor(this))
    }

    private fun onCameraProviderReady() {
        // Also called from the spinner listener to rebind after a lens change.
        if (cameraProviderFuture != null) {
            val cameraProvider = cameraProviderFuture!!.get()
            bindCamera(cameraProvider)
        }
    }

    /**
     * Called only with both permissions held: from onCreate, or from onPermissionResult once the
     * request is granted.
     */
    private fun setupCameraAndAudio() {
        requestCameraProvider()
        initAudio()
    }

    private fun setupViews() {
        // Relies on getIntentData having already set the activity title from PARAM_TITLE.
        binding.tvTitle.text = title
        binding.ivCamera.setOnClickListener { onCameraToggled() }
        binding.ivMic.setOnClickListener { onMicToggled() }
        binding.ivBack.setOnClickListener { finish() }
        var adapter =
            ArrayAdapter.createFromResource(this, R.array.live_class_camera_devices, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerCamera.adapter = adapter
        binding.spinnerCamera.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, mLensFacing: Int, id: Long) {
                // Position 1 selects the front camera, every other position the back one
                viewModel.setLensFacing(if (mLensFacing == 1) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK)
                if (viewModel.isCameraEnabled() && cameraProviderFuture != null) {
                    onCameraProviderReady()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Starts on position 1, the front camera. The listener fires for this selection and stores
        // the lens in the view model.
        binding.spinnerCamera.setSelection(1)

        adapter =
            ArrayAdapter.createFromResource(this, R.array.live_class_mic_devices, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerMic.adapter = adapter

        binding.btnStartSession.setOnClickListener { onStartSession() }


    }

    /**
     * Turns the camera preview on or off.
     */
    private fun onCameraToggled() {
        // The switch is flipped first, so the branches below and the logged status describe the
        // new state.
        viewModel.setCameraEnabled(!viewModel.isCameraEnabled())
        if (viewModel.isCameraEnabled()) {
            cameraProviderFuture?.let { bindCamera(it.get()) }
            binding.ivCamera.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_video_enabled))
            binding.ivCamera.setBackground(ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_enabled))
            viewModel!!.setVideoStatus(true)
            ViewUtils.hide(binding.includeTutorVideoDisabledLayout.root)
        } else {
            // Unbinding stops the preview. The placeholder then shows the user's image in its
            // place.
            cameraProviderFuture?.get()?.unbindAll()
            viewModel!!.setVideoStatus(false)
            binding.ivCamera.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_video_disabled))
            binding.ivCamera.setBackground(ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_disabled))
            updateDisabledMessage()
            showTutorPlaceholder()
        }


        // The logged status is the value after the toggle.
        val eventParams = HashMap<String, Any>()
        eventParams["status"] = viewModel.isCameraEnabled()
        AnalyticsTracker.logEvent("live_class_preview_camera", eventParams,this)

    }


    private fun onMicToggled() {
        viewModel.setMicEnabled(!viewModel.isMicEnabled())
        if (viewModel.isMicEnabled()) {
            binding.ivMic.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_mic_enabled))
            binding.ivMic.setBackground(ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_enabled))
            viewModel!!.setAudioStatus(true)
            updateDisabledMessage()
        }else{
            // The view model already holds false here, so the mic state stays off.
            viewModel.setMicEnabled(false)
            binding.ivMic.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_mic_disabled))
            binding.ivMic.setBackground(ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_disabled))
            viewModel!!.setAudioStatus(false)
            updateDisabledMessage()
            // -1 sits below the lowest dot index that updateVoiceStrength can produce, which is 0.
            findViewById<StepProgressBar>(R.id.spbVoiceStrength).setCurrentProgressDot(-1)
        }


        val eventParams = HashMap<String, Any>()
        eventParams["status"] = viewModel.isMicEnabled()
        AnalyticsTracker.logEvent("live_class_preview_mic", eventParams,this)

    }

    private fun onStartSession() {
        // The switch value is stored before the intent is built.
        updateTutorPrivateChat(binding.switchPrivateChat.isChecked)
        val intent: Intent = LiveSessionActivity.buildIntent(
            this,
            dataManager.getUserType() == AppConstants.UserRole.TUTOR.value,
            viewModel.getSessionId().toString() + "",
            false,
            viewModel.getExistingSession(),
            viewModel.getWhoCalledMe(),
            viewModel.isTrialClass(),
            viewModel.getIsAgora(),
            this.intent.getStringExtra("PARAM_LIST"),
            "",
            viewModel.isVideoOn(),
            viewModel.isAudioOn(),
            viewModel.getLensFacing(),
        )
        startActivity(
            intent
        )
        // Finishing removes the preview from the back stack, so Back from the live session does
        // not return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Writes into the incoming bundle, which is non-null only when the activity is being
        // recreated.
        savedInstanceState?.putBoolean("IS_PERMISSION_DIALOG_CANCELABLE", false)

        super.onCreate(savedInstanceState)
        binding = ActivitySessionPreviewBinding.inflate(layoutInflater)
        liveSessionViewModel = ViewModelProvider(this, viewModelFactory).get(
            LiveSessionViewModel::class.java
        )
        observeViewModel()
        setContentView(binding.root)
        setupActionBar()
        getIntentData()
        getActivityComponent().inject(this)



        // Camera and audio setup waits for both permissions. If either is missing, the request is
        // answered in onPermissionResult.
        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.RECORD_AUDIO)) {
            setupCameraAndAudio()
        } else {
            requestPermission(
                PermissionEvent.MultiplePermissions(
                    1026,
                    viewModel.getPermissionArray(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                )
            )
        }
        setupViews()

        // A missing PARAM_LIST gives a null ParamList, and Gson parses it only when the extra is
        // present.
        viewModel.setParamList(  intent.getStringExtra("PARAM_LIST")?.let { Gson().fromJson(it,ParamList::class.java) })

    }

    override fun onPause() {
        super.onPause()
        // The recorder is null until initAudio runs, so before permissions are granted these
        // lifecycle calls do nothing.
        viewModel.getAudioRecorder()?.stop()
    }

    override fun onResume() {
        super.onResume()
        viewModel.getAudioRecorder()?.start()
    }

    private fun getIntentData() {
        AppLogger.d("SessionPreviewActivity", "getIntentData: ")

        viewModel.setExistingSession(intent.getStringExtra("PARAM_IS_EXISTING_SESSION"))
        setTitle(intent.getStringExtra("PARAM_TITLE"))
        viewModel.setSessionTitle(intent.getStringExtra("PARAM_TITLE") ?: "")
        viewModel.setWhoCalledMe(intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: "")
        viewModel.setTrialClass(intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS",false))
        // The -1 and false defaults also apply when createIntent received null for these extras.
        viewModel.setIsAgora(intent.getIntExtra("PARAM_IS_AGORA", -1))
        val liveSessionId = intent.getStringExtra("LIVE_SESSION_ID")
        // The id is stored only when it is non-empty and not the literal text "null". For example,
        // "42" gives 42. toInt throws on non-numeric text.
        if (ViewUtils.isNotNullAndEmpty(liveSessionId) && liveSessionId != "null") {
            viewModel.setSessionId(liveSessionId?.toInt() ?: -1)
        }
    }

    private fun updateTutorPrivateChat(isPrivateChat: Boolean) {
        AppLogger.d("SessionPreviewActivity", "updateTutorPrivateChatValue: $isPrivateChat")
        viewModel.setTutorPrivateChat(isPrivateChat)
    }


    private fun updatePrivateChatVisibility(isHybridSession: Boolean) {
        // In a hybrid session the private-chat switch and its three labels are hidden together,
        // and shown otherwise.
        for (view in listOf<View>(binding.switchPrivateChat, binding.tvCustomisations,binding.tvPrivateChat,binding.tvPrivateChatDescription)) {
            if (isHybridSession) {
                ViewUtils.hide(view)
            } else {
                ViewUtils.show(view)
            }
        }
    }

    private fun setupActionBar() {
        supportActionBar?.hide()
        // Hides the status and navigation bars, with the layout kept stable behind them.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
        )
    }

    override fun onPermissionResult(permissionResult: PermissionEvent?) {
        super.onPermissionResult(permissionResult)
        // Only a granted multiple-permission result starts camera and audio. Every other outcome
        // shows a toast and closes the screen.
        if (permissionResult is PermissionEvent.MultiplePermissions) {
            val multiplePermissions = permissionResult as PermissionEvent.MultiplePermissions?
            if (multiplePermissions?.isGranted() == true) {
                setupCameraAndAudio()
            } else {
                showToast(getString(R.string.camera_storage_permission_required))
                finish()
            }
        } else {
            showToast(getString(R.string.camera_audio_permission_required))
            finish()
        }
    }


    private fun showTutorPlaceholder() {
        ViewUtils.show(binding.includeTutorVideoDisabledLayout.root)
        val ivTutorImage = binding.includeTutorVideoDisabledLayout.ivTutorImage
        // Shows the stored user image URL in the placeholder while the camera is off.
        Glide.with(this)
            .load(dataManager.getUserImageUrl())
            .into(ivTutorImage)
    }

    private fun updateDisabledMessage() {
        // The first message is used while either device is still on. The second is used only when
        // both the mic and the camera are off.
        val message = if (viewModel.isMicEnabled() || viewModel.isCameraEnabled()) {
            getString(R.string.you_has_turned_off_their_video)
        } else {
            getString(R.string.you_have_turned_off_their_mic_and_video)
        }
        binding.includeTutorVideoDisabledLayout.tvDisabledMessage.text = message
    }
}
