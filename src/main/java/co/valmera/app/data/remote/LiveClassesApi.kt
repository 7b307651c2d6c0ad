package co.valmera.app.data.remote

import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The backend's endpoints for setting up a live class: the tutor's courses and their folders. */
interface LiveClassesApi {
    /** A page of the tutor's courses, [priorityCourseIds] (comma separated) first, filtered by [search]. */
    @GET("v1/live-classes/courses")
    fun getCourses(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("search") search: String?,
        @Query("priorityCourseIds") priorityCourseIds: String
    ): Call<CourseListModel>

    /** The folders of [courseIds] (comma separated) inside [parentFolderId], or their top folders without one. */
    @GET("v1/live-classes/folders")
    fun getFolders(
        @Query("courseIds") courseIds: String,
        @Query("parentFolderId") parentFolderId: Int?
    ): Call<List<FolderDetailsResult>>
}
