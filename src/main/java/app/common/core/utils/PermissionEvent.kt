package app.common.core.utils

/** A request for runtime permissions, handed to BaseActivity.requestPermission and back to onPermissionResult with its outcome. */
sealed class PermissionEvent(val requestCode: Int, val permissions: Array<String>) {
    private var granted = false

    fun isGranted(): Boolean = granted

    fun setGranted(granted: Boolean) {
        this.granted = granted
    }

    /** Several permissions asked at once: granted only when all of them are. */
    class MultiplePermissions(requestCode: Int, permissions: Array<String>) : PermissionEvent(requestCode, permissions)
}
