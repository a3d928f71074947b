/*
 * Gathers helpers that keep no state: instance methods turn a hex string into binary text, and
 * companion methods check input strings against regular expressions, do arithmetic on doubles
 * through BigDecimal, fold full-width characters to half-width, count pages and search arrays. The
 * hex path runs from hexToBinary to parseRadix, which calls digitValue once per character, and the
 * number passes between them as decimal text. Since nothing is shared, the calls may come in any
 * order.
 */
package com.elmetro.ring.util

import java.math.BigDecimal
import java.math.MathContext
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.pow

class Utils {

    fun hexToBinary(hex: String): String {
        //用Integer把这个十六进制数字转化为十进制数字
        val i = Integer.valueOf(parseRadix(hex, 16))
        //用Integer把这个十进制数字转化成二进制
        return Integer.toBinaryString(i)
    }

    fun parseRadix(number: String, radix: Int): String {
        var t = 0
        var d: Int

        // An empty string skips the loop and returns "0".
        for (i in 0 until number.length) {
            //调用方法取当前位置一个16进制字符对应的数值
            d = digitValue(number.substring(i, i + 1))
            //当前位的权重：基数的（剩余位数）次幂
            val pow = radix.toDouble().pow((number.length - i - 1).toDouble())
            // The sum is truncated back to Int at each step; for "1f" with radix 16, t becomes
            // 1*16 = 16, then 16 + 15*1 = 31.
            t = (t + d * pow).toInt()
        }
        return t.toString()
    }

    //将一个16进制位字符转化成对应的数值
    fun digitValue(digit: String): Int {
        // Only "0" to "9" and lowercase "a" to "f" are matched; any other string leaves f at 0,
        // and the same table is used whatever radix parseRadix is given.
        var f = 0
        for (i in 0..9) {
            if (digit == i.toString()) {
                f = i
            }
        }
        f = if (digit == "a") 10 else f
        f = if (digit == "b") 11 else f
        f = if (digit == "c") 12 else f
        f = if (digit == "d") 13 else f
        f = if (digit == "e") 14 else f
        f = if (digit == "f") 15 else f
        return f
    }

    companion object {

        /**
         * 字符串是否为空
         *
         * @return true：字符串是null或者内容为空 | false：字符串有值
         */
        fun isNullOrEmpty(str: String?): Boolean {
            // A string holding only spaces counts as non-empty here.
            return str == null || str.length == 0
        }

        /**
         * 字符串是否非空
         */
        fun isNotEmpty(param: String): Boolean {
            return !isNullOrEmpty(param)
        }

        /**
         * 用户名是否合法
         *
         * @return true：参数有效合法 | false：参数非法不合法
         */
        fun isValidName(name: String): Boolean {
            // Length is counted in UTF-16 chars, so the limit is 16 of them.
            return isNotEmpty(name) && name.length <= 16
        }

        /**
         * 判断是否是手机号码
         *
         * @return true：是手机号码 | false：非手机号码
         */
        fun isMobile(str: String): Boolean {
            // Eleven digits, starting with 1 and then 3 to 8; "13800000000" matches.
            val p =
                Pattern.compile("^[1][345678][0-9]{9}$")
            val m = p.matcher(str)
            return m.matches()
        }

        /**
         * 判断是否是固定电话
         *
         * @return true：是固定电话 | false：非固定电话
         */
        fun isPhone(str: String): Boolean {
            val p1: Pattern
            var m: Matcher
            var b: Boolean
            // Area code form: a 0, two or three digits 1-9, a hyphen, then 5 to 10 digits, as in
            // "0755-1234567".
            p1 = Pattern.compile("^[0][1-9]{2,3}-[0-9]{5,10}$")  // 验证带区号的
            // Without an area code: 6 to 9 digits, the first not 0.
            val p2: Pattern = Pattern.compile("^[1-9]{1}[0-9]{5,8}$")  // 验证没有区号的
            // The area-code pattern is tried first, and the plain one only when it fails.
            m = p1.matcher(str)
            b = m.matches()
            if (b) {
                return true
            } else {
                m = p2.matcher(str)
                b = m.matches()
                return if (b) {
                    true
                } else {
                    false
                }
            }
        }

        /**
         * 用户电话号码是否合法
         *
         * @return true：参数有效合法 | false：参数非法不合法
         */
        fun isPhoneOrMobile(phoneNumber: String): Boolean {
            return isMobile(phoneNumber) || isPhone(phoneNumber)
        }

        /**
         * 判断邮箱是否合法
         *
         * @return true：是邮箱 | false：非邮箱
         */
        fun isEmail(s: String): Boolean {
            val p = Pattern.compile("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$")
            val m = p.matcher(s)
            return m.matches()
        }

        /**
         * 密码是否合法
         *
         * @return true：参数有效合法 | false：参数非法不合法
         */
        fun isValidPassword(pwd: String): Boolean {
            // Letters, digits and underscore only, 6 to 20 of them.
            val p = Pattern.compile("^[A-Za-z0-9_]{6,20}$")
            val m = p.matcher(pwd)
            return m.matches()
        }

        /**
         * 密码长度是否合法
         *
         * @return true：参数有效合法 | false：参数非法不合法
         */
        fun isPasswordLength(pwd: String): Boolean {
            // Any characters but line terminators, since "." does not match them by default.
            val p = Pattern.compile("^.{6,20}$")
            val m = p.matcher(pwd)
            return m.matches()
        }

        /**
         * 短验证码是否合法
         *
         * @return true：参数有效合法 | false：参数非法不合法
         */
        fun isCode(code: String): Boolean {
            val p = Pattern.compile("^[0-9]{4,10}$")
            val m = p.matcher(code)
            return m.matches()
        }

        /**
         * 计算乘法
         */
        fun multiply2(a: Double, b: Double): Double {
            // Going through toString keeps the double's short decimal form, so 0.1 times 3 gives
            // 0.3 instead of 0.30000000000000004; NaN or infinite inputs make the BigDecimal
            // constructor throw NumberFormatException.
            val bigDecimal1 = BigDecimal(a.toString())
            val bigDecimal2 = BigDecimal(b.toString())
            return bigDecimal1.multiply(bigDecimal2).toDouble()
        }

        /**
         * 计算加法
         */
        fun add2(a: Double, b: Double): Double {
            val bigDecimal1 = BigDecimal(a.toString())
            val bigDecimal2 = BigDecimal(b.toString())
            return bigDecimal1.add(bigDecimal2).toDouble()
        }

        /**
         * 计算减法
         */
        fun subtract2(a: Double, b: Double): Double {
            val bigDecimal1 = BigDecimal(a.toString())
            val bigDecimal2 = BigDecimal(b.toString())
            return bigDecimal1.subtract(bigDecimal2).toDouble()
        }

        /**
         * 计算除法
         */
        fun divide2(a: Double, b: Double): Double {
            val bigDecimal1 = BigDecimal(a.toString())
            val bigDecimal2 = BigDecimal(b.toString())
            // DECIMAL128 rounds to 34 digits, so a non-terminating quotient such as 1/3 does not
            // throw; a zero divisor still throws ArithmeticException.
            return bigDecimal1.divide(bigDecimal2, MathContext.DECIMAL128).toDouble()
        }

        /**
         * 字符串转换成半角格式
         */
        fun toHalfWidth(input: String): String {
            // Works on a copied char array; characters outside both ranges pass through unchanged,
            // and "Ａ" (65313) becomes "A" (65).
            val c = input.toCharArray()
            for (i in c.indices) {
                if (c[i].toInt() == 12288) { // 全角空格为12288，半角空格为32
                    c[i] = 32.toChar()
                    continue
                }
                if (c[i].toInt() > 65280 && c[i].toInt() < 65375) // 其他字符半角(33-126)与全角(65281-65374)的对应关系是：均相差65248
                    c[i] = (c[i].toInt() - 65248).toChar()
            }
            return String(c)
        }

        /**
         * 根据总数量以及每页数量算出总页数
         */
        fun pageCount(elementCount: Int, perPageCount: Int): Int {
            var page = 0
            // Any count up to one page, zero included, gives 1.
            if (elementCount <= perPageCount) {
                page = 1
            } else if (elementCount % perPageCount == 0) {
                page = elementCount / perPageCount
            } else if (elementCount % perPageCount > 0) {
                page = elementCount / perPageCount + 1
            }
            return page
        }

        /**
         * 数组中是否包含指定值
         */
        fun contains(arr: Array<String>, targetValue: String): Boolean {
            var s = false

            // Stops at the first equal element; an empty array gives false.
            for (i in arr.indices) {
                if (arr[i] == targetValue) {
                    s = true
                    break
                }
            }

            return s
        }


    }

}
