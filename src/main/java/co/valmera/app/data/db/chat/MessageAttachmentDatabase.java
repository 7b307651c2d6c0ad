package co.valmera.app.data.db.chat;

import c.a0.u0;
import app.core.main.data.db.chat.MessageAttachmentDao;

/**
 * Implemented by MessageAttachmentDatabase_Impl, which builds the DAO once and then returns that
 * same instance.
 */
public abstract class MessageAttachmentDatabase extends u0 {
    public abstract MessageAttachmentDao getMessageAttachmentDao();
}
