package app.core.main.data.db.offlineplayer

import androidx.room.Dao

/** Room's access object for the ContentItem table. */
@Dao
interface ContentDao
