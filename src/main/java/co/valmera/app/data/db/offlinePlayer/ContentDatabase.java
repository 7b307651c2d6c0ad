package co.valmera.app.data.db.offlinePlayer;

import c.a0.u0;
import app.core.main.data.db.offlineplayer.ContentDao;

/**
 * Implemented by ContentDatabase_Impl, which creates the DAO once and reuses it afterwards.
 */
public abstract class ContentDatabase extends u0 {
    public abstract ContentDao getContentDao();
}
