/*
 * Renders one user's sign-in card as a custom RelativeLayout: avatar, nickname, three stat
 * counters, a week or month chart of sign-in days, and a paged list of friends who can be praised
 * or reminded. initFirstUIListener must run before showFriendList or loadMore, because it creates
 * the adapter they use. setData must run before setContentNumberColor, which reads the stored
 * card. updateSignDays picks day or night mode from the card type, recolors the views and draws
 * the chart. Paging state (currPage, totalCount and the adapter's footer and loading flags) is
 * shared between loadMore, which asks the presenter for the next page, and showFriendList, which
 * appends that page.
 */
package com.elmetro.ring.activity.sign.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.DefaultItemAnimator
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.openWebPage
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.sign.SignSettingActivity
import com.elmetro.ring.activity.sign.adapter.FriendSignAdapter
import com.elmetro.ring.activity.sign.presenter.SignDetailPresenter
import com.elmetro.ring.activity.sign.util.ChartUtil2
import com.elmetro.ring.api.SignApi
import com.elmetro.ring.model.SignCardBean
import com.elmetro.ring.model.SignDay
import com.elmetro.ring.model.SignFriend
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.OnNoDoubleClickListener
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.setHeightDp
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.SmoothScrollView
import com.elmetro.ring.view.setDrawableRight
import kotlinx.android.synthetic.main.bean_sign_user3.view.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor

class UserSignBean @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    RelativeLayout(context, attrs) {

    /**
     * Set by setData; setContentNumberColor dereferences it with !!, so it must be set before that
     * method runs.
     */
    var signCardBean: SignCardBean? = null
    /**
     * Holds only the page most recently passed to showFriendList, not the accumulated rows;
     * refreshAdapter appends it to the adapter.
     */
    var friendList: List<SignFriend>? = null
    var adapter: FriendSignAdapter? = null
    /**
     * Server-side total; with currPage and pageSize it decides whether the footer shows. For
     * example, with a total of 25, page 2 gives 20 < 25 (footer shown) and page 3 gives 30 < 25
     * (no footer).
     */
    private var totalCount: Int = 0
    /**
     * Kept so the week and month tabs can redraw the chart without fetching again.
     */
    var signDayList: List<SignDay>? = null
    var contextMenuPopu: ContextMenuPopu? = null
    var normolMode = true//白天或黑夜
    /**
     * Page numbers start at 1; page 1 clears the adapter before appending.
     */
    var currPage = 1
    private val pageSize = 10
    /**
     * Praise and remind each allow one request in flight; each flag is cleared in both the success
     * and error callbacks.
     */
    private var praiseEnabled = true
    private var remindEnabled = true
    var type = "0"//0默认 1早起 2 晚睡

    init {
        // Inflates into this view itself, so the synthetic view references used below resolve to
        // this layout's children.
        LayoutInflater.from(context)
                .inflate(R.layout.bean_sign_user3, this)
    }


    /**
     * Stores the card, fills the header and wires the tab, card-menu and settings clicks; the
     * listener receives the card label chosen from the menu.
     */
    fun setData(context: Context, signCard: SignCardBean, listener: ((String)->Unit)) {
        signCardBean = signCard
        tv_week.bindNoDoubleClickListener {
            // view1 visible marks the week tab as selected; updateThemeColors and updateSignDays
            // read view1 to know which tab is active.
            tv_week.textColor = if(normolMode) resources.getColor(R.color.main_theme_color) else resources.getColor(R.color.column_blue)
            tv_month.textColor = resources.getColor(R.color.content_second_color)
            view1.visibility = View.VISIBLE
            view2.visibility = View.INVISIBLE
            // The chart is drawn only once updateSignDays has set signDayList.
            signDayList?.let { ChartUtil2.showChart(context, chart, it, ChartUtil2.modeWeek, normolMode) }
        }
        tv_month.bindNoDoubleClickListener {
            tv_week.textColor = resources.getColor(R.color.content_second_color)
            tv_month.textColor = if(normolMode) resources.getColor(R.color.main_theme_color) else resources.getColor(R.color.column_blue)
            view1.visibility = View.INVISIBLE
            view2.visibility = View.VISIBLE
            signDayList?.let { ChartUtil2.showChart(context, chart, it, ChartUtil2.modeMonth, normolMode) }
        }
        tv_my_menu.bindNoDoubleClickListener {
            // The label is written to tv_cardtype at once, before the caller's listener is invoked
            // with the same label.
            showMenu(arrayOf("早安卡","晚安卡"),
                OnNoDoubleClickListener{
                    tv_cardtype.text = "早安卡"
                    listener.invoke("早安卡")
                },
                OnNoDoubleClickListener{
                    tv_cardtype.text = "晚安卡"
                    listener.invoke("晚安卡")
                })
        }
        // The settings button only appears on the current user's own card; INVISIBLE keeps its
        // space in the layout.
        if (signCard.userId == UserUtil.userId) {
            tv_setting.visibility = View.VISIBLE
        } else {
            tv_setting.visibility = View.INVISIBLE
        }
        tv_setting.bindNoDoubleClickListener {
            // Casts the context to Activity, so this view must be hosted in an Activity context.
            context.startIntentFromContext(context as Activity, Intent(context, SignSettingActivity::class.java))
        }
        if (signCard.tips.isNullOrEmpty()) {
            // With no tips the tip row collapses to zero height instead of being hidden.
            tv_tip.setHeightDp(0,1F)
        } else {
            tv_tip.setHeightDp(0,30F)
            tv_tip.resetText().appendImage("icon",R.drawable.ic_sign_attention).appendText(" "+signCard.tips)
        }
        UserUtil.loadAvatar(context, signCard.avatar, iv_avatar)
        tv_nickname.text = signCard.nickname

        setContentNumberColor()
    }

    /**
     * Each counter shows a 20sp number over a 12sp caption. For example, a continueDay of 5
     * renders as the number line "5天" above its caption. In night mode both lines are white.
     */
    fun setContentNumberColor(){
        val contentColor = if(normolMode) R.color.content_color else R.color.white
        val colorSecond = if(normolMode) R.color.content_second_color else R.color.white
        tv_continue.resetText()
            .appendSizedColoredText("${signCardBean!!.continueDay}天\n",AppUtil.spToPx(20F),contentColor)
            .appendSizedColoredText("连续打卡",AppUtil.spToPx(12F), colorSecond)
        tv_praise.resetText()
            .appendSizedColoredText("${signCardBean!!.praiseNum}\n",AppUtil.spToPx(20F),contentColor)
            .appendSizedColoredText("获赞数",AppUtil.spToPx(12F), colorSecond)
        tv_day.resetText()
            .appendSizedColoredText("${signCardBean!!.grandtotal}天\n",AppUtil.spToPx(20F),contentColor)
            .appendSizedColoredText("累计天数",AppUtil.spToPx(12F), colorSecond)
    }

    /**
     * The selected tab (view1 shown means week) takes the accent color and the other takes the
     * secondary color; the accent is main_theme_color by day and column_blue by night.
     */
    fun updateThemeColors() {
        if(normolMode){
            view_bgnight.visibility = View.GONE
            tv_nickname.textColor = resources.getColor(R.color.content_color)
            tv_setting.backgroundResource = R.drawable.ic_action_setting
            tv_intro.backgroundResource = R.drawable.btn_special_column
            tv_intro.textColor = resources.getColor(R.color.main_theme_color)
            tv_week.textColor = if(view1.isShown) resources.getColor(R.color.main_theme_color) else resources.getColor(R.color.content_second_color)
            tv_month.textColor = if(view1.isShown) resources.getColor(R.color.content_second_color) else resources.getColor(R.color.main_theme_color)
            view1.backgroundColor = resources.getColor(R.color.main_theme_color)
            view2.backgroundColor = resources.getColor(R.color.main_theme_color)
        }else{
            view_bgnight.visibility = View.VISIBLE
            // The night background image is loaded only in night mode; in day mode the view is
            // simply hidden.
            Glide.with(context).load(R.drawable.bg_sign_night).into(view_bgnight)
            tv_nickname.textColor = resources.getColor(R.color.white)
            tv_setting.backgroundResource = R.drawable.ic_action_setting_white
            tv_intro.backgroundResource = R.drawable.btn_special_column_whiteline
            tv_intro.textColor = resources.getColor(R.color.white)
            tv_week.textColor = if(view1.isShown) resources.getColor(R.color.column_blue) else resources.getColor(R.color.content_second_color)
            tv_month.textColor = if(view1.isShown) resources.getColor(R.color.content_second_color) else resources.getColor(R.color.column_blue)
            view1.backgroundColor = resources.getColor(R.color.column_blue)
            view2.backgroundColor = resources.getColor(R.color.column_blue)
        }
    }

    fun initFirstUIListener(intent: Intent, scrollView: SmoothScrollView, presenter: SignDetailPresenter) {
        // Styles the chart once here; later showChart calls only supply data and mode.
        ChartUtil2.styleChart(context, chart)

        tv_collect.bindNoDoubleClickListener {
            // Toggles the chart between visible and gone and swaps the arrow icon to match.
            if (chart.isShown) {
                chart.visibility = View.GONE
                tv_collect.setDrawableRight(R.drawable.ic_topic_expand_little)
            } else {
                chart.visibility = View.VISIBLE
                tv_collect.setDrawableRight(R.drawable.ic_topic_collect_little)
            }
        }

        tv_intro.bindNoDoubleClickListener {
            context.openWebPage((context as Activity),"MK打卡",
                "https://passport.brand.example/m/termsservice.html",false)
        }

        // Reaching the end of the outer scroll view triggers paging.
        scrollView.setOnScrollMoreListener {
            loadMore(presenter)
        }

        friendList = arrayListOf()
        adapter = FriendSignAdapter(context, arrayListOf())
        var filter = ""
        // An optional userId extra becomes the adapter's filter key; when it is absent the key
        // stays an empty string.
        if(intent.hasExtra("userId")) filter = intent.getStringExtra("userId")
        adapter!!.filterKey = filter
        recycler_view.layoutManager = AppUtil.createVerticalLayoutManager(context)
        recycler_view.adapter = adapter
        // Nested scrolling is off so the list scrolls with the outer SmoothScrollView and does not
        // scroll on its own.
        recycler_view.isNestedScrollingEnabled = false
        recycler_view.itemAnimator = DefaultItemAnimator()
        adapter!!.listener = (object : FriendSignAdapter.FriendSignListener {
            override fun onPraiseClick(friend: SignFriend, position: Int) {
                this@UserSignBean.praiseFriend(position,friend)
            }

            override fun onRemindClick(friend: SignFriend, position: Int) {
                this@UserSignBean.remindFriend(position,friend)
            }
        })
    }

    /**
     * Requests the next page only when the footer is shown (more rows remain) and no load is
     * pending. loadMoreEnabled acts as the pending flag and is reset in refreshAdapter. currPage
     * is incremented before the request.
     */
    fun loadMore(presenter: SignDetailPresenter){
        adapter!!.apply {
            if(showFooter && loadMoreEnabled == false){
                loadMoreEnabled = true
                currPage++
                presenter.requestFriends(presenter.mode, presenter.userId, currPage,pageSize)
            }
        }
    }

    fun showFriendList(count: Int, list: List<SignFriend>) {
        // With a zero count the title is plain and the adapter is left untouched. Otherwise the
        // title gets a small suffix such as " 共12条".
        if (count > 0) {
            tv_my_menu2.resetText().appendSizedText("打卡好友", AppUtil.spToPx(14F))
                .appendSizedColoredText(" 共" + count + "条", AppUtil.spToPx(10F), R.color.content_second_color)
            friendList = list
            totalCount = count
            refreshAdapter()
        } else {
            tv_my_menu2.text = "打卡好友"
        }
    }

    /**
     * Page 1 replaces the rows and later pages append. The hint tv_tip2 appears only when the
     * single row is the current user.
     */
    private fun refreshAdapter() {
        if (currPage == 1) {
            adapter?.clearItemsIfAny()
        }
        adapter!!.apply {
            appendData(friendList!!.toMutableList())
            showFooter = (currPage * pageSize) < totalCount
            loadMoreEnabled = false
            // The list here is the adapter's list, checked after the append.
            if (list.size == 1 && list.first().userId == UserUtil.userId) {
                tv_tip2.visibility = View.VISIBLE
            } else {
                tv_tip2.visibility = View.GONE
            }
        }
    }

    private fun praiseFriend(position: Int, friend: SignFriend) {
        // Praising oneself is refused locally with a toast and no request is sent.
        if (UserUtil.userId == friend.userId) {
            AppUtil.showToastObject("不能点赞自己哦~")
        } else if (praiseEnabled) {
            praiseEnabled = false
            SignApi.checkPraise(friend.id, friend.userId, object : CallbackListener {
                override fun onSuccess(o: Any?, msg: String?) {
                    // The row is looked up again by friend, and is updated in place rather than
                    // reloaded.
                    val index = adapter!!.list.indexOf(friend)
                    // If the row is no longer in the adapter, only the flag is reset and the toast
                    // is shown.
                    if (index >= 0) {
                        adapter!!.list[index].isPraise = "1"
                        adapter!!.notifyItemChanged(index)
                    }
                    praiseEnabled = true
                    AppUtil.showToastOnMainThread(msg)
                }

                override fun onError(msg: String?, code: Int) {
                    praiseEnabled = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    private fun remindFriend(position: Int, friend: SignFriend) {
        // The remind request carries the current type, so it reflects the last updateSignDays
        // call.
        if (friend.userId == UserUtil.userId) {
            AppUtil.showToastObject("无需提醒自己哦~")
        } else if (remindEnabled) {
            remindEnabled = false
            SignApi.remindDaka(friend.nickname, friend.userId, type, object : CallbackListener {
                override fun onSuccess(o: Any?, msg: String?) {
                    val index = adapter!!.list.indexOf(friend)
                    if (index >= 0) {
                        adapter!!.list[index].isRemind = "1"
                        adapter!!.notifyItemChanged(index)
                    }
                    remindEnabled = true
                    AppUtil.showToastOnMainThread("已提醒")
                }

                override fun onError(msg: String?, code: Int) {
                    remindEnabled = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    /**
     * Type "1" sets day mode and type "2" sets night mode; any other value is stored but keeps the
     * previous mode and card label. Counters and theme are recolored before the chart is drawn in
     * the mode just chosen.
     */
    fun updateSignDays(list: List<SignDay>,type: String) {
        this.type = type
        if(type == "1"){
            tv_cardtype.text = "早安卡"
            normolMode = true
        }else if(type == "2"){
            tv_cardtype.text = "晚安卡"
            normolMode = false
        }
        // Guards the !! reads in setContentNumberColor when setData has not run yet.
        if(signCardBean!=null) setContentNumberColor()
        updateThemeColors()

        signDayList = list 
        if (list.size > 0) {
            // The chart is drawn for whichever tab is selected, and the time label comes from the
            // last day in the list.
            if(view1.isShown) ChartUtil2.showChart(context, chart, list, ChartUtil2.modeWeek, normolMode)
            else ChartUtil2.showChart(context, chart, list, ChartUtil2.modeMonth, normolMode)
            val time = list.last().time
            // "N." marks an early-morning time
            if(time.contains("N.")){
                tv_chart_time.text = "凌晨"+ time.replace("N.","")
            }else{
                tv_chart_time.text = time
            }
        }else{
            // An empty list clears both the chart and the time label.
            chart.clear()
            tv_chart_time.text = ""
        }
    }

    /**
     * Builds a new popup on every call and shows it at the bottom center of base_layout; if that
     * view is missing, the popup is created but never shown.
     */
    fun showMenu(menuText: Array<String>, vararg menuOnClickListener: View.OnClickListener) {
        contextMenuPopu = ContextMenuPopu(context, false, menuText, *menuOnClickListener)
        if (findViewById<ConstraintLayout>(R.id.base_layout) != null) {
            val view = findViewById<ConstraintLayout>(R.id.base_layout)
            contextMenuPopu!!.showAtLocation(view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }
}
