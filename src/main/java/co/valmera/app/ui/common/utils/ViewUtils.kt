package co.valmera.app.ui.common.utils

import android.view.View

object ViewUtils {
    @JvmStatic
    fun toVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
}
