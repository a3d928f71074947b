// Stand-in for Anko (org.jetbrains.anko, anko-sdk25 view properties and anko-commons find/CustomViewProperties).
// Real name for the one-letter call `Sdk25PropertiesKt.a(TextView, Int)` (release build): the textColor setter,
// i.e. `tv.textColor = color` in Kotlin.
@file:JvmName("Sdk25PropertiesKt")
package org.jetbrains.anko

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Unlike Anko, where textColor has no getter and reading it fails to compile, this stub's getter
 * returns the view's current text color.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var TextView.textColorResource: Int
    @Deprecated("write-only", level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException("textColorResource has no getter")
    set(colorId) = setTextColor(context.resources.getColor(colorId))

var View.backgroundColor: Int
    @Deprecated("write-only", level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException("backgroundColor has no getter")
    set(v) = setBackgroundColor(v)

var View.backgroundResource: Int
    @Deprecated("write-only", level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException("backgroundResource has no getter")
    set(v) = setBackgroundResource(v)

var View.backgroundDrawable: Drawable?
    get() = background
    set(v) = setBackgroundDrawable(v)

var ImageView.imageResource: Int
    @Deprecated("write-only", level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException("imageResource has no getter")
    set(v) = setImageResource(v)

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T
