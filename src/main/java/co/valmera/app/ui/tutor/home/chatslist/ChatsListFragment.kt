package co.valmera.app.ui.tutor.home.chatslist

import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.ui.common.PlainTabFragment
import co.valmera.app.ui.common.PlainTabFragment.Companion.handed

/** The chats tab (plainest form): the pending message it was opened with. */
class ChatsListFragment : PlainTabFragment() {
    interface ChatsListListener {
        fun isChatsTabSelected(): Boolean
    }

    fun onTabSelected() = show()

    fun resetState() = show()

    fun refresh() = loadData()

    companion object {
        fun newInstance(message: DbMessage?) = ChatsListFragment().handed("message" to message?.text)
    }
}
