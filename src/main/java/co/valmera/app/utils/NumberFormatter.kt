package co.valmera.app.utils

import java.util.Locale

/** Formats amounts for display: grouped digits with a fixed number of decimals, or as rupees. */
class NumberFormatter private constructor() {

    fun formatNumber(value: String, decimals: Int): String =
        String.format(Locale.getDefault(), "%,.${decimals}f", value.toBigDecimal())

    fun formatCurrency(value: String): String = "\u20B9" + formatNumber(value, 2)

    companion object {
        private val instance = NumberFormatter()

        @JvmStatic
        fun getInstance() = instance
    }

    /** How a video link is played. */
    enum class VideoType(val type: String) {
        YOUTUBE_HTML("YOUTUBE_HTML")
    }
}
