/*
 * Shows one talent entry: the layout is inflated once at construction, and setInfo fills it from a
 * Talent, rebuilds the tag row and wires the click to the adapter listener with the item position.
 */
package com.elmetro.ring.activity.lovemgr.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.adapter.HotTalentAdapter
import com.elmetro.ring.model.Talent
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.hot_talent_item.view.*

class TalentColumnItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr) {

    // Holds the last bound model and is replaced on every setInfo call.
    private var talent: Talent = Talent()

    init {
        LayoutInflater.from(context).inflate(R.layout.hot_talent_item, this)
    }

    fun setInfo(context: Context, model: Talent, i: Int, hotTalentAdapterListener: HotTalentAdapter.HotTalentAdapterListener) {
        talent = model

        val avatar = model.avatar
        UserUtil.loadAvatar(context, avatar, iv_avatar!!)
        tv_nickname.text = model.nickname
        tv_level.text = model.areasOfExpertise

        val talentTag = model.areasOfExpertise
        // Clears tags from an earlier bind so a reused view does not pile up old tags.
        tag_layout.removeAllViews()
        if (!talentTag.isNullOrEmpty()) {
            // Example: "Love | Career" splits into two parts, which are trimmed to "Love" and
            // "Career" with one divider between them.
            val itemTag = model.areasOfExpertise.split("|")
            for (j in itemTag.indices) {
                val tv = TextView(context)
                tv.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                tv.gravity = Gravity.CENTER
                tv.setTextColor(context.resources.getColor(R.color.content_second_color))
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                tv.text = itemTag[j].trim()
                tag_layout.addView(tv)
                // Dividers go only between tags, so n tags add n-1 dividers.
                if (j < itemTag.size - 1) {
                    val splitView = TextView(context)
                    // The divider is a 1 px tall line with 4 dp margins on every side.
                    val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    lp.topMargin = AppUtil.dpToPx(4f)
                    lp.bottomMargin = AppUtil.dpToPx(4f)
                    lp.leftMargin = AppUtil.dpToPx(4f)
                    lp.rightMargin = AppUtil.dpToPx(4f)
                    splitView.layoutParams = lp
                    splitView.setBackgroundColor(context.resources.getColor(R.color.intro_color))
                    tag_layout.addView(splitView)
                }
            }
        }

        // The click handler is rebound on each setInfo, so it reports the current model and
        // position.
        bindNoDoubleClickListener {
            hotTalentAdapterListener?.onItemClick(model, i)
        }
    }
}
