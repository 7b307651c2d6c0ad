/*
 * Shows free resources as a plain list of text rows. loadData builds the API client from the
 * current context and gets its call from the subclass's fetch, passing the tag ids last set by
 * updateSelectedTags. On success it stores the items and redraws; on failure it shows the error
 * message as a toast if the fragment is still attached. showItems runs both when the view is
 * created and when data arrives, and draws nothing while there is no view. So whichever comes
 * second fills the list.
 */
package co.valmera.app.ui.common.freeresources

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.FreeResourceItem
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.FreeResourcesApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import retrofit2.Call

/**
 * A tab of free resources: the list the backend gives for it, narrowed to the tags it is handed,
 * each item with its tags when the tab shows categories.
 */
abstract class FreeResourceListFragment : BaseFragment() {
    private var items: List<FreeResourceItem>? = null
    private var tagIds: String? = null
    private var listView: ListView? = null

    /** The backend's list for this tab, narrowed to [tags] (ids separated by commas) where the tab has tags. */
    protected abstract fun fetch(api: FreeResourcesApi, tags: String?): Call<List<FreeResourceItem>>

    protected val showCategory get() = arguments?.getBoolean(ARG_SHOW_CATEGORY) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context).also {
            listView = it
            showItems()
        }

    override fun onDestroyView() {
        listView = null
        super.onDestroyView()
    }

    override fun isDataLoaded() = items != null

    override fun loadData() {
        // A detached fragment has no context and skips the request.
        val context = context ?: return
        fetch(ApiClient.create(context, FreeResourcesApi::class.java), tagIds).enqueue {
            if (it.status == ResourceStatus.SUCCESS) {
                // A successful empty body is stored as an empty list, so isDataLoaded still turns
                // true.
                items = it.data ?: emptyList()
                showItems()
            } else if (isAdded) {
                Toast.makeText(requireContext(), it.error?.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun updateSelectedTags(tags: ArrayList<NameId>) {
        // Keeps only the selected tags; for example, picking ids 3 and 7 gives "3,7", and picking
        // none gives an empty string, not null. This takes effect only at the next loadData or
        // refreshResources.
        tagIds = tags.filter { it.isSelected }.joinToString(",") { it.id.toString() }
    }

    fun refreshResources() = loadData()

    private fun showItems() {
        val list = listView ?: return
        val rows = items.orEmpty().map { item ->
            val tags = item.tags.orEmpty().joinToString(", ") { it.name.orEmpty() }
            // With categories shown, a row is the title and, on a second line, its tag names. A
            // missing title shows as an empty row.
            if (showCategory && tags.isNotEmpty()) "${item.title}\n$tags" else item.title.orEmpty()
        }
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, rows)
    }

    companion object {
        const val ARG_SHOW_CATEGORY = "ARG_SHOW_CATEGORY"
    }
}
