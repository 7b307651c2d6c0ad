package co.valmera.app.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Sends caught exceptions to the crash report. */
object CrashReporter {
    @JvmStatic
    fun logException(e: Throwable?) {
        if (e != null) FirebaseCrashlytics.getInstance().recordException(e)
    }

    /** The drawable, or null (reported) when it can't be had. */
    @JvmStatic
    fun getDrawable(drawableRes: Int, context: Context): Drawable? = try {
        ContextCompat.getDrawable(context, drawableRes)
    } catch (e: Exception) {
        logException(e)
        null
    }
}
