// Stand-in for Anko (org.jetbrains.anko, anko-commons Toasts.kt): the toast helpers the app calls.
// Real name for the one-letter call `Context.a(String)` (release build): toast.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
