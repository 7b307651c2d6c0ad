package lib.app.core.ui.common.freeresources.freetest.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.FreeTestApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ApiResource
import retrofit2.Call

/**
 * The timeline being set for one test or folder (start, optional end, attempts, parent folder) and
 * the backend calls that save it or edit it.
 */
class ImportTestTimelineViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.create(application, FreeTestApi::class.java)
    private val saveStatus = MutableLiveData<ApiResource<Any>>()
    private val editStatus = MutableLiveData<ApiResource<Any>>()
    private var editMode = false
    private var parentFolderId: String? = null
    /** The chosen start and end (epoch ms); 0 means none chosen. */
    private var startTimeEpoch = 0L
    private var endTimeEpoch = 0L
    /** The chosen attempts (-1: unlimited), or null while none is chosen and the item's own count stands. */
    private var attempts: Int? = null

    fun getSaveStatusLiveData(): LiveData<ApiResource<Any>> = saveStatus

    fun getEditStatusLiveData(): LiveData<ApiResource<Any>> = editStatus

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    fun isEditMode() = editMode

    fun setParentFolderId(parentFolderId: String?) {
        this.parentFolderId = parentFolderId
    }

    fun setStartTimeEpoch(epoch: Long) {
        startTimeEpoch = epoch
    }

    fun setEndTimeEpoch(epoch: Long) {
        endTimeEpoch = epoch
    }

    /** The chosen start as epoch text, or null when none is held. */
    fun getStartTime(): String? = startTimeEpoch.takeIf { it > 0 }?.toString()

    /** The chosen end as epoch text, or null when none is held. */
    fun getEndTime(): String? = endTimeEpoch.takeIf { it > 0 }?.toString()

    fun getAttempts(): Int? = attempts

    /** Takes the count as shown: a number, or any other text (Unlimited) for -1. */
    fun setAttempts(attemptsText: String) {
        attempts = attemptsText.toIntOrNull() ?: -1
    }

    fun saveTest(item: TestFolderListItem) = send(saveStatus, api.saveTest(body(item)))

    fun editTest(item: TestFolderListItem) = send(editStatus, api.editTest(item.id.orEmpty(), body(item)))

    private fun body(item: TestFolderListItem) = mapOf(
        "id" to item.id,
        "name" to item.name,
        "type" to item.type,
        "typeOfTest" to item.typeOfTest,
        "parentFolderId" to parentFolderId,
        "epochStartTime" to getStartTime()?.toLong(),
        "epochEndTime" to getEndTime()?.toLong(),
        "noOfAttempts" to (attempts ?: item.noOfAttempts ?: -1)
    )

    private fun send(status: MutableLiveData<ApiResource<Any>>, call: Call<Any>) {
        status.value = ApiResource.loading()
        call.enqueue { status.value = it }
    }
}
