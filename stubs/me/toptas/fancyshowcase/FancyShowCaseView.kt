// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which no registry here serves: a view
// laid over the whole window that shows its custom content (title and text filled in by the app's
// OnViewInflateListener) and outlines the view it focuses on. A showcase with a showOnce id is
// shown once per install: later it is skipped.
package me.toptas.fancyshowcase

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import me.toptas.fancyshowcase.listener.DismissListener
import me.toptas.fancyshowcase.listener.OnViewInflateListener

/**
 * A full-window showcase, configured through its Builder, that dims the window, inflates optional
 * content and outlines a target view. show() skips straight to onHidden when the showOnce id is
 * already recorded; otherwise it records the id and adds itself to the decor view. hide() removes
 * the view and then calls onHidden, which the queue uses to move on.
 */
enum class FocusShape { CIRCLE, ROUNDED_RECTANGLE }

class FancyShowCaseView private constructor(private val activity: Activity, private val options: Builder) : FrameLayout(activity) {
    /** Set by the queue: what comes after this showcase. */
    internal var onHidden: (() -> Unit)? = null

    private val prefs get() = activity.getSharedPreferences("FancyShowCaseViewPrefs", Context.MODE_PRIVATE)
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
    }

    fun isShownBefore(): Boolean = options.id?.let { prefs.getBoolean(it, false) } ?: false

    fun show() {
        if (isShownBefore()) {
            options.dismissListener?.onSkipped(options.id)
            onHidden?.invoke()
            return
        }
        options.id?.let { prefs.edit().putBoolean(it, true).apply() }
        setBackgroundColor(options.backgroundColor)
        fitsSystemWindows = options.fitSystemWindows
        setWillNotDraw(false)
        if (options.layout != 0) {
            val content = LayoutInflater.from(activity).inflate(options.layout, this, false)
            addView(content)
            options.inflateListener?.onViewInflated(content)
        }
        (activity.window.decorView as ViewGroup).addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    fun hide() {
        val parent = parent as? ViewGroup ?: return
        parent.removeView(this)
        options.dismissListener?.onDismiss(options.id)
        onHidden?.invoke()
    }

    private fun focusRect(): RectF? {
        val target = options.target ?: return null
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        val own = IntArray(2).also { getLocationInWindow(it) }
        val left = (at[0] - own[0]).toFloat()
        val top = (at[1] - own[1]).toFloat()
        return RectF(left, top, left + target.width, top + target.height)
    }

    /**
     * This stub only draws a white outline around the focused view over the unbroken overlay,
     * whereas the library cuts a clear hole in the dimmed background there.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = focusRect() ?: return
        if (options.focusShape == FocusShape.CIRCLE) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), maxOf(rect.width(), rect.height()) / 2, outline)
        } else {
            canvas.drawRoundRect(rect, options.roundRectRadius.toFloat(), options.roundRectRadius.toFloat(), outline)
        }
    }

    /** A touch on the focused view goes through to it when allowed; elsewhere it closes the showcase when asked. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (options.touchOnFocusedView && focusRect()?.contains(event.x, event.y) == true) return false
        if (event.action == MotionEvent.ACTION_UP && options.closeOnTouch) hide()
        return true
    }

    class Builder(private val activity: Activity) {
        internal var id: String? = null
        internal var layout = 0
        internal var inflateListener: OnViewInflateListener? = null
        internal var target: View? = null
        internal var focusShape = FocusShape.CIRCLE
        internal var roundRectRadius = 20
        internal var backgroundColor = Color.argb(0xB3, 0, 0, 0)
        internal var closeOnTouch = true
        internal var fitSystemWindows = false
        internal var touchOnFocusedView = false
        internal var dismissListener: DismissListener? = null

        fun customView(layoutResource: Int, listener: OnViewInflateListener?) = apply { layout = layoutResource; inflateListener = listener }
        fun focusOn(view: View) = apply { target = view }
        fun showOnce(id: String) = apply { this.id = id }
        fun focusShape(shape: FocusShape) = apply { focusShape = shape }
        fun roundRectRadius(radius: Int) = apply { roundRectRadius = radius }
        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun closeOnTouch(close: Boolean) = apply { closeOnTouch = close }
        fun fitSystemWindows(fit: Boolean) = apply { fitSystemWindows = fit }
        fun enableTouchOnFocusedView(enable: Boolean) = apply { touchOnFocusedView = enable }
        /** The stand-in draws no focus animation anyway. */
        fun disableFocusAnimation() = this
        fun dismissListener(listener: DismissListener?) = apply { dismissListener = listener }
        fun build() = FancyShowCaseView(activity, this)
    }
}
