package co.valmera.app.ui.common.utils

import android.view.View

/** Small helpers for the screens' views. */
object ViewUtils {
    private val youtubeId = Regex("""(?:[?&]v=|youtu\.be/|/embed/|/shorts/)([\w-]+)""")

    /** True when the text holds more than blanks. */
    @JvmStatic
    fun hasText(text: String?): Boolean = !text.isNullOrBlank()

    /** VISIBLE for true, GONE for false. */
    @JvmStatic
    fun toVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    @JvmStatic
    fun isNotNullAndNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    /** True for a link to a YouTube video. */
    @JvmStatic
    fun isVideoUrl(text: String?): Boolean =
        text != null && Regex("""^https?://([\w-]+\.)?(youtube\.com|youtu\.be)/""").containsMatchIn(text)

    /** The video id of a YouTube link, or null. */
    @JvmStatic
    fun extractVideoId(url: String?): String? = url?.let { youtubeId.find(it)?.groupValues?.get(1) }
}
