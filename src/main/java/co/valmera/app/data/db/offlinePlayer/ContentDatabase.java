/*
 * Declares the Room database type that hands out the content DAO.
 */
package co.valmera.app.data.db.offlinePlayer;

import androidx.room.RoomDatabase;
import app.core.main.data.db.offlineplayer.ContentDao;

public abstract class ContentDatabase extends RoomDatabase {
    public abstract ContentDao getContentDao();
}
