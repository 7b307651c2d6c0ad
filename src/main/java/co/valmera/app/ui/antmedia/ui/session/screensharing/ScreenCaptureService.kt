package co.valmera.app.ui.antmedia.ui.session.screensharing

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/** The tutor's screen-share service: bound while sharing; the action "STOP" ends it. */
class ScreenCaptureService : Service() {
    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP") stopSelf()
        return START_NOT_STICKY
    }
}
