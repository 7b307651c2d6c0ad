/*
 * Room's implementation of MessageAttachmentDao. It keeps the database it is given and needs no
 * type converters.
 */
package app.core.main.data.db.chat;

import androidx.room.RoomDatabase;
import java.util.Collections;
import java.util.List;

public final class MessageAttachmentDao_Impl implements MessageAttachmentDao {
  private final RoomDatabase __db;

  public MessageAttachmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
