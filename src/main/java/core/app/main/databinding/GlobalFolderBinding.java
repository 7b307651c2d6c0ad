/*
 * Inflates global_folder with no parent and exposes its root and fragment_container as
 * FrameLayouts.
 */
package core.app.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import co.valmera.app.R;

/** View binding of layout global_folder (written by hand, as the generator would). */
public final class GlobalFolderBinding {
    private final FrameLayout rootView;
    public final FrameLayout fragmentContainer;

    private GlobalFolderBinding(FrameLayout rootView, FrameLayout fragmentContainer) {
        this.rootView = rootView;
        this.fragmentContainer = fragmentContainer;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static GlobalFolderBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.global_folder, null, false);
        // The cast requires the layout's root to be a FrameLayout. With no parent, the layout
        // params declared on that root are not applied.
        return new GlobalFolderBinding((FrameLayout) root, root.findViewById(R.id.fragment_container));
    }
}
