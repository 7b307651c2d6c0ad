/*
 * A settings panel fragment, created through newInstance with its flags stored as arguments.
 * onCreateView returns the base panel unchanged unless the local HMS peer's role is "tutor". In
 * that case it stacks the panel above a hand-raise switch in a vertical layout.
 */
package app.main.core.ui.live.session.components.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.antmedia.ui.session.hms.HmsManager
import com.google.gson.Gson
import androidx.fragment.app.Fragment
import co.valmera.app.ui.common.views.dialogs.PanelFragment

/** The live session's settings panel; the tutor's has the switch that lets students raise their hand or not. */
class LiveSessionMenuFactory : PanelFragment("Settings") {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val settings = super.onCreateView(inflater, container, savedInstanceState)
        // No SDK, no local peer, or any other role name gives the plain panel.
        val me = HmsManager.getHmsSdk()?.localPeer?.takeIf { it.hmsRole.name == "tutor" } ?: return settings
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(settings)
            addView(Switch(context).apply {
                text = "Hand raise"
                // Missing metadata parses as "{}", which leaves isHandraiseEnable null and the
                // switch checked. Only the exact value "HANDRAISE_DISABLED" unchecks it.
                isChecked = Gson().fromJson(me.metadata ?: "{}", HMSMetaData::class.java).isHandraiseEnable != "HANDRAISE_DISABLED"
                // Each toggle goes straight to HmsManager, with no confirmation.
                setOnCheckedChangeListener { _, enabled -> HmsManager.setHandRaiseEnabled(enabled) }
            })
        }
    }

    companion object {
        fun newInstance(micOn: Boolean, camOn: Boolean, isHost: Boolean, audioOnly: Boolean, chatDisabled: Boolean,
                        adaptive: Boolean, bitrateIndex: Int, connected: Boolean): Fragment = LiveSessionMenuFactory().apply {
            // Readers must use these exact keys, spaces included, e.g. "audio only" and "chat
            // disabled".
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
