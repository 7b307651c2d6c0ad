package app.core.shared.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import co.valmera.app.ui.antmedia.ui.session.activities.BlockedPackagesCallback

/** Device checks the live session makes. */
class AppUtils(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Watches, every second while the screen lives, whether one of the [blockedPackages] (screen
     * recorders, overlays) is running, and reports through [callback] when one starts or all stop.
     */
    fun monitorBlockedPackages(blockedPackages: List<String>, callback: BlockedPackagesCallback) {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var running = false
        val check = object : Runnable {
            override fun run() {
                if ((context as? Activity)?.isDestroyed == true) return
                val now = manager.runningAppProcesses.orEmpty().any { it.processName in blockedPackages }
                if (now && !running) callback.onOverlayDetected()
                if (!now && running) callback.onOverlayClosed()
                running = now
                handler.postDelayed(this, 1000L)
            }
        }
        check.run()
    }
}
