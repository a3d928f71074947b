// Stand-in for Anko (org.jetbrains.anko.sdk25.coroutines listeners): the handler is a suspend block started on the
// main thread when the view fires (kotlin.coroutines only; the app's handlers never suspend on kotlinx).
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import android.widget.CompoundButton
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

private val rethrow = Continuation<Unit>(EmptyCoroutineContext) { it.getOrThrow() }

fun View.onClick(handler: suspend (v: View?) -> Unit) {
    setOnClickListener { v -> handler.startCoroutine(v, rethrow) }
}

fun View.onLongClick(returnValue: Boolean = false, handler: suspend (v: View?) -> Unit) {
    setOnLongClickListener { v -> handler.startCoroutine(v, rethrow); returnValue }
}

fun CompoundButton.onCheckedChange(handler: suspend (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked ->
        val block: suspend () -> Unit = { handler(buttonView, isChecked) }
        block.startCoroutine(rethrow)
    }
}
