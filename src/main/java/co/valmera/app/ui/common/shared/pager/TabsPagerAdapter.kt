package co.valmera.app.ui.common.shared.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The pages of a ViewPager with their tab titles, in the order added. Pages are keyed by position,
 * as FragmentPagerAdapter tags them.
 */
class TabsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = ArrayList<Fragment?>()
    private val titles = ArrayList<String?>()

    fun addFragment(fragment: Fragment?, title: String?) {
        fragments.add(fragment)
        titles.add(title)
    }

    /** The position of the page with this title, or -1. */
    fun positionOf(title: String?): Int = titles.indexOf(title)

    /** The item id of the page with this title, or, for a page not added yet, the id the next page added gets. */
    fun getItemIdForTag(tag: String?): Int = positionOf(tag).takeIf { it >= 0 } ?: count

    override fun getCount(): Int = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]!!

    override fun getPageTitle(position: Int): CharSequence? = titles[position]

    companion object {
        /** The fragment the manager already holds (for example restored) for page [itemId] of the pager [viewId]. */
        @JvmStatic
        fun findFragment(fm: FragmentManager, viewId: Int, itemId: Int): Fragment? =
            fm.findFragmentByTag("android:switcher:$viewId:$itemId")
    }
}
