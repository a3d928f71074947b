/*
 * Adds TextView extension functions that set a single compound drawable, append images and styled
 * runs built from fresh spannables, and turn one substring into a clickable, coloured link. The
 * append helpers return the view so calls can chain, while appendClickableText replaces the whole
 * text.
 */
package com.elmetro.ring.view

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView

import com.elmetro.ring.R
import com.elmetro.ring.activity.question.tool.TextClickable
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.ImageUtil
import com.elmetro.ring.util.OnNoDoubleClickListener

/**
 * Like the OptTextView setters, each of these calls replaces all four compound drawables and keeps
 * only the one given.
 */
fun TextView.setDrawableLeft(res: Int) {
    setCompoundDrawables(ImageUtil.getResourceDrawable(res), null, null, null)
}

fun TextView.setDrawableTop(res: Int) {
    setCompoundDrawables(null, ImageUtil.getResourceDrawable(res), null, null)
}

fun TextView.setDrawableRight(res: Int) {
    setCompoundDrawables(null, null, ImageUtil.getResourceDrawable(res), null)
}

fun TextView.setDrawableBottom(res: Int) {
    setCompoundDrawables(null, null, null, ImageUtil.getResourceDrawable(res))
}

/**
 * Only imWidth decides the branch: -1 loads the drawable at its resource size, and any other width
 * goes with imHeight to getSizedDrawable.
 */
fun TextView.appendImageToView(text: String, imRes: Int, imWidth: Int = -1, imHeight: Int = -1): TextView {
    val spannable: Spannable = Spannable.Factory.getInstance().newSpannable(text)
    val drawable: Drawable = if (imWidth == -1) {
        ImageUtil.getResourceDrawable(imRes)
    } else {
        ImageUtil.getSizedDrawable(imRes, imWidth, imHeight)
    }
    val span = CenterAlignImageSpan(drawable)
    spannable.setSpan(span, 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    append(spannable)
    return this
}

fun TextView.clearText(): TextView {
    text = ""
    return this;
}

/**
 * Each -1 or false default skips its span. size passes through AppUtil.spToPx before
 * AbsoluteSizeSpan, and color is a resource id read with resources.getColor.
 */
fun TextView.appendStyledText(text: String, size: Float = -1f, color: Int = -1, bold: Boolean = false, underline: Boolean = false): TextView {
    val builder: SpannableStringBuilder = SpannableStringBuilder(text)
    if (size != -1f) {
        builder.setSpan(AbsoluteSizeSpan(AppUtil.spToPx(size)),
                0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (color != -1) {
        builder.setSpan(ForegroundColorSpan(resources.getColor(color)),
                0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (bold) {
        // The exclusive flags keep text inserted at either edge of this range from turning bold.
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (underline) {
        builder.setSpan(UnderlineSpan(), 0, text.length, 0)
    }
    append(builder)
    return this
}

/**
 * Only the first occurrence of lightContent is coloured and made clickable; if it is absent the
 * text is still set, with no spans. Here color goes straight into the spans as a colour value,
 * unlike the resource ids in appendStyledText. The listener is wrapped in OnNoDoubleClickListener
 * before it reaches TextClickable.
 */
fun TextView.appendClickableText(content: String, lightContent: String, color: Int, listener: (view: View) -> Unit) {
    val spannable = Spannable.Factory.getInstance().newSpannable(content)
    val index = content.indexOf(lightContent)
    if (index != -1) {
        spannable.setSpan(ForegroundColorSpan(color), index, index + lightContent.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(TextClickable(OnNoDoubleClickListener { v -> listener(v) }, color),
                index, index + lightContent.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // setText replaces any existing text rather than appending to it.
    setText(spannable, TextView.BufferType.SPANNABLE)
    // LinkMovementMethod routes touches on the text to clickable spans, so the listener fires only
    // with it set. The transparent highlight hides the tint a tapped span would otherwise show.
    movementMethod = LinkMovementMethod.getInstance()
    highlightColor = resources.getColor(R.color.transparent)
}

/**
 * 重新排版前清空原有文字
 */
fun TextView.design(): TextView = clearText()
