package co.valmera.app.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Sends caught exceptions to the crash report. */
object CrashReporter {
    @JvmStatic
    fun logException(e: Throwable?) {
        if (e != null) FirebaseCrashlytics.getInstance().recordException(e)
    }
}
