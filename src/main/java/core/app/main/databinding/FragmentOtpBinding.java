/*
 * Inflates fragment_otp and looks up each of its views once by id, exposing them as final fields
 * so callers skip repeated findViewById. inflate always inflates without attaching and then adds
 * the root to parent only when asked, so parent must be non-null when attachToParent is true.
 */
package core.app.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.valmera.app.R;
import co.valmera.app.ui.common.views.LoadingButton;

/** View binding of layout fragment_otp (what the Android build would generate). */
public final class FragmentOtpBinding {
    private final View rootView;
    public final EditText etOtp;
    public final TextView tvRetryExhausted;
    public final LoadingButton llVerifyOtp;
    public final TextView tvOtpSentTo;
    public final TextView tvVerifyTitle;
    public final TextView tvResendOtp;
    public final TextView tvCallOtp;
    public final ImageView ivOtpInfo;
    public final TextView tvResendTimer;
    public final TextView tvErrorInfo;
    public final View viewCallDivider;

    /**
     * A lookup yields null if the layout has no view with that id; each field is set once here and
     * never changes.
     */
    private FragmentOtpBinding(View root) {
        rootView = root;
        etOtp = root.findViewById(R.id.etOtp);
        tvRetryExhausted = root.findViewById(R.id.tvRetryExhausted);
        llVerifyOtp = root.findViewById(R.id.llVerifyOtp);
        tvOtpSentTo = root.findViewById(R.id.tvOtpSentTo);
        tvVerifyTitle = root.findViewById(R.id.tvVerifyTitle);
        tvResendOtp = root.findViewById(R.id.tvResendOtp);
        tvCallOtp = root.findViewById(R.id.tvCallOtp);
        ivOtpInfo = root.findViewById(R.id.ivOtpInfo);
        tvResendTimer = root.findViewById(R.id.tvResendTimer);
        tvErrorInfo = root.findViewById(R.id.tvErrorInfo);
        viewCallDivider = root.findViewById(R.id.viewCallDivider);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentOtpBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets parent supply the layout params while this method
        // controls attachment itself.
        View root = inflater.inflate(R.layout.fragment_otp, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentOtpBinding(root);
    }
}
