// Generated code written by hand (the Android data binding generator is not available here): the
// binding of activity_live_session, with its viewModel variable and one field a bound view.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import co.valmera.app.R;
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel;

/**
 * Holds the views of activity_live_session that the live screen uses. Top-level fields are
 * searched across the whole view tree, while each nested part binding searches only inside the
 * view carrying its own id, so one id can name different views depending on which binding is
 * asked.
 */
public class LiveSessionBinding extends ViewDataBinding {
    /**
     * This field is cast from the root rather than looked up, so activity_live_session must have a
     * ConstraintLayout at its top or construction stops with a ClassCastException.
     */
    public final ConstraintLayout clParent;
    /**
     * Written with its full class name; the view with id playerView must be this player class or a
     * subclass, because assigning the found view to this field casts it.
     */
    public final com.google.android.exoplayer2.ui.PlayerView playerView;
    /**
     * surfaceView, surfaceViewRenderer and videoRenderer are three different ids, and each must
     * resolve to a WebRTC SurfaceViewRenderer for its cast to pass.
     */
    public final org.webrtc.SurfaceViewRenderer surfaceView;
    public final org.webrtc.SurfaceViewRenderer surfaceViewRenderer;
    public final org.webrtc.SurfaceViewRenderer videoRenderer;
    public final FrameLayout videoContainer;
    /**
     * Fields declared as plain View accept any view class, so their lookup yields either the view
     * or null when the id is absent.
     */
    public final View bottomSpacer;
    public final TextView bufferingText;
    public final ImageView chatIcon;
    public final FrameLayout clVideoLayout;
    public final FrameLayout flMessage;
    public final FrameLayout flOverlay;
    public final FrameLayout flPanelContainer;
    public final FrameLayout flVideoContainer;
    public final FrameLayout flVideoFrame;
    public final FrameLayout fragmentContainer;
    public final FrameLayout frameOverlay;
    public final FrameLayout fullScreenContainer;
    public final FrameLayout fullScreenLayout;
    public final View handRaiseGroup;
    /**
     * The controlsBinding part also holds a handRaiseIcon id; this lookup walks the whole tree
     * depth-first in layout order and keeps the first match, which may be the view inside that
     * part.
     */
    public final ImageView handRaiseIcon;
    public final View handRaiseIconHolder;
    /**
     * handRaiseLayout has its own handRaiseText, so this field and handRaiseLayout.handRaiseText
     * are the same view whenever the part's copy is the first one met in the tree.
     */
    public final TextView handRaiseText;
    public final TextView hmsStatusText;
    public final ImageView ivBack;
    /**
     * The controls part declares an ivHandRaise as well; this field holds whichever view with that
     * id the tree search reaches first.
     */
    public final ImageView ivHandRaise;
    public final ImageView ivHandRaiseNotification;
    /**
     * Shares its id with layoutControls.ivLiveIndicator; the whole-tree search keeps the first one
     * in layout order.
     */
    public final ImageView ivLiveIndicator;
    public final View ivRoomBadge;
    public final ImageView ivWatermark;
    public final View landscapeVideoView;
    public final View portraitVideoView;
    public final View layoutBottomBar;
    public final View layoutTopBar;
    public final View layoutBottomSheet;
    public final View layoutSidePanel;
    public final FrameLayout liveSessionContainer;
    public final FrameLayout liveViewContainer;
    /**
     * Each LinearLayout field needs its id to name a LinearLayout or a subclass; any other view
     * class throws when it is assigned.
     */
    public final LinearLayout llFloatingWatermark;
    public final LinearLayout llUserWatermark;
    public final LinearLayout llNotice;
    public final LinearLayout llPlaybackPlaceholder;
    public final LinearLayout llReconnecting;
    public final LinearLayout llStatus;
    public final LinearLayout llStatusContainer;
    public final View localVideoIndicator;
    public final View micIndicator;
    public final TextView lsMicTV;
    public final TextView micStatusText;
    public final View overlay;
    public final FrameLayout surfaceContainer;
    public final ImageView toastIcon;
    public final TextView toastText;
    public final View topBar;
    public final View tutorVideoView;
    public final TextView tvCourseName;
    public final TextView tvEndClass;
    public final TextView tvJoinClass;
    public final TextView tvLeaveClass;
    /**
     * Three fields use the tvMessage id: this one, layoutNetworkError.tvMessage and
     * layoutToast.tvMessage. For example, if the only such views sit in those two parts, this
     * field holds whichever of them comes first in the layout, while each part field holds its
     * own.
     */
    public final TextView tvMessage;
    public final TextView tvPausedVideo;
    public final TextView tvReconnect;
    public final TextView tvReconnecting;
    public final TextView tvRetry;
    public final TextView tvStartClass;
    /**
     * studentStatusLayout.tvStatus uses the same id, so this field may point at the view inside
     * that part when no earlier tvStatus exists.
     */
    public final TextView tvStatus;
    public final TextView tvUnreadCount;
    public final TextView tvVideoStatus;
    public final TextView tvWaitingForTutor;
    public final TextView tvWaitingMessage;
    public final TextView tvWatermarkDetail;
    public final TextView tvWatermarkName;
    public final View videoParent;
    /**
     * Declared as FrameLayout, so the view with the webview id has to be a FrameLayout or a
     * subclass for the field's cast to pass.
     */
    public final FrameLayout webview;
    public final View layoutBottomPanel;
    public final TextView webviewNotAvailable;
    public final TextView tvHmsStatus;
    public final TextView tvPollCount;
    public final FrameLayout flSnackbarParent;
    public final View localGLSurfaceView;
    public final ImageView ivAspectRatio;
    public final TextView tvAspectRatio;
    public final ImageView ivBackButton;
    public final ImageView ivSpeaker;
    public final TextView tvWifiQuality;
    public final ImageView ivVideoQuality;
    public final ImageView ivEndCall;
    public final ImageView ivNewEndCall;
    public final ImageView ivRotateCamera;
    public final TextView tvLiveSessionChat;
    public final TextView tvNewMessageCount;
    public final ImageView ivPeople;
    public final TextView tvPeople;
    public final TextView tvTotalParticipantCount;
    public final TextView tvSettings;
    public final TextView tvBuyCourse;
    public final TextView tvPolls;
    public final ImageView ivLiveSessionPortraitClose;
    public final LinearLayout toastLayout;
    /**
     * Each part binding below wraps the view carrying the part's id and does its own lookups
     * inside it; all of them are built after every top-level field, in the order listed.
     */
    public final BannerBindingBinding bannerBinding;
    public final BottomControlsBinding bottomControls;
    public final ChatLayoutBinding chatLayout;
    public final ClassLoaderBinding classLoader;
    public final LoaderLayoutBinding loaderLayout;
    public final StudentLoaderBinding studentLoader;
    public final ContentLiveSessionOptionMenusBinding contentLiveSessionOptionMenus;
    public final ControlsBinding controls;
    public final ControlsBindingBinding controlsBinding;
    public final HandRaiseLayoutBinding handRaiseLayout;
    public final LayoutBinding layout;
    public final LayoutAudioOnlyAvatarBinding layoutAudioOnlyAvatar;
    public final LayoutAvatarBinding layoutAvatar;
    public final LayoutControlsBinding layoutControls;
    public final LayoutLiveSessionPortraitMenuBinding layoutLiveSessionPortraitMenu;
    public final LayoutMicControlsBinding layoutMicControls;
    public final LayoutNetworkErrorBinding layoutNetworkError;
    public final LayoutToastBinding layoutToast;
    public final LayoutVideoPausedBinding layoutVideoPaused;
    public final LayoutVolumeBinding layoutVolume;
    public final LayoutVolumeControlBinding layoutVolumeControl;
    public final NeStudentViewBinding neStudentView;
    public final ParticipantCountLayoutBinding participantCountLayout;
    public final SessionControlsBinding sessionControls;
    public final SessionInfoBinding sessionInfo;
    public final StatusLayoutBinding statusLayout;
    public final StudentStatusLayoutBinding studentStatusLayout;
    /**
     * Set by setViewModel and handed back by getViewModel; it stays null until the first set.
     */
    private LiveSessionViewModel mViewModel;

    /**
     * Private, so bind is the only entry point. Lookups run one by one in field order, and a found
     * view of the wrong class stops construction at its own line with a ClassCastException.
     */
    private LiveSessionBinding(View root) {
        super(root);
        // Needs no search, because the root is the clParent view itself.
        clParent = (ConstraintLayout) root;
        // Each findViewById call checks the root and then its descendants; when no view has the
        // id, the result is null and the field keeps that null.
        playerView = root.findViewById(R.id.playerView);
        surfaceView = root.findViewById(R.id.surfaceView);
        surfaceViewRenderer = root.findViewById(R.id.surfaceViewRenderer);
        videoRenderer = root.findViewById(R.id.videoRenderer);
        videoContainer = root.findViewById(R.id.videoContainer);
        bottomSpacer = root.findViewById(R.id.bottomSpacer);
        bufferingText = root.findViewById(R.id.bufferingText);
        chatIcon = root.findViewById(R.id.chatIcon);
        clVideoLayout = root.findViewById(R.id.clVideoLayout);
        flMessage = root.findViewById(R.id.flMessage);
        flOverlay = root.findViewById(R.id.flOverlay);
        flPanelContainer = root.findViewById(R.id.flPanelContainer);
        flVideoContainer = root.findViewById(R.id.flVideoContainer);
        flVideoFrame = root.findViewById(R.id.flVideoFrame);
        fragmentContainer = root.findViewById(R.id.fragmentContainer);
        frameOverlay = root.findViewById(R.id.frameOverlay);
        fullScreenContainer = root.findViewById(R.id.fullScreenContainer);
        fullScreenLayout = root.findViewById(R.id.fullScreenLayout);
        handRaiseGroup = root.findViewById(R.id.handRaiseGroup);
        handRaiseIcon = root.findViewById(R.id.handRaiseIcon);
        handRaiseIconHolder = root.findViewById(R.id.handRaiseIconHolder);
        handRaiseText = root.findViewById(R.id.handRaiseText);
        hmsStatusText = root.findViewById(R.id.hmsStatusText);
        ivBack = root.findViewById(R.id.ivBack);
        ivHandRaise = root.findViewById(R.id.ivHandRaise);
        ivHandRaiseNotification = root.findViewById(R.id.ivHandRaiseNotification);
        ivLiveIndicator = root.findViewById(R.id.ivLiveIndicator);
        ivRoomBadge = root.findViewById(R.id.ivRoomBadge);
        ivWatermark = root.findViewById(R.id.ivWatermark);
        landscapeVideoView = root.findViewById(R.id.landscapeVideoView);
        portraitVideoView = root.findViewById(R.id.portraitVideoView);
        layoutBottomBar = root.findViewById(R.id.layoutBottomBar);
        layoutTopBar = root.findViewById(R.id.layoutTopBar);
        layoutBottomSheet = root.findViewById(R.id.layoutBottomSheet);
        layoutSidePanel = root.findViewById(R.id.layoutSidePanel);
        liveSessionContainer = root.findViewById(R.id.liveSessionContainer);
        liveViewContainer = root.findViewById(R.id.liveViewContainer);
        llFloatingWatermark = root.findViewById(R.id.llFloatingWatermark);
        llUserWatermark = root.findViewById(R.id.llUserWatermark);
        llNotice = root.findViewById(R.id.llNotice);
        llPlaybackPlaceholder = root.findViewById(R.id.llPlaybackPlaceholder);
        llReconnecting = root.findViewById(R.id.llReconnecting);
        llStatus = root.findViewById(R.id.llStatus);
        llStatusContainer = root.findViewById(R.id.llStatusContainer);
        localVideoIndicator = root.findViewById(R.id.localVideoIndicator);
        micIndicator = root.findViewById(R.id.micIndicator);
        lsMicTV = root.findViewById(R.id.lsMicTV);
        micStatusText = root.findViewById(R.id.micStatusText);
        overlay = root.findViewById(R.id.overlay);
        surfaceContainer = root.findViewById(R.id.surfaceContainer);
        toastIcon = root.findViewById(R.id.toastIcon);
        toastText = root.findViewById(R.id.toastText);
        topBar = root.findViewById(R.id.topBar);
        tutorVideoView = root.findViewById(R.id.tutorVideoView);
        tvCourseName = root.findViewById(R.id.tvCourseName);
        tvEndClass = root.findViewById(R.id.tvEndClass);
        tvJoinClass = root.findViewById(R.id.tvJoinClass);
        tvLeaveClass = root.findViewById(R.id.tvLeaveClass);
        tvMessage = root.findViewById(R.id.tvMessage);
        tvPausedVideo = root.findViewById(R.id.tvPausedVideo);
        tvReconnect = root.findViewById(R.id.tvReconnect);
        tvReconnecting = root.findViewById(R.id.tvReconnecting);
        tvRetry = root.findViewById(R.id.tvRetry);
        tvStartClass = root.findViewById(R.id.tvStartClass);
        tvStatus = root.findViewById(R.id.tvStatus);
        tvUnreadCount = root.findViewById(R.id.tvUnreadCount);
        tvVideoStatus = root.findViewById(R.id.tvVideoStatus);
        tvWaitingForTutor = root.findViewById(R.id.tvWaitingForTutor);
        tvWaitingMessage = root.findViewById(R.id.tvWaitingMessage);
        tvWatermarkDetail = root.findViewById(R.id.tvWatermarkDetail);
        tvWatermarkName = root.findViewById(R.id.tvWatermarkName);
        videoParent = root.findViewById(R.id.videoParent);
        webview = root.findViewById(R.id.webview);
        layoutBottomPanel = root.findViewById(R.id.layoutBottomPanel);
        webviewNotAvailable = root.findViewById(R.id.webviewNotAvailable);
        tvHmsStatus = root.findViewById(R.id.tvHmsStatus);
        tvPollCount = root.findViewById(R.id.tvPollCount);
        flSnackbarParent = root.findViewById(R.id.flSnackbarParent);
        localGLSurfaceView = root.findViewById(R.id.localGLSurfaceView);
        ivAspectRatio = root.findViewById(R.id.ivAspectRatio);
        tvAspectRatio = root.findViewById(R.id.tvAspectRatio);
        ivBackButton = root.findViewById(R.id.ivBackButton);
        ivSpeaker = root.findViewById(R.id.ivSpeaker);
        tvWifiQuality = root.findViewById(R.id.tvWifiQuality);
        ivVideoQuality = root.findViewById(R.id.ivVideoQuality);
        ivEndCall = root.findViewById(R.id.ivEndCall);
        ivNewEndCall = root.findViewById(R.id.ivNewEndCall);
        ivRotateCamera = root.findViewById(R.id.ivRotateCamera);
        tvLiveSessionChat = root.findViewById(R.id.tvLiveSessionChat);
        tvNewMessageCount = root.findViewById(R.id.tvNewMessageCount);
        ivPeople = root.findViewById(R.id.ivPeople);
        tvPeople = root.findViewById(R.id.tvPeople);
        tvTotalParticipantCount = root.findViewById(R.id.tvTotalParticipantCount);
        tvSettings = root.findViewById(R.id.tvSettings);
        tvBuyCourse = root.findViewById(R.id.tvBuyCourse);
        tvPolls = root.findViewById(R.id.tvPolls);
        ivLiveSessionPortraitClose = root.findViewById(R.id.ivLiveSessionPortraitClose);
        toastLayout = root.findViewById(R.id.toastLayout);
        // If no view carries the bannerBinding id, the part constructor calls findViewById on null
        // and throws a NullPointerException, so the layout has to contain this part.
        bannerBinding = new BannerBindingBinding(root.findViewById(R.id.bannerBinding));
        // BottomControlsBinding does no lookups of its own, so when the bottomControls id is
        // absent this part is still created, with a null root.
        bottomControls = new BottomControlsBinding(root.findViewById(R.id.bottomControls));
        chatLayout = new ChatLayoutBinding(root.findViewById(R.id.chatLayout));
        classLoader = new ClassLoaderBinding(root.findViewById(R.id.classLoader));
        loaderLayout = new LoaderLayoutBinding(root.findViewById(R.id.loaderLayout));
        studentLoader = new StudentLoaderBinding(root.findViewById(R.id.studentLoader));
        contentLiveSessionOptionMenus = new ContentLiveSessionOptionMenusBinding(root.findViewById(R.id.contentLiveSessionOptionMenus));
        // The controls part searches only its own subtree, so its ivHandRaise, ivMic, statusText
        // and tvParticipantCount are found there even when other views in the layout share those
        // ids.
        controls = new ControlsBinding(root.findViewById(R.id.controls));
        controlsBinding = new ControlsBindingBinding(root.findViewById(R.id.controlsBinding));
        // handRaiseLayout.handRaiseText is looked up inside this part only, unlike the top-level
        // handRaiseText field set earlier.
        handRaiseLayout = new HandRaiseLayoutBinding(root.findViewById(R.id.handRaiseLayout));
        layout = new LayoutBinding(root.findViewById(R.id.layout));
        layoutAudioOnlyAvatar = new LayoutAudioOnlyAvatarBinding(root.findViewById(R.id.layoutAudioOnlyAvatar));
        layoutAvatar = new LayoutAvatarBinding(root.findViewById(R.id.layoutAvatar));
        layoutControls = new LayoutControlsBinding(root.findViewById(R.id.layoutControls));
        layoutLiveSessionPortraitMenu = new LayoutLiveSessionPortraitMenuBinding(root.findViewById(R.id.layoutLiveSessionPortraitMenu));
        layoutMicControls = new LayoutMicControlsBinding(root.findViewById(R.id.layoutMicControls));
        // layoutNetworkError and layoutToast each look up tvMessage in their own subtree,
        // independently of the top-level tvMessage set earlier.
        layoutNetworkError = new LayoutNetworkErrorBinding(root.findViewById(R.id.layoutNetworkError));
        layoutToast = new LayoutToastBinding(root.findViewById(R.id.layoutToast));
        layoutVideoPaused = new LayoutVideoPausedBinding(root.findViewById(R.id.layoutVideoPaused));
        // The seekBar lookup inside this part casts to AppCompatSeekBar, so a seekBar of another
        // class fails here, partway through the outer constructor.
        layoutVolume = new LayoutVolumeBinding(root.findViewById(R.id.layoutVolume));
        layoutVolumeControl = new LayoutVolumeControlBinding(root.findViewById(R.id.layoutVolumeControl));
        neStudentView = new NeStudentViewBinding(root.findViewById(R.id.neStudentView));
        participantCountLayout = new ParticipantCountLayoutBinding(root.findViewById(R.id.participantCountLayout));
        sessionControls = new SessionControlsBinding(root.findViewById(R.id.sessionControls));
        sessionInfo = new SessionInfoBinding(root.findViewById(R.id.sessionInfo));
        // statusLayout and controls both hold a statusText; they are built by separate
        // constructors, so each part keeps the one from its own subtree.
        statusLayout = new StatusLayoutBinding(root.findViewById(R.id.statusLayout));
        // This is the last lookup; after it, every field is final and no method of the class
        // searches the tree again.
        studentStatusLayout = new StudentStatusLayoutBinding(root.findViewById(R.id.studentStatusLayout));
    }

    /**
     * Each call builds a fresh binding and repeats every lookup; nothing is stored on the view, so
     * two calls on one root give two separate objects.
     */
    public static LiveSessionBinding bind(View root) {
        return new LiveSessionBinding(root);
    }

    public static LiveSessionBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the inflater returns the layout's own root,
        // detached, for the caller to attach.
        return bind(inflater.inflate(R.layout.activity_live_session, null, false));
    }

    /**
     * Only stores the reference for getViewModel; no other method in this class reads it.
     */
    public void setViewModel(LiveSessionViewModel viewModel) {
        mViewModel = viewModel;
    }

    /**
     * Returns null until setViewModel has run.
     */
    public LiveSessionViewModel getViewModel() {
        return mViewModel;
    }

    /** The views of the bannerBinding part. */
    public static class BannerBindingBinding {
        /**
         * The view under the bannerBinding id; it is non-null once the constructor returns,
         * because the constructor calls findViewById on it.
         */
        private final View root;
        public final TextView bannerButton;
        public final ImageView bannerIcon;
        public final TextView bannerText;

        /**
         * Package-private, so only the outer binding creates this part; each lookup searches the
         * part's subtree, the part root included.
         */
        BannerBindingBinding(View root) {
            this.root = root;
            bannerButton = root.findViewById(R.id.bannerButton);
            bannerIcon = root.findViewById(R.id.bannerIcon);
            bannerText = root.findViewById(R.id.bannerText);
        }

        /**
         * Returns the view found under the bannerBinding id, for acting on the banner as a whole.
         */
        public View getRoot() {
            return root;
        }
    }

    /** The views of the bottomControls part. */
    public static class BottomControlsBinding {
        /**
         * Holds only the part root; it stays null when the layout has no bottomControls view,
         * since nothing here dereferences it.
         */
        private final View root;

        BottomControlsBinding(View root) {
            this.root = root;
        }

        /**
         * May return null, by the rule given on root.
         */
        public View getRoot() {
            return root;
        }
    }

    /** The views of the chatLayout part. */
    public static class ChatLayoutBinding {
        /**
         * Non-null after construction, because all seven lookups below call findViewById on it.
         */
        private final View root;
        public final TextView description1;
        public final TextView description2;
        public final ImageView ivCloseChat;
        public final TextView tvChatBadge;
        public final TextView tvChatTab;
        public final TextView tvQuestionsTab;
        public final TextView tvSendMessage;

        /**
         * All lookups are confined to the chat part, so these ids can occur elsewhere in the
         * layout without changing what is found here.
         */
        ChatLayoutBinding(View root) {
            this.root = root;
            description1 = root.findViewById(R.id.description1);
            description2 = root.findViewById(R.id.description2);
            ivCloseChat = root.findViewById(R.id.ivCloseChat);
            tvChatBadge = root.findViewById(R.id.tvChatBadge);
            tvChatTab = root.findViewById(R.id.tvChatTab);
            tvQuestionsTab = root.findViewById(R.id.tvQuestionsTab);
            tvSendMessage = root.findViewById(R.id.tvSendMessage);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the classLoader part. */
    public static class ClassLoaderBinding {
        /**
         * Like bottomControls, this part does no lookups; the root is null when no classLoader
         * view exists.
         */
        private final View root;

        ClassLoaderBinding(View root) {
            this.root = root;
        }

        /**
         * Returns whatever the outer constructor found under the classLoader id, null included.
         */
        public View getRoot() {
            return root;
        }
    }

    /** The views of the loaderLayout part. */
    public static class LoaderLayoutBinding {
        /**
         * Has no lookups, so a layout without a loaderLayout view gives a binding whose getRoot
         * returns null.
         */
        private final View root;

        LoaderLayoutBinding(View root) {
            this.root = root;
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the studentLoader part. */
    public static class StudentLoaderBinding {
        /**
         * Follows the same rule as the other parts without lookups: a null root is kept rather
         * than rejected.
         */
        private final View root;

        StudentLoaderBinding(View root) {
            this.root = root;
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the contentLiveSessionOptionMenus part. */
    public static class ContentLiveSessionOptionMenusBinding {
        /**
         * Non-null after construction, since three lookups run on it.
         */
        private final View root;
        public final ImageView ivDots;
        public final ImageView ivMuteStatus;
        public final ImageView ivVideoStatus;

        /**
         * Searches only the option-menu subtree for the dots, mute and video status icons.
         */
        ContentLiveSessionOptionMenusBinding(View root) {
            this.root = root;
            ivDots = root.findViewById(R.id.ivDots);
            ivMuteStatus = root.findViewById(R.id.ivMuteStatus);
            ivVideoStatus = root.findViewById(R.id.ivVideoStatus);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the controls part. */
    public static class ControlsBinding {
        /**
         * Non-null once built; the constructor calls findViewById on it twenty-one times.
         */
        private final View root;
        public final TextView entityNameText;
        public final ImageView ivCamera;
        public final ImageView ivChat;
        /**
         * Has the same id as the top-level ivHandRaise but is found only within this part, so it
         * can be a different view from that field.
         */
        public final ImageView ivHandRaise;
        /**
         * layoutMicControls.ivMic uses this id too; each part finds its own, so the two fields
         * differ when both parts contain one.
         */
        public final ImageView ivMic;
        public final ImageView ivParticipants;
        public final ImageView ivPoll;
        public final ImageView ivScreenShare;
        public final ImageView ivSwitchCamera;
        public final ImageView orientationIcon;
        public final ImageView rotateIcon;
        public final ImageView signalIcon;
        public final ImageView speakerIcon;
        /**
         * statusLayout.statusText shares this id; each lookup stays inside its own part.
         */
        public final TextView statusText;
        public final ImageView studentSignalIcon;
        public final TextView titleText;
        public final TextView topText;
        public final TextView tvChat;
        public final TextView tvHandRaise;
        /**
         * participantCountLayout.tvParticipantCount has the same id; this one comes from the
         * controls subtree only.
         */
        public final TextView tvParticipantCount;
        public final TextView tvPoll;

        /**
         * Runs its lookups in field order; a found view whose class does not match its field's
         * declared type throws a ClassCastException at that line.
         */
        ControlsBinding(View root) {
            this.root = root;
            entityNameText = root.findViewById(R.id.entityNameText);
            ivCamera = root.findViewById(R.id.ivCamera);
            ivChat = root.findViewById(R.id.ivChat);
            ivHandRaise = root.findViewById(R.id.ivHandRaise);
            ivMic = root.findViewById(R.id.ivMic);
            ivParticipants = root.findViewById(R.id.ivParticipants);
            ivPoll = root.findViewById(R.id.ivPoll);
            ivScreenShare = root.findViewById(R.id.ivScreenShare);
            ivSwitchCamera = root.findViewById(R.id.ivSwitchCamera);
            orientationIcon = root.findViewById(R.id.orientationIcon);
            rotateIcon = root.findViewById(R.id.rotateIcon);
            signalIcon = root.findViewById(R.id.signalIcon);
            speakerIcon = root.findViewById(R.id.speakerIcon);
            statusText = root.findViewById(R.id.statusText);
            studentSignalIcon = root.findViewById(R.id.studentSignalIcon);
            titleText = root.findViewById(R.id.titleText);
            topText = root.findViewById(R.id.topText);
            tvChat = root.findViewById(R.id.tvChat);
            tvHandRaise = root.findViewById(R.id.tvHandRaise);
            tvParticipantCount = root.findViewById(R.id.tvParticipantCount);
            tvPoll = root.findViewById(R.id.tvPoll);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the controlsBinding part. */
    public static class ControlsBindingBinding {
        /**
         * Non-null after construction, since nine lookups run on it.
         */
        private final View root;
        public final ImageView cameraIcon;
        public final TextView countText;
        /**
         * Scoped to this part, unlike the top-level handRaiseIcon, which may resolve to this same
         * view if it is the first in the tree.
         */
        public final ImageView handRaiseIcon;
        public final TextView handRaiseLabel;
        public final ImageView micIcon;
        public final ImageView minimizeIcon;
        public final ImageView muteIcon;
        public final ImageView pollIcon;
        public final TextView rightLabel;

        /**
         * Looks up the camera, mic, mute, poll and hand-raise views inside the controlsBinding
         * subtree only.
         */
        ControlsBindingBinding(View root) {
            this.root = root;
            cameraIcon = root.findViewById(R.id.cameraIcon);
            countText = root.findViewById(R.id.countText);
            handRaiseIcon = root.findViewById(R.id.handRaiseIcon);
            handRaiseLabel = root.findViewById(R.id.handRaiseLabel);
            micIcon = root.findViewById(R.id.micIcon);
            minimizeIcon = root.findViewById(R.id.minimizeIcon);
            muteIcon = root.findViewById(R.id.muteIcon);
            pollIcon = root.findViewById(R.id.pollIcon);
            rightLabel = root.findViewById(R.id.rightLabel);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the handRaiseLayout part. */
    public static class HandRaiseLayoutBinding {
        private final View root;
        public final ImageView handRaiseImage;
        /**
         * Found within handRaiseLayout only; the top-level handRaiseText may be this very view or
         * another one earlier in the tree.
         */
        public final TextView handRaiseText;

        HandRaiseLayoutBinding(View root) {
            this.root = root;
            handRaiseImage = root.findViewById(R.id.handRaiseImage);
            handRaiseText = root.findViewById(R.id.handRaiseText);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layout part. */
    public static class LayoutBinding {
        /**
         * Non-null once built, since micButton and timerView are looked up on it.
         */
        private final View root;
        public final ImageView micButton;
        public final TextView timerView;

        LayoutBinding(View root) {
            this.root = root;
            micButton = root.findViewById(R.id.micButton);
            timerView = root.findViewById(R.id.timerView);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutAudioOnlyAvatar part. */
    public static class LayoutAudioOnlyAvatarBinding {
        /**
         * Has no lookups, so a layout without layoutAudioOnlyAvatar leaves this null without any
         * exception.
         */
        private final View root;

        LayoutAudioOnlyAvatarBinding(View root) {
            this.root = root;
        }

        /**
         * Returns the stored root, which is null by the rule given above.
         */
        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutAvatar part. */
    public static class LayoutAvatarBinding {
        /**
         * Non-null after construction, because ivAvatar is searched for on it.
         */
        private final View root;
        public final ImageView ivAvatar;

        LayoutAvatarBinding(View root) {
            this.root = root;
            ivAvatar = root.findViewById(R.id.ivAvatar);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutControls part. */
    public static class LayoutControlsBinding {
        private final View root;
        /**
         * Shares its id with the top-level ivLiveIndicator; because the lookup is scoped here, it
         * always finds the one inside layoutControls when that subtree has one.
         */
        public final ImageView ivLiveIndicator;
        public final ImageView ivScreenToggle;
        public final ImageView ivStatus;
        public final ImageView ivVideo;
        public final TextView tvLeave;
        public final TextView tvTitle;

        LayoutControlsBinding(View root) {
            this.root = root;
            ivLiveIndicator = root.findViewById(R.id.ivLiveIndicator);
            ivScreenToggle = root.findViewById(R.id.ivScreenToggle);
            ivStatus = root.findViewById(R.id.ivStatus);
            ivVideo = root.findViewById(R.id.ivVideo);
            tvLeave = root.findViewById(R.id.tvLeave);
            tvTitle = root.findViewById(R.id.tvTitle);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutLiveSessionPortraitMenu part. */
    public static class LayoutLiveSessionPortraitMenuBinding {
        /**
         * Non-null after construction; the three portrait menu labels are found within it.
         */
        private final View root;
        public final TextView tvLiveSessionChatHeader;
        public final TextView tvLiveSessionChatPolls;
        public final TextView tvLiveSessionCourse;

        LayoutLiveSessionPortraitMenuBinding(View root) {
            this.root = root;
            tvLiveSessionChatHeader = root.findViewById(R.id.tvLiveSessionChatHeader);
            tvLiveSessionChatPolls = root.findViewById(R.id.tvLiveSessionChatPolls);
            tvLiveSessionCourse = root.findViewById(R.id.tvLiveSessionCourse);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutMicControls part. */
    public static class LayoutMicControlsBinding {
        private final View root;
        /**
         * Found inside layoutMicControls only, so it is independent of controls.ivMic even though
         * both use the ivMic id.
         */
        public final ImageView ivMic;

        LayoutMicControlsBinding(View root) {
            this.root = root;
            ivMic = root.findViewById(R.id.ivMic);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutNetworkError part. */
    public static class LayoutNetworkErrorBinding {
        private final View root;
        public final ImageView ivNetworkError;
        /**
         * The network-error message, looked up inside this part; layoutToast and the top-level
         * field use the same tvMessage id for their own lookups.
         */
        public final TextView tvMessage;

        LayoutNetworkErrorBinding(View root) {
            this.root = root;
            ivNetworkError = root.findViewById(R.id.ivNetworkError);
            tvMessage = root.findViewById(R.id.tvMessage);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutToast part. */
    public static class LayoutToastBinding {
        private final View root;
        /**
         * Scoped to the toast part, so it differs from layoutNetworkError.tvMessage whenever both
         * parts have a tvMessage.
         */
        public final TextView tvMessage;

        LayoutToastBinding(View root) {
            this.root = root;
            tvMessage = root.findViewById(R.id.tvMessage);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutVideoPaused part. */
    public static class LayoutVideoPausedBinding {
        /**
         * Kept without lookups; it is null if the layout has no layoutVideoPaused view.
         */
        private final View root;

        LayoutVideoPausedBinding(View root) {
            this.root = root;
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutVolume part. */
    public static class LayoutVolumeBinding {
        private final View root;
        /**
         * Must be an AppCompatSeekBar or a subclass, or the assignment's cast fails during
         * construction.
         */
        public final androidx.appcompat.widget.AppCompatSeekBar seekBar;

        LayoutVolumeBinding(View root) {
            this.root = root;
            seekBar = root.findViewById(R.id.seekBar);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the layoutVolumeControl part. */
    public static class LayoutVolumeControlBinding {
        /**
         * No lookups run on it, so a null root passes through to getRoot unchecked.
         */
        private final View root;

        LayoutVolumeControlBinding(View root) {
            this.root = root;
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the neStudentView part. */
    public static class NeStudentViewBinding {
        /**
         * Non-null after construction, since both the no-feed and the video-off images are
         * searched for on it.
         */
        private final View root;
        public final ImageView imvNoFeed;
        public final ImageView imvVideoOff;

        NeStudentViewBinding(View root) {
            this.root = root;
            imvNoFeed = root.findViewById(R.id.imvNoFeed);
            imvVideoOff = root.findViewById(R.id.imvVideoOff);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the participantCountLayout part. */
    public static class ParticipantCountLayoutBinding {
        private final View root;
        public final ImageView ivQuality;
        /**
         * Has the same id as controls.tvParticipantCount but is found only within this part.
         */
        public final TextView tvParticipantCount;

        ParticipantCountLayoutBinding(View root) {
            this.root = root;
            ivQuality = root.findViewById(R.id.ivQuality);
            tvParticipantCount = root.findViewById(R.id.tvParticipantCount);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the sessionControls part. */
    public static class SessionControlsBinding {
        private final View root;
        public final TextView tvSessionTitle;

        SessionControlsBinding(View root) {
            this.root = root;
            tvSessionTitle = root.findViewById(R.id.tvSessionTitle);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the sessionInfo part. */
    public static class SessionInfoBinding {
        /**
         * Non-null after construction, since four lookups run on it.
         */
        private final View root;
        public final ImageView avatarView;
        /**
         * Declared as TextView, so the closeView id must name a TextView or a subclass for the
         * cast to pass.
         */
        public final TextView closeView;
        public final TextView optionView;
        public final TextView titleView;

        SessionInfoBinding(View root) {
            this.root = root;
            avatarView = root.findViewById(R.id.avatarView);
            closeView = root.findViewById(R.id.closeView);
            optionView = root.findViewById(R.id.optionView);
            titleView = root.findViewById(R.id.titleView);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the statusLayout part. */
    public static class StatusLayoutBinding {
        private final View root;
        /**
         * Found within statusLayout only; controls.statusText is a separate lookup in a separate
         * subtree.
         */
        public final TextView statusText;

        StatusLayoutBinding(View root) {
            this.root = root;
            statusText = root.findViewById(R.id.statusText);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The views of the studentStatusLayout part. */
    public static class StudentStatusLayoutBinding {
        private final View root;
        public final ImageView ivStatusImage;
        /**
         * Scoped to this part; the top-level tvStatus may resolve to this same view when it is the
         * first tvStatus in layout order.
         */
        public final TextView tvStatus;

        StudentStatusLayoutBinding(View root) {
            this.root = root;
            ivStatusImage = root.findViewById(R.id.ivStatusImage);
            tvStatus = root.findViewById(R.id.tvStatus);
        }

        /**
         * Returns the part root, which is non-null here because the constructor dereferenced it.
         */
        public View getRoot() {
            return root;
        }
    }
}
