/*
 * Caps input at `maxLength` weighted units, where each character matched by `chineseRegex` counts
 * as two and any other as one. Input that would exceed the cap is rejected whole, and a toast
 * shows `maxLength / 2`.
 */
package com.elmetro.ring.util

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Matcher
import java.util.regex.Pattern

class LengthFilter(var maxLength: Int) : InputFilter {

    var chineseRegex = "[\\u4e00-\\u9fa5]"

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {

        val kept = dest.toString().removeRange(dstart, dend)
        // `kept` is `dest` with the replaced span removed. For example, with `maxLength` 20, "ab你"
        // weighs 4 and typing "好" adds 2, giving 6 ≤ 20, so it is accepted.
        if(kept.length + countChineseChars(kept) + (source.toString().length + countChineseChars(source.toString())) > maxLength) {
            val l = maxLength / 2
            AppUtil.showToastObject("一次最多输入${l}字哦")
            return ""
        }

        return source
    }

    private fun countChineseChars(s: String): Int {
        val p: Pattern = Pattern.compile(chineseRegex)
        val m: Matcher = p.matcher(s)

        var count = 0

        while (m.find()) {
            for (i in 0..m.groupCount()) {
                count++
            }
        }

        return count
    }
}
