package app.core.shared.utils

import android.content.Context
import android.content.pm.PackageManager
import co.valmera.app.ui.antmedia.ui.session.activities.BlockedPackagesCallback

/** Device checks the live session makes. */
class AppUtils(private val context: Context) {
    /** Reports through [callback] whether one of the [blockedPackages] (screen recorders, overlays) is installed. */
    fun monitorBlockedPackages(blockedPackages: List<String>, callback: BlockedPackagesCallback) {
        val installed = blockedPackages.any {
            try {
                context.packageManager.getPackageInfo(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
        if (installed) callback.onOverlayDetected() else callback.onOverlayClosed()
    }
}
