/*
 * Robolectric tests for CourseListLiveActivity, a paged and searchable list of tickable course
 * rows whose Proceed button returns the ticked courses as a parcelable LiveCourseModel list. Each
 * start prepares the test backend, passes an entity id and optional pre-ticked courses, and waits
 * for the first page. Tests read the adapter and view model directly, fling the list to load more
 * pages, type into the SearchView and tick rows by their label.
 */
package co.valmera.app.ui.common.liveClasses

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.testing.backend
import co.valmera.app.testing.settle
import co.valmera.app.testing.waitUntil
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity.Companion.PARAM_COURSE_LIST
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity.Companion.PARAM_ENTITY_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CourseListLiveActivityTest {

    private fun start(entityId: Int = -1, passed: ArrayList<LiveCourseModel>? = null): CourseListLiveActivity {
        // Runs on every start, including for the second screen that one test builds.
        backend()
        val intent = Intent(RuntimeEnvironment.getApplication(), CourseListLiveActivity::class.java).putExtra(PARAM_ENTITY_ID, entityId)
        passed?.let { intent.putParcelableArrayListExtra(PARAM_COURSE_LIST, it) }
        val activity = Robolectric.buildActivity(CourseListLiveActivity::class.java, intent).setup().get()
        // Returns only once the first page has arrived, so callers can read rows straight away.
        waitUntil { activity.courseListLiveAdapter.itemCount > 0 }
        return activity
    }

    private fun names(activity: CourseListLiveActivity) = activity.courseListLiveAdapter.getCourses().map { it.courseName }
    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rv_course_list)

    private fun scrollToEnd(activity: Activity) {
        // A fast fling moves toward the end of the list; three seconds of main-looper time let it
        // run and any next page load.
        list(activity).fling(0, 20000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    private fun tick(activity: Activity, name: String) {
        val rv = list(activity)
        // Only rows that are currently attached are searched, so the course must be on screen.
        // Each row is a CheckBox labelled with its name, and a click flips it.
        for (i in 0 until rv.childCount) (rv.getChildAt(i) as CheckBox).takeIf { it.text == name }?.let { it.performClick(); return }
        error("$name not shown")
    }

    @Test
    fun firstPageThenScrollingAddsTheRest() {
        val activity = start()
        assertEquals(10, activity.courseListLiveAdapter.itemCount)
        assertEquals("Algebra", names(activity).first())
        scrollToEnd(activity)
        waitUntil { activity.courseListLiveAdapter.itemCount == 20 }
        scrollToEnd(activity)
        // Pages come in tens, so the third page holds the last five, giving 25 distinct names in
        // all; after that the view model reports no more data.
        waitUntil { activity.courseListLiveAdapter.itemCount == 25 }
        assertEquals(25, names(activity).toSet().size)
        assertFalse(activity.viewModel.hasMoreData())
    }

    @Test
    fun searchNarrowsAndClearingReloadsTheFirstPage() {
        val activity = start()
        scrollToEnd(activity)
        waitUntil { activity.courseListLiveAdapter.itemCount == 20 }
        activity.findViewById<android.view.View>(R.id.layout_search_container).performClick()
        val search = activity.findViewById<SearchView>(R.id.search_view)
        search.setQuery("phys", false)
        // Two queries arrive in quick succession; only the final query's three matches must show.
        search.setQuery("physics", false)
        waitUntil { activity.courseListLiveAdapter.itemCount == 3 }
        assertEquals(listOf("Physics Mechanics", "Physics Optics", "Physics Waves"), names(activity))
        // Clearing the query reloads just the first page of 10 rows, not the 20 loaded before the
        // search.
        search.setQuery("", false)
        waitUntil { activity.courseListLiveAdapter.itemCount == 10 }
        assertEquals("Algebra", names(activity).first())
        search.setQuery("zoo", false)
        search.setQuery("", false)
        // A query cleared at once must not overwrite the first page, even a second later.
        settle(1000)
        assertEquals(10, activity.courseListLiveAdapter.itemCount)
    }

    @Test
    fun tickingTwoAndProceedReturnsThem() {
        val activity = start()
        val proceed = activity.findViewById<android.widget.Button>(R.id.btn_proceed)
        // Proceed stays disabled until a course is ticked.
        assertFalse(proceed.isEnabled)
        tick(activity, "Geometry")
        tick(activity, "Calculus")
        assertTrue(proceed.isEnabled)
        proceed.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableArrayListExtra<LiveCourseModel>(PARAM_COURSE_LIST)!!
        assertEquals(setOf(2, 4), result.map { it.courseId }.toSet())
    }

    @Test
    fun entityFirstThenPassedCoursesTicked_untickingDropsOne_noneTickedWarns() {
        val passed = arrayListOf(LiveCourseModel(24, "Psychology", true), LiveCourseModel(3, "Trigonometry", true))
        val activity = start(entityId = 5, passed = passed)
        // The entity's course, Statistics (id 5 in the result), comes first, then the passed
        // courses in order, then the backend list starting from Algebra. The first three are
        // ticked.
        assertEquals(listOf("Statistics", "Psychology", "Trigonometry", "Algebra"), names(activity).take(4))
        assertEquals(listOf(true, true, true, false), activity.courseListLiveAdapter.getCourses().take(4).map { it.isSelected })
        // Ticking a pre-ticked course unticks it, so Psychology drops out of the result.
        tick(activity, "Psychology")
        val proceed = activity.findViewById<android.widget.Button>(R.id.btn_proceed)
        proceed.performClick()
        val result = shadowOf(activity).resultIntent.getParcelableArrayListExtra<LiveCourseModel>(PARAM_COURSE_LIST)!!
        assertEquals(setOf(5, 3), result.map { it.courseId }.toSet())

        val other = start()
        tick(other, "Algebra")
        // The second tick undoes the first and leaves nothing ticked, so Proceed shows a toast and
        // the screen stays open.
        tick(other, "Algebra")
        other.findViewById<android.widget.Button>(R.id.btn_proceed).performClick()
        assertEquals(other.getString(R.string.select_at_least_one_course_msg), ShadowToast.getTextOfLatestToast())
        assertFalse(other.isFinishing)
    }

    @Test
    fun ticksAndUnticksOutlastASearch() {
        val activity = start(passed = arrayListOf(LiveCourseModel(3, "Trigonometry", true)))
        // Unticks the passed Trigonometry before ticking Geometry.
        tick(activity, "Trigonometry")
        tick(activity, "Geometry")
        activity.findViewById<android.view.View>(R.id.layout_search_container).performClick()
        val search = activity.findViewById<SearchView>(R.id.search_view)
        search.setQuery("zoo", false)
        waitUntil { names(activity) == listOf("Zoology") }
        // Zoology is ticked while only the search results are shown.
        tick(activity, "Zoology")
        search.setQuery("", false)
        waitUntil { activity.courseListLiveAdapter.itemCount == 10 }
        // Lets the reloaded rows bind before their checkboxes are read.
        settle()
        val rv = list(activity)
        val shown = (0 until rv.childCount).map { rv.getChildAt(it) as CheckBox }.associate { it.text.toString() to it.isChecked }
        // Ticks made before and during the search survive clearing it, and the unticked
        // Trigonometry stays unticked. The result then holds ids 2 and 13.
        assertEquals(listOf("Geometry", "Zoology"), shown.filterValues { it }.keys.toList())
        assertEquals(false, shown["Trigonometry"])
        activity.findViewById<android.widget.Button>(R.id.btn_proceed).performClick()
        val result = shadowOf(activity).resultIntent.getParcelableArrayListExtra<LiveCourseModel>(PARAM_COURSE_LIST)!!
        assertEquals(setOf(2, 13), result.map { it.courseId }.toSet())
    }
}
