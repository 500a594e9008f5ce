package com.altero.pugpigbolt.ui.tooltips

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewOutlineProvider

/**
 * A tooltip's background: a rounded box, inset by the arrow size on the arrow's side, and an arrow
 * on that side at the centre moved by arrowShift pixels.
 */
class TooltipDrawable(
    backgroundColour: Int,
    private val arrowShift: Int,
    private val arrowSize: Int,
    private val arrowDirection: ArrowDirection
) : Drawable() {
    enum class ArrowDirection { UP, DOWN }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColour }
    private val path = Path()
    private val cornerRadius = arrowSize.toFloat()

    val outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val box = boxFor(Rect(0, 0, view.width, view.height))
            outline.setRoundRect(box.left.toInt(), box.top.toInt(), box.right.toInt(), box.bottom.toInt(), cornerRadius)
        }
    }

    private fun boxFor(bounds: Rect): RectF {
        val box = RectF(bounds)
        if (arrowDirection == ArrowDirection.UP) box.top += arrowSize else box.bottom -= arrowSize
        return box
    }

    override fun onBoundsChange(bounds: Rect) {
        val box = boxFor(bounds)
        val centre = bounds.exactCenterX() + arrowShift
        path.reset()
        path.addRoundRect(box, cornerRadius, cornerRadius, Path.Direction.CW)
        if (arrowDirection == ArrowDirection.UP) {
            path.moveTo(centre - arrowSize, box.top)
            path.lineTo(centre, bounds.top.toFloat())
            path.lineTo(centre + arrowSize, box.top)
        } else {
            path.moveTo(centre - arrowSize, box.bottom)
            path.lineTo(centre, bounds.bottom.toFloat())
            path.lineTo(centre + arrowSize, box.bottom)
        }
        path.close()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
