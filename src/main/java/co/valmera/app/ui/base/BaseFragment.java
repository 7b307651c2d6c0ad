/*
 * Shared helpers for the app's fragments. The page hooks initViews, loadData and isDataLoaded
 * default to doing nothing or to false, for subclasses to override. The rest are messages,
 * keyboard, network and logging helpers. Unlike the activity base, a new component and a new
 * view-model factory are built on every call, from the hosting activity's Application.
 */
package co.valmera.app.ui.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import co.valmera.app.R;
import co.valmera.app.di.ActivityComponent;
import co.valmera.app.di.ViewModelFactory;

/** What every fragment of the app shares: its injector, view-model factory, organisation and messages. */
public abstract class BaseFragment extends Fragment {

    public void initViews(View view) {
    }

    /** True once the page has its data (a page loads its data when it is first shown). */
    public boolean isDataLoaded() {
        // Defaults to false, so a page that does not override it always counts as unloaded.
        return false;
    }

    public void loadData() {
    }

    public ActivityComponent getFragmentComponent() {
        // requireActivity throws when the fragment is not attached, so call this only while it is
        // attached.
        return new ActivityComponent(requireActivity().getApplication());
    }

    public ViewModelProvider.Factory getViewModelFactory() {
        return new ViewModelFactory(requireActivity().getApplication());
    }

    /** The organisation this app is built for (setting R.string.organization_id). */
    public String getOrganizationId() {
        return getString(R.string.organization_id);
    }

    public void showToast(@StringRes int message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(@StringRes int message) {
        showToast(message);
    }

    public void hideKeyboard() {
        View view = getView();
        // Before the view is created or after it is destroyed, there is nothing to hide from.
        if (view != null) {
            ((InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isNetworkConnected() {
        NetworkInfo network = ((ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network counts as disconnected.
        return network != null && network.isConnected();
    }

    public void logError(String message) {
        // The tag is the concrete subclass's simple name, and String.valueOf writes a null message
        // as the text "null".
        Log.e(getClass().getSimpleName(), String.valueOf(message));
    }
}
