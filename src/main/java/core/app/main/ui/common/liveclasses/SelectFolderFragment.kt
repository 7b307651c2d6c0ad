/*
 * Lists the folders fetched for the given course ids, under an optional parent folder, as one
 * inflated row each. newInstance keeps the listener in a field and packs the course ids, selected
 * folder id and folder id into the arguments. onViewCreated reads them back, fetches through
 * LiveClassesApi, then either fills the list or puts the error in the message view. Tapping a
 * row's name calls onFolderClicked, and its button calls onFolderSelected.
 */
package core.app.main.ui.common.liveclasses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.LiveClassesApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ResourceStatus

/**
 * The folders of the given courses inside one folder (the courses' top folders without one): tapping a
 * folder's name opens it, its button chooses it. The currently chosen folder's button reads "Selected".
 */
class SelectFolderFragment : Fragment() {

    interface FolderListener {
        fun onFolderClicked(folderDetailsResult: FolderDetailsResult)
        fun onFolderSelected(folderDetailsResult: FolderDetailsResult)
    }

    /**
     * Set only by newInstance, so a fragment that the system recreates has none, and showFolders
     * falls back to the host activity.
     */
    private var listener: FolderListener? = null

    companion object {
        private const val ARG_COURSE_IDS = "course_ids"
        private const val ARG_SELECTED_PARENT_FOLDER_ID = "selected_parent_folder_id"
        private const val ARG_FOLDER_ID = "folder_id"

        fun newInstance(activity: FolderListener, courseIds: ArrayList<Int>, selectedParentFolderId: Int?, folderId: Int?) =
            SelectFolderFragment().apply {
                listener = activity
                arguments = Bundle().apply {
                    putIntegerArrayList(ARG_COURSE_IDS, courseIds)
                    // A Bundle int cannot be null, so a missing selection is stored as -1.
                    putInt(ARG_SELECTED_PARENT_FOLDER_ID, selectedParentFolderId ?: -1)
                    // The key is written only when an id is given, so its absence marks the top
                    // level.
                    folderId?.let { putInt(ARG_FOLDER_ID, it) }
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_folder, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        // containsKey tells a missing id apart from 0, because getInt returns 0 for an absent key.
        val folderId = if (args.containsKey(ARG_FOLDER_ID)) args.getInt(ARG_FOLDER_ID) else null
        val courseIds = args.getIntegerArrayList(ARG_COURSE_IDS).orEmpty().joinToString(",")
        ApiClient.create(requireContext(), LiveClassesApi::class.java).getFolders(courseIds, folderId).enqueue { res ->
            if (!isAdded) return@enqueue
            if (res.status == ResourceStatus.SUCCESS) {
                showFolders(view, res.data.orEmpty(), args.getInt(ARG_SELECTED_PARENT_FOLDER_ID))
            } else {
                view.findViewById<TextView>(R.id.tv_folders_message).text =
                    res.error?.localizedMessage ?: getString(R.string.some_error_occurred)
            }
        }
    }

    private fun showFolders(view: View, folders: List<FolderDetailsResult>, selectedFolderId: Int) {
        val list = view.findViewById<LinearLayout>(R.id.layout_folder_list)
        // Uses the listener from newInstance, or else casts the activity, which throws if the
        // activity does not implement FolderListener.
        val folderListener = listener ?: activity as FolderListener
        view.findViewById<TextView>(R.id.tv_folders_message).text = if (folders.isEmpty()) getString(R.string.no_folders_found) else ""
        folders.forEach { folder ->
            val row = layoutInflater.inflate(R.layout.item_select_folder, list, false)
            row.findViewById<TextView>(R.id.tv_folder_name).apply {
                text = folder.folderName
                setOnClickListener { folderListener.onFolderClicked(folder) }
            }
            row.findViewById<Button>(R.id.btn_select_folder).apply {
                // For example, with a selected id of 7, only the row whose folderId is 7 shows
                // folder_selected; a stored -1 leaves every row showing select_folder.
                setText(if (folder.folderId == selectedFolderId) R.string.folder_selected else R.string.select_folder)
                setOnClickListener { folderListener.onFolderSelected(folder) }
            }
            list.addView(row)
        }
    }
}
