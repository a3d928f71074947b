/*
 * A fragment that renders the current user's profile page: a header item, counters for menu
 * entries, and entries that open web pages or activities, most of them behind a login check. It
 * registers with EventBus from onCreate to onDestroy, so login, logout, bind, avatar, prohibition
 * and read-message events update the page while it lives. refreshPage drives the data path: when
 * logged in it rebuilds user locally and starts three loads. Counts come back through a callback
 * into updateCreationMessage, profile info arrives as a DringUserInfoEvent matched by a tag
 * holding the user id, and the steward level is rendered through uiThread. The fields user and
 * creationMessage hold the shown state, and the read-message handlers change creationMessage
 * directly.
 */
package com.elmetro.ring.activity.main.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.DrzCreationActivity
import com.elmetro.ring.activity.lovemgr.LoveMgrIndexActivity
import com.elmetro.ring.activity.main.BaseMainActivity
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.openClassFromFragment
import com.elmetro.ring.activity.main.base.openWebFromFragment
import com.elmetro.ring.activity.main.base.startIntentFromFragment
import com.elmetro.ring.activity.main.event.BindUserEvent
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.event.DringUserInfoEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.main.event.ModifyUserAvatarEvent
import com.elmetro.ring.activity.main.event.ProhibitionEvent
import com.elmetro.ring.activity.main.event.UnBindUserEvent
import com.elmetro.ring.activity.main.event.UpdateUserInfoEvent
import com.elmetro.ring.activity.main.view.UserInfoItem
import com.elmetro.ring.activity.personal.LoveToolActivity
import com.elmetro.ring.activity.setting.SettingActivity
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
import com.elmetro.ring.util.PlatformUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.PtrNormalFrameLayout
import com.elmetro.ring.view.WarningDialog
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PersonalFragment : Fragment() {

    /**
     * Starts as an empty User and is replaced by UserUtil.buildUser in refreshPage or by a
     * matching DringUserInfoEvent; its userId also builds the steward request tag that onDestroy
     * cancels.
     */
    private var user = User()
    /**
     * Last counters received; the DrEvent handlers clear its unread flags in place and re-render
     * without asking the server again.
     */
    private var creationMessage = CreationMessage()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration lasts from onCreate to onDestroy, longer than the view; handlers that use
        // view!! rely on the view existing when their event is posted.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null root, the layout_ attributes on the inflated root are not resolved against
        // the container.
        return inflater.inflate(R.layout.main_personal_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (PlatformUtil.isAtLeastMarshmallow()) {
            // On Marshmallow and later the root layout gets top padding equal to the status bar
            // height, keeping content below the status bar.
            view!!.findViewById<RelativeLayout>(R.id.base_layout).setPadding(0, AppUtil.getStatusBarHeight(),0,0)
        }

        view!!.findViewById<UserInfoItem>(R.id.user_info_layout).activity = activity
        view!!.findViewById<UserInfoItem>(R.id.user_info_layout).flag = 0
        // initUI ends with refreshPage, which sets user synchronously when logged in, so
        // showUserInfo renders that locally built user before any network result arrives.
        initUI()
        showUserInfo()
    }

    private fun initUI() {
        // A pull starts refreshPage; the spinner is stopped by refreshComplete, either at once in
        // the logged-out branch or when a DringUserInfoEvent arrives.
        view!!.findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                refreshPage()
            }
        })

        view!!.findViewById<ImageButton>(R.id.btn_right).bindNoDoubleClickListener{
            openClassFromFragment(activity!!, SettingActivity::class.java)
        }

        // The click's only effect is the login check, which handles a logged-out user itself; the
        // early return leaves nothing more to do in either case.
        view!!.findViewById<UserInfoItem>(R.id.user_info_layout).bindNoDoubleClickListener{
            if (!UserUtil.checkLogin(activity!!)) {
                return@bindNoDoubleClickListener
            }
        }

        // Avatar changes are handed to the host only when it is a BaseMainActivity; any other host
        // ignores the tap.
        view!!.findViewById<UserInfoItem>(R.id.user_info_layout).initChangeAvatar{
            if (activity != null) {
                if (activity is BaseMainActivity) {
                    (activity as BaseMainActivity).showChangeAvatarMenu()
                }
            }
        }

        view!!.findViewById<TextView>(R.id.tv_gift_mall).bindNoDoubleClickListener{
            openWebFromFragment(activity!!, "礼品商城", "https://gift.jewelshop.example/wap")
        }

        view!!.findViewById<TextView>(R.id.tv_order).bindNoDoubleClickListener{
            if (UserUtil.checkLogin(activity!!)) {
                openWebFromFragment(activity!!, "我的订单", "https://m.jewelshop.example/user/order")
            }
        }

        view!!.findViewById<TextView>(R.id.tv_member).bindNoDoubleClickListener{
            if (UserUtil.checkLogin(activity!!)) {
                openWebFromFragment(activity!!, "我的会员", "https://m.jewelshop.example/user/club")
            }
        }

        view!!.findViewById<TextView>(R.id.tv_help_center).bindNoDoubleClickListener{
            openWebFromFragment(activity!!, "帮助中心", "https://m.jewelshop.example/help")
        }

        view!!.findViewById<TextView>(R.id.tv_online_service).bindNoDoubleClickListener{
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call,
            // so no call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:4000000000")
            activity!!.startActivity(intent)
        }

        view!!.findViewById<TextView>(R.id.tv_space).bindNoDoubleClickListener{
            if (UserUtil.checkLogin(activity!!)) {
                // Only a stored flag of exactly "1" opens the exclusive space; an unset pref falls
                // back to the empty default and shows the mall invite dialog, whose confirm opens
                // the mall in X5WebViewActivity.
                if ("1" == AppUtil.getStringPref("user_is_super_drz", "")) {
                    openWebFromFragment(activity!!, "专属空间", AppUtil.getHomeUrl())
                } else {
                    DringUtil.showMallInviteDialog(activity, object : WarningDialog.OnWarningDialogListener {
                        override fun onConfirm() {
                            val intent = Intent(activity, X5WebViewActivity::class.java)
                                    .putExtra("title", "JS商城")
                                    .putExtra("url", AppUtil.getMobileUrl())
                                    .putExtra("flag", "elmetro_ring_mall")
                            startIntentFromFragment(activity!!, intent)
                        }
                    })
                }
            }
        }

        view!!.findViewById<TextView>(R.id.tv_rose_convert).bindNoDoubleClickListener{
            if (UserUtil.checkLogin(activity!!)) {
                UserUtil.openRoseExchange(activity!!)
            }
        }

        // Sets the bind entry's first visibility; later it is refreshed by refreshPage,
        // showUserInfo and the bind and unbind events.
        updateBindVisibility()

        view!!.findViewById<TextView>(R.id.tv_user_bind).bindNoDoubleClickListener{
            if (!UserUtil.checkLoginAndBind(activity!!)) {
                return@bindNoDoubleClickListener
            }
        }

        view!!.findViewById<TextView>(R.id.tv_tool).bindNoDoubleClickListener{
            openClassFromFragment(activity!!, LoveToolActivity::class.java)
        }

        // Menu entries tv_my_menu1..tv_my_menu5 are looked up by resource name
        (1..5).forEach { index ->
            val menuName = "tv_my_menu$index"
            // getIdentifier resolves each id by name at run time and returns 0 for an absent name,
            // so the layout must define tv_my_menu1 through tv_my_menu5.
            val menuId = this.resources.getIdentifier(menuName, "id", AppUtil.getAppPackageName())
            val menuView = view!!.findViewById<TextView>(menuId)
            menuView.bindNoDoubleClickListener {
                if (UserUtil.checkLogin(activity!!)) {
                    // The menu index does not equal the creation flag: tapping tv_my_menu2 calls
                    // openCreation(0), tv_my_menu1 sends 1 and tv_my_menu3 sends 3, while entries
                    // 4 and 5 open web pages.
                    when (index) {
                        1 -> openCreation(1)
                        2 -> openCreation(0)
                        3 -> openCreation(3)
                        4 -> openWebFromFragment(activity!!, "我的参与", "http://shequ.jewelshop.example/wap/active/myComeAcitve")
                        5 -> openWebFromFragment(activity!!, "我的收藏", "http://shequ.jewelshop.example/wap/follow")
                    }
                }
            }
        }

        view!!.findViewById<RelativeLayout>(R.id.msg_layout).bindNoDoubleClickListener{
            if (UserUtil.checkLogin(activity!!)) {
                openWebFromFragment(activity!!, "我的消息", "http://shequ.jewelshop.example/wap/active/myAllNews")
                // This fragment receives the event it posts here; its DrEvent handler clears
                // unreadMessage and hides the badge in slot 6.
                postEvent(DrEvent(DrAction.personalReadMessage, "", ""))
            }
        }

        view!!.findViewById<FrameLayout>(R.id.column_layout).bindNoDoubleClickListener{
            // The column layout is only visible when hasTalentColumn is "2", as set in
            // showUserInfo, so this click is reachable only for such users.
            if (UserUtil.checkLogin(activity!!)) {
                val intent = Intent(activity, LoveMgrIndexActivity::class.java)
                        .putExtra("user", User(UserUtil.getUserId(), UserUtil.getNickname(), UserUtil.getAvatar()))
                        .putExtra("flag", "internal_column")
                startIntentFromFragment(activity!!, intent)
            }
        }

        refreshPage()
    }

    /**
     * The user extra is built from UserUtil's stored id, nickname and avatar, not from the user
     * field.
     */
    private fun openCreation(flag: Int) {
        val intent = Intent(activity, DrzCreationActivity::class.java)
                .putExtra("user", User(UserUtil.getUserId(), UserUtil.getNickname(), UserUtil.getAvatar()))
                .putExtra("flag", flag)
        startIntentFromFragment(activity!!, intent)
    }

    private fun updateBindVisibility() {
        // The bind entry hides only for a logged-in, activated user; a logged-out user always sees
        // it.
        if (UserUtil.isLoggedIn() && UserUtil.isActivated()) {
            view!!.findViewById<TextView>(R.id.tv_user_bind).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.tv_user_bind).visibility = View.VISIBLE
        }
    }

    /**
     * Logged in, this starts three independent loads that finish in any order; logged out, it
     * resets the header, stops the spinner and hides the column layout at once.
     */
    private fun refreshPage() {
        if (UserUtil.isLoggedIn()) {
            user = UserUtil.buildUser()
            loadDringInfo()
            loadUserInfo()
            loadStewardLevel()
        } else {
            view!!.findViewById<UserInfoItem>(R.id.user_info_layout).setInfo(User())
            view!!.findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).refreshComplete()
            updateBindVisibility()
            // A fresh CreationMessage makes every counter and badge show that class's default
            // field values.
            updateCreationMessage(CreationMessage())
            view!!.findViewById<FrameLayout>(R.id.column_layout).visibility = View.GONE
        }
    }

    private fun showUserInfo() {
        // hasTalentColumn is saved under "user_talent_column" every time info is shown, so the
        // stored value follows the last rendered user.
        AppUtil.saveString("user_talent_column", user.hasTalentColumn)
        view!!.findViewById<UserInfoItem>(R.id.user_info_layout).setInfo(user)
        updateBindVisibility()
        // Only the exact string "2" shows the column layout; any other value, including an empty
        // one, hides it.
        if (user.hasTalentColumn == "2") {
            view!!.findViewById<FrameLayout>(R.id.column_layout).visibility = View.VISIBLE
        } else {
            view!!.findViewById<FrameLayout>(R.id.column_layout).visibility = View.GONE
        }
    }

    /**
     * The parameter is untyped because the callback delivers Any?; null is ignored, and a failed
     * cast or missing view throws into the catch, which only logs.
     */
    private fun updateCreationMessage(obj: Any?) {
        try {
            if (obj != null) {
                // creationMessage is replaced before any text is set, so an exception on a later
                // line leaves the new object stored but the views partly updated.
                creationMessage = obj as CreationMessage

                // Slots 1 to 5 show the counters for the five menu entries; slot 6 is the message
                // badge and slot 7 the column counter.
                menuMsgView(1).text = creationMessage.questionNum
                menuMsgView(2).text = creationMessage.answerNum
                menuMsgView(3).text = creationMessage.postNum
                menuMsgView(4).text = creationMessage.activeNum
                menuMsgView(5).text = creationMessage.followNum

                updateColumnUnread()
                updateMessageBadge()
            }
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    private fun updateColumnUnread() {
        // With unreadColumnMessage "1" the count in slot 7 is hidden and the unread marker shown;
        // any other value, for example "0" after a columnReadMessage event, shows specialColumnNum
        // and hides the marker.
        if (creationMessage.unreadColumnMessage == "1") {
            menuMsgView(7).visibility = View.GONE
            menuUnreadMsgView(7).visibility = View.VISIBLE
        } else {
            menuMsgView(7).text = creationMessage.specialColumnNum
            menuMsgView(7).visibility = View.VISIBLE
            menuUnreadMsgView(7).visibility = View.GONE
        }
    }

    private fun updateMessageBadge() {
        // The badge is visible only when unreadMessage is exactly "1".
        menuMsgView(6).visibility = if (creationMessage.unreadMessage == "1") View.VISIBLE else View.GONE
    }

    private fun menuMsgView(i: Int): TextView {
        // For i = 7 this looks up "tv_my_menu_msg7" in the app package; as with the menu ids, an
        // absent name resolves to 0.
        val msgId = this.resources.getIdentifier("tv_my_menu_msg$i", "id", AppUtil.getAppPackageName())
        return view!!.findViewById(msgId)
    }

    private fun menuUnreadMsgView(i: Int): TextView {
        val msgId = this.resources.getIdentifier("tv_my_menu_unread_msg$i", "id", AppUtil.getAppPackageName())
        return view!!.findViewById(msgId)
    }

    private fun loadDringInfo() {
        try {
            // No result is returned here; it arrives as a DringUserInfoEvent whose action must
            // equal this tag, and the handler compares it with the current user id, so a reply for
            // another account is not shown.
            PersonalApi.getDringUserInfo(UserUtil.getUserId(), "personal_center_dring_info" + UserUtil.getUserId())
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    private fun loadUserInfo() {
        try {
            // onError does nothing, so after a failed request the counters keep their earlier
            // values.
            PersonalApi.getUserCreationNum(UserUtil.getUserId(), object : CallbackListener {
                override fun onSuccess(obj: Any?, msg: String?) {
                    updateCreationMessage(obj)
                }

                override fun onError(message: String?, code: Int) {

                }
            })
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    private fun loadStewardLevel() {
        // doAsync only starts the request off the main thread; the result is rendered inside
        // uiThread.
        doAsync {
            try{
                // The same tag string is rebuilt in onDestroy to cancel this call, which matches
                // only while user.userId is unchanged.
                val tag = "getStewardOfPersonalPage" + user.userId
                PersonalApi.getLoveStewardLevel(tag, user.userId, object : CallListener {
                    override fun onResult(result: ResponseResult<*>) {
                        if (result.isSuccess && result.hasResult()) {
                            // The result is read as an array whose first item is an Info and whose
                            // second is a list of Info, both through unchecked casts.
                            val items = result.result as Array<Any>

                            uiThread {
                                // Login is checked again on the main thread because the user may
                                // log out while the request runs, and view?. skips rendering once
                                // the view is gone.
                                if (UserUtil.isLoggedIn()) {
                                    view?.findViewById<UserInfoItem>(R.id.user_info_layout)?.let {
                                        val info = items[0] as Info
                                        val adViews = items[1] as MutableList<Info>
                                        it.updateLoveSteward(info, adViews)
                                    }
                                }
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                Logger.logDebug(e.localizedMessage)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {
        // Only two actions are handled; any other DrEvent name is ignored.
        when (event.name) {
            DrAction.columnReadMessage -> {
                creationMessage.unreadColumnMessage = "0"
                updateColumnUnread()
            }

            DrAction.personalReadMessage -> {
                creationMessage.unreadMessage = "0"
                updateMessageBadge()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DringUserInfoEvent) {
        // User data is taken only from an event whose action equals this page's tag for the
        // current user; other DringUserInfoEvents are skipped.
        if (UserUtil.isLoggedIn() && event.user != null) {
            if (("personal_center_dring_info" + UserUtil.getUserId()).equals(event.action)) {
                user = event.user!!
                showUserInfo()
            }
        }
        // The spinner stops on any DringUserInfoEvent, matched or not, and view?. allows the event
        // after the view is destroyed.
        view?.findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout)?.refreshComplete()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserInfoEvent) {
        view!!.findViewById<UserInfoItem>(R.id.user_info_layout).setNickname(UserUtil.getNickname())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ModifyUserAvatarEvent) {
        if (event.source == RetrofitApi.successCode) {
            val avatar = event.avatar
            // A null avatar is stored as an empty string, and the header then reads the avatar
            // from UserUtil, not from the event.
            AppUtil.saveString("user_avatar", avatar ?: "")

            view!!.findViewById<UserInfoItem>(R.id.user_info_layout).setAvatar(UserUtil.getAvatar())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BindUserEvent) {
        // The bind entry is refreshed only when the event code equals the success code.
        if (event.code == RetrofitApi.successCode) {
            updateBindVisibility()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UnBindUserEvent) {
        // Like the bind case, visibility is updated only when the unbind result code equals the
        // success code.
        if (event.resultCode == RetrofitApi.successCode) {
            updateBindVisibility()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProhibitionEvent) {
        // The prohibition overlay is added only for a logged-in user; LogoutEvent removes it
        // again.
        if (UserUtil.isLoggedIn()) {
            DringUtil.addProhibitionLayout(activity, view!!.findViewById(R.id.base_layout))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // The header shows the locally built user at once, before refreshPage's loads return.
        view!!.findViewById<UserInfoItem>(R.id.user_info_layout).setInfo(UserUtil.buildUser())
        refreshPage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutEvent) {
        // The prohibition overlay is removed before the refresh resets the page to its logged-out
        // state.
        DringUtil.removeProhibitionLayout(view!!.findViewById(R.id.base_layout))
        refreshPage()
    }

    override fun onDestroyView() {
        // The header item's dialog is dismissed before super tears down the view, so it does not
        // outlive it.
        view?.findViewById<UserInfoItem>(R.id.user_info_layout)?.dismissDialog()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cancel comes before unregistering and uses the same tag prefix and userId as
        // loadStewardLevel.
        RetrofitApi.getInstance().cancelCalls("getStewardOfPersonalPage" + user.userId)
        EventBus.getDefault().unregister(this)
    }

    companion object {
        fun newInstance(): PersonalFragment {
            val fragment = PersonalFragment()
            // An empty arguments bundle is attached; the fragment never reads any arguments.
            fragment.arguments = Bundle()
            return fragment
        }
    }

}
