/*
 * Holds typed references to the home screen's bottom bar, pager, tab strip, action button and
 * sticky card, each found once by id from the inflated root.
 */
package co.valmera.app.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

/** View binding of layout activity_home (written by hand in the generator's form). */
class ActivityHomeBinding private constructor(
    val root: CoordinatorLayout,
    val bottomView: BottomNavigationView,
    val viewPagerHome: ViewPager,
    val tabLayout: TabLayout,
    val fabAction: FloatingActionButton,
    val stickyCard: LayoutStickyCardBinding
) {
    companion object {
        /**
         * Inflates with no parent and without attaching, then binds the result.
         */
        fun inflate(inflater: LayoutInflater): ActivityHomeBinding = bind(inflater.inflate(R.layout.activity_home, null, false))

        /**
         * The root must be a CoordinatorLayout; the sticky_card view goes to
         * LayoutStickyCardBinding.bind, which finds its children inside that view only.
         */
        fun bind(view: View) = ActivityHomeBinding(
            view as CoordinatorLayout,
            view.findViewById(R.id.bottom_view),
            view.findViewById(R.id.view_pager_home),
            view.findViewById(R.id.tab_layout),
            view.findViewById(R.id.fab_action),
            LayoutStickyCardBinding.bind(view.findViewById(R.id.sticky_card))
        )
    }
}
