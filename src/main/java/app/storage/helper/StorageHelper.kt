package app.storage.helper

import android.os.Build

/** Which storage permission this Android version asks for. */
object StorageHelper {
    /** From Android 10 (scoped storage) reading is asked for instead of writing. */
    @JvmStatic
    fun shouldUseReadStoragePermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
