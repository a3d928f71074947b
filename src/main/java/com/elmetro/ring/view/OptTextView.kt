/*
 * Builds up a TextView's content piece by piece: each append method wraps its string in a
 * Spannable from the shared factory, marks the whole string with a size, colour, bold or image
 * span, appends it, and returns the view so calls can chain. TextBuilder stacks several style
 * spans on one string before a single append. MyCenterIm and CenterAlignImageSpan place drawables
 * vertically centred against the surrounding text. resetText or clearText empties the view so a
 * new run can start, and a lazily created map caches lookups by id.
 */
package com.elmetro.ring.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.elmetro.ring.util.ImageUtil
import com.leaf.emoji.LeafEmojiUtils

import java.util.HashMap

open class OptTextView : TextView {
    /**
     * Shared by every append method and by TextBuilder to turn a plain string into a Spannable
     * that spans can be set on.
     */
    var factory = Spannable.Factory.getInstance()

    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs)

    fun clearText() {
        text = ""
    }

    fun resetText(): OptTextView {
        text = ""
        return this
    }

    /**
     * setCompoundDrawables replaces all four sides at once, so this also clears any top, right or
     * bottom drawable, and the same holds for every setDraw method below. Android draws these
     * drawables only within their bounds, so ImageUtil's result needs its bounds set.
     */
    fun setDrawLeft(res: Int) {
        setCompoundDrawables(ImageUtil.getResourceDrawable(res), null, null, null)
    }

    /**
     * A null res removes every compound drawable, not only the right one.
     */
    fun setDrawRight(res: Int?) {
        if (res != null) {
            setCompoundDrawables(null, null, ImageUtil.getResourceDrawable(res), null)
        } else setCompoundDrawables(null, null, null, null)
    }

    /**
     * Takes no resource id: the drawable comes from ImageUtil.getSquareDrawable at the given width
     * and height.
     */
    fun setDrawRightWithSize(width: Int, height: Int) {
        setCompoundDrawables(null, null, ImageUtil.getSquareDrawable(width, height), null)
    }

    fun setDrawTopWithSize(width: Int, height: Int) {
        setCompoundDrawables(null, ImageUtil.getSquareDrawable(width, height), null, null)
    }

    fun setDrawTop(res: Int) {
        setCompoundDrawables(null, ImageUtil.getResourceDrawable(res), null, null)
    }

    fun setDrawBottom(res: Int) {
        setCompoundDrawables(null, null, null, ImageUtil.getResourceDrawable(res))
    }

    fun appendText(text: String): OptTextView {
        append(text)
        return this
    }

    /**
     * The image span covers every character of text, so the string only reserves room and its
     * characters are drawn as the image; an empty text gives a zero-length span.
     * INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join it.
     */
    fun appendImage(text: String, imRes: Int): OptTextView {
        val spannable = factory.newSpannable(text)
        val drawable = ImageUtil.getResourceDrawable(imRes)
        val span = CenterAlignImageSpan(this, drawable)
        spannable.setSpan(span, 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        append(spannable)
        return this
    }

    /**
     * Same as appendImage, except the drawable comes from ImageUtil.getSizedDrawable at imWidth by
     * imHeight.
     */
    fun appendAlignedImage(text: String, imRes: Int, imWidth: Int, imHeight: Int): OptTextView {
        val spannable = factory.newSpannable(text)
        val drawable = ImageUtil.getSizedDrawable(imRes, imWidth, imHeight)
        val span = CenterAlignImageSpan(this, drawable)
        spannable.setSpan(span, 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        append(spannable)
        return this
    }

    fun appendAlignedImageSquare(text: String, imRes: Int, size: Int): OptTextView {
        return appendAlignedImage(text, imRes, size, size)
    }

    fun appendCenterImageSquare(text: String, imRes: Int, imSize: Int): OptTextView {
        return appendCenterImage(text, imRes, imSize, imSize)
    }

    /**
     * Uses MyCenterIm, which also changes the line's metrics, where the two methods above use
     * CenterAlignImageSpan, which only shifts the drawing.
     */
    fun appendCenterImage(text: String, imRes: Int, imWidth: Int, imHeight: Int): OptTextView {
        val spannable = factory.newSpannable(text)
        val drawable = ImageUtil.getSizedDrawable(imRes, imWidth, imHeight)
        val span = MyCenterIm(drawable)
        spannable.setSpan(span, 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        append(spannable)
        return this
    }


    /**
     * AbsoluteSizeSpan with a plain int reads size as pixels; no sp conversion happens here,
     * unlike appendStyledText.
     */
    fun appendSizedText(text: String, size: Int): OptTextView {
        TextBuilder(text)
                .applySize(size)
                .appendToView()

        return this
    }

    fun appendBoldText(text: String): OptTextView {
        TextBuilder(text)
                .applyBold()
                .appendToView()

        return this
    }


    /**
     * color is a resource id resolved through resources.getColor, not a packed colour value.
     */
    fun appendColoredText(text: String, color: Int): OptTextView {
        TextBuilder(text)
                .applyColor(color)
                .appendToView()

        return this
    }

    /**
     * Replaces the text with one coloured run; color is a resource id.
     */
    fun setColoredText(text: String, color: Int): OptTextView = resetText().appendColoredText(text, color)

    /**
     * Both spans cover the same range, so the whole run gets size and colour together.
     */
    fun appendSizedColoredText(text: String, size: Int, color: Int): OptTextView {
        TextBuilder(text)
                .applySize(size)
                .applyColor(color)
                .appendToView()

        return this
    }

    /**
     * Emoji conversion through LeafEmojiUtils runs only when the text holds both a '[' and a ']';
     * otherwise the plain factory spannable is used. The size and colour spans then cover 0 until
     * the length of the input string.
     */
    fun appendSmiledText(text: String, size: Int, color: Int): OptTextView {
        val spannable = if (text.contains("[") && text.contains("]")) {
            LeafEmojiUtils.getSmiledText(context, text)
        } else {
            factory.newSpannable(text)
        }

        spannable.setSpan(AbsoluteSizeSpan(size), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(resources.getColor(color)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        append(spannable)

        return this
    }

    /** Image span whose line metrics and drawing keep the image vertically centered on the text. */
    inner class MyCenterIm(draw: Drawable) : ImageSpan(draw) {

        /**
         * Rewrites the line metrics so the image's middle sits a quarter of the font height above
         * the baseline: ascent becomes -(fontHeight/4 + drHeight/2) and descent drHeight/2 -
         * fontHeight/4. For a 40 px font and a 60 px image, ascent is -40 and descent 20, a 60 px
         * line exactly as tall as the image. top and bottom copy these so the outer extent
         * matches. The width returned is the bounds' right edge.
         */
        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int,
                             fm: Paint.FontMetricsInt?): Int {
            val d = drawable
            val rect = d.bounds

            if (fm != null) {
                val fmPaint = paint.fontMetricsInt
                val fontHeight = fmPaint.bottom - fmPaint.top
                val drHeight = rect.bottom - rect.top

                val centerY = fontHeight / 4 + drHeight / 2

                fm.ascent = -centerY
                fm.descent = drHeight / 2 - fontHeight / 4

                fm.top = fm.ascent
                fm.bottom = fm.descent
            }

            return rect.right
        }

        override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
                          top: Int, y: Int, bottom: Int, paint: Paint) {
            val b = drawable
            canvas.save()
            // Centres the image within the line's top and bottom; with top 0, bottom 60 and a 60
            // px image, transY is 0. Integer division drops any odd pixel.
            val transY = (bottom - top - b.bounds.bottom) / 2 + top
            canvas.translate(x, transY.toFloat())
            b.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Wraps one string: each apply call adds a span over all of content and returns the builder so
     * calls chain, and appendToView adds the styled result to the enclosing OptTextView.
     */
    inner class TextBuilder(var content: String) {

        /**
         * Always set at construction, which is why the apply methods can use !! on it.
         */
        var spannable: Spannable? = factory.newSpannable(content)

        fun applyBold(): TextBuilder {
            val span = StyleSpan(Typeface.BOLD)
            spannable!!.setSpan(span, 0, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            return this
        }

        fun applyColor(imColor: Int) : TextBuilder {
            spannable!!.setSpan(ForegroundColorSpan(resources.getColor(imColor)), 0, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return this
        }

        fun applySize(size: Int) : TextBuilder {
            spannable!!.setSpan(AbsoluteSizeSpan(size), 0, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            return this
        }

        fun appendToView() : TextBuilder {
            append(spannable)

            return this
        }

    }

    /** Image span drawn centered on the text between its ascent and descent. */
    class CenterAlignImageSpan : ImageSpan {
        private val textView: OptTextView

        constructor(textView: OptTextView, b: Bitmap) : super(b) {
            this.textView = textView
        }

        constructor(textView: OptTextView, drawable: Drawable) : super(drawable) {
            this.textView = textView
        }

        /**
         * Keeps ImageSpan's own getSize, so only the drawing moves: center is the midpoint of the
         * font's ascent and descent around baseline y, and the image is shifted so its middle
         * lands there. With y 100, ascent -30, descent 10 and a 40 px tall image, center is 90 and
         * deviation 70, so the image spans 70 to 110.
         */
        override fun draw(canvas: Canvas, text: CharSequence, start: Int,
                          end: Int, x: Float, top: Int, y: Int, bottom: Int,
                          paint: Paint) {
            val b = drawable
            val fm = paint.fontMetricsInt
            val center = (y + fm.descent + y + fm.ascent) / 2

            val deviation = center - b!!.bounds.bottom / 2

            canvas.save()
            canvas.translate(x, deviation.toFloat())
            b.draw(canvas)
            canvas.restore()

        }
    }

    /**
     * Created on the first lookup; maps an id to whatever findViewById returned for it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * A miss is stored as null and looked up again on every later call, so only views that were
     * found are served from the cache.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Empties the map but keeps it; if no lookup has run yet, nothing happens.
     */
    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

}
