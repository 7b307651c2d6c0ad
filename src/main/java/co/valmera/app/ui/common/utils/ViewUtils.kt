package co.valmera.app.ui.common.utils

import android.view.View

/** Small helpers for views and the values that decide what they show. */
object ViewUtils {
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
    fun isTrue(value: Boolean?): Boolean = value == true

    @JvmStatic
    fun isFalse(value: Boolean?): Boolean = value == false

    /** True for a text that is neither null, blank nor the word "null". */
    @JvmStatic
    fun isValid(value: String?): Boolean = !value.isNullOrBlank() && value != "null"

    @JvmStatic
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
