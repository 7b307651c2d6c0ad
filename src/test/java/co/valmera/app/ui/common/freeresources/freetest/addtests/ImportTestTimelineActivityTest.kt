/*
 * Robolectric tests open ImportTestTimelineActivity with an edit flag, a parent folder id and,
 * unless it is null, a TestFolderListItem. They then drive its time and attempts bottom sheets,
 * press Done, and check what FreeTestApi.items holds, the activity result and the saved sheet.
 * Sheets are found by fragment tag after the main looper idles, because their transactions commit
 * later. Expected times are built with Calendar in the default zone and compared both as epoch
 * millis and through DateUtils formatting.
 */
package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import app.base.core.utils.DateUtils
import backend.FreeTestApi
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.testing.backend
import co.valmera.app.testing.settle
import co.valmera.app.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ImportTestTimelineActivityTest {

    /**
     * The tests assert that this item's -1 shows as Unlimited attempts. TB_OWN is the non-CMS
     * case, which keeps the extra options visible.
     */
    private val test = TestFolderListItem("test-7", "Physics mock", "test", "TB_OWN", -1)

    @Before
    fun start() {
        backend()
    }

    private fun open(item: TestFolderListItem?, edit: Boolean = false): ImportTestTimelineActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImportTestTimelineActivity::class.java)
            .putExtra(ImportTestTimelineActivity.PARAM_TEST_EDIT_TYPE, edit)
            .putExtra(ImportTestTimelineActivity.PARAM_TEST_PARENT_FOLDER_ID, "folder-9")
        // A null item leaves the extra out, which the refusal test relies on.
        item?.let { intent.putExtra(ImportTestTimelineActivity.PARAM_TEST_FOLDER_LIST_ITEM, it) }
        return Robolectric.buildActivity(ImportTestTimelineActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)
    private fun ImportTestTimelineActivity.sheet(tag: String): Fragment? {
        // Idling first commits pending fragment transactions, so a sheet shown or dismissed just
        // before is seen in its current state.
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentByTag(tag)
    }

    private fun epoch(year: Int, month: Int, day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { set(year, month, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /** Opens the time sheet, sets the start (and the end, when given) and taps Set time; returns the sheet's view. */
    private fun ImportTestTimelineActivity.chooseTime(start: IntArray, end: IntArray?): View {
        findViewById<View>(R.id.llTime).performClick()
        val view = sheet("FreeTestTimeBottomSheet")!!.requireView()
        // Each array holds year, zero-based month, day, hour and minute, read by position.
        fun set(date: Int, time: Int, t: IntArray) {
            view.findViewById<DatePicker>(date).updateDate(t[0], t[1], t[2])
            view.findViewById<TimePicker>(time).apply { currentHour = t[3]; currentMinute = t[4] }
        }
        set(R.id.dpStart, R.id.tpStart, start)
        // The end pickers count only while this box is checked, so passing no end clears any end
        // time set before.
        view.findViewById<CheckBox>(R.id.cbEndTime).isChecked = end != null
        end?.let { set(R.id.dpEnd, R.id.tpEnd, it) }
        view.findViewById<View>(R.id.btnSetTime).performClick()
        // Lets the sheet's dismissal and the screen's label update run. The returned view still
        // shows the labels the sheet opened with.
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    private fun ImportTestTimelineActivity.chooseAttempts(text: String) {
        findViewById<View>(R.id.llAttempts).performClick()
        val group = sheet("FreeTestCountBottomSheet")!!.requireView().findViewById<RadioGroup>(R.id.rgAttempts)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTheItemRowAndAttemptsAndHidesNonCmsOptionsForCmsTests() {
        val screen = open(test)
        assertEquals("Physics mock", screen.text(R.id.tvName).text)
        assertEquals("Unlimited", screen.text(R.id.tvAttempts).text)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llNonCmsOptions).visibility)
        // editView stays hidden when the screen is not in edit mode.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.editView).visibility)
        // A TB_CMS folder hides the non-CMS options and shows its attempts count, 4, as plain
        // text.
        val cms = open(TestFolderListItem("f-1", "Chapter 1", "folder", "TB_CMS", 4))
        assertEquals("4", cms.text(R.id.tvAttempts).text)
        assertEquals(View.GONE, cms.findViewById<View>(R.id.llNonCmsOptions).visibility)
    }

    @Test
    fun theTimeSheetSetsTheLabelsAndOpensAgainWithThem() {
        val screen = open(test)
        screen.chooseTime(intArrayOf(2030, 0, 15, 10, 30), intArrayOf(2030, 0, 20, 18, 0))
        val start = DateUtils.getFormattedDate(epoch(2030, 0, 15, 10, 30))
        val end = DateUtils.getFormattedDate(epoch(2030, 0, 20, 18, 0))
        assertEquals(start, screen.text(R.id.tvStartTime).text)
        assertEquals(end, screen.text(R.id.tvEndTime).text)
        // The second run sets only a start. The sheet opened with the first run's labels, which
        // the next two lines read.
        val again = screen.chooseTime(intArrayOf(2030, 1, 1, 9, 0), null)
        assertEquals(start, again.findViewById<TextView>(R.id.tvSheetStartTime).text)
        assertEquals(end, again.findViewById<TextView>(R.id.tvSheetEndTime).text)
        // Unticking the end box hides both the end time and its caption on the screen.
        assertEquals(View.GONE, screen.text(R.id.tvEndTime).visibility)
        assertEquals(View.GONE, screen.text(R.id.tvEndTimeLabel).visibility)
    }

    @Test
    fun theCountSheetSetsTheAttempts() {
        val screen = open(test)
        screen.chooseAttempts("3")
        assertEquals("3", screen.text(R.id.tvAttempts).text)
        // Picking a count dismisses the sheet.
        assertNull(screen.sheet("FreeTestCountBottomSheet"))
    }

    @Test
    fun doneSavesTheTimelineOnTheBackendAndTheSavedSheetClosesTheScreen() {
        val screen = open(test)
        screen.chooseTime(intArrayOf(2030, 0, 15, 10, 30), intArrayOf(2030, 0, 20, 18, 0))
        screen.chooseAttempts("3")
        screen.findViewById<View>(R.id.btnDone).performClick()
        // The save reaches the backend asynchronously; the saved sheet appearing marks that it has
        // finished.
        waitUntil { screen.sheet("FreeTestSaveBottomSheet") != null }
        // Items are keyed by the item's id and hold the sent fields: here both times, 3 attempts
        // and the parent folder.
        val saved = FreeTestApi.items["test-7"]!!
        assertEquals(epoch(2030, 0, 15, 10, 30), saved["epochStartTime"].asLong)
        assertEquals(epoch(2030, 0, 20, 18, 0), saved["epochEndTime"].asLong)
        assertEquals(3, saved["noOfAttempts"].asInt)
        assertEquals("folder-9", saved["parentFolderId"].asString)
        // The result is already OK before the sheet's close button is pressed; pressing it then
        // finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val sheet = screen.sheet("FreeTestSaveBottomSheet")!!.requireView()
        assertEquals(screen.getString(R.string.timeline_test_saved), sheet.findViewById<TextView>(R.id.tvSavedMessage).text)
        sheet.findViewById<View>(R.id.btnSavedClose).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun editModeShowsTheItemsTimesAndDoneEditsThatItemKeepingItsAttempts() {
        val start = epoch(2031, 5, 1, 8, 0)
        val item = TestFolderListItem("test-201", "Algebra weekly test", "test", null, 2, start, epoch(2031, 5, 2, 8, 0))
        val screen = open(item, edit = true)
        assertEquals(DateUtils.getFormattedDate(start), screen.text(R.id.tvStartTime).text)
        // The edit keeps the same start, sets no end and makes no attempts choice, so the sent
        // record has no end time and keeps the item's 2 attempts.
        screen.chooseTime(intArrayOf(2031, 5, 1, 8, 0), null)
        screen.findViewById<View>(R.id.btnDone).performClick()
        waitUntil { screen.sheet("FreeTestSaveBottomSheet") != null }
        val edited = FreeTestApi.items["test-201"]!!
        assertEquals(start, edited["epochStartTime"].asLong)
        assertFalse(edited.has("epochEndTime"))
        assertEquals(2, edited["noOfAttempts"].asInt)
        // The count stays at one, as in the refusal test where nothing is saved, so the edit
        // replaced the existing entry instead of adding a new one.
        assertEquals(1, FreeTestApi.items.size)
        val sheet = screen.sheet("FreeTestSaveBottomSheet")!!.requireView()
        assertEquals(screen.getString(R.string.timeline_test_edited), sheet.findViewById<TextView>(R.id.tvSavedMessage).text)
    }

    @Test
    fun noSheetAndNoResultWhenThereIsNoItemOrTheBackendRefuses() {
        // With no item, Done sends nothing: the backend keeps just its one entry and no sheet
        // shows.
        val none = open(null)
        none.findViewById<View>(R.id.btnDone).performClick()
        settle(300)
        assertEquals(1, FreeTestApi.items.size)
        assertNull(none.sheet("FreeTestSaveBottomSheet"))

        // Three refusals follow: no start time chosen, an end before the start, and an edit of an
        // id the backend lacks.
        val noStart = open(test)
        noStart.findViewById<View>(R.id.btnDone).performClick()
        val endFirst = open(test)
        endFirst.chooseTime(intArrayOf(2030, 0, 20, 10, 0), intArrayOf(2030, 0, 15, 10, 0))
        endFirst.findViewById<View>(R.id.btnDone).performClick()
        val unknown = open(test, edit = true)
        unknown.chooseTime(intArrayOf(2030, 0, 20, 10, 0), null)
        unknown.findViewById<View>(R.id.btnDone).performClick()
        // each refusal hides the loader
        waitUntil {
            listOf(noStart, endFirst, unknown).all { screen ->
                val content = screen.findViewById<ViewGroup>(android.R.id.content)
                (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<ProgressBar>().all { it.visibility == View.GONE }
            }
        }
        assertFalse(FreeTestApi.items.containsKey("test-7"))
        for (screen in listOf(noStart, endFirst, unknown)) {
            assertNull(screen.sheet("FreeTestSaveBottomSheet"))
            // A refused save leaves the result canceled.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        }
    }
}
