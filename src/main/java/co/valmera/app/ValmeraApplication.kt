/*
 * The application object: two screen-opening flags, one shared RxBus, and a home launch counter
 * that lives as long as the process.
 */
package co.valmera.app

import android.app.Application
import co.valmera.app.utils.RxBus

class ValmeraApplication : Application() {

    var shouldOpenCategory: Boolean = false
    var shouldOpenFeedback: Boolean = false
    val rxBus = RxBus()

    companion object {
        var homeLaunchCount: Int = 0
    }
}
