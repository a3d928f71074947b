/*
 * Styles and fills an MPAndroidChart LineChart with daily sign times, turning each day's time
 * string into a minute count for the Y value. styleChart sets the fixed appearance. showChart then
 * picks 7 or 31 visible days from the mode, keeps the tail of the list in dayList and hands it to
 * drawLineChart, which builds the X labels and the entries and animates the chart.
 * parseTimeToMinutes and formatMinutes convert in opposite directions between "HH:mm" or "N.HH:mm"
 * strings and minutes, with the "N." prefix adding 1440 minutes, one day. visibleDays and dayList
 * are object-wide state kept across calls.
 */
package com.elmetro.ring.activity.sign.util

import android.content.Context
import android.graphics.Color
import com.elmetro.ring.R
import com.elmetro.ring.activity.sign.view.MyMarkerView
import com.elmetro.ring.model.SignDay
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.YAxisValueFormatter

object ChartUtil2 {

    /**
     * Compared against the mode argument; any other value leaves visibleDays and the label
     * skipping unchanged.
     */
    internal var modeWeek = 1
    internal var modeMonth = 2


    /**
     * Shared across calls: a mode that is neither week nor month keeps whatever count the previous
     * call set.
     */
    internal var visibleDays = 7

    /**
     * 样式
     */
    internal fun styleChart(context: Context, chart: LineChart): LineChart {
        chart.legend.setEnabled(false)
        chart.setAlpha(0.8f)
        chart.setDescription("")
        chart.setNoDataText("暂无数据")

        // enable dragging
        chart.setDragEnabled(true)

        // The left axis is hidden; the right axis carries the time labels that showChart formats.
        chart.axisLeft.setEnabled(false)
        chart.axisLeft.setStartAtZero(false)
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        // The Y range follows the visible data, so the labels span only the sign times present.
        chart.setAutoScaleMinMaxEnabled(true);
        chart.setDrawGridBackground(true);
        chart.setGridBackgroundColor(Color.WHITE);
        chart.setBackgroundColor(Color.WHITE);
        chart.legend.setEnabled(false)
        val xl = chart.xAxis
        xl.setDrawGridLines(false)
        xl.setPosition(XAxis.XAxisPosition.BOTTOM)
        xl.setTextSize(10f)
        xl.setGridColor(Color.parseColor("#FFFFFFFF"))
        xl.setTextColor(Color.BLACK)
        xl.setAvoidFirstLastClipping(true)
        xl.setYOffset(5f)
        val rightAxis = chart.axisRight
        rightAxis.setEnabled(true)
        rightAxis.setDrawGridLines(false)
        rightAxis.setDrawAxisLine(false)
        // Forces five evenly spaced labels across the right axis range.
        rightAxis.setLabelCount(5, true)
        rightAxis.setStartAtZero(false)
        val myMarkerView = MyMarkerView(context, R.layout.custom_maker_view)
        chart.setMarkerView(myMarkerView)

        // // dont forget to refresh the drawing
        chart.invalidate()

        return chart
    }


    /**
     * The last slice drawn by showChart; null until a non-empty list has been shown.
     */
    internal var dayList: List<SignDay>? = null

    /**
     * 格式化分钟为Time
     */
    fun formatMinutes(minutes: Float): String {
        // Fractions are dropped, so 90.9 is treated as 90.
        var minutes = minutes.toInt()
        var resultTime: String


        var time = ""

        // Only one day is removed: 1530 becomes 90 and gives "N.01:30", 545 gives "09:05", and
        // 2880 gives "N.24:00".
        if (minutes >= 1440) {
            minutes = minutes - 1440
            val hour = minutes / 60
            val minute = minutes % 60
            val formatHour = String.format("%02d", hour)
            val formatMinute = String.format("%02d", minute)

            time = "N.$formatHour:$formatMinute"
        } else {
            val hour = minutes / 60
            val minute = minutes % 60
            val formatHour = String.format("%02d", hour)
            val formatMinute = String.format("%02d", minute)

            time = "$formatHour:$formatMinute"
        }

        resultTime = time

        return resultTime
    }

    /**
     * Adapter for the right-axis formatter, whose axis values are minute counts.
     */
    private fun toTimeLabel(minutes: Float): String {
        return formatMinutes(minutes)

    }

    fun showChart(context: Context, chart: LineChart, list: List<SignDay>, mode: Int, isSelf: Boolean = true) {
        if (mode == modeWeek) {
            visibleDays = 7

        } else if (mode == modeMonth) {
            visibleDays = 31
        }

        // The last visibleDays entries are kept, or all of them when there are fewer. With 10
        // entries in week mode, indices 3 to 9 remain.
        if (list.isNotEmpty()) {
            dayList = list.subList(Math.max(0, list.size - visibleDays), list.size)

            // Right-axis values are minute counts, so they are shown as clock times.
            chart.axisRight.setValueFormatter(YAxisValueFormatter { value, yAxis -> toTimeLabel(value) })

            // // dont forget to refresh the drawing
            chart.invalidate()

            drawLineChart(context, chart, mode, dayList!!, isSelf)
        }
    }

    private fun drawLineChart(context: Context, chart: LineChart, mode: Int, dayList: List<SignDay>, isMainTheme: Boolean) {
        val xVals = ArrayList<String>()
        val yVals = ArrayList<Entry>()

        // Index i is the X position, so a day whose time fails to parse keeps its label but gets
        // no point.
        for (i in dayList.indices) {
            val day = dayList[i]
            //设置X轴
            var xItem: String? = null

            // The first label shows the full date; later labels show only the last two characters
            // of the date string.
            if (i == 0) {
                xItem = day.date
            } else {
                xItem = day.date.substring(day.date.length - 2, day.date.length)
            }

            xVals.add(xItem)
            //设置Y轴
            val minute = parseTimeToMinutes(day.time)
            // -1 is parseTimeToMinutes' marker for an unusable time string.
            if (minute != -1f) {
                val yVal = Entry(minute, i)
                yVals.add(yVal)
            }
        }


        // create a dataset and give it a type
        val set = LineDataSet(yVals, "")
        // isMainTheme, passed as isSelf from showChart, switches every colour of the set between
        // main_theme_color and column_blue.
        set.setColor(if (isMainTheme) context.resources.getColor(R.color.main_theme_color) else context.resources.getColor(R.color.column_blue))
        set.setDrawCubic(true)
        if (isMainTheme) {
            set.setCircleColor(context.resources.getColor(R.color.main_theme_color))
        } else {
            set.setCircleColor(context.resources.getColor(R.color.column_blue))
        }
        set.setDrawValues(false)
        set.setDrawCircleHole(false)
        set.setDrawFilled(true)
        set.setDrawHighlightIndicators(true)
        set.setFillAlpha(90)
        set.setFillColor(if (isMainTheme) context.resources.getColor(R.color.main_theme_color) else context.resources.getColor(R.color.column_blue))
        set.setHighLightColor(if (isMainTheme) context.resources.getColor(R.color.main_theme_color) else context.resources.getColor(R.color.column_blue))

        if (mode == modeWeek) {
            // Week mode labels every day. Month mode draws one label and skips the next five, so
            // 31 days show labels at indices 0, 6, 12, 18, 24 and 30.
            chart.xAxis.setLabelsToSkip(0)

        } else if (mode == modeMonth) {
            chart.xAxis.setLabelsToSkip(5)
        }

        // create a data object with the datasets
        val data = LineData(xVals, set)
        // set data
        chart.setData(data)

        // X and Y animate together, 1000 ms each.
        chart.animateX(1000)
        chart.animateY(1000)
        // // dont forget to refresh the drawing
        chart.invalidate()
    }

    /**
     * 解析时间为分钟数
     */
    fun parseTimeToMinutes(time: String): Float {
        // Stays -1 when the string has no colon or does not split into exactly two parts.
        var minute = -1f

        var appendDay = false

        // The prefix may appear anywhere; every occurrence is removed below.
        if (time.contains("N.")) {
            appendDay = true
        }

        //去除N.
        val _time = time.replace("N.", "")

        //处理分钟
        if (time.contains(":")) {
            // Trailing empty pieces are dropped, so "09:" yields one part and is rejected.
            val hourMinutes = _time.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            //03：03转3：3
            if (hourMinutes.size == 2) {
                // A part starting with "0" is read from its second character only, so "03" gives
                // 3; non-numeric text makes parseInt throw NumberFormatException.
                val hour: Int = if (hourMinutes[0].startsWith("0")) {
                    Integer.parseInt(hourMinutes[0].substring(1, 2))
                } else {
                    Integer.parseInt(hourMinutes[0])
                }
                val min: Int = if (hourMinutes[1].startsWith("0")) {
                    Integer.parseInt(hourMinutes[1].substring(1, 2))
                } else {
                    Integer.parseInt(hourMinutes[1])
                }
                // "N.01:30" gives hour 1 and minute 30, so 90 + 1440 = 1530, which formatMinutes
                // turns back into "N.01:30".
                if (appendDay) {
                    minute = (min + hour * 60 + 1440).toFloat()
                } else {
                    minute = (min + hour * 60).toFloat()
                }
            }
        }

        return minute
    }


}
