/*
 * Date helpers that format with Locale.CHINA and compare yyyy-MM-dd strings as whole day numbers.
 * days turns a string into days since the epoch by parsing it at UTC midnight. As a result,
 * daysBetween and compare are free of local time-zone and daylight-saving shifts.
 */
package com.elmetro.ring.activity.memor.tool

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 纪念日用的日期工具，日期格式 yyyy-MM-dd（也接受不补零的 yyyy-M-d）
 */
object DateUtil {
    private const val dayPattern = "yyyy-MM-dd"

    fun formatDate(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.CHINA).format(date)

    //今天 yyyy-MM-dd
    fun getNowTime(): String = formatDate(Date(), dayPattern)

    fun today(): String = getNowTime()

    fun getCurrentYear(): String = Calendar.getInstance().get(Calendar.YEAR).toString()

    fun getCurrentDate(): String = getNowTime()

    //a 比 b 晚几天(a 在 b 之前为负数)
    fun daysBetween(a: String, b: String): Int = (days(a) - days(b)).toInt()

    //a 晚于 b 为 1，相同为 0，早于为 -1
    fun compare(a: String, b: String): Int = java.lang.Long.signum(days(a) - days(b))

    private fun days(date: String): Long {
        val format = SimpleDateFormat(dayPattern, Locale.CHINA)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // A new formatter on each call shares no state across threads. If a is one day after b,
        // daysBetween gives 1 and compare gives 1. Text that cannot be parsed throws
        // ParseException.
        return format.parse(date.trim()).time / (24 * 60 * 60 * 1000L)
    }
}
