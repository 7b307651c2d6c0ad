/*
 * Implements ContentDao over the given Room database, which it only stores. It requires no type
 * converters.
 */
package app.core.main.data.db.offlineplayer;

import androidx.room.RoomDatabase;
import java.util.Collections;
import java.util.List;

public final class ContentDao_Impl implements ContentDao {
  private final RoomDatabase __db;

  public ContentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
