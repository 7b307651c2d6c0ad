package co.valmera.app.utils

import android.util.Log

/** The app's log: debug and error lines under a tag. */
object AppLogger {
    @JvmStatic
    fun d(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun e(tag: String, msg: Any?) {
        Log.e(tag, msg.toString())
    }
}
