/*
 * Robolectric tests cover two screens: a folder picker started with a parent folder id and
 * optional course ids, and a live class screen whose back press asks for confirmation. The folder
 * tests call backend() before building the activity so the picker loads its rows from it. They
 * then read the rows of the topmost fragment and click into them. The exit test works only through
 * the dialog buttons, idling the main looper after each step so posted dialog work has run before
 * the checks.
 */
package co.valmera.app.ui.common.liveClasses

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.testing.backend
import co.valmera.app.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FolderAndExitTest {

    /**
     * backend() is called first so that any loading the activity starts during setup() reaches it.
     * A null list leaves the course ids extra off the intent altogether, which the no-course test
     * relies on.
     */
    private fun folders(courseIds: ArrayList<Int>?): GlobalFolderActivity {
        backend()
        val intent = Intent(RuntimeEnvironment.getApplication(), GlobalFolderActivity::class.java)
            .putExtra(GlobalFolderActivity.PARAM_SELECTED_PARENT_FOLDER_ID, 102)
        courseIds?.let { intent.putIntegerArrayListExtra(GlobalFolderActivity.PARAM_COURSE_IDS, it) }
        return Robolectric.buildActivity(GlobalFolderActivity::class.java, intent).setup().get()
    }

    /** The rows of the folder list on top: name to its Select button. */
    private fun rows(activity: GlobalFolderActivity): Map<String, TextView> {
        // The last fragment is the one on top, so after a subfolder is pushed this reads the
        // subfolder's list rather than the first one.
        val list = activity.supportFragmentManager.fragments.last().requireView().findViewById<ViewGroup>(R.id.layout_folder_list)
        // Counting starts at child 1, so the list's first child is never taken as a row. Two rows
        // with the same name would collapse into one map entry.
        return (1 until list.childCount).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.tv_folder_name).text.toString() to it.findViewById<TextView>(R.id.btn_select_folder)
        }
    }

    @Test
    fun listsTheCoursesFoldersOpensASubfolderAndReturnsTheChosenOne() {
        val activity = folders(arrayListOf(1, 2))
        // Rows arrive asynchronously, so the test waits for all four before it reads any names.
        waitUntil { rows(activity).size == 4 }
        assertEquals(setOf("Algebra lectures", "Algebra notes", "Geometry lectures", "Geometry notes"), rows(activity).keys)
        // The folder matching the parent id passed in (102) is expected to be marked as already
        // selected.
        assertEquals("Selected", rows(activity).getValue("Algebra notes").text)
        val list = activity.supportFragmentManager.fragments.last().requireView()
        // This clicks the name of the first row, not its Select button, so it opens that folder
        // instead of choosing it.
        list.findViewById<ViewGroup>(R.id.layout_folder_list).getChildAt(1).findViewById<View>(R.id.tv_folder_name).performClick()
        // Opening a subfolder adds a second fragment and one back stack entry, whose list then
        // holds only that folder's children.
        waitUntil { activity.supportFragmentManager.fragments.size == 2 && rows(activity).size == 2 }
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(setOf("Algebra week 1", "Algebra week 2"), rows(activity).keys)
        // Select returns the chosen folder's id and name as result extras and finishes the
        // activity.
        rows(activity).getValue("Algebra week 2").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(112, shadowOf(activity).resultIntent.getIntExtra("param_parent_folder_id", -1))
        assertEquals("Algebra week 2", shadowOf(activity).resultIntent.getStringExtra("param_parent_folder_name"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutCourseIdsSaysNoCourseAndCloses() {
        val activity = folders(null)
        // Without course ids the activity shows its toast and finishes during setup, so no waiting
        // is needed.
        assertEquals(activity.getString(R.string.no_course_found), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitDialogCancelKeepsTheScreenAndConfirmClosesIt() {
        val activity = Robolectric.buildActivity(AgoraLiveClassesActivity::class.java).setup().get()
        activity.onBackPressed()
        // Idling runs the work the back press posted, so the dialog exists before it is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancel only dismisses the dialog, so the second back press below shows a new dialog,
        // which must be fetched again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
