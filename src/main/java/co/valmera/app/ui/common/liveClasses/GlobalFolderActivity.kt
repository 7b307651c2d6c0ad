/*
 * Lets the user pick a folder for a set of course IDs and returns that folder to the caller.
 * Without course IDs it shows a toast and closes. Otherwise it opens a root SelectFolderFragment.
 * Each folder click stacks a deeper fragment on the back stack, so Back climbs one level at a
 * time. Choosing a folder sets RESULT_OK with the folder id and name, then finishes.
 */
package co.valmera.app.ui.common.liveClasses

import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.ui.base.BaseActivity
import core.app.main.databinding.GlobalFolderBinding
import core.app.main.ui.common.liveclasses.SelectFolderFragment

class GlobalFolderActivity : BaseActivity(), SelectFolderFragment.FolderListener {
  private var courseIds: ArrayList<Int>? = null
  /**
   * -1 stands for no selected parent folder, and it is also the default when the extra is absent.
   */
  private var selectedParentFolderId: Int? = -1

  companion object {
    const val PARAM_COURSE_IDS = "param_course_ids"
    const val PARAM_SELECTED_PARENT_FOLDER_ID = "param_selected_parent_folder_id"
  }

  private lateinit var globalFolderBinding: GlobalFolderBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    globalFolderBinding = GlobalFolderBinding.inflate(layoutInflater)
    setContentView(globalFolderBinding.root)
    injectDependencies()
    courseIds = intent.getIntegerArrayListExtra(PARAM_COURSE_IDS)
    selectedParentFolderId = intent.getIntExtra(PARAM_SELECTED_PARENT_FOLDER_ID, -1)
    // Null and empty lists both end here, so the fragment code below always gets a non-empty list.
    if (courseIds.isNullOrEmpty()) {
      showToast(getString(R.string.no_course_found))
      finish()
    } else {
      courseIds?.let {
        val selectFolderFragment: SelectFolderFragment = SelectFolderFragment.newInstance(
          activity = this,
          courseIds = it,
          selectedParentFolderId = selectedParentFolderId,
          folderId = null
        )

        // After a recreation the fragment manager restores the existing fragment, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
          supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, selectFolderFragment)
            .commit()
        }
      }
    }
  }

  /**
   * Opens the clicked folder's contents. Every fragment shares the same course IDs and selected
   * parent, and only the folderId changes.
   */
  override fun onFolderClicked(folderDetailsResult: FolderDetailsResult) {
    courseIds?.let {
      val selectFolderFragment = SelectFolderFragment.newInstance(
        activity = this,
        courseIds = it,
        selectedParentFolderId = selectedParentFolderId,
        folderDetailsResult.folderId
      )

      // Going on the back stack means Back returns to the parent folder's list instead of leaving
      // the activity.
      supportFragmentManager.beginTransaction()
        .add(R.id.fragment_container, selectFolderFragment)
        .setReorderingAllowed(true)
        .addToBackStack(GlobalFolderActivity::class.java.name)
        .commit()
    }
  }

  override fun onFolderSelected(folderDetailsResult: FolderDetailsResult) {
    // The caller reads these two keys from the result intent.
    setResult(
      RESULT_OK, Intent()
        .putExtra("param_parent_folder_id", folderDetailsResult.folderId)
        .putExtra("param_parent_folder_name", folderDetailsResult.folderName)
    )
    finish()
  }

  fun injectDependencies() {
    getActivityComponent().inject(this)
  }

}
