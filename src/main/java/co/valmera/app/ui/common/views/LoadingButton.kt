package co.valmera.app.ui.common.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes

/** A button with an icon and a label that shows a spinner and another label while its work runs. */
class LoadingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val progress = ProgressBar(context).apply { visibility = View.GONE }
    private val icon = ImageView(context)
    private val label = TextView(context).apply { setPadding(16, 0, 0, 0) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        isClickable = true
        addView(progress, LayoutParams(48, 48))
        addView(icon, LayoutParams(48, 48))
        addView(label)
    }

    /** Sets the label and icon, with the spinner in the icon's place while [loading]. */
    fun updateState(loading: Boolean, text: String, @DrawableRes iconRes: Int) {
        icon.setImageResource(iconRes)
        showLoading(loading, text)
    }

    fun showLoading(loading: Boolean, text: String) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        icon.visibility = if (loading) View.GONE else View.VISIBLE
        label.text = text
    }
}
