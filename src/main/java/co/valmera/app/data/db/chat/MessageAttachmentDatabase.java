/*
 * Declares the Room database type that hands out the message attachment DAO.
 */
package co.valmera.app.data.db.chat;

import androidx.room.RoomDatabase;
import app.core.main.data.db.chat.MessageAttachmentDao;

public abstract class MessageAttachmentDatabase extends RoomDatabase {
    public abstract MessageAttachmentDao getMessageAttachmentDao();
}
