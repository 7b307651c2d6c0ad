package co.valmera.app.utils

import android.util.Log

/** The app's log: lines under a tag. */
object AppLogger {
    @JvmStatic
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
