/*
 * An EditText that treats inserted tagged objects (prefix plus text) as single units. setObject
 * inserts and records an object, and every edit recolors the recorded objects. The caret is kept
 * out of an object's interior. Backspace first selects a whole object, and a second press deletes
 * it and drops it from the list. Objects are located only by searching the current text with
 * indexOf, so only the first occurrence of each object's text is ever handled.
 */
package com.elmetro.ring.activity.question.tool

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

@SuppressLint(value = ["AppCompatCustomView"])
class REditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {

    companion object {
        private val defaultForegroundColor : Int = Color.parseColor(
            "#FF8C00"
        )
        private val defaultBackgroundColor : Int = Color.parseColor(
            "#FFDEAD"
        )

        fun create(context: Context): REditText = REditText(context)
    }

    /**
     * Colors are fixed to the companion defaults: foreground for recorded objects, background for
     * an object selected by backspace.
     */
    private val foregroundColor: Int = defaultForegroundColor
    private val backgroundColor: Int = defaultBackgroundColor

    //已经设置的对象列表
    private val objects: ArrayList<RObject> = ArrayList()

    init {
        setupListeners()
    }

    /**
     * Only the selection start is checked. A caret after an object's first character and up to its
     * end snaps to the end, so "#abc" at 0 with the caret at 2 moves to 4. A start exactly at the
     * object's start is left alone, which lets handleBackspace select the whole object.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // 父类构造期间也会回调，此时列表尚未初始化
        if (objects != null && objects.size != 0) {
            for (i in objects.indices) {
                val obj = objects[i].text
                val start: Int = text.toString().indexOf(obj, 0, false)
                val end: Int = start + obj.length
                if ((start != -1 && selStart > start) && selStart <= end) {
                    setSelection(end)
                }
            }
        }
    }

    private fun setupListeners() {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                highlightObjects(s.toString())
            }
        })

        // Returning true consumes the delete key, so the editor removes nothing.
        setOnKeyListener(android.view.View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN){
                return@OnKeyListener handleBackspace()
            }
            false
        })
    }

    /**
     * With no selection and the caret inside an object (never at 0), this selects the object,
     * paints its background and returns true, so nothing is deleted. With a selection equal to an
     * object's text, that object is dropped from the list and false lets the editor delete the
     * selection.
     */
    fun handleBackspace(): Boolean {
        var query: String
        val start = selectionStart
        val end = selectionEnd
        var oldStart = 0
        if (start == end) { // 未选中
            val spannable = text
            for (i in objects.indices) {
                val obj = objects[i].text
                val pos = text.toString().indexOf(obj, 0, false)
                if (pos != -1) {
                    if (start != 0 && start > pos && start <= pos + obj.length) {
                        setSelection(pos, pos + obj.length)
                        spannable.setSpan(
                            BackgroundColorSpan(backgroundColor),
                            pos,
                            pos + obj.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        return true
                    }
                }
                oldStart = pos + obj.length
            }
        } else { // 选中
            query = text.toString()
            val queryStr: String = query.substring(start, end)
            // Walking backwards keeps the remaining indices valid after a removal.
            for (i in objects.indices.reversed()) {
                if (queryStr == objects[i].text) {
                    objects.remove(objects[i])
                }
            }
        }
        return false
    }

    /**
     * Empty content means every object was deleted, so the list is cleared. Otherwise each object
     * found gets a foreground span over its first occurrence, and objects no longer present stay
     * listed but uncolored.
     */
    private fun highlightObjects(content: String?) {
        if (objects.size != 0) {
            //为空直接清除对象列表。
            if (TextUtils.isEmpty(content)) {
                objects.clear()
                return
            }
            val spannable = text
            for (i in objects.indices) {
                val obj = objects[i].text
                //计算位置，是否被删除。
                val pos = content!!.indexOf(obj, 0, false)
                if (pos != -1) spannable.setSpan(
                    ForegroundColorSpan(foregroundColor),
                    pos,
                    pos + obj.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * This rewrites robj.text to prefix+text and records the object before inserting, so the
     * resulting text change already highlights it. For example, prefix "#" with text "abc" inserts
     * "#abc " at the caret. With no caret the object is recorded but nothing is inserted.
     */
    fun setObject(robj: RObject?) {
        if (robj == null) {
            return
        }
        val prefix: String = robj.prefix
        val text: String = robj.text
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(prefix)) {
            return
        }
        val qtext = "$prefix$text"
        robj.text = qtext
        objects.add(robj)
        //设置，并移到最后。
        val st = selectionStart
        val editable = getText()
        if (st >= 0) {
            editable.insert(st, qtext)
            // selectionStart has moved past the inserted text, so the space follows it directly.
            editable.insert(selectionStart, " ")
            setSelection(selectionStart)
        }
    }

    /**
     * The prefix is stripped everywhere from each stored instance's own text, e.g. "#a#b" becomes
     * "ab", so later searches in this view look for the unprefixed text.
     */
    fun getObjects(): List<RObject> {
        val list: MutableList<RObject> =
            ArrayList()
        if (objects != null && objects.size > 0) {
            for (i in objects.indices) {
                val tempObj: RObject = objects[i]
                tempObj.text = tempObj.text.replace(tempObj.prefix, "", false)
                list.add(tempObj)
            }
        }
        return list
    }

}
