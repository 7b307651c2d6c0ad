/*
 * Confirms leaving a live class: a positive click finishes the activity and then dismisses the
 * dialog, while a negative click only dismisses it.
 */
package co.valmera.app.ui.common.liveClasses

import core.app.main.ui.common.utils.dialog.ExitDialog
import app.shared.core.ui.common.views.listeners.DialogActionListener

class ExitDialogListener(
  private val dialog: ExitDialog,
  private val activity: AgoraLiveClassesActivity
) : DialogActionListener {

  override fun onPositiveClick() {
    activity.finish()
    dialog.dismiss()
  }

  override fun onNegativeClick() {
    dialog.dismiss()
  }

}
