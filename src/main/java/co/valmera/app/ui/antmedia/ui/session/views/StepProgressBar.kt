/*
 * Draws a row of 18 dots across the view's width. setCurrentProgressDot stores an index and
 * redraws, and onDraw paints every dot whose index is at or below that index green and the rest
 * grey. So -1 lights none and any value of 17 or more lights all.
 */
package co.valmera.app.ui.antmedia.ui.session.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A row of dots; those up to the current dot are lit (-1 lights none). */
class StepProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var currentDot = -1

    /** The last dot lit. */
    val progressDot get() = currentDot

    fun setCurrentProgressDot(dot: Int) {
        currentDot = dot
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val step = width.toFloat() / DOTS
        // Each dot gets a cell of width/18. For example, a 360 by 30 view gives step 20, radius
        // min(20, 30)/3 ≈ 6.7, and dot centres at 10, 30, 50 and so on, along y = 15.
        val radius = minOf(step, height.toFloat()) / 3
        for (i in 0 until DOTS) {
            paint.color = if (i <= currentDot) Color.rgb(46, 160, 67) else Color.LTGRAY
            canvas.drawCircle(step * i + step / 2, height / 2f, radius, paint)
        }
    }

    private companion object {
        const val DOTS = 18
    }
}
