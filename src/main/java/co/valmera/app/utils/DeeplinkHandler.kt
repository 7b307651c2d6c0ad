package co.valmera.app.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** Opens the screen that a deeplink names. */
object DeeplinkHandler {

    @JvmStatic
    fun openDeeplink(activity: Activity, deeplink: DeeplinkModel, userType: String?) {
        when (deeplink.screen) {
            // paramOne: the YouTube key of the video to play
            "UTIL_VIDEO" -> activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=${deeplink.paramOne}"))
            )
        }
    }
}
