package co.valmera.app.ui.common.utils

import android.util.Patterns
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import co.valmera.app.utils.AppConstants

object ViewUtils {

    fun isEmail(text: String?): Boolean = text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches()

    fun setEnabledState(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.5f
    }

    fun hasValue(text: String?): Boolean = !text.isNullOrBlank()

    fun startShakeAnimation(view: View) {
        view.startAnimation(TranslateAnimation(0f, 12f, 0f, 0f).apply {
            duration = 400
            interpolator = CycleInterpolator(4f)
        })
    }

    fun isFlagEnabled(flag: Int?): Boolean = flag == AppConstants.YesNoFlag.YES.value

    fun isValidFlag(flag: Int): Boolean =
        flag == AppConstants.YesNoFlag.YES.value || flag == AppConstants.YesNoFlag.NO.value

    fun visibleIf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
}
