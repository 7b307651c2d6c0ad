package app.main.core.ui.live.session.components.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import co.valmera.app.ui.common.views.dialogs.PanelFragment

/** The live session's settings panel. */
class LiveSessionMenuFactory : PanelFragment("Settings") {
    companion object {
        fun newInstance(micOn: Boolean, camOn: Boolean, isHost: Boolean, audioOnly: Boolean, chatDisabled: Boolean,
                        adaptive: Boolean, bitrateIndex: Int, connected: Boolean): Fragment = LiveSessionMenuFactory().apply {
            arguments = Bundle().apply {
                putBoolean("mic", micOn)
                putBoolean("camera", camOn)
                putBoolean("host", isHost)
                putBoolean("audio only", audioOnly)
                putBoolean("chat disabled", chatDisabled)
                putBoolean("adaptive", adaptive)
                putInt("quality", bitrateIndex)
                putBoolean("connected", connected)
            }
        }
    }
}
