/*
 * Holds typed references to the toolbar, tab strip and pager of activity_free_resources; inflate
 * builds the view tree, and bind looks each view up once by id.
 */
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import co.valmera.app.R;

/** View binding of layout activity_free_resources (written by hand in the generator's form). */
public final class ActivityFreeResourcesBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final TabLayout tabLayout;
    public final ViewPager viewPager;

    /**
     * The constructor is private, so instances come only from bind or inflate.
     */
    private ActivityFreeResourcesBinding(LinearLayout rootView, Toolbar toolbar, TabLayout tabLayout, ViewPager viewPager) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityFreeResourcesBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the inflater returns the layout's own root,
        // detached, for the caller to attach.
        return bind(inflater.inflate(R.layout.activity_free_resources, null, false));
    }

    public static ActivityFreeResourcesBinding bind(View rootView) {
        // The root must be a LinearLayout or the cast throws; an id absent from the layout leaves
        // its field null.
        return new ActivityFreeResourcesBinding((LinearLayout) rootView, rootView.findViewById(R.id.toolbar),
                rootView.findViewById(R.id.tab_layout), rootView.findViewById(R.id.view_pager));
    }
}
