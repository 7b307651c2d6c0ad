package co.valmera.app.utils

class NumberFormatter {

    /** How a video link is played. */
    enum class VideoType(val type: String) {
        YOUTUBE_HTML("YOUTUBE_HTML")
    }
}
