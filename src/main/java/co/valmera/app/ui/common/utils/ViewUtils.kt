package co.valmera.app.ui.common.utils

import android.graphics.Color
import android.widget.TextView

/** Small view helpers the screens share. */
object ViewUtils {
    /** Colours a text view's text and hint, each given as "#rrggbb". */
    fun setTextColors(view: TextView, textColor: String, hintColor: String) {
        view.setTextColor(Color.parseColor(textColor))
        view.setHintTextColor(Color.parseColor(hintColor))
    }
}
