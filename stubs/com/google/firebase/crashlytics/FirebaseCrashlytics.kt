// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), which no registry here serves:
// with no crash service to send to, breadcrumbs and non-fatal exceptions go to the device log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    /** A breadcrumb for the next crash report. */
    fun log(message: String) {
        Log.i(TAG, message)
    }

    /** A non-fatal exception. */
    fun recordException(throwable: Throwable) {
        Log.w(TAG, "non-fatal exception", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
