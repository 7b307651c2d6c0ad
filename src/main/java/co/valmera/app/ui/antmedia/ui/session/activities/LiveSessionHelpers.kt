package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.flow.MutableStateFlow

/** The app's process-wide state the live session reads: whether it shows in picture-in-picture. */
object App {
    val isOnPipMode = MutableStateFlow(false)
}

/** What overlay monitoring reports: an overlay app appeared, or closed. */
class BlockedPackagesCallback(val onOverlayDetected: () -> Unit, val onOverlayClosed: () -> Unit)
