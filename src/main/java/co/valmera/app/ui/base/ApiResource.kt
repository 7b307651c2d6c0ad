package co.valmera.app.ui.base

/** What a screen is told of a backend call: its status, and the data or the error. */
data class ApiResource<T>(val status: ResourceStatus, val data: T? = null, val error: Throwable? = null) {
    /** A success that carries data. */
    val isValid: Boolean get() = status == ResourceStatus.SUCCESS && data != null

    companion object {
        fun <T> loading(data: T? = null) = ApiResource(ResourceStatus.LOADING, data)
        fun <T> success(data: T?) = ApiResource(ResourceStatus.SUCCESS, data)
        fun <T> error(error: Throwable, data: T? = null) = ApiResource(ResourceStatus.ERROR, data, error)
    }
}
