package co.valmera.app.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** Opens what a deeplink points at. */
object DeeplinkHandler {

    /** A deeplink whose paramOne is a web address opens that page. */
    fun openDeeplink(activity: Activity, deeplink: DeeplinkModel, userType: Int?) {
        val url = deeplink.paramOne
        if (URLUtil.isNetworkUrl(url)) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
