package app.core.main.data.db.chat

import androidx.room.Dao

/** Room's access object for the MessageAttachment table. */
@Dao
interface MessageAttachmentDao
