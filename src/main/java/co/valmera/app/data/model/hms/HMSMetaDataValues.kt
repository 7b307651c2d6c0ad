/*
 * Mutable settings with defaults: chat, hr and hr_sound start true, mic and cam start null
 * (distinct from false), and both string lists start empty.
 */
package co.valmera.app.data.model.hms

data class HMSMetaDataValues (
    val pinnedChat:PinnedChatData = PinnedChatData(),
    var privateChatStatus:String? = null,
    val blockedUserIds: ArrayList<String> = arrayListOf(),
    val pin:PinnedChatData = PinnedChatData(),
    var pc:String? = null,
    val blocked:ArrayList<String> = arrayListOf(),
    var hr:Boolean = true,
    var hr_sound:Boolean = true,
    var mic:Boolean? = null,
    var cam:Boolean? = null,
    var chat:Boolean = true
)
