package core.app.main.ui.common.liveclasses

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.LiveClassesApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ApiResource
import co.valmera.app.ui.base.ResourceStatus

/**
 * The tutor's courses for a live class, a page at a time: delivers (isRefresh, page) pairs, keeps the
 * page count, the search text and whether more pages remain.
 */
class CourseListLiveViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.create(application, LiveClassesApi::class.java)
    private val courseListLiveData = MutableLiveData<ApiResource<Pair<Boolean, CourseListModel>>>()
    private var searchQuery: String? = null
    private var loading = false
    private var hasMore = true
    /** The last page loaded; 0 before the first. */
    private var loadedPage = 0

    fun getCourseListLiveData(): LiveData<ApiResource<Pair<Boolean, CourseListModel>>> = courseListLiveData

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMoreData() = hasMore

    /**
     * A refresh (or the first load) asks for [page]; any other load for the page after the last one
     * loaded. The courses in [priorityCourseIds] come first and ticked.
     */
    fun fetchCourses(isRefresh: Boolean, priorityCourseIds: ArrayList<Int>, page: Int) {
        val pageToLoad = if (isRefresh || loadedPage == 0) page else loadedPage + 1
        loading = true
        courseListLiveData.value = ApiResource.loading()
        api.getCourses(pageToLoad, PAGE_SIZE, searchQuery, priorityCourseIds.joinToString(",")).enqueue { res ->
            val model = res.data
            if (res.status == ResourceStatus.SUCCESS && model != null) {
                loadedPage = pageToLoad
                hasMore = model.liveCourseListModel.orEmpty().size >= PAGE_SIZE
                model.liveCourseListModel?.forEach { it.isSelected = it.courseId in priorityCourseIds }
                courseListLiveData.value = ApiResource.success(Pair(isRefresh, model))
            } else {
                courseListLiveData.value = ApiResource.error(res.error ?: IllegalStateException())
            }
        }
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
