/*
 * Gives every screen lazily built helpers and shared UI actions. The injector component and the
 * view-model factory are each built from the Application on first request and then reused. A
 * spinner is added to the content frame on the first showLoading; after that it is only switched
 * between visible and gone, and isLoading reads that visibility. A permission request keeps its
 * event until the system answers with the same request code. The event is then marked granted or
 * not and passed to onPermissionResult, which subclasses override.
 */
package co.valmera.app.ui.base;

import java.util.ArrayList;
import androidx.core.content.ContextCompat;
import android.os.Build;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import co.valmera.app.data.UserPrefs;
import co.valmera.app.di.ActivityComponent;
import co.valmera.app.di.ViewModelFactory;

/** What every screen of the app shares: its injector, data manager, view-model factory and messages. */
public abstract class BaseActivity extends AppCompatActivity {
    private ActivityComponent activityComponent;
    private ViewModelProvider.Factory viewModelFactory;

    public ActivityComponent getActivityComponent() {
        // Built on the first call and cached, so every later call on this activity returns the
        // same component.
        if (activityComponent == null) {
            activityComponent = new ActivityComponent(getApplication());
        }
        return activityComponent;
    }

    public ViewModelProvider.Factory getViewModelFactory() {
        if (viewModelFactory == null) {
            viewModelFactory = new ViewModelFactory(getApplication());
        }
        return viewModelFactory;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(@StringRes int message) {
        showToast(getString(message));
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private android.widget.ProgressBar loader;

    /** Shows a spinner over the screen until hideLoading(). */
    public void showLoading() {
        // The spinner is created and added to the content frame only once. Later calls just make
        // it visible again, so spinners never stack up.
        if (loader == null) {
            loader = new android.widget.ProgressBar(this);
            ((android.view.ViewGroup) findViewById(android.R.id.content)).addView(loader,
                    new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        }
        loader.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        // Before the first showLoading there is no spinner, so this does nothing.
        if (loader != null) {
            loader.setVisibility(View.GONE);
        }
    }

    public void showError(String message) {
        showToast(message);
    }

    public boolean isLoading() {
        return loader != null && loader.getVisibility() == View.VISIBLE;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Called with the packages (screen recorders, overlays) that may not run beside a live class. */
    public void onBlockedPackagesFetched(ArrayList<String> blockedPackages) {
    }

    public void enterPipMode() {
        // Picture-in-picture exists only from API 26 (O). On older devices the call is skipped and
        // nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }

    /** Brings the screen back from picture-in-picture to the front. */
    public void exitPipMode() {
        // REORDER_TO_FRONT moves an instance of this activity class that is already in the task to
        // the front, instead of stacking a new one on top.
        startActivity(new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    private app.common.core.utils.PermissionEvent pendingPermission;

    /** Asks for the event's permissions; the answer comes back through onPermissionResult. */
    public void requestPermission(app.common.core.utils.PermissionEvent event) {
        // Only one request is tracked. A second call before the answer replaces the first event,
        // and the first answer is then ignored unless both share a request code.
        pendingPermission = event;
        androidx.core.app.ActivityCompat.requestPermissions(this, event.getPermissions(), event.getRequestCode());
    }

    /** The outcome of requestPermission: the event, granted only when every permission was. */
    public void onPermissionResult(app.common.core.utils.PermissionEvent permissionResult) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        app.common.core.utils.PermissionEvent event = pendingPermission;
        // Answers with another request code, or arriving when nothing is pending, get only the
        // superclass handling above.
        if (event == null || event.getRequestCode() != requestCode) {
            return;
        }
        // Cleared before the callback, so a repeated answer for the same code is not delivered
        // twice.
        pendingPermission = null;
        // An empty result array counts as denied. Otherwise every entry must be GRANTED; for
        // example, [GRANTED, DENIED] gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        event.setGranted(granted);
        onPermissionResult(event);
    }
}
