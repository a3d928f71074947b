/*
 * Shows a chart marker for a highlighted entry. The entry's value is formatted by
 * ChartUtil2.formatMinutes and paired with the date from ChartUtil2.dayList at the entry's x
 * index. Text containing "N." loses that marker, gets a next-day label and a smaller font. The
 * marker is centred horizontally on the point with no vertical shift.
 */
package com.elmetro.ring.activity.sign.view

import android.content.Context
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.sign.util.ChartUtil2
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight

class MyMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {

  private val contentText: TextView = findViewById(R.id.tvContent)

  override fun refreshContent(e: Entry?, highlight: Highlight?) {
    // Requires a non-null entry, since the !! throws on null.
    var str = ChartUtil2.formatMinutes(e!!.`val`)
    var index = e.xIndex
    if(ChartUtil2.dayList != null){
      // The x index is used directly as a dayList index, so it must be within the list's bounds.
      var date = ChartUtil2.dayList!![index].date
      if(str.contains("N.")){
        str= str.replace("N.", "")

        contentText.text = "${date}第二天凌晨$str"
        contentText.textSize = 8.0f
      }else {
        contentText.text = "${date} $str"
        contentText.textSize = 12.0f
      }
    }else{
      contentText.text = "数据出错"
      contentText.textSize = 12.0f
    }

  }

  override fun getXOffset(xpos: Float): Int {
    // 设置点在图表上显示时，MarkerView的位置（在点的中下方）
    return -measuredWidth / 2
  }

  override fun getYOffset(ypos: Float): Int {
    return 0
  }
}
