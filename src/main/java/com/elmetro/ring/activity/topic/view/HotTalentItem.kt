/*
 * Shows one talent row with an avatar, nickname, level and follow button, inflated from its layout
 * at construction. setInfo binds a Talent and wires the avatar tap to the caller's
 * enterSpecialColumn callback. It also wires the follow button to a login check, then to
 * sendFollowRequest with the opposite of the current isFollow. The requesting flag lets one
 * request go at a time; both callbacks reopen it, and on success they update the stored talent and
 * redraw the button through updateFollowButton.
 */
package com.elmetro.ring.activity.topic.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.api.DrzApi
import com.elmetro.ring.model.Follow
import com.elmetro.ring.model.Talent
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.setNoDoubleClickListener
import org.jetbrains.anko.textColor

class HotTalentItem @JvmOverloads constructor(context: Context,
                    attrs: AttributeSet? = null,
                    defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private var talent: Talent = Talent()

    init{
        LayoutInflater.from(context).inflate(R.layout.hot_talent_item,this)
    }

    fun setInfo(context: Context , model: Talent , position: Int, enterSpecialColumn: (Talent, Int) -> Unit) {
        talent = model
        findViewById<ImageView>(R.id.iv_avatar)!!.apply {
            UserUtil.loadAvatar(context,model.avatar,this)
        }
        findViewById<TextView>(R.id.tv_nickname).setText(model.nickname)
        findViewById<TextView>(R.id.tv_level).setText(model.level)
        findViewById<ImageView>(R.id.iv_avatar).setNoDoubleClickListener { enterSpecialColumn(model,position) };

        updateFollowButton()
        findViewById<TextView>(R.id.tv_follow_drz).setNoDoubleClickListener {
            // The context passed to setInfo must be an Activity, or this cast fails.
            if(UserUtil.checkLogin(context as Activity)){
               sendFollowRequest(if(talent.isFollow == "1"){
                   "0"
               } else{
                   "1"
               })
            }
        }

    }

    private fun updateFollowButton() {
        // An isFollow of "1" shows the followed styling; any other value shows the unfollowed
        // styling.
        if(talent.isFollow == "1") {
            findViewById<TextView>(R.id.tv_follow_drz).apply {
                setBackgroundResource(R.drawable.btn_special_column_normal)
                textColor = resources.getColor(R.color.intro_color)
            }.text = "已关注";
        }else{
            findViewById<TextView>(R.id.tv_follow_drz).apply {
                setBackgroundResource(R.drawable.btn_special_column)
                textColor = resources.getColor(R.color.main_theme_color)
            }.text = "关注"
        }
    }

    /**
     * True means a follow request may be sent; sendFollowRequest clears it until a callback
     * arrives.
     */
    private var requesting = false

    init {
        // Runs after the false initializer above, so a new item starts ready to send.
        requesting = true
    }

    private fun sendFollowRequest(followState: String) {
        if(requesting){
            requesting = false
            val userFollow= Follow()
            userFollow.userId = talent.userId

            DrzApi.follow(followState.toInt(),userFollow,-1,object : CallbackListener {
                override fun onSuccess(returnObj: Any?,message: String?) {
                    requesting = true
                    if(followState == "1"){
                        talent.isFollow = "1"
                        // followNum must parse as an Int or toInt throws; the count moves by one
                        // in the direction just requested.
                        talent.followNum = ( talent.followNum.toInt() + 1).toString()
                    }else{
                        talent.isFollow = "0"
                        talent.followNum = ( talent.followNum.toInt() - 1).toString()
                    }
                    updateFollowButton()

                }

                override fun onError(errorMsg: String?, code: Int) {
                    requesting  = true
                    AppUtil.showToastOnMainThread(errorMsg)
                }
            })
        }
    }
}
