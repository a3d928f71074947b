/*
 * Draws text one character at a time so that every wrapped line except a paragraph's last spreads
 * its leftover width across the gaps between characters, filling the content width. onLayout
 * splits the text on newlines and wraps each paragraph through wrapLine into lines. It then calls
 * measureBlock, which measures a plain TextView, to get the line height the stock layout would
 * use, and grows the bottom padding so the view fits the extra lines. onDraw reads lines,
 * justifiedLines, lineHeight and lineSpacing, so it relies on onLayout having run first. setText
 * marks the wrapping stale, and setAlign only moves paragraph-ending lines.
 */
package com.elmetro.ring.activity.topic.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.annotation.RequiresApi
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import java.util.regex.Pattern

/**
 *
 * 实现textview两端对齐
 */
class AlignTextView : TextView {

    /**
     * viewWidth is set to the measured width minus the horizontal padding in onLayout and again
     * in onDraw; wrapLine reads the onLayout value.
     */
    private var viewWidth: Int = 0
    private var textHeight: Int = 0
    private var lineCount: Int = 0
    // set before an internal setPadding call so that basePaddingBottom keeps the caller's value
    private var ignoreNextPadding = false
    /**
     * Wrapped display lines in order; an empty paragraph is kept as a line holding only a newline.
     */
    private val lines = mutableListOf<String>()
    /**
     * Indices into lines of each paragraph's last line; these are drawn without stretching and are
     * the only lines that align moves.
     */
    private val justifiedLines = mutableListOf<Int>()
    private var align = Align.ALIGN_LEFT
    /**
     * True when the wrapped lines are stale; setText sets it and onLayout clears it after
     * rewrapping, so later layout passes reuse the result.
     */
    private var needsLayout = true
    private var lineSpacingMultiplier = 1F
    private var lineSpacingExtra = 0F
    /**
     * Height per line from measureBlock; lineSpacing adds the multiplier and extra spacing on top,
     * e.g. 20 px lines with multiplier 1.5 and extra 6 give 16.
     */
    private var lineHeight: Float = 0f
    private var lineSpacing: Float = 0f
    enum class Align {
        ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
    }

    /**
     * Bottom padding set by the caller, to which onLayout adds the height of the extra lines.
     */
    private var basePaddingBottom = 0

    constructor(context: Context) : super(context) {
        setTextIsSelectable(false)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setTextIsSelectable(false)
        // The multiplier is read as a raw attribute value, defaulting to 1 when absent; the extra
        // spacing goes through styled attributes so dimension units become pixels.
        lineSpacingMultiplier = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res/android", "lineSpacingMultiplier", 1F)
        val ta = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.lineSpacingExtra))
        lineSpacingExtra = ta.getDimensionPixelSize(0, 0).toFloat()
        basePaddingBottom = getPaddingBottom()
        ta.recycle()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if(needsLayout) {
            viewWidth = measuredWidth - paddingLeft - paddingRight
            val text = getText().toString()
            val paint = getPaint()
            lines.clear()
            justifiedLines.clear()
            // Index of the last non-empty paragraph, so trailing blank paragraphs produce no
            // lines; for empty text it is -1 and nothing is wrapped.
            var last =  Pattern.compile("\\n").split(text,0).let {
                it.indexOfLast { !it.isEmpty() }
            }
            Pattern.compile("\\n").split(text,0).take(last+1).forEach {
                    wrapLine(paint, it)
            }
            // Line count and height come from a stock TextView at the same width, giving the
            // per-line height used for both padding and drawing.
            measureBlock(text, paint.textSize, measuredWidth - paddingLeft - paddingRight)
            lineHeight = 1.0f * textHeight / lineCount
            lineSpacing = lineHeight * (lineSpacingMultiplier - 1) + lineSpacingExtra
            // Extra bottom padding for the lines, up to maxLines, this view produces beyond the
            // plain layout, e.g. 7 lines vs 5 gives (16 + 60) * 2 = 152.
            val addition = ((lineSpacing + lineHeight) * (Math.min(lines.size, maxLines) - Math.min(lineCount, maxLines))).toInt()
            // Stops the setPadding override from recording the computed value as the caller's
            // bottom padding.
            ignoreNextPadding = true
            setPadding(paddingLeft,paddingTop, paddingRight, addition + basePaddingBottom)
            needsLayout = false
        }
    }

    @RequiresApi(16)
    override fun onDraw(canvas: Canvas) {
        val paint = getPaint()
        paint.color = currentTextColor
        paint.drawableState = drawableState
        viewWidth = measuredWidth
        val fm = paint.fontMetrics
        val textSize = getTextSize()
        val contentHeight = fm.bottom - fm.descent + fm.ascent - fm.top
        var drawYOffset = textSize - contentHeight
        // Baseline offset within a line; unless gravity has bit 0x1000 set, it is moved halfway
        // from the font offset toward lineHeight.
        drawYOffset = if ((gravity and 0x1000) == 0) drawYOffset + (lineHeight - drawYOffset) / 2 else drawYOffset
        val drawXOffset = paddingTop
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        // viewWidth was reset to the full measured width above, so padding is removed here to
        // match the width wrapLine used.
        viewWidth = viewWidth - paddingLeft - paddingRight
        for (i in 0 until Math.min(lines.size, maxLines)) {
            val line = drawYOffset + i * lineHeight
            var text = lines[i]
            // When maxLines cuts the lines, the last shown line loses its last three characters to
            // an ellipsis.
            if(lines.size > maxLines && i == maxLines - 1 && text.length > 3){
                text = text.substring(0, text.length - 3) + "..."
            }
            var actualSpace = 0f
            val realWidth = paint.measureText(text)
            // Leftover width divided among the gaps, e.g. 300 px width, 290 px text and 6
            // characters give 2 px per gap, so the last character ends at 300.
            var initialSpace = (viewWidth - realWidth)/ (text.length - 1)
            var initialOffset = paddingLeft.toFloat()

            // A paragraph's last line is not stretched; for centre or right alignment it shifts by
            // half or all of the leftover width.
            if(justifiedLines.contains(i)){
                initialSpace = actualSpace
                if(align == Align.ALIGN_CENTER){
                     initialSpace = actualSpace
                     initialOffset +=  (viewWidth - realWidth)/2
                }else if(align == Align.ALIGN_RIGHT){
                    initialSpace = actualSpace
                    initialOffset += viewWidth - realWidth
                }
            }
            // Each character sits at the measured width of the characters before it plus j gaps of
            // initialSpace; its baseline adds i * lineSpacing to the line's offset.
            for(j in 0 until text.length){
                val realPreWidth = paint.measureText(text.substring(0,j))
                val preWidth = j * actualSpace + realPreWidth
                val preHead = j * initialSpace
                canvas.drawText(text.substring(j,j+1),preHead+ initialOffset + preWidth , drawXOffset + line + i * lineSpacing, paint)
            }
        }
    }

    fun setAlign(align: Align){
        this.align = align
        invalidate()
    }
    /**
     * Greedy wrap of one paragraph: each line starts with heads characters taken unmeasured, then
     * grows one character at a time while the text from lineStart still fits viewWidth.
     */
    private fun wrapLine(paint: Paint, text: String) {
        if(text.length == 0){
            lines.add("\n")
        }else{
            // Width of one wide glyph estimates how many chars fit, e.g. 300 / 20 = 15. The first
            // heads chars are taken unmeasured.
            val baseWidth = paint.measureText("中")
            val heads = Math.max(1, (viewWidth/baseWidth).toInt())
            val stringBuilder = StringBuilder(text.substring(0, Math.min(heads, text.length)))
            var lineStart = 0
            var index = heads
            while (index < text.length) {
                val temp = text.substring(lineStart, index + 1)
                if (paint.measureText(temp) > viewWidth) {
                    lines.add(stringBuilder.toString())
                    stringBuilder.setLength(0)
                    // When no more than heads characters remain, they become the final line
                    // unmeasured, and the loop ends with the builder empty.
                    if (text.length - index <= heads) {
                        val remain = text.substring(index)
                        lines.add(remain)
                        break
                    }
                    val temp =  text.substring(index, index + heads)
                    stringBuilder.append(temp)
                    lineStart = index
                    // Together with index++ below, this moves index past the heads characters just
                    // seeded into the new line.
                    index += heads - 1
                } else {
                    stringBuilder.append(text[index])
                }
                index++
            }
            if (stringBuilder.isNotEmpty()) {
                lines.add(stringBuilder.toString())
            }
            justifiedLines.add(lines.size - 1)
        }
    }

    override fun setText(text: CharSequence, type: BufferType) {
        needsLayout = true
        super.setText(text, type)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Only padding set from outside becomes the base; one call consumes the flag either way.
        if (!ignoreNextPadding) {
            basePaddingBottom = bottom
        }
        ignoreNextPadding = false
        super.setPadding(left, top, right, bottom)
    }

    private fun measureBlock(text: String, textSize: Float, expectedWidth: Int) {
        val textView = TextView(context)
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(expectedWidth, View.MeasureSpec.EXACTLY)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        textView.measure(widthMeasureSpec, heightMeasureSpec)
        lineCount = textView.lineCount
        textHeight = textView.measuredHeight
    }
}
