/*
 * Shows the live-classes title as a bare text view. Back does not close the screen itself. It
 * shows an ExitDialog whose listener gets both the dialog and this activity, and that listener
 * decides what happens next.
 */
package co.valmera.app.ui.common.liveClasses

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import core.app.main.ui.common.utils.dialog.ExitDialog

/** The live-classes screen; leaving it asks for confirmation first. */
class AgoraLiveClassesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.live_classes_title) })
    }

    override fun onBackPressed() {
        val dialog = ExitDialog()
        dialog.setListener(ExitDialogListener(dialog, this))
        dialog.show(supportFragmentManager, ExitDialog::class.java.simpleName)
    }
}
