package co.valmera.app.ui.base

/** The HTTP status of a failed backend call (0 when no answer came) and the backend's message. */
data class ApiException(val statusCode: Int, val errorMessage: String?) {
    /** The HTTP status, under the name of retrofit's HttpException. */
    val code: Int get() = statusCode
}

/** A failed backend call, as the screens receive it. */
class ApiErrorWrapper(val exception: ApiException?, cause: Throwable? = null) :
    Throwable(exception?.errorMessage ?: cause?.message, cause) {
    /** The same [exception], as the screens that read the retrofit error name it. */
    val retrofitException: ApiException? get() = exception
}
