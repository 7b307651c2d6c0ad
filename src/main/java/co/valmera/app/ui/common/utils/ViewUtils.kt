package co.valmera.app.ui.common.utils

import android.view.View

/** Small helpers for the screens' views. */
object ViewUtils {
    /** True when the text holds more than blanks. */
    @JvmStatic
    fun hasText(text: String?): Boolean = !text.isNullOrBlank()

    /** VISIBLE for true, GONE for false. */
    @JvmStatic
    fun toVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
}
