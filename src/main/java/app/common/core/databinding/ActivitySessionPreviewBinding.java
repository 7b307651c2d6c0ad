// Generated code written by hand (the view binding generator is not available here): the binding of
// activity_session_preview and of the layout_tutor_video_disabled it includes.
package app.common.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.camera.view.PreviewView;
import co.valmera.app.R;

/**
 * Holds the views of activity_session_preview. Each one is looked up once, by id, under the
 * inflated root.
 */
public final class ActivitySessionPreviewBinding {
    private final View root;
    public final TextView tvTitle;
    public final ImageView ivBack;
    public final PreviewView previewView;
    public final ImageView ivCamera;
    public final ImageView ivMic;
    public final Spinner spinnerCamera;
    public final Spinner spinnerMic;
    public final TextView tvCustomisations;
    public final Switch switchPrivateChat;
    public final TextView tvPrivateChat;
    public final TextView tvPrivateChatDescription;
    public final Button btnStartSession;
    public final LayoutTutorVideoDisabledBinding includeTutorVideoDisabledLayout;

    /**
     * Only inflate calls this. A view whose id is absent from the layout leaves its field null.
     */
    private ActivitySessionPreviewBinding(View root) {
        this.root = root;
        tvTitle = root.findViewById(R.id.tvTitle);
        ivBack = root.findViewById(R.id.ivBack);
        previewView = root.findViewById(R.id.previewView);
        ivCamera = root.findViewById(R.id.ivCamera);
        ivMic = root.findViewById(R.id.ivMic);
        spinnerCamera = root.findViewById(R.id.spinnerCamera);
        spinnerMic = root.findViewById(R.id.spinnerMic);
        tvCustomisations = root.findViewById(R.id.tvCustomisations);
        switchPrivateChat = root.findViewById(R.id.switchPrivateChat);
        tvPrivateChat = root.findViewById(R.id.tvPrivateChat);
        tvPrivateChatDescription = root.findViewById(R.id.tvPrivateChatDescription);
        btnStartSession = root.findViewById(R.id.btnStartSession);
        // The nested binding looks up its two views under the include's own root, so that root
        // view must exist.
        includeTutorVideoDisabledLayout = new LayoutTutorVideoDisabledBinding(root.findViewById(R.id.includeTutorVideoDisabledLayout));
    }

    public static ActivitySessionPreviewBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must attach getRoot(), typically
        // as the content view.
        return new ActivitySessionPreviewBinding(inflater.inflate(R.layout.activity_session_preview, null, false));
    }

    public View getRoot() {
        return root;
    }

    /**
     * Binds ivTutorImage and tvDisabledMessage of the included layout. Its constructor is
     * package-private, so only the outer binding builds it.
     */
    public static final class LayoutTutorVideoDisabledBinding {
        private final View root;
        public final ImageView ivTutorImage;
        public final TextView tvDisabledMessage;

        LayoutTutorVideoDisabledBinding(View root) {
            this.root = root;
            ivTutorImage = root.findViewById(R.id.ivTutorImage);
            tvDisabledMessage = root.findViewById(R.id.tvDisabledMessage);
        }

        public View getRoot() {
            return root;
        }
    }
}
