/*
 * Applies colours and images to views. Colour strings go through a parse that returns null instead
 * of throwing, and the caller's default takes over when it does.
 */
package co.valmera.app.utils

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide

/** Colours and images from the backend's values, with a fallback where a value is missing or bad. */
object ViewHelper {
    /**
     * runCatching turns the exception that Color.parseColor throws on a null or malformed string
     * into null, which lets each caller fall back with ?:.
     */
    private fun parse(color: String?): Int? = runCatching { Color.parseColor(color) }.getOrNull()

    @JvmStatic
    fun applyBackgroundColor(view: View, color: String?, fallback: String) {
        // The fallback string is parsed directly, so it must itself be a valid colour string such
        // as "#FFFFFF".
        view.setBackgroundColor(parse(color) ?: Color.parseColor(fallback))
    }

    @JvmStatic
    fun applyTextColor(view: TextView, color: String?, fallback: Int) {
        view.setTextColor(parse(color) ?: fallback)
    }

    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    @JvmStatic
    fun loadImage(view: ImageView, url: String?, placeholder: Int) {
        // The placeholder shows while the image loads and again if loading fails.
        Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
    }

    @JvmStatic
    fun applyDrawableColor(drawable: Drawable?, view: View, color: String?, fallback: Int) {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables from the same resource. A null drawable is skipped here but still assigned
        // below, which clears the background.
        drawable?.mutate()?.setColorFilter(parse(color) ?: fallback, PorterDuff.Mode.SRC_IN)
        view.background = drawable
    }
}
