package com.elmetro.ring.activity.main

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.LinearLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.event.NotLoginEvent
import com.elmetro.ring.activity.main.event.UpdateCommunityChatUnreadMsg
import com.elmetro.ring.activity.main.event.UpdateCommunityMenuUnreadMsg
import com.elmetro.ring.activity.main.event.UpdateMenuUnreadMsg
import com.elmetro.ring.activity.main.fragment.CartFragment
import com.elmetro.ring.activity.main.fragment.DiscoveryFragment
import com.elmetro.ring.activity.main.fragment.MainMvpFragment
import com.elmetro.ring.activity.main.fragment.MallFragment
import com.elmetro.ring.activity.main.fragment.PersonalFragment
import com.elmetro.ring.activity.main.presenter.MainMsgView
import com.elmetro.ring.activity.main.presenter.MainPresenter
import com.elmetro.ring.activity.main.view.MainMenuItem
import com.elmetro.ring.model.Advert
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.PlatformUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.util.postEvent
import com.tencent.qcloud.presentation.event.MessageEvent
import com.tencent.qcloud.timchat.model.CustomMessage
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 主界面：底部标签栏切换 首页/社区/商城/购物车/我的，中间为发布按钮
 */
class MainActivity : BaseMainActivity(), MainMsgView {

    private val tabNames = arrayOf("首页", "社区", "商城", "购物车", "我的")
    private val fragments = arrayOfNulls<Fragment>(tabNames.size)
    private val tabItems = ArrayList<MainMenuItem>()
    private var currentTab = -1
    private var mainPresenter: MainPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // 内容绘制在透明状态栏之下，各页面自行留出状态栏高度
        PlatformUtil.setStatusBarDarkMode(this)
        PlatformUtil.setStatusBarColor3(this, resources.getColor(R.color.transparent))

        EventBus.getDefault().register(this)
        mainPresenter = MainPresenter(this)

        createTabs()
        tv_post.bindNoDoubleClick {
            startActivity(Intent(this, MainFloatMenuActivity::class.java))
            overridePendingTransition(R.anim.layout_enter_alpha, R.anim.layout_out_alpha)
        }
        selectTab(0)
    }

    private fun createTabs() {
        for (i in tabNames.indices) {
            val tab = Advert()
            tab.id = i.toString()
            tab.title = tabNames[i]
            tab.resId = R.drawable.main_tab_icon

            val item = MainMenuItem(this)
            item.orientation = LinearLayout.VERTICAL
            item.gravity = android.view.Gravity.CENTER
            item.setInfo(tab)
            item.setUnreadMsg(View.GONE)
            item.bindNoDoubleClick { selectTab(i) }
            // 发布按钮位于第 2 与第 3 个标签之间
            tab_layout.addView(item, if (i < 2) i else i + 1, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            tabItems.add(item)
        }
    }

    private fun createFragment(index: Int): Fragment = when (index) {
        0 -> MainMvpFragment.newInstance()
        1 -> DiscoveryFragment.newInstance()
        2 -> MallFragment.newInstance()
        3 -> CartFragment.newInstance()
        else -> PersonalFragment.newInstance()
    }

    /**
     * 每个页面只创建一次，切换时显示/隐藏；商城页第一次显示时开始加载
     */
    fun selectTab(index: Int) {
        if (index == currentTab) return
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEach { if (it != null) transaction.hide(it) }
        var fragment = fragments[index] ?: supportFragmentManager.findFragmentByTag("main_tab$index")
        val firstShow = fragments[index] == null
        if (fragment == null) {
            fragment = createFragment(index)
            transaction.add(R.id.main_container, fragment, "main_tab$index")
        } else {
            transaction.show(fragment)
        }
        fragments[index] = fragment
        transaction.commitNowAllowingStateLoss()
        if (firstShow && fragment is MallFragment) fragment.start()

        tabItems.forEachIndexed { i, item -> item.isSelected = i == index }
        currentTab = index
    }

    /**
     * 长按首页背景：更换主页背景
     */
    fun refreshHome() {
        showChangeBackgroundMenu()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        postEvent(UpdateCommunityMenuUnreadMsg())
        updateHomeUnreadDot()
    }

    override fun onDestroy() {
        MessageEvent.getInstance().deleteObserver(mainPresenter)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onNewMessage() {
        postEvent(UpdateCommunityChatUnreadMsg())
        updateHomeUnreadDot()
    }

    override fun onCustomMessage(type: CustomMessage.Type) {
        postEvent(UpdateCommunityMenuUnreadMsg())
        updateHomeUnreadDot()
    }

    /**
     * 推送到达（相册、印记、猜心思等）后更新菜单未读状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateMenuUnreadMsg) {
        postEvent(UpdateCommunityMenuUnreadMsg())
        updateHomeUnreadDot()
    }

    /**
     * 登录凭证失效：本地注销并重新登录
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NotLoginEvent) {
        if (UserUtil.isLoggedIn()) {
            UserUtil.onForceLogout()
            AppUtil.showToastObject(event.message)
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    private fun updateHomeUnreadDot() {
        val unread = AppUtil.getBooleanPref("album_msg_read_state", false)
                || AppUtil.getBooleanPref("impress_msg_read_state", false)
                || AppUtil.getBooleanPref("guess_msg_read_state", false)
                || UserUtil.getUnreadCount() > 0
        tabItems.firstOrNull()?.setUnreadMsg(if (unread) View.VISIBLE else View.GONE)
    }
}
