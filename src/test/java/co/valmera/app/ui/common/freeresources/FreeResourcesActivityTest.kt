/*
 * Robolectric tests start FreeResourcesActivity from intents carrying deeplink extras and check
 * what it builds: the toolbar title, the tab titles and their order, the rows each page lists, the
 * tag filter round trip through SelectTagsActivity, and how a video id or link is handled. Each
 * test prepares the test backend before it builds a screen. Pages load asynchronously, so checks
 * either poll with waitUntil or first let the main looper run with settle or idleFor.
 */
package co.valmera.app.ui.common.freeresources

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import backend.FreeResourcesApi
import co.valmera.app.testing.backend
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.settle
import co.valmera.app.testing.waitUntil
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FreeResourcesActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend()
    }

    /** Opens the screen with [extras]; [rotated] recreates it, as a rotation does. */
    private fun open(vararg extras: Pair<String, Any>, rotated: Boolean = false): FreeResourcesActivity {
        val intent = Intent(app, FreeResourcesActivity::class.java)
        // Booleans stay boolean extras and every other value becomes a string, so
        // DEEPLINK_TO_SHOW_CATEGORY is read as a flag while tab details, sources and ids arrive as
        // strings.
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        val controller = Robolectric.buildActivity(FreeResourcesActivity::class.java, intent).setup()
        // recreate() destroys the activity and builds a new one from saved state, and get() then
        // returns that new instance, so rotated tests act on the restored fragments.
        return (if (rotated) controller.recreate() else controller).get()
    }

    /**
     * Tabs fill the first, second and third detail keys by position, so a fourth tab throws an
     * index error. With no tabs, only the source, toolbar name and category flag are sent.
     */
    private fun v2(vararg tabs: String, showCategory: Boolean = true, rotated: Boolean = false) = open(
        "DEEPLINK_SOURCE" to "SCREEN_MATERIAL_V2", "DEEPLINK_TOOLBAR_NAME" to "Free corner",
        "DEEPLINK_TO_SHOW_CATEGORY" to showCategory,
        *tabs.mapIndexed { i, tab ->
            listOf("DEEPLINK_FIRST_TAB_DETAILS", "DEEPLINK_SECOND_TAB_DETAILS", "DEEPLINK_THIRD_TAB_DETAILS")[i] to tab
        }.toTypedArray(),
        rotated = rotated
    )

    private fun tab(key: String, label: String) = """{"tabKey":"$key","tabLabel":"$label"}"""

    private fun rows(fragment: Fragment): List<String> {
        // Until an adapter is set the count is taken as 0, so waiting on these rows keeps polling
        // instead of failing.
        val list = fragment.view as ListView
        return (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).toString() }
    }

    private inline fun <reified T : Fragment> Activity.page() =
        (this as FreeResourcesActivity).supportFragmentManager.fragments.filterIsInstance<T>().single()

    private fun tabTitles(activity: Activity) = activity.findViewById<TabLayout>(R.id.tab_layout)
        .let { tl -> (0 until tl.tabCount).map { tl.getTabAt(it)!!.text.toString() } }

    /** Opens the filter, checks the picker's tags and the picks it comes with, toggles [toggle] and applies. */
    private fun pickTags(activity: Activity, tags: List<String>, toggle: Int, picked: List<Int> = emptyList()) {
        shadowOf(activity).clickMenuItem(R.id.option_1)
        lateinit var request: Intent
        // The polling peek leaves the queue as it is; only once a request is there is it taken off
        // and its intent kept.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult()?.also { request = shadowOf(activity).nextStartedActivityForResult.intent } != null }
        assertEquals(SelectTagsActivity::class.java.name, request.component!!.className)
        // Robolectric only records the start, so the picker is built here from the very request
        // intent the screen sent.
        val picker = Robolectric.buildActivity(SelectTagsActivity::class.java, request).setup().get()
        val list = picker.findViewById<ListView>(R.id.lv_select_tags)
        assertEquals(tags, tags.indices.map { list.adapter.getItem(it) })
        // picked holds the row indexes already checked when the picker opens; an empty list means
        // a first open.
        assertEquals(picked, tags.indices.filter { list.isItemChecked(it) })
        // A null view and id 0 are enough to toggle the row at index toggle; for example, 0 is
        // Algebra in Algebra, Physics, Chemistry.
        list.performItemClick(null, toggle, 0)
        picker.findViewById<Button>(R.id.btn_apply_tags).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Hands the picker's result to the screen under the original request, which is the only
        // way a pick reaches it here.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).resultIntent)
    }

    @Test
    fun deeplinkTabsShowTheBackendsLists() {
        val activity = v2(tab("studyMaterial", "Notes"), tab("test", "Tests"), showCategory = false)
        waitUntil { rows(activity.page<StudyMaterialFragment>()).isNotEmpty() }

        assertEquals("Free corner", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Notes", "Tests"), tabTitles(activity))
        assertEquals(listOf("Algebra notes", "Mechanics notes", "Organic chemistry notes"), rows(activity.page<StudyMaterialFragment>()))
        // Page 1 is the tests tab. Its text is checked through screenLines because rows reads only
        // ListView pages.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        waitUntil { screenLines(activity).contains("Physics mock test") }
    }

    @Test
    fun aPickedTagNarrowsTheListsAndMarksTheFilterIcon() {
        val activity = v2(tab("studyMaterial", "Notes"), tab("video", "Videos"))
        waitUntil { rows(activity.page<StudyMaterialFragment>()).size == 3 }
        // Samples one pixel of the filter icon's bitmap; a changed pixel after the pick stands for
        // the marked icon.
        fun filterIcon() = (activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.option_1).icon as BitmapDrawable).bitmap.getPixel(1, 1)
        val plain = filterIcon()

        pickTags(activity, listOf("Algebra", "Physics", "Chemistry"), 0)

        waitUntil { rows(activity.page<StudyMaterialFragment>()) == listOf("Algebra notes\nAlgebra") }
        waitUntil { rows(activity.page<ResourcesFragment>()) == listOf("Quadratic equations\nAlgebra") }
        // Gives the icon update that follows the list change time to run on the main looper.
        settle(100)
        assertTrue(plain != filterIcon())
    }

    @Test
    fun aPickAfterRotationNarrowsTheRestoredLists() {
        // The screen is recreated before the pick, so the result must reach the restored pages.
        val activity = v2(tab("studyMaterial", "Notes"), tab("video", "Videos"), rotated = true)
        waitUntil { rows(activity.page<StudyMaterialFragment>()).size == 3 }
        pickTags(activity, listOf("Algebra", "Physics", "Chemistry"), 0)
        waitUntil { rows(activity.page<StudyMaterialFragment>()) == listOf("Algebra notes\nAlgebra") }
        waitUntil { rows(activity.page<ResourcesFragment>()) == listOf("Quadratic equations\nAlgebra") }
    }

    @Test
    fun anActiveVideoLinkOpensTheVideo() {
        val activity = open(
            "DEEPLINK_SOURCE" to "SCREEN_MATERIAL",
            FreeResourcesActivity.PARAM_VIDEO_ID to "https://www.youtube.com/watch?v=qd8Aq-Eq1&t=3"
        )
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals("https://www.youtube.com/watch?v=qd8Aq-Eq1", video.dataString)
    }

    @Test
    fun anInactiveVideoShowsTheBackendsMessageOrTheFallback() {
        // With no source extra, the id alone is looked up. For this id the backend supplies its
        // own message, while for bonds-003 the app's fallback string is shown.
        open(FreeResourcesActivity.PARAM_VIDEO_ID to "12")
        waitUntil { ShadowToast.getTextOfLatestToast() == "This video has been withdrawn" }
        val activity = open(FreeResourcesActivity.PARAM_VIDEO_ID to "bonds-003")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.inactive_resource_fallback_message) }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun startFromHomeOpensTheVideosTab() {
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        FreeResourcesActivity.start(home, "VIDEOS", null)
        val intent = shadowOf(home).nextStartedActivity
        val activity = Robolectric.buildActivity(FreeResourcesActivity::class.java, intent).setup().get()
        // Gives the posted switch to the video tab 150 ms on the main looper before the pager
        // position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertEquals(listOf("STUDY MATERIAL", "VIDEO"), tabTitles(activity))
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        waitUntil { rows(activity.page<ResourcesFragment>()).firstOrNull() == "Quadratic equations\nAlgebra" }
    }

    @Test
    fun tabsFollowTheSourceAndItsExtras() {
        // TAB_INTER_CHANGED "1" swaps the two tabs, so the second name, Clips, comes first.
        val swapped = open("DEEPLINK_SOURCE" to "SCREEN_MATERIAL", "TAB_INTER_CHANGED" to "1",
            "DEEPLINK_FIRST_TAB_NAME" to "Notes", "DEEPLINK_SECOND_TAB_NAME" to "Clips")
        assertEquals(listOf("Clips", "Notes"), tabTitles(swapped))
        waitUntil { rows(swapped.page<ResourcesFragment>()).size == 3 }
        // No toolbar-name extra is given, so the title falls back to Study Material.
        assertEquals("Study Material", swapped.findViewById<Toolbar>(R.id.toolbar).title)

        // A V2 link with no tab details falls back to the default two tabs. With the category flag
        // off, the filter item never appears.
        val fallback = v2(showCategory = false)
        assertEquals(listOf("STUDY MATERIAL", "VIDEO"), tabTitles(fallback))
        settle(100)
        assertNull(fallback.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.option_1))

        // An unknown source makes the screen finish during setup.
        assertTrue(open("DEEPLINK_SOURCE" to "SCREEN_UNKNOWN").isFinishing)
    }

    @Test
    fun picksAreKeptWhenTheFilterOpensAgainAndWorkWithoutAVideoTab() {
        val activity = v2(tab("studyMaterial", "Notes"), tab("test", "Tests"))
        waitUntil { rows(activity.page<StudyMaterialFragment>()).size == 3 }
        pickTags(activity, listOf("Algebra", "Physics", "Chemistry"), 1)
        waitUntil { rows(activity.page<StudyMaterialFragment>()).size == 2 }
        // Toggling index 1 picks Physics; both notes that remain carry it, one of them alongside
        // Chemistry.
        assertEquals(listOf("Mechanics notes\nPhysics", "Organic chemistry notes\nChemistry, Physics"), rows(activity.page<StudyMaterialFragment>()))

        // Adds a tag to the backend before the filter reopens, so the picker loads four tags and
        // must still show Physics, index 1, as picked.
        FreeResourcesApi.tags[9] = "Biology"
        // Toggling Physics again clears the only pick, so all three notes return, here with a
        // tests tab instead of a video tab.
        pickTags(activity, listOf("Algebra", "Physics", "Chemistry", "Biology"), 1, picked = listOf(1))
        waitUntil { rows(activity.page<StudyMaterialFragment>()).size == 3 }
    }

    @Test
    fun aShortLinkPlaysAndAnUnknownVideoShowsNothing() {
        // A short link is opened in the full watch form.
        val short = open(FreeResourcesActivity.PARAM_VIDEO_ID to "https://youtu.be/qd8Aq-Eq1")
        waitUntil { shadowOf(short).peekNextStartedActivity() != null }
        assertEquals("https://www.youtube.com/watch?v=qd8Aq-Eq1", shadowOf(short).nextStartedActivity.dataString)

        val unknown = open(FreeResourcesActivity.PARAM_VIDEO_ID to "999")
        settle(500)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(unknown).nextStartedActivity)
        val content = unknown.findViewById<ViewGroup>(android.R.id.content)
        // The check needs exactly one ProgressBar directly under the content frame, and needs it
        // hidden, once an unknown id has produced no toast and no launch.
        val loaders = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<ProgressBar>()
        assertEquals(listOf(View.GONE), loaders.map { it.visibility })
    }
}
