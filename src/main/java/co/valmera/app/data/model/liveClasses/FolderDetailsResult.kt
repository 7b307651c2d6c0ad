package co.valmera.app.data.model.liveClasses

/** A folder of a course, as the backend lists it. */
data class FolderDetailsResult(val folderId: Int, val folderName: String?)
