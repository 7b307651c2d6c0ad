package co.valmera.app.data.db.offlinePlayer

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A downloaded content item of the offline player, with its playback limits and encryption. */
@Entity
data class ContentItem(
    @PrimaryKey @ColumnInfo(name = "id") var id: String = "",
    @ColumnInfo(name = "status") var status: Int? = null,
    @ColumnInfo(name = "content_name") var contentName: String? = null,
    @ColumnInfo(name = "content_des") var contentDes: String? = null,
    @ColumnInfo(name = "video_id") var videoId: String? = null,
    @ColumnInfo(name = "course_id") var courseId: Int? = null,
    @ColumnInfo(name = "course_name") var courseName: String? = null,
    @ColumnInfo(name = "type") var type: String? = null,
    @ColumnInfo(name = "host") var host: Int? = null,
    @ColumnInfo(name = "path") var path: String? = null,
    @ColumnInfo(name = "is_synced") var isSynced: Boolean? = null,
    @ColumnInfo(name = "last_sync_time_stamp") var lastSyncTimeStamp: String? = null,
    @ColumnInfo(name = "last_access_stamp") var lastAccessStamp: String? = null,
    @ColumnInfo(name = "created_at") var createdAt: String? = null,
    @ColumnInfo(name = "availabilty") var availabilty: String? = null,
    @ColumnInfo(name = "last_seek") var lastSeek: Long? = null,
    @ColumnInfo(name = "video_count_available") var videoCountAvailable: Int? = null,
    @ColumnInfo(name = "video_max_count") var videoMaxCount: Int? = null,
    @ColumnInfo(name = "video_duration_available") var videoDurationAvailable: Long? = null,
    @ColumnInfo(name = "video_max_duration") var videoMaxDuration: Long? = null,
    @ColumnInfo(name = "total_duration") var totalDuration: Long? = null,
    @ColumnInfo(name = "is_duration_restricted") var isDurationRestricted: Boolean? = null,
    @ColumnInfo(name = "is_count_restricted") var isCountRestricted: Boolean? = null,
    @ColumnInfo(name = "storage_used") var storageUsed: Long = 0,
    @ColumnInfo(name = "file_name") var fileName: String? = null,
    @ColumnInfo(name = "expiry_date") var expiryDate: Long? = null,
    @ColumnInfo(name = "is_pdf_outside") var isPdfOutside: Boolean? = null,
    @ColumnInfo(name = "is_encrypted", defaultValue = "0") var isEncrypted: Boolean? = null,
    @ColumnInfo(name = "encryption_type", defaultValue = "0") var encryptionType: Int? = null,
    @ColumnInfo(name = "manifest_url") var manifestUrl: String? = null,
    @ColumnInfo(name = "license_url") var licenseUrl: String? = null,
    @ColumnInfo(name = "asset_id") var assetId: String? = null,
    @ColumnInfo(name = "num_offline_view") var numOfflineView: Int? = null,
    @ColumnInfo(name = "num_offline_duration") var numOfflineDuration: Long? = null
)
