package com.elmetro.ring.activity.community

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.androidkun.xtablayout.XTabLayout
import com.garmerix.icondottextview.IconDotTextView
import com.cpoopc.scrollablelayoutlib.ScrollableHelper
import com.cpoopc.scrollablelayoutlib.ScrollableLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.fragment.DrzPersonalListFragment
import com.elmetro.ring.activity.lovemgr.LoveMgrIndexActivity
import com.elmetro.ring.activity.main.adapter.DisFragPagerAdapter
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.openWebPage
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.event.DringUserInfoEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.main.event.UnBindUserEvent
import com.elmetro.ring.activity.main.view.UserInfoItem
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.model.CreationMessage
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.DropdownConditionPopu
import com.elmetro.ring.view.WarningDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread

class DrzPersonalActivity : BaseActivity() {

    private var activity: Activity? = null
    private var userInfoItem: UserInfoItem? = null
    private var messageLayout: RelativeLayout? = null
    private var loveMgrLayout: FrameLayout? = null
    private var dropdownPopu: DropdownConditionPopu? = null

    private var popupWidth = 0
    private var user = com.elmetro.ring.model.User()
    private var creationMessage = CreationMessage()
    private val tabTitles = arrayOf("回答", "提问", "参与", "文章", "收藏")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.also {
            // Without a "user" extra, an empty User is kept and its userId is compared as is.
            if (it.hasExtra("user")) {
                user = it.getParcelableExtra("user") as com.elmetro.ring.model.User
            }
        }
        // Viewing your own page loads the self layout with the messages and love manager views.
        // For any other user those two fields stay null, and their uses below are null-safe.
        if (user.userId == UserUtil.getUserId()) {
            setContentView(R.layout.drz_personal_self_page)
            messageLayout = findViewById<View>(R.id.rl_messages) as RelativeLayout
            loveMgrLayout = findViewById<View>(R.id.fl_love_mgr) as FrameLayout
        } else
            setContentView(R.layout.activity_drz_personal_page)

        // Registered in onCreate and unregistered in onDestroy, so events reach the page for its
        // whole lifetime.
        EventBus.getDefault().register(this)
        activity = this
        context = this
        initToolbar("DR族")
        initUi()
    }

    private fun initUi() {
        userInfoItem = findViewById<View>(R.id.user_info_item) as UserInfoItem
        userInfoItem!!.activity = this
        userInfoItem!!.flag = 1
        userInfoItem!!.initChangeAvatar {}
        userInfoItem!!.setInfo(user)
        loadUserData()
        if (user.userId == UserUtil.getUserId()) {
            loadMessageCounts()
            // Menu entries tv_my_menu1..tv_my_menu5 are looked up by resource name
            for (i in 1.until(6)) {
                val view = findViewById<View>(resources.getIdentifier(
                        "tv_my_menu$i", "id", AppUtil.getAppPackageName())) as TextView
                view.bindNoDoubleClick {
                    if (UserUtil.checkLogin(this)) {
                        when (i) {
                            1 -> openCreation(1)
                            2 -> openCreation(0)
                            3 -> openCreation(3)
                            4 -> openWebPage(this, "我的参与",
                                    "http://club.example/wap/active/myComeAcitve")
                            5 -> openWebPage(this, "我的收藏",
                                    "http://club.example/wap/follow")
                        }
                    }
                }
            }
            messageLayout?.bindNoDoubleClickListener {
                if (UserUtil.checkLogin(this)) {
                    openWebPage(this, "我的消息",
                            "http://club.example/wap/active/myAllNews")
                    // This activity also receives this event, which clears the unread-message
                    // badge without reloading the counts.
                    postEvent(DrEvent(DrAction.personalReadMessage, "", ""))
                }
            }
            loveMgrLayout?.bindNoDoubleClickListener {
                if (UserUtil.checkLogin(this)) {
                    val intent = Intent(this, LoveMgrIndexActivity::class.java)
                            .putExtra("user", com.elmetro.ring.model.User(
                                    UserUtil.getUserId(), UserUtil.getNickname(), UserUtil.getAvatar()))
                            .putExtra("flag", "internal_column")
                    startIntentFromContext(this, intent)
                }
            }
        } else {
            // The more menu (unbind and call) appears only on the page of the user returned by
            // getOtherUserId.
            if (user.userId == UserUtil.getOtherUserId()) {
                showRightBtn(R.drawable.ic_action_more)
                btn_right!!.bindNoDoubleClick {
                    showDropdown()
                }
            }
            setupTabs()
        }
    }

    private fun openCreation(flag: Int) {
        val intent = Intent(this, DrzCreationActivity::class.java)
                .putExtra("user", com.elmetro.ring.model.User(
                        UserUtil.getUserId(), UserUtil.getNickname(), UserUtil.getAvatar()))
                .putExtra("flag", flag)
        startIntentFromContext(this, intent)
    }

    private fun showDropdown() {
        // The popup is built on the first open and then reused, so its entries are fixed by the
        // mobile number at that moment.
        if (dropdownPopu == null) {
            var menuArray = arrayOf("解绑情侣", "拨打电话")
            var menuListenerArray = arrayOf(View.OnClickListener {
                dismissDropdown()
                logout()
            }, View.OnClickListener {
                dismissDropdown()
                confirmCall()
            })
            // Without a mobile number, only the unbind entry is offered.
            if (user.mobile.isNullOrEmpty()) {
                menuArray = arrayOf("解绑情侣")
                menuListenerArray = arrayOf(View.OnClickListener {
                    dismissDropdown()
                    logout()
                })
            }
            dropdownPopu = DropdownConditionPopu(context, menuArray, *menuListenerArray)
            dropdownPopu!!.setOnDismissListener(PopupWindow.OnDismissListener {
                findViewById<View>(R.id.mask_layout)!!.visibility = View.GONE
            })
            popupWidth = dropdownPopu!!.popupWidth
        }
        val location = IntArray(2)
        btn_right!!.getLocationOnScreen(location)
        // The popup is right-aligned 8dp from the screen edge and overlaps the button bottom by
        // 8dp. For example, with a 1080px screen, a 300px popup and 8dp = 24px, x = 1080 - 324 =
        // 756.
        dropdownPopu!!.showAtLocation(btn_right, Gravity.NO_GRAVITY,
                AppUtil.getScreenWidth(this) - (popupWidth + AppUtil.dpToPx(8f)),
                location[1] + btn_right!!.height - AppUtil.dpToPx(8f))
        // The mask is shown with the popup and hidden again by the dismiss listener.
        findViewById<View>(R.id.mask_layout)!!.visibility = View.VISIBLE
    }

    private fun dismissDropdown() {
        dropdownPopu?.also {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    private fun logout() {
        UserUtil.unbindUser(this)
    }

    private fun confirmCall() {
        if (!user.mobile.isNullOrEmpty())
            DringUtil.showConfirmDialog(this, user.mobile,
                    object : WarningDialog.OnWarningDialogListener {
                override fun onConfirm() {
                    callMobile()
                }
            })
    }

    private fun callMobile() {
        // The call is placed only when requestCallPhone returns true.
        if (PermissionUtil.requestCallPhone(this)) {
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:${user.mobile}")))
        }
    }

    private fun loadMessageCounts() {
        try {
            PersonalApi.getUserCreationNum(UserUtil.getUserId(), object : CallbackListener {
                override fun onSuccess(result: Any?, extra: String?) {
                    applyMessages(result)
                }

                override fun onError(error: String?, errorCode: Int) {

                }
            })
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    private fun applyMessages(result: Any?) {
        if (result != null) {
            try {
                creationMessage = result as CreationMessage
                // Count views 1 to 5 take the numbers in this order. View 6 is the message badge
                // and view 7 is the column badge.
                findMsgView(1).text = creationMessage.questionNum
                findMsgView(2).text = creationMessage.answerNum
                findMsgView(3).text = creationMessage.postNum
                findMsgView(4).text = creationMessage.activeNum
                findMsgView(5).text = creationMessage.followNum

                refreshColumnBadge()
                refreshMessageBadge()
            } catch (e: Exception) {
                Logger.d(e.localizedMessage)
            }
        }
    }

    private fun refreshColumnBadge() {
        // "1" means unread. The unread marker then replaces the column count, and any other value
        // shows specialColumnNum.
        if ("1" == creationMessage.unreadColumnMessage) {
            findMsgView(7).visibility = View.GONE
            findUnreadView(7).visibility = View.VISIBLE
        } else {
            findMsgView(7).text = creationMessage.specialColumnNum
            findMsgView(7).visibility = View.VISIBLE
            findUnreadView(7).visibility = View.GONE
        }
    }

    private fun refreshMessageBadge() {
        // The message badge is visible only while unreadMessage is "1".
        findMsgView(6).visibility = if ("1" == creationMessage.unreadMessage) View.VISIBLE else View.GONE
    }

    /**
     * Resolves views named tv_my_menu_msg<flag> by resource name. A missing name gives id 0, and
     * the cast then fails.
     */
    private fun findMsgView(flag: Int): TextView {
        return findViewById<View>(resources.getIdentifier("tv_my_menu_msg$flag", "id", AppUtil.getAppPackageName())) as TextView
    }

    private fun findUnreadView(flag: Int): TextView {
        return findViewById<View>(resources.getIdentifier("tv_my_menu_unread_msg$flag", "id", AppUtil.getAppPackageName())) as TextView
    }

    private fun setupTabs() {
        findViewById<XTabLayout>(R.id.tab_layout).removeAllTabs()
        findViewById<XTabLayout>(R.id.tab_layout).setTabTextColors(resources.getColor(R.color.content_color),
                resources.getColor(R.color.main_theme_color))
        findViewById<XTabLayout>(R.id.tab_layout).setTabMode(0)

        val fragments = ArrayList<DrzPersonalListFragment>()
        val titles = ArrayList<String>()
        for (i in tabTitles.indices) {
            findViewById<XTabLayout>(R.id.tab_layout).addTab(findViewById<XTabLayout>(R.id.tab_layout).newTab().setText(tabTitles[i]))
            fragments.add(DrzPersonalListFragment.newInstance(i, user.userId))
            titles.add(tabTitles[i])
        }

        val fragmentManager = supportFragmentManager
        val contentAdapter = DisFragPagerAdapter(fragmentManager, fragments, titles)
        findViewById<ViewPager>(R.id.view_pager).adapter = contentAdapter
        findViewById<XTabLayout>(R.id.tab_layout).setTabMode(0)
        findViewById<XTabLayout>(R.id.tab_layout).setupWithViewPager(findViewById(R.id.view_pager))

        // getTabAt must not return null here. This relies on setupWithViewPager having produced
        // the five tabs from the adapter titles.
        findViewById<XTabLayout>(R.id.tab_layout).getTabAt(0)!!.setCustomView(createTabView(0))
        findViewById<XTabLayout>(R.id.tab_layout).getTabAt(1)!!.setCustomView(createTabView(1))
        findViewById<XTabLayout>(R.id.tab_layout).getTabAt(2)!!.setCustomView(createTabView(2))
        findViewById<XTabLayout>(R.id.tab_layout).getTabAt(3)!!.setCustomView(createTabView(3))
        findViewById<XTabLayout>(R.id.tab_layout).getTabAt(4)!!.setCustomView(createTabView(4))

        // Every fragment is cast to ScrollableHelper.ScrollableContainer, so
        // DrzPersonalListFragment must implement it. The scrollable header starts out tracking the
        // first tab.
        findViewById<ScrollableLayout>(R.id.scrollable_layout).helper.setCurrentScrollableContainer(fragments[0] as ScrollableHelper.ScrollableContainer)
        // With five tabs, a limit of 5 keeps every page alive, so switching tabs does not rebuild
        // the lists.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 5
        findViewById<XTabLayout>(R.id.tab_layout).getTabAt(0)!!.select()

        findViewById<XTabLayout>(R.id.tab_layout).setOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) {
                if (tab != null) {
                    val postion = tab.position
                    findViewById<ViewPager>(R.id.view_pager).currentItem = postion
                    // Keeps the scrollable header following the list of the selected tab.
                    findViewById<ScrollableLayout>(R.id.scrollable_layout).helper.setCurrentScrollableContainer(fragments[postion] as ScrollableHelper.ScrollableContainer)
                }
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {

            }

            override fun onTabReselected(tab: XTabLayout.Tab?) {

            }
        })
    }

    private fun createTabView(index: Int): View {
        val mTabItem = LayoutInflater.from(this).inflate(R.layout.tab_item_drz, null)
        val mTextView = mTabItem.findViewById<View>(R.id.mTextView) as IconDotTextView
        mTextView.text = tabTitles[index]
        return mTabItem
    }

    fun setTabDot(index: Int, dotValue: Int) {
        val tab = findViewById<XTabLayout>(R.id.tab_layout).getTabAt(index)
        val tabItem = tab!!.customView
        val mTextView = tabItem!!.findViewById<View>(R.id.mTextView) as IconDotTextView
        // A zero or negative value hides the dot instead of showing a number.
        if (dotValue > 0) {
            mTextView.setDotVisibility(true)
            mTextView.setDotText(dotValue.toString() + "")
        } else {
            mTextView.setDotVisibility(false)
        }
    }

    private fun loadUserData() {
        requestUserInfo()
        loadStewardLevel()
    }

    private fun refreshUserInfo() {
        userInfoItem?.setInfo(user)
        // The love manager entry shows only when hasTalentColumn is "2". On other users' pages
        // loveMgrLayout is null, so this does nothing.
        if ("2" == user.hasTalentColumn) {
            loveMgrLayout?.visibility = View.VISIBLE
        } else {
            loveMgrLayout?.visibility = View.GONE
        }
    }

    private fun updateInfo(user: Info, stewards: List<Info>) {
        userInfoItem?.updateLoveSteward(user, stewards)
    }

    private fun requestUserInfo() {
        try {
            PersonalApi.getDringUserInfo(user.userId,
                    "get_user_home_page_dring_info" + user.userId)
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    private fun loadStewardLevel() {
        // The request is started off the main thread, so views are only touched inside uiThread.
        async {
            try {
                PersonalApi.getLoveStewardLevel("getStewardOfUserHomePage" + user.userId,
                        user.userId, object : CallListener {
                    override fun onResult(result: ResponseResult<*>) {
                        if (result.isSuccess && result.hasResult()) {
                            // The result holds the steward info followed by its list
                            val list = result.result as Array<Any>
                            uiThread {
                                updateInfo(list[0] as Info, list[1] as MutableList<Info>)
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                Logger.d(e.localizedMessage)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {
        when (event.name) {
            // Read events set the flags to "0" locally, so the badges clear without a new request.
            DrAction.columnReadMessage -> {
                creationMessage.unreadColumnMessage = "0"
                refreshColumnBadge()
            }
            DrAction.personalReadMessage -> {
                creationMessage.unreadMessage = "0"
                refreshMessageBadge()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DringUserInfoEvent) {
        // Only responses tagged with this page's user id are applied, so replies requested by
        // other personal pages for other users are ignored.
        if (event.user != null && "get_user_home_page_dring_info" + user.userId == event.action) {
            user = event.user
            refreshUserInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // After a login the page info is requested again, so it reflects the new session.
        requestUserInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UnBindUserEvent) {
        when (event.resultCode) {
            RetrofitApi.successCode -> {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Same tag used in loadStewardLevel, so a steward request still in flight is dropped when
        // the page closes.
        cancelRequestByTag("getStewardOfUserHomePage" + user.userId)
        EventBus.getDefault().unregister(this)
        userInfoItem?.dismissDialog()
    }
}
