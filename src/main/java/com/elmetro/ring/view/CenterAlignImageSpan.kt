/*
 * An ImageSpan that draws its drawable centred on the font's ascent-to-descent band rather than on
 * the baseline. The source defaults to empty and the alignment to bottom.
 */
package com.elmetro.ring.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan

class CenterAlignImageSpan @JvmOverloads constructor(drawable: Drawable, source: String = "",verticalAlignment:Int=DynamicDrawableSpan.ALIGN_BOTTOM)
    : ImageSpan(drawable,source,verticalAlignment) {

    // Draws the drawable vertically centered between the line's ascent and descent.
    override fun draw(
        canvas: Canvas, text: CharSequence,start: Int, end: Int,
        x: Float,top: Int, y: Int, bottom: Int,paint: Paint
    ) {
        val b = drawable
        val fm = paint.fontMetricsInt
        // This is the midpoint of the font band minus half the drawable height, in integer math.
        // For example, y=100, ascent=-40, descent=10 and bounds.bottom=30 give 85-15=70, so the
        // drawable covers 70 to 100.
        val transY =  ((y + fm.descent)+(y + fm.ascent)) / 2 -  b.getBounds().bottom /2
        canvas.save()
        canvas.translate(x, transY.toFloat())
        b.draw(canvas)
        canvas.restore()
    }

}
