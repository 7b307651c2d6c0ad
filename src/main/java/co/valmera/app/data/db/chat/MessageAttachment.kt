package co.valmera.app.data.db.chat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The local copy of a chat message's attachment. */
@Entity
data class MessageAttachment(
    @PrimaryKey
    @ColumnInfo(name = "id")
    var id: Long? = null,
    @ColumnInfo(name = "message_id")
    var messageId: String? = null,
    @ColumnInfo(name = "local_path")
    var localPath: String? = null
)
