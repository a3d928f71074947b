/*
 * Renders a user's profile header and wires its taps: avatar, nickname, level, love sign, follow
 * button and the followed and fans counters. The owner sees love-coin and growth stats; anyone
 * else sees praise and favourite counts. setInfo stores the User in a private field that the
 * update helpers read, so it must run before they can show real data. Callers set activity and
 * flag first, because every click handler dereferences activity and setInfo reads flag. Following
 * goes through requestFollowState, which uses ready as a one-request-at-a-time lock and patches
 * the stored user on success. updateLoveSteward shows the steward level and builds a dialog that
 * lists the levels in a two-column grid.
 */
package com.elmetro.ring.activity.main.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.support.v7.widget.GridLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.elmetro.ring.R
import com.elmetro.ring.activity.community.FollowActivity
import com.elmetro.ring.activity.main.base.openClassFromView
import com.elmetro.ring.activity.main.base.openWebFromView
import com.elmetro.ring.activity.main.base.startIntentFromView
import com.elmetro.ring.activity.question.QuestionListActivity
import com.elmetro.ring.api.DrzApi
import com.elmetro.ring.model.Follow
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.view.OptTextView
import com.elmetro.ring.view.appendImageToView
import com.elmetro.ring.view.appendStyledText
import com.elmetro.ring.view.clearText
import kotlinx.android.synthetic.main.drz_personal_user_info.view.*

class UserInfoItem @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
):RelativeLayout(context, attrs, defStyleAttr){
    // Must be assigned before any click handler here runs, since every handler dereferences it
    // with !!. It also hosts the steward dialog and the photo viewer.
    var activity: Activity? = null
    // Built on the first steward tap and kept for reuse. Nothing shown here sets it back to null,
    // so later taps show the same dialog.
    var dialog: AlertDialog? = null
    // Starts as an empty User, so update helpers called before setInfo render its defaults.
    // setInfo replaces it, and a follow request changes it in place.
    private var user = User()
    private var ready = false// 标记是否可以访问接口

    // Any non-zero value skips the login check for the followed and fans lists, and makes an
    // avatar tap open the photo viewer instead of the change callback. Set it before setInfo,
    // which reads it for the nickname.
    var flag = 0// 为 0 时操作前需先登录

    init {
        LayoutInflater.from(context).inflate(R.layout.drz_personal_user_info, this)
        // Opening the lock here lets the first follow tap through requestFollowState.
        ready = true
    }

    fun setInfo(model: User) {
        user = model
        UserUtil.loadAvatar(context, model.avatar, iv_avatar)
        // 昵称
        if (flag == 0 && !UserUtil.isLoggedIn()) {
            tv_nickname.text = "点击登录"
        } else {
            tv_nickname.text = if (model.nickname.isNullOrEmpty()) "ZX君" else model.nickname
        }
        // A missing talentLevel shows just the label. A value such as "3" is appended after the
        // label and a colon.
        tv_level.text = if (model.talentLevel.isNullOrEmpty()) "等级" else "等级：" + model.talentLevel
        // 爱情宣言
        if (!model.loveSign.isNullOrEmpty()) {
            tv_sign.text = model.loveSign
        } else {
            tv_sign.text = "一生 · 唯一 · 真爱"
        }

        // 关注按钮
        // 自己的个人主页隐藏关注按钮
        tv_follow_drz.visibility = if ((UserUtil.isLoggedIn() && user.userId != UserUtil.getUserId())) View.VISIBLE else View.GONE
        // 关注
        updateFollowButton()
        // 已关注
        updateFollowCount()
        // 粉丝团
        updateFansCount()
        // 爱情币或者点赞
        if (user.userId == UserUtil.getUserId()) {
            tv_love_coin.clearText()
                    .appendStyledText(model.loveCoin, 14f, R.color.content_color)
                    .appendStyledText("\n")
                    .appendStyledText("  爱情币", 14f, R.color.content_second_color)
            // The arrow image is appended only when there is a value to show.
            if (!model.loveCoin.isNullOrEmpty()) {
                tv_love_coin.appendStyledText(" ").appendImageToView("更多", R.drawable.ic_setting_right_arrow)
            }
            // 心值成长或者收藏
            tv_growth_value.clearText()
                    .appendStyledText(model.memberHeart, 14f, R.color.content_color)
                    .appendStyledText("\n")
                    .appendStyledText("  等级成长", 14f, R.color.content_second_color)
            if (!model.memberHeart.isNullOrEmpty()) {
                tv_growth_value.appendStyledText(" ").appendImageToView("更多", R.drawable.ic_setting_right_arrow)
            }
        } else {
            tv_love_coin.clearText()
                    .appendImageToView("点赞", R.drawable.ic_topic_praise)
                    .appendStyledText(" ${model.praiseNum}", 14f, R.color.intro_color)
            tv_growth_value.clearText()
                    .appendImageToView("收藏", R.drawable.ic_topic_favorite)
                    .appendStyledText(" ${model.favouriteNum}", 14f, R.color.intro_color)
        }
        // 点击事件

        tv_follow_drz.bindNoDoubleClick {
            // Sends the opposite of the current state: followed "1" sends "0", and any other value
            // sends "1".
            if(UserUtil.checkLogin(activity!!)) {
                requestFollowState(if (user.followed == "1") "0" else "1")
            }
        }
        // Only the owner's stats get click handlers that open web pages. For other users, this
        // call binds nothing on these two views.
        if (user.userId == UserUtil.getUserId()) {
            tv_love_coin.bindNoDoubleClick {
                if(UserUtil.checkLogin(activity!!)) {
                    openWebFromView(activity!!, "我的爱情币", "http://community.example/wap/user/myLoveCoin")
                }
            }
            tv_growth_value.bindNoDoubleClick {
                if(UserUtil.checkLogin(activity!!)) {
                    openWebFromView(activity!!, "我的心值", "http://community.example/wap/user/myHeartVal")
                }
            }
        }
        // 关注或者关注我的
        tv_follow.bindNoDoubleClick {
            // With a non-zero flag the list opens without a login check. The followed counter
            // passes type 1 and the fans counter below passes type 0, each with the stored user.
            if(flag != 0 || UserUtil.checkLogin(activity!!)) {
                startIntentFromView(
                        activity!!,
                        Intent(activity!!, FollowActivity::class.java)
                                .putExtra("user", user)
                                .putExtra("type", 1)
                )
            }
        }
        tv_fans.bindNoDoubleClick {
            if(flag != 0 || UserUtil.checkLogin(activity!!)) {
                startIntentFromView(
                        activity!!,
                        Intent(activity!!, FollowActivity::class.java)
                                .putExtra("user", user)
                                .putExtra("type", 0)
                )
            }
        }
    }

    // A non-zero flag makes the tap show the avatar full screen through collectAvatarLocation.
    // With flag 0, the tap requires login and then runs the caller's changeAvatar.
    fun initChangeAvatar(changeAvatar: () -> Unit) {
        iv_avatar.bindNoDoubleClick {
            if (flag != 0) {
                collectAvatarLocation()
            } else {
                if(UserUtil.checkLogin(activity!!)) {
                    changeAvatar.invoke()
                }
            }
        }
    }

    fun updateLoveSteward(info: Info, infoList: List<Info>) {
        tv_love_steward.text = info.infoTitle
        var level = 0
        // infoId holds the steward level. For example, "2" gives level 2, and the drawable whose
        // name ends in 2 is looked up by name at runtime. An empty or non-positive id keeps level
        // 0 and the default icon.
        if (!info.infoId.isNullOrEmpty() && Integer.parseInt(info.infoId) > 0) {
            level = Integer.parseInt(info.infoId)
            val id = resources.getIdentifier("ic_user_love_manager_level$level", "drawable", AppUtil.getAppPackageName())
            tv_love_steward.setDrawTop(id)
        } else {
            tv_love_steward.setDrawTop(R.drawable.ic_user_love_manager_level)
        }
        tv_love_steward.bindNoDoubleClick {
            if(UserUtil.checkLogin(activity!!)) {
                // The dialog is built only once, from the infoList and level captured by this
                // call, and later taps reuse it.
                if (dialog == null) {
                    val view = LayoutInflater.from(context).inflate(R.layout.love_steward, null)
                    val gl_content = view.findViewById<View>(R.id.grid) as GridLayout
                    for (i in 0 until infoList.size) {
                        val info = infoList[i]
                        // 内容区域
                        val item = LinearLayout(context)
                        // -2 is WRAP_CONTENT in both directions.
                        item.layoutParams = LinearLayout.LayoutParams(-2, -2)
                        item.orientation = LinearLayout.VERTICAL
                        item.gravity = Gravity.CENTER_HORIZONTAL
                        item.setPadding(AppUtil.dpToPx(16f), 0, AppUtil.dpToPx(16f), AppUtil.dpToPx(8f))
                        // 图标
                        val iconView = ImageView(context)
                        iconView.layoutParams = LinearLayout.LayoutParams(AppUtil.dpToPx(60f), AppUtil.dpToPx(60f))
                        iconView.scaleType = ImageView.ScaleType.FIT_CENTER
                        // Entries below the user's level show their own icon. With level 2, i=0
                        // and i=1 use the level1 and level2 drawables, and every i from 2 up uses
                        // the default.
                        if (level > i) {
                            iconView.setImageResource(resources.getIdentifier("ic_user_love_manager_level${i + 1}", "drawable", AppUtil.getAppPackageName()))
                        } else {
                            iconView.setImageResource(R.drawable.ic_user_love_manager_level)
                        }
                        val titleView = TextView(context)
                        titleView.layoutParams = LinearLayout.LayoutParams(-2, -2)
                        titleView.setPadding(0, AppUtil.dpToPx(10f), 0, AppUtil.dpToPx(4f))
                        titleView.textSize = 12f
                        titleView.setTextColor(context.resources.getColor(R.color.content_color))
                        titleView.text = info.infoTitle
                        val introView = TextView(context)
                        introView.layoutParams = LinearLayout.LayoutParams(-2, -2)
                        introView.textSize = 12f
                        introView.setTextColor(context.resources.getColor(R.color.content_second_color))
                        introView.text = info.intro
                        val typeView = TextView(context)
                        typeView.layoutParams = LinearLayout.LayoutParams(-2, -2)
                        typeView.setPadding(0, AppUtil.dpToPx(4f), 0, 0)
                        typeView.textSize = 12f
                        typeView.setTextColor(context.resources.getColor(R.color.content_second_color))
                        typeView.text = info.type

                        item.addView(iconView)
                        item.addView(titleView)
                        item.addView(introView)
                        item.addView(typeView)
                        // Cells are laid out in two columns, at row i/2 and column i%2, each with
                        // weight 1 so the columns share the width. For example, i=3 lands at row
                        // 1, column 1.
                        val layoutParams = GridLayout.LayoutParams(GridLayout.spec(i / 2, 1f), GridLayout.spec(i % 2, 1f))
                        gl_content.addView(item, layoutParams)
                    }
                    val btn_love_steward = view.findViewById<View>(R.id.btn_love_steward) as TextView
                    // Only the owner gets the button, and its text depends on whether level is
                    // above 0. Tapping it closes the dialog before opening the question list.
                    if (user.userId == UserUtil.getUserId()) {
                        btn_love_steward.visibility = View.VISIBLE
                        btn_love_steward.text = if (level > 0) "继续升级" else "我也要成为爱情管家"
                        btn_love_steward.bindNoDoubleClick {
                            dismissDialog()
                            openClassFromView(activity!!, QuestionListActivity::class.java)
                        }
                    } else {
                        btn_love_steward.visibility = View.GONE
                    }

                    val builder = AlertDialog.Builder(activity)
                    builder.setView(view)
                    dialog = builder.create()
                }
                dialog!!.show()
            }
        }
    }

    // Does nothing when no dialog has been built or it is not showing.
    fun dismissDialog() {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
    }

    // Changes only the label, not the stored user, so the next setInfo overwrites it.
    fun setNickname(nickname: String) {
        tv_nickname.text = nickname
    }

    // Like setNickname, this leaves user.avatar unchanged, so collectAvatarLocation still uses the
    // old URL.
    fun setAvatar(avatar: String) {
        UserUtil.loadAvatar(context, avatar, iv_avatar)
    }

    // Draws the count above the label on two lines, using the stored user.
    fun updateFollowCount() {
        tv_follow.clearText()
                .appendStyledText(user.followCount, 14f, R.color.content_color)
                .appendStyledText("\n")
                .appendStyledText("已关注", 14f, R.color.content_second_color)
    }

    // requestFollowState also calls this, so the new fan count appears right after a toggle.
    fun updateFansCount() {
        tv_fans.clearText()
                .appendStyledText(user.fansCount, 14f, R.color.content_color)
                .appendStyledText("\n")
                .appendStyledText("粉丝团", 14f, R.color.content_second_color)
    }

    // Reads only user.followed: "1" gets the followed styling, and any other value, including
    // null, gets the follow styling.
    fun updateFollowButton() {
        if (user.followed == "1") {
            tv_follow_drz.setBackgroundResource(R.drawable.btn_special_column_normal)
            tv_follow_drz.setTextColor(resources.getColor(R.color.intro_color))
            tv_follow_drz.text = "已关注"
        } else {
            tv_follow_drz.setBackgroundResource(R.drawable.btn_special_column)
            tv_follow_drz.setTextColor(resources.getColor(R.color.main_theme_color))
            tv_follow_drz.text = "关注"
        }
    }

    // 关注用户
    private fun requestFollowState(b: String) {
        // ready works as a lock, so a tap while a request is pending is ignored. Success, error
        // and a thrown exception each set it back to true.
        if (ready){
            ready = false
            try{
                val follow = Follow()
                follow.userId = user.userId
                // b, "0" or "1", is passed to the API as an int.
                DrzApi.follow(Integer.parseInt(b), follow, -1, object : CallbackListener {
                    override fun onSuccess(data: Any?, message: String?) {
                        ready = true
                        // Counts are updated locally rather than fetched again. With fansCount
                        // "10", following makes it "11" and unfollowing makes it "9".
                        if(b == "1"){
                            user.followed = "1"
                            user.fansCount = "" + (Integer.parseInt(user.fansCount) + 1)
                        }else{
                            user.followed = "0"
                            user.fansCount = "" + (Integer.parseInt(user.fansCount) - 1)
                        }
                        updateFollowButton()
                        updateFansCount()
                    }
                    override fun onError(s: String?, errorCode: Int) {
                        ready = true
                        AppUtil.showToastOnMainThread(s)
                    }
                })
            }catch (e: Exception){
                ready = true
                Logger.d(e.localizedMessage)
            }
        }
    }

    fun collectAvatarLocation() {
        // This works only when the user has an avatar URL: the avatar's on-screen position and size
        // go to the photo viewer.
        if(!TextUtils.isEmpty(user.avatar)){
            val locationX = java.util.ArrayList<Int>()
            val locationY = java.util.ArrayList<Int>()
            val urls = java.util.ArrayList<String>()
            // getLocationOnScreen fills x at index 0 and y at index 1. Each list gets a single
            // entry, which the index 0 passed below selects.
            val location = IntArray(2)
            iv_avatar.getLocationOnScreen(location)
            locationX.add(location[0])
            locationY.add(location[1])
            urls.add(user.avatar)
            val height = iv_avatar.height
            val width = iv_avatar.width
            AppUtil.openPhotoViewer(activity!!, locationX, locationY, urls, 0, arrayListOf(height), arrayListOf(width), true)
        }
    }
}
