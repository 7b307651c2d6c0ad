package co.valmera.app.ui.base;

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

    public void showError(String message) {
        showToast(message);
    }
}
