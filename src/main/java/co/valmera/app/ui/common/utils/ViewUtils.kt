package co.valmera.app.ui.common.utils

import android.graphics.Color
import android.util.Patterns
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.TextView
import co.valmera.app.utils.AppConstants

/** Small helpers for views and the values that decide what they show. */
object ViewUtils {
    @JvmStatic
    fun toVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    @JvmStatic
    fun isTrue(value: Boolean?): Boolean = value == true

    /** An Int flag holds when it is above 0. */
    @JvmStatic
    fun isTrue(value: Int?): Boolean = value != null && value > 0

    @JvmStatic
    fun isNotNullAndEmpty(value: String?): Boolean = !value.isNullOrEmpty()

    @JvmStatic
    fun isValidPosition(position: Int?): Boolean = position != null && position >= 0

    @JvmStatic
    fun isGreaterThan(value: Int?, than: Int): Boolean = value != null && value > than

    private val youtubeId = Regex("""(?:[?&]v=|youtu\.be/|/embed/|/shorts/)([\w-]+)""")

    /** True when the text holds more than blanks. */
    @JvmStatic
    fun hasText(text: String?): Boolean = !text.isNullOrBlank()

    /** True for a link to a YouTube video. */
    @JvmStatic
    fun isVideoUrl(text: String?): Boolean =
        text != null && Regex("""^https?://([\w-]+\.)?(youtube\.com|youtu\.be)/""").containsMatchIn(text)

    /** The video id of a YouTube link, or null. */
    @JvmStatic
    fun extractVideoId(url: String?): String? = url?.let { youtubeId.find(it)?.groupValues?.get(1) }


    fun isEmail(text: String?): Boolean = text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches()

    fun setEnabledState(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.5f
    }

    fun startShakeAnimation(view: View) {
        view.startAnimation(TranslateAnimation(0f, 12f, 0f, 0f).apply {
            duration = 400
            interpolator = CycleInterpolator(4f)
        })
    }

    fun isFlagEnabled(flag: Int?): Boolean = flag == AppConstants.YesNoFlag.YES.value

    fun isValidFlag(flag: Int): Boolean =
        flag == AppConstants.YesNoFlag.YES.value || flag == AppConstants.YesNoFlag.NO.value

    /** Colours a text view's text and hint, each given as "#rrggbb". */
    fun setTextColors(view: TextView, textColor: String, hintColor: String) {
        view.setTextColor(Color.parseColor(textColor))
        view.setHintTextColor(Color.parseColor(hintColor))
    }

    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    @JvmStatic
    fun makeInvisible(view: View) {
        view.visibility = View.INVISIBLE
    }

    @JvmStatic
    fun isFalse(value: Boolean?): Boolean = value == false

    /** True for a text that is neither null, blank nor the word "null". */
    @JvmStatic
    fun isValid(value: String?): Boolean = !value.isNullOrBlank() && value != "null"

    @JvmStatic
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
