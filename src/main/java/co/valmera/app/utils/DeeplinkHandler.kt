package co.valmera.app.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** Opens what a deeplink points at. */
object DeeplinkHandler {

    /** UTIL_VIDEO plays the YouTube video whose key is paramOne; a paramOne that is a web address opens that page. */
    @JvmStatic
    fun openDeeplink(activity: Activity, deeplink: DeeplinkModel, userType: Int?) {
        val url = if (deeplink.screen == "UTIL_VIDEO") "https://www.youtube.com/watch?v=${deeplink.paramOne}" else deeplink.paramOne
        if (URLUtil.isNetworkUrl(url)) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
