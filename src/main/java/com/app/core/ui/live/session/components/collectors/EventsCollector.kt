/*
 * Builds a plain vertical chat panel in code and keeps it in step with ChatCountManager, which
 * holds the messages and the chat-disabled flag. On creation the panel renders the stored
 * messages, marks the chat as opened and subscribes to the manager's event bus on the main thread.
 * Enable and disable events update the flag, and every event redraws the panel. Sending wraps the
 * text with the user's id and name, broadcasts it through the HMS SDK, and adds it to the local
 * list only on success. When the view is destroyed, the panel calls leaveChatPortrait and drops
 * the subscription.
 */
package com.app.core.ui.live.session.components.collectors

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.base.core.ui.live.session.common.chat.ChatCountManager
import app.core.main.ui.live.events.ChatDisabledEvent
import app.core.main.ui.live.events.ChatEnabledEvent
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.ui.antmedia.ui.session.hms.HmsManager
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSMessage

/** The live session's chat panel: the room's messages, and a box to send one to the room. */
class EventsCollector : Fragment() {
    private var events: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = TextView(context)
        val input = EditText(context).apply { hint = "Message" }
        val send = Button(context).apply { text = "Send" }
        // Redraws the whole list as a "Chat" header line followed by one "name: message" line per
        // message, and disables Send while chat is disabled.
        fun refresh() {
            list.text = (listOf("Chat") + ChatCountManager.getInstance().chatMessages.map { "${it.name}: ${it.message}" }).joinToString("\n")
            send.isEnabled = !ChatCountManager.getInstance().chatDisabledFlag.get()
        }
        refresh()
        ChatCountManager.getInstance().markChatOpened()
        events = ChatCountManager.getInstance().eventBus.toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe {
            // The flag is set before the redraw so the button reflects the event just received;
            // other event types only redraw.
            if (it is ChatDisabledEvent || it is ChatEnabledEvent) ChatCountManager.getInstance().chatDisabledFlag.set(it is ChatDisabledEvent)
            refresh()
        }
        send.setOnClickListener {
            val text = input.text.toString().trim()
            // Input that is empty after trimming, or a disabled chat, sends nothing.
            if (text.isEmpty() || ChatCountManager.getInstance().chatDisabledFlag.get()) return@setOnClickListener
            val prefs = UserPrefs(context)
            val message = SendNewMessage(SendNewMessage.ChatUser(prefs.userId, prefs.userName), text)
            // When getHmsSdk() returns null, nothing is sent and the text stays in the input box.
            HmsManager.getHmsSdk()?.sendBroadcastMessage(Gson().toJson(message), "CHAT", object : HMSMessageResultListener {
                override fun onSuccess(hmsMessage: HMSMessage) {
                    ChatCountManager.getInstance().addMessage(Messages(prefs.userName, text, "", 0, prefs.userId.toString(), true, null, false))
                    input.setText("")
                    refresh()
                }

                override fun onError(error: HMSException) {}
            })
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(list)
            addView(input)
            addView(send)
        }
    }

    override fun onDestroyView() {
        ChatCountManager.getInstance().leaveChatPortrait()
        events?.dispose()
        super.onDestroyView()
    }
}
