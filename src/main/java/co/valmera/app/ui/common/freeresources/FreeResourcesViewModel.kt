/*
 * Holds the free-resources screen's state in a ViewModel, so it survives configuration changes,
 * and makes two backend calls. checkResourceStatus and fetchTags each post a loading resource to
 * their LiveData before enqueueing. Whatever resource the enqueue callback hands back then
 * replaces it. The other fields are plain holders that the screen fills with setters and reads
 * back: three tab models, the tag list, the toolbar title, whether categories show, and the
 * source.
 */
package co.valmera.app.ui.common.freeresources

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.FreeResourcesApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ApiResource

/** The free-resources screen's state (its title, tabs and tags) and its calls to the backend. */
class FreeResourcesViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built once per view model from the Application context, not from an activity.
     */
    private val api = ApiClient.create(application, FreeResourcesApi::class.java)
    private val resourceStatusLiveData = MutableLiveData<ApiResource<ResourceStatusResponseModel>>()
    private val tagsLiveData = MutableLiveData<ApiResource<ArrayList<NameId>>>()

    private var tagsList: ArrayList<NameId>? = null
    private var firstTab: StudyMaterialTabModel? = null
    private var secondTab: StudyMaterialTabModel? = null
    private var thirdTab: StudyMaterialTabModel? = null
    /**
     * Defaults to true, so categories show unless the screen turns them off.
     */
    private var showCategory = true
    private var toolbarTitle: String? = null
    private var source: String? = null

    fun getResourceStatusLiveData(): LiveData<ApiResource<ResourceStatusResponseModel>> = resourceStatusLiveData

    fun getTagsLiveData(): LiveData<ApiResource<ArrayList<NameId>>> = tagsLiveData

    fun checkResourceStatus(videoId: String?, orgId: Int) {
        // Loading is set before the call is enqueued, so an observer first sees the request start.
        // The callback's resource then replaces it.
        resourceStatusLiveData.value = ApiResource.loading()
        api.resourceStatus(videoId, orgId).enqueue { resourceStatusLiveData.value = it }
    }

    fun fetchTags() {
        tagsLiveData.value = ApiResource.loading()
        // Same pattern as checkResourceStatus: loading first, then the callback's result.
        api.tags().enqueue { tagsLiveData.value = it }
    }

    fun getTagsList() = tagsList

    fun setTagsList(tags: ArrayList<NameId>?) {
        tagsList = tags
    }

    fun getFirstTab() = firstTab

    fun setFirstTab(tab: StudyMaterialTabModel) {
        firstTab = tab
    }

    fun getSecondTab() = secondTab

    fun setSecondTab(tab: StudyMaterialTabModel) {
        secondTab = tab
    }

    fun getThirdTab() = thirdTab

    fun setThirdTab(tab: StudyMaterialTabModel) {
        thirdTab = tab
    }

    fun isShowCategory() = showCategory

    fun setShowCategory(show: Boolean) {
        showCategory = show
    }

    fun getToolbarTitle() = toolbarTitle

    fun setToolbarTitle(title: String?) {
        toolbarTitle = title
    }

    fun setSource(source: String) {
        this.source = source
    }
}
