/*
 * Presenter for the home screen fragment that builds the six-item app menu, routes menu and header
 * taps to other screens, and reacts to events such as login, binding, theme changes, upgrades and
 * unread counts by updating preferences and the MainFragView. Network results for memorial days
 * reach the UI through MyHandler, which stores the remind list, starts the anniversary service and
 * shows the nearest memorial day. The theme picture URL is shared through the "main_theme_pic"
 * preference, and an empty value lets the memorial day background be shown instead. refresh() is
 * the entry point: it builds the menu, resets the view, reloads user data when logged in and
 * starts a version check.
 */
package com.elmetro.ring.activity.main.presenter

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayout
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import com.garmerix.icondottextview.IconDotTextView
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.PhotoListActivity
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.diary.ImpressActivity
import com.elmetro.ring.activity.guessmind.GuessMindActivity
import com.elmetro.ring.activity.main.DownloadApkService
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.main.base.SdPermissionListener
import com.elmetro.ring.activity.main.event.BindUserEvent
import com.elmetro.ring.activity.main.event.CheckUpgradeEvent
import com.elmetro.ring.activity.main.event.ExclusiveSpaceEvent
import com.elmetro.ring.activity.main.event.GetMainThemeCoverEvent
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.main.event.MainEvent
import com.elmetro.ring.activity.main.event.MainUpdateMemorialDayEvent
import com.elmetro.ring.activity.main.event.ModifyMainThemeCoverEvent
import com.elmetro.ring.activity.main.event.ModifyUserAvatarEvent
import com.elmetro.ring.activity.main.event.ProhibitionEvent
import com.elmetro.ring.activity.main.event.UnBindUserEvent
import com.elmetro.ring.activity.main.event.UpdateCommunityChatUnreadMsg
import com.elmetro.ring.activity.main.event.UpdateCommunityMenuUnreadMsg
import com.elmetro.ring.activity.main.event.UserInfoEvent
import com.elmetro.ring.activity.main.fragment.MainMvpFragment
import com.elmetro.ring.activity.main.view.MainFragView
import com.elmetro.ring.activity.memor.AnniversaryService
import com.elmetro.ring.activity.memor.MemorDetailActivity
import com.elmetro.ring.activity.memor.MemorListActivity
import com.elmetro.ring.api.MemorialDayApi
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.api.SettingApi
import com.elmetro.ring.model.Advert
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.OptTextView
import com.google.gson.Gson
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter
import com.tencent.imsdk.TIMConversationType
import com.tencent.qcloud.timchat.ui.ChatActivity
import java.io.File
import java.lang.ref.WeakReference

class MainFragPresenter constructor(act: Activity, frag: Fragment) : MvpBasePresenter<MainFragView>() {

    /**
     * Nullable, but every use dereferences it with !!, so the presenter must not be used after
     * this is cleared.
     */
    var activity: Activity? = act
    var handler: MyHandler? = MyHandler(frag)
    /**
     * Glide options that scale an image to the full screen size measured at construction and crop
     * it to fill.
     */
    var requestOptions: RequestOptions? = RequestOptions().override(AppUtil.getScreenWidth(act), AppUtil.getScreenHeight(act)).centerCrop()
    /**
     * Measured menu height in pixels; 0 means not measured yet, so onMenuFold reads it from the
     * layout on its first call.
     */
    var menuHeight: Float = 0f
    var menuFolded: Boolean = false
    /**
     * Starts with an empty id, which makes openMemorialDetail open the list instead of a detail
     * page.
     */
    var memorialDay: MemorialDay = MemorialDay()
    /**
     * Set by the upgrade dialog callback just before startDownload reads it.
     */
    var downloadUrl: String = ""

    /**
     * Inner class so message handling can reach the presenter's fields and view; it binds to the
     * looper of the thread that creates the presenter.
     */
    inner class MyHandler(frag: Fragment) : Handler() {
        /**
         * Held weakly so queued messages do not keep a destroyed fragment alive.
         */
        var fragmentRef: WeakReference<Fragment> = WeakReference(frag)

        override fun handleMessage(msg: Message) {
            // Messages are dropped when the fragment has been collected or carries no payload, so
            // a null obj never reaches the casts below.
            val thisFragment = fragmentRef.get() as MainMvpFragment?
            if (thisFragment != null && msg.obj != null) {
                when (msg.what) {
                    -1 -> AppUtil.showToastObject(msg.obj.toString())
                    3 -> {
                        //存储备忘日、启动服务
                        val memorialDays: ArrayList<MemorialDay> = ArrayList(msg.obj as List<MemorialDay>)
                        val dataString = Gson().toJson(memorialDays)
                        AppUtil.saveString("remind_list", dataString)
                        activity!!.startService(Intent(activity, AnniversaryService::class.java))
                    }
                    4 -> {
                        // An empty URL is still saved, which clears the theme and lets memorial
                        // backgrounds show; the tips flag is only set for a non-empty URL.
                        val themeUrl = msg.obj.toString()
                        //更新首页主题背景
                        AppUtil.saveString("main_theme_pic", themeUrl)
                        applyThemeCover()
                        //设置一些标志
                        if (!TextUtils.isEmpty(themeUrl)) {
                            AppUtil.saveBoolean("main_theme_tips", true)
                            updateThemeTips()
                        }

                        loadMemorialDays()
                    }
                    5 -> {
                        //显示纪念日，未设置主题时使用纪念日背景
                        val memorial = msg.obj as MemorialDay
                        showMemorial(memorial)

                        // The memorial background goes to the view only when no theme picture is
                        // saved, so a custom theme always takes priority.
                        if (TextUtils.isEmpty(AppUtil.getStringPref("main_theme_pic", ""))) {
                            val memorPic = memorial.bgUrl
                            view?.showMessage(memorPic)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Order matters: the menu and tips are set up before the view is reset to empty and loading,
     * and data loads only for a logged-in user; the version check runs either way with a tag that
     * onCheckUpgrade filters on.
     */
    fun refresh() {
        createMenu()
        //加载纪念日主题背景图片提示
        updateThemeTips()
        view?.showEmptyView()
        view?.dismissDialog()
        view?.showLoading()

        //用户数据到本地，并刷新数据
        if (UserUtil.isLoggedIn()) {
            UserUtil.refreshPersonalInfo()
            PersonalApi.checkDiff()
            //刷新
            loadPersonalData()
            loadMemorialDays()
        }

        //检测版本
        SettingApi.checkNewVersion(AppUtil.getVersionName(), "main_fragment_check_version")
    }

    private fun createMenu() {
        // Position in this array is the menu index used by onMenuItemClick and by the
        // "main_menu_item" tags that the unread handlers update.
        val menuNames = arrayOf("玫瑰城堡", "纪念日", "情侣相册", "恋爱印记", "情侣密聊", "猜心思")
        for (i in menuNames.indices) {
            var action: Advert = Advert()
            action.id = i.toString()
            action.title = menuNames[i]
            // Icons are looked up by name, e.g. index 0 maps to drawable "ic_main_menu1";
            // getIdentifier returns 0 when no such drawable exists.
            action.resId = activity!!.getResources().getIdentifier("ic_main_menu" + (i + 1), "drawable", AppUtil.getAppPackageName())

            val iconTextItem: IconDotTextView = IconDotTextView(activity)
            // Tag format "main_menu_item<i>" is what updateIdotStatus uses to find the item, e.g.
            // "main_menu_item4" for the chat entry.
            iconTextItem.setTag("main_menu_item$i")
            iconTextItem.setIcon(action.resId)
            iconTextItem.setDotSize(AppUtil.dpToPx(8f))
            iconTextItem.setIconSize(AppUtil.dpToPx(56f), AppUtil.dpToPx(56f))
            iconTextItem.setText(action.title)
            iconTextItem.setSpacing(AppUtil.dpToPx(1f))
            iconTextItem.setDotMargin(AppUtil.dpToPx(-10f), AppUtil.dpToPx(3f), 0, 0)
            iconTextItem.setTextColor(R.color.white)
            iconTextItem.setTextSize(12f)

            iconTextItem.bindNoDoubleClickListener {
                onMenuItemClick(i)
            }

            // Three columns per row: index 4 gives row 4/3 = 1 and column 4%3 = 1, so six items
            // fill a 2x3 grid.
            var rowSpec = GridLayout.spec(i / 3, 1f)
            var columnSpec = GridLayout.spec(i % 3, 1f)
            var params: GridLayout.LayoutParams = GridLayout.LayoutParams(rowSpec, columnSpec)
            params.height = GridLayout.LayoutParams.WRAP_CONTENT
            // Zero width with column weight 1 makes the three columns share the row width equally.
            params.width = 0
            params.bottomMargin = activity!!.resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)

            view?.attachView(iconTextItem, params)
        }
    }

    private fun onMenuItemClick(i: Int) {
        // Indexes follow createMenu order; 0 and 1 only require login, while 2, 3, 4 and 5 also
        // require a bound partner.
        when (i) {
            0 -> { // 玫瑰城堡
                if (UserUtil.checkLogin(activity!!))
                    UserUtil.openRoseCastle(activity!!)
            }
            1 -> { // 纪念日
                if (UserUtil.checkLogin(activity!!))
                    AppUtil.openActivityByClass(activity!!, MemorListActivity::class.java)
            }
            2 -> {   // 情侣相册
                if (UserUtil.checkLoginAndBind(activity!!)) {
                    AppUtil.openActivityByClass(activity!!, PhotoListActivity::class.java)
                }
            }
            3 -> {   // 恋爱印记
                if (UserUtil.checkLoginAndBind(activity!!)) {
                    AppUtil.openActivityByClass(activity!!, ImpressActivity::class.java)
                }
            }
            4 -> // 情侣密聊
                openChat()
            5 -> {   // 猜心思
                if (UserUtil.checkLoginAndBind(activity!!))
                    AppUtil.openActivityByClass(activity!!, GuessMindActivity::class.java)
            }
        }
    }

    private fun openChat() {
        if (UserUtil.checkLoginAndBind(activity!!)) {
            // Chat opens only after the IM login completes, and the conversation is a one-to-one
            // chat with the partner's user id.
            UserUtil.ensureTIMLogin {
                ChatActivity.navToChat(activity!!, UserUtil.getOtherUserId(), TIMConversationType.C2C)
            }
        }
    }

    /**
     * The view's refreshing state is on while the "main_theme_tips" flag is still false and turns
     * off once any theme has been applied.
     */
    fun updateThemeTips() {
        if (!AppUtil.getBooleanPref("main_theme_tips", false))
            view?.setRefreshing(true)
        else
            view?.setRefreshing(false)
    }

    fun onMainClick() {
        if (UserUtil.checkLogin(activity!!))
            (activity as MainActivity).refreshHome()
    }

    fun openMyPersonal() {
        if (UserUtil.checkLogin(activity!!)) {
            openPersonalPage(User(UserUtil.getUserId(), UserUtil.getNickname(), UserUtil.getAvatar()))
        }
    }

    fun openPersonalPage(user: User) {
        val intent = Intent(activity!!, DrzPersonalActivity::class.java).putExtra("user", user)
        AppUtil.openActivityByIntent(activity!!, intent)
    }

    fun openPartnerPage() {
        if (UserUtil.checkLogin(activity!!)) {
            // Both login and an accepted binding are required before the partner's profile is
            // built from stored partner fields.
            if (UserUtil.checkBindInvitation(activity!!))
                openPersonalPage(User(UserUtil.getOtherUserId(), UserUtil.getOtherNickname(), UserUtil.getOtherAvatar()))
        }
    }

    fun onPartnerClick() {
        openPartnerPage()
    }

    fun openPairing() {
        if (UserUtil.checkLogin(activity!!)) {
            UserUtil.openTrueLoveCertificate(activity!!)
        }
    }

    fun openMemorialDetail() {
        if (UserUtil.checkLogin(activity!!)) {
            if (!TextUtils.isEmpty(memorialDay.id)) {
                // The presenter's simple class name is passed as "fromWhere" so the detail screen
                // can tell where it was opened from.
                var intent = Intent(activity, MemorDetailActivity::class.java).putExtra("memorialDay", memorialDay).putExtra("fromWhere", this.javaClass.simpleName)
                AppUtil.openActivityByIntent(activity!!, intent)
            } else {
                openMemorialList()
            }
        }
    }

    fun openMemorialList() {
        val intent = Intent(activity, MemorListActivity::class.java)
        AppUtil.openActivityByIntent(activity!!, intent)
    }

    // region App升级 -----------------------------------------------------------------
    // Android 6.0权限申请
    fun startDownload() {
        // From API 23 storage permission must be granted at runtime; if the request does not
        // return true the download is not started here.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!PermissionUtil.requestReadStorage(activity!!)) return
        }
        AppUtil.startApkDownload(activity!!, downloadUrl)
    }

    /**
     * Progress reaches the view through setItemChecked, using the event's unreadCount field as the
     * position and its themeUrl field as the downloaded file path.
     */
    fun onDownloadEvent(event: MainEvent) {
        when {
            event.action == DownloadApkService.downloadingAction -> //正在下载
                view?.setItemChecked(event.unreadCount, false)
            event.action == DownloadApkService.downloadCompleteAction -> {
                view?.setItemChecked(event.unreadCount, true)
                var themeUrl = event.themeUrl
                AppUtil.installApk(activity!!, File(themeUrl))
            }
            event.action == DownloadApkService.downloadFailedAction -> view?.setItemChecked(0, true)
        }
    }

    /**
     * 检测更新返回结果
     */
    fun onCheckUpgrade(event: CheckUpgradeEvent) {
        val info: Info? = event.info
        if (info != null && !TextUtils.isEmpty(info.url)) {
            // Only results for the tag sent from refresh() open the dialog, so version checks
            // started elsewhere with other tags are ignored here.
            if ("main_fragment_check_version" == event.action) {
                DringUtil.showUpgradeDialog(activity!!, info, object : SdPermissionListener {
                    override fun onPermissionResult(url: String) {
                        downloadUrl = url
                        startDownload()
                    }
                })
            }
        }
    }

    // endregion App升级 -----------------------------------------------------------------

    /**
     * 是否有恋爱社区菜单更新消息
     */
    fun onCommunityMenuUnread(event: UpdateCommunityMenuUnreadMsg) {
        //相册等
        view?.updateIdotStatus("main_menu_item2", AppUtil.getBooleanPref("album_msg_read_state", false))
        view?.updateIdotStatus("main_menu_item3", AppUtil.getBooleanPref("impress_msg_read_state", false))
        view?.updateIdotStatus("main_menu_item5", AppUtil.getBooleanPref("guess_msg_read_state", false))
    }

    /**
     * 是否有恋爱户口IM消息未读
     */
    fun onCommunityChatUnread(event: UpdateCommunityChatUnreadMsg) {
        //恋爱社区的恋爱IM
        if (UserUtil.getUnreadCount() > 0) {
            view?.updateIdotStatus("main_menu_item4", true)
        } else {
            view?.updateIdotStatus("main_menu_item4", false)
        }
    }

    //region 事件处理------------------------------------------

    fun onAvatarModified(event: ModifyUserAvatarEvent) {
        // The avatar is saved only on a success code, and a null avatar is stored as an empty
        // string.
        if (event.source == RetrofitApi.successCode) {
            AppUtil.saveString("user_avatar", event.avatar ?: "")
            view?.hideLoading()
        }
    }

    /**
     * 修改主题后更新主题背景
     */
    fun onThemeCoverModified(event: ModifyMainThemeCoverEvent) {
        if (event.type == RetrofitApi.successCode) {
            // Empty or null covers are ignored, so a failed or blank result never clears the saved
            // theme.
            if (!event.cover.isNullOrEmpty()) {
                AppUtil.saveString("main_theme_pic", event.cover ?: "")
                applyThemeCover()
            }
        }
    }

    /**
     * Marks the theme tips as seen, refreshes the tips state, then pushes the saved URL to the
     * view.
     */
    fun applyThemeCover() {
        AppUtil.saveBoolean("main_theme_tips", true)
        updateThemeTips()
        //更新主题背景
        showThemeCover()
    }

    /**
     * 显示主题背景
     */
    private fun showThemeCover() {
        val themeUrl = AppUtil.getStringPref("main_theme_pic", "")
        view?.showMessage(themeUrl)
    }

    fun onBindUser(event: BindUserEvent) {
        if (event.code == RetrofitApi.successCode) {
            reloadUserData()
        }
    }

    fun onUnbindUser(event: UnBindUserEvent) {
        if (event.resultCode == RetrofitApi.successCode) {
            UserUtil.clearBindData()
            AppUtil.showToastObject(activity!!.getString(R.string.unlock_success_tips))
            resetUserView()
        }
    }

    /**
     * 重新加载用户信息
     */
    fun reloadUserData() {
        if (UserUtil.isLoggedIn()) {
            UserUtil.refreshPersonalInfo()
            PersonalApi.checkDiff()
            //刷新
            loadPersonalData()
            loadMemorialDays()
        } else if (!UserUtil.isLoggedIn() || !UserUtil.isActivated()) {
            resetUserView()
        }
    }

    /**
     * 加载主题背景图片
     */
    private fun loadPersonalData() {
        // Failures starting the theme request are logged and swallowed so a refresh can continue
        // to load memorial days.
        try {
            PersonalApi.getMainThemePic()
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    fun onLogout(event: LogoutEvent, baseView: RelativeLayout) {
        // Removes the prohibition overlay from the passed layout before resetting, so a banned
        // state does not linger after logout.
        DringUtil.removeProhibitionLayout(baseView)
        resetUserView()
    }

    private fun resetUserView() {
        view?.dismissDialog()

        // The dialog is always dismissed, but the memorial card is cleared only for a logged-out
        // user.
        if (!UserUtil.isLoggedIn())
            showMemorial(null)
    }

    /**
     * 加载纪念日列表
     */
    fun loadMemorialDays() {
        // Errors are ignored, so on failure the remind list and memorial card keep their previous
        // state.
        MemorialDayApi.getRemindList(object : CallbackListener {
            override fun onSuccess(o: Any?, tag: String?) {
                if (o == null)
                    return
                // The result is read as an array: index 0 is the remind list and index 2 the
                // memorial day to show.
                val rlt: Array<*> = o as Array<*>
                if (rlt.isNotEmpty()) {
                    val memorialDays: ArrayList<MemorialDay> = ArrayList(rlt[0] as List<MemorialDay>)
                    AppUtil.sendHandlerMessage(handler!!, memorialDays, 3)
                }
                // With fewer than three entries the memorial card is left unchanged; e.g. three
                // entries whose third has an empty id clear the card.
                if (rlt.size > 2) {
                    var memorial = rlt[2] as MemorialDay?
                    if (memorial != null && !TextUtils.isEmpty(memorial.id)) {
                        // Sent through the handler so the memorial and its background are applied
                        // only while the fragment is still alive.
                        AppUtil.sendHandlerMessage(handler!!, memorial, 5)
                    } else {
                        showMemorial(null)
                    }
                }
            }

            override fun onError(message: String?, source: Int) {}
        })
    }

    fun showMemorial(memorialDay: MemorialDay?) {
        view?.showMemorialDay(memorialDay)
    }

    fun onExclusiveSpace(event: ExclusiveSpaceEvent) {
        if (event.status == RetrofitApi.successCode) {
            // Stored only on success, with null name or description saved as empty strings.
            AppUtil.saveString("user_space_diff", event.name ?: "")
            AppUtil.saveString("user_space_unbind", event.description ?: "")
        }
    }

    fun onGetThemeCover(event: GetMainThemeCoverEvent) {
        if (!event.coverUrl.isNullOrEmpty()) {
            AppUtil.saveString("main_theme_pic", event.coverUrl ?: "")
            applyThemeCover()
        }
    }

    /**
     * 更新纪念日
     */
    fun onUpdateMemorialDay(event: MainUpdateMemorialDayEvent) {
        // A memorial day carried by the event is shown directly; otherwise the full list is
        // fetched again.
        if (event.memorialDay != null) {
            showMemorial(event.memorialDay)
        } else {
            loadMemorialDays()
        }
    }

    /**
     * 获取用户信息后根据用户状态显示界面
     */
    fun onUserInfo(event: UserInfoEvent) {
        val user = event.user
        if (user != null) {
            UserUtil.saveUser(user)
            // A missing partner is saved as an empty User, which overwrites any earlier bind data.
            UserUtil.saveBindUser(event.otherUser ?: User())
            resetUserView()

            if (UserUtil.isProhibited()) {
                // Delayed by one second on the handler; if the handler is null no prohibition is
                // shown.
                handler?.postDelayed({ this.showProhibition() }, 1000)
            }
        }
    }

    private fun showProhibition() {
        postEvent(this, ProhibitionEvent())
        view?.refreshList()
    }

    fun onMenuFold(menu_layout: View, moreText: OptTextView) {
        // The height is measured once from the expanded layout and cached, e.g. 300 px, so later
        // folds reuse it even while the layout is at height 0.
        menuHeight = if (menuHeight == 0f) {
            menu_layout.height.toFloat()
        } else {
            menuHeight
        }

        // Not folded animates 300 to 0 px over 200 ms; folded animates 0 back to 300.
        var valueAnimator = if (menuFolded) {
            ValueAnimator.ofFloat(0f, menuHeight)
        } else {
            ValueAnimator.ofFloat(menuHeight, 0f)
        }
        valueAnimator.duration = 200
        val params = menu_layout.layoutParams
        valueAnimator.addUpdateListener {
            // The animated float is truncated to whole pixels, e.g. 149.7 becomes 149, and
            // reapplied each frame to force a relayout.
            params.height = it.animatedValue.toString().toFloat().toInt()
            menu_layout.layoutParams = params
        }

        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {}

            override fun onAnimationEnd(p0: Animator?) {
                // The folded flag flips only when the animation ends, so a second call during a
                // running animation starts from the same direction again.
                if (!menuFolded) {
                    moreText.setText("更多情侣应用")
                    moreText.setDrawRightWithSize(R.drawable.ic_main_arrow_up, AppUtil.dpToPx(25f))
                    menuFolded = true
                } else {
                    moreText.setText("")
                    moreText.setDrawRightWithSize(R.drawable.ic_main_arrow_down, AppUtil.dpToPx(25f))
                    menuFolded = false
                }
            }

            override fun onAnimationCancel(p0: Animator?) {}

            override fun onAnimationStart(p0: Animator?) {}
        })

        valueAnimator.start()
    }

    //endregion 事件处理------------------------------------------
}
