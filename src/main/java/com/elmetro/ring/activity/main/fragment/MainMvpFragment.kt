/*
 * Renders the app's main page and acts as the MainFragView that MainFragPresenter drives. User
 * taps and EventBus events go to the presenter, and the presenter calls back into the view methods
 * here to change widgets. Several of those methods do something other than their names suggest:
 * showLoading wires click handlers, hideLoading loads the own avatar, dismissDialog fills in the
 * user state, and showMessage loads the cover background. Each callback looks widgets up by id on
 * every call through view!!, so it needs a live root view. The fragment shares
 * presenter.memorialDay, presenter.requestOptions and the stored cover preference with the
 * presenter.
 */
package com.elmetro.ring.activity.main.fragment

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v7.widget.GridLayout

import com.garmerix.icondottextview.IconDotTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.event.BindUserEvent
import com.elmetro.ring.activity.main.event.CheckUpgradeEvent
import com.elmetro.ring.activity.main.event.ExclusiveSpaceEvent
import com.elmetro.ring.activity.main.event.GetMainThemeCoverEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.main.event.MainEvent
import com.elmetro.ring.activity.main.event.MainUpdateMemorialDayEvent
import com.elmetro.ring.activity.main.event.ModifyMainThemeCoverEvent
import com.elmetro.ring.activity.main.event.ModifyUserAvatarEvent
import com.elmetro.ring.activity.main.event.UnBindUserEvent
import com.elmetro.ring.activity.main.event.UpdateCommunityChatUnreadMsg
import com.elmetro.ring.activity.main.event.UpdateCommunityMenuUnreadMsg
import com.elmetro.ring.activity.main.event.UserInfoEvent
import com.elmetro.ring.activity.main.presenter.MainFragPresenter
import com.elmetro.ring.activity.main.view.GlideRealLayout
import com.elmetro.ring.activity.main.view.MainFragView
import com.elmetro.ring.glide.CropCircleTransformation
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.PlatformUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.OptTextView
import com.hannesdorfmann.mosby.mvp.MvpFragment
import com.liulishuo.magicprogresswidget.MagicProgressCircle

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Mosby builds the presenter through createPresenter and binds it to this fragment, which
 * implements MainFragView so the presenter can call the widget-updating methods below.
 */
class MainMvpFragment: MvpFragment<MainFragView, MainFragPresenter>(), MainFragView {
    override fun createPresenter(): MainFragPresenter {
        // activity!! throws if the fragment is not attached to an activity when Mosby asks for the
        // presenter.
        return MainFragPresenter(activity!!, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration lasts from onCreate to onDestroy, which is longer than the view's lifetime.
        // The handlers below can therefore run while no view exists, and the ones that call
        // view!! depend on a view being present.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_page_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The header tips, the update layout and the certificate image get extra margins only on
        // API 23 and above. Each call passes three values whose meaning is defined by
        // AppUtil.setViewMargins.
        if (PlatformUtil.isAtLeastMarshmallow()) {
            // 调整间距
            val tvMainHeaderTips = view!!.findViewById<TextView>(R.id.tv_main_cover_tips)
            AppUtil.setViewMargins(tvMainHeaderTips, 5, 0, 0)
            val rlUpdateLayout = view!!.findViewById<RelativeLayout>(R.id.update_layout)
            AppUtil.setViewMargins(rlUpdateLayout, 5, 0, 5)
            val ivTrueLoveCertificate = view!!.findViewById<ImageView>(R.id.iv_true_love_certificate)
            AppUtil.setViewMargins(ivTrueLoveCertificate, 5, 16, 0)
        }
        // Refresh runs only after the view exists, because the view callbacks it leads to look up
        // views through view!!.
        presenter?.refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A null token removes every pending callback and message on the presenter's handler.
        // Without this, delayed work queued by the presenter could run after the view is gone and
        // fail on view!!.
        presenter?.handler?.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun attachView(view: View, layoutParams: ViewGroup.LayoutParams) {
        // this.view is needed because the parameter named view hides the fragment's own view
        // property. Each item passed in is appended to the menu grid with the caller's layout
        // params.
        val menuLayout = this.view!!.findViewById<GridLayout>(R.id.menu_layout)
        menuLayout.addView(view, layoutParams)
    }

    override fun showEmptyView() {
        val optv = view!!.findViewById<OptTextView>(R.id.optv_from)
        // Builds the empty-state line: a 26dp square heart image, then the second-colour text,
        // then another 26dp heart image, each appended after resetText clears the previous
        // content.
        optv.resetText().appendCenterImageSquare("left_icon", R.drawable.ic_heart_left, AppUtil.dpToPx(26f))
                .appendColoredText("从此开始", R.color.main_second_color)
                .appendCenterImageSquare("right_icon", R.drawable.ic_heart_right, AppUtil.dpToPx(26f))
        val optvLove = view!!.findViewById<OptTextView>(R.id.optv_love)
        // The same pattern in a larger size: a 50x3dp line image on each side of white 26sp text.
        optvLove.resetText().appendCenterImage("left_icon", R.drawable.bg_unlogin_main_line, AppUtil.dpToPx(50f), AppUtil.dpToPx(3f))
                .appendSizedColoredText("  相爱  ", AppUtil.spToPx(26f), R.color.white)
                .appendCenterImage("right_icon", R.drawable.bg_unlogin_main_line, AppUtil.dpToPx(50f), AppUtil.dpToPx(3f))
        val tvFoldedMenuTips = view!!.findViewById<OptTextView>(R.id.tv_folded_menu_tips)
        tvFoldedMenuTips.setDrawRightWithSize(R.drawable.ic_main_arrow_down, AppUtil.dpToPx(25f))

    }

    override fun setRefreshing(refresh: Boolean) {
        val message = view!!.findViewById<TextView>(R.id.tv_main_cover_tips)
        message.visibility = if (refresh) View.VISIBLE else View.GONE
    }

    override fun showLoading() {
        val ivAvatar = view!!.findViewById<ImageView>(R.id.iv_my_avatar)
        // Registers the click handlers for the page. Running it again binds them again to the same
        // views.
        ivAvatar.bindNoDoubleClickListener {
            presenter.openMyPersonal()
        }
        // 另一个用户空间头像点击事件
        val ivOtherAvatar = view!!.findViewById<ImageView>(R.id.iv_other_avatar)
        ivOtherAvatar.bindNoDoubleClickListener {
            presenter.openPartnerPage()
        }

        val tvOtherAvatarTip = view!!.findViewById<TextView>(R.id.tv_other_avatar_tip)
        tvOtherAvatarTip.bindNoDoubleClickListener {
            presenter.onPartnerClick()
        }

        val ivCertification = view!!.findViewById<ImageView>(R.id.iv_true_love_certificate)
        ivCertification.bindNoDoubleClickListener {
            presenter.openPairing()
        }

        val rlMemorialLayout = view!!.findViewById<RelativeLayout>(R.id.memorial_layout)
        rlMemorialLayout.bindNoDoubleClickListener {
            presenter.openMemorialDetail()
        }

        val rlMemorialUnloginLayout = view!!.findViewById<LinearLayout>(R.id.memorial_unlogin_layout)
        rlMemorialUnloginLayout.bindNoDoubleClickListener {
            // checkLogin decides whether the memorial list opens. When it returns false, the tap
            // does nothing further here.
            if(UserUtil.checkLogin(activity!!)){
                presenter.openMemorialList()
            }
        }

        val tvFoldedMenuTips = view!!.findViewById<OptTextView>(R.id.tv_folded_menu_tips)
        tvFoldedMenuTips.bindNoDoubleClickListener {
            // The menu grid and the tip view are looked up at click time, not captured, so the
            // lookup uses whatever root view exists when the tap happens.
            presenter.onMenuFold(view!!.findViewById(R.id.menu_layout),
                    view!!.findViewById(R.id.tv_folded_menu_tips))
        }

        view!!.findViewById<GlideRealLayout>(R.id.base_layout).setOnLongClickListener {
            presenter.onMainClick()
            // Returning false reports the long press as not consumed, so the view's other touch
            // handling still proceeds after onMainClick runs.
            false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The download starts only for the storage request code and only when the first result is
        // a grant. An empty grantResults array, which is what a cancelled request gives, is
        // ignored, and any result after the first is not checked.
        if (requestCode == PermissionUtil.readStorageRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            presenter.startDownload()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CheckUpgradeEvent) {
        // ThreadMode.MAIN makes EventBus deliver every handler below on the main thread, so the
        // presenter calls that touch views happen on the UI thread.
        presenter?.onCheckUpgrade(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MainEvent) {
        presenter?.onDownloadEvent(event)
    }

    /**
     * 刷新我的菜单
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateCommunityMenuUnreadMsg) {
        presenter?.onCommunityMenuUnread(event)
    }

    /**
     * 更新聊天未读消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateCommunityChatUnreadMsg) {
        presenter.onCommunityChatUnread(event)
    }

    /**
     * 更改我的头像
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ModifyUserAvatarEvent) {
        presenter.onAvatarModified(event)
    }

    /**
     * 更改主页面图片（背景）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ModifyMainThemeCoverEvent) {
        presenter.onThemeCoverModified(event)
    }

    /**
     * 用户绑定
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BindUserEvent) {
        presenter.onBindUser(event)
    }

    /**
     * 用户解绑
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UnBindUserEvent) {
        presenter.onUnbindUser(event)
    }

    /**
     * 登陆事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        presenter.reloadUserData()
    }

    /**
     * 退出登陆事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutEvent) {
        // This handler can fire after onDestroyView while the fragment is still registered. It
        // returns early when no root view exists instead of passing a missing base layout to the
        // presenter.
        val root = view ?: return
        presenter.onLogout(event, root.findViewById(R.id.base_layout))
    }

    /**
     * 共享空间事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ExclusiveSpaceEvent) {
        presenter.onExclusiveSpace(event)
    }

    /**
     * 获得主页封面事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GetMainThemeCoverEvent) {
        presenter.onGetThemeCover(event)
    }

    /**
     * 更新纪念日事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MainUpdateMemorialDayEvent) {
        presenter.onUpdateMemorialDay(event)
    }

    /**
     * 获取到用户信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoEvent) {
        presenter.onUserInfo(event)
    }

    /**
     * Shows download progress in the update layout. A progress of 45 sets the circle to 0.45 and
     * the label to "45". needHide = true only hides the layout and leaves the circle and label
     * untouched.
     */
    override fun setItemChecked(progress: Int, needHide: Boolean) {
        if (needHide) {
            val rlUpdateLayout = view!!.findViewById<RelativeLayout>(R.id.update_layout)
            rlUpdateLayout.visibility = View.GONE
        } else {
            val rlUpdateLayout = view!!.findViewById<RelativeLayout>(R.id.update_layout)
            // isShown is also false when an ancestor is hidden. In that case the layout is set to
            // VISIBLE again even if it was already VISIBLE.
            if (!rlUpdateLayout.isShown) {
                val rlUpdateLayout = view!!.findViewById<RelativeLayout>(R.id.update_layout)
                rlUpdateLayout.visibility = View.VISIBLE
            }
            val mpcUpdate = view!!.findViewById<MagicProgressCircle>(R.id.mpc_update)
            mpcUpdate.setPercent(progress / 100f)
            val tvUpdate = view!!.findViewById<TextView>(R.id.tv_update)
            tvUpdate.text = "$progress"
        }
    }

    override fun updateIdotStatus(tag: String, showDot: Boolean) {
        val gridLayout = view!!.findViewById<GridLayout>(R.id.menu_layout)
        // findViewWithTag returns null when no menu item carries the tag. The ?. call then makes
        // an unknown tag a no-op.
        val iconIDotTextView = gridLayout.findViewWithTag<IconDotTextView>(tag)
        iconIDotTextView?.setDotVisibility(showDot)
    }

    override fun hideLoading() {
        // TextUtils.isEmpty is true for both null and "", so either case loads the default avatar
        // drawable. Both branches center-crop and then crop to a circle. Glide.with(this) ties the
        // request to this fragment's lifecycle.
        if (TextUtils.isEmpty(UserUtil.getAvatar())) {
            val ivAvatar = view!!.findViewById<ImageView>(R.id.iv_my_avatar)
            Glide.with(this)
                    .load(R.drawable.ic_default_avatar)
                    .apply(RequestOptions().centerCrop()
                            .transform(CropCircleTransformation(context)))
                    .into(ivAvatar)
        } else {
            val ivAvatar = view!!.findViewById<ImageView>(R.id.iv_my_avatar)
            Glide.with(this)
                    .load(UserUtil.getAvatar())
                    .apply(RequestOptions().centerCrop()
                            .transform(CropCircleTransformation(context)))
                    .into(ivAvatar)
        }
    }

    override fun dismissDialog() {
        // Chooses among three page states. The first is logged in with an activated partner. The
        // second is logged in with no activated partner, where the partner is reset and the tip is
        // shown. The third is logged out, where both users are reset and the default home
        // background is loaded.
        if (UserUtil.isLoggedIn()) {
            // The certificate image is visible only for logged-in users with isSuperDrz set. Every
            // other path sets it to GONE.
            if (UserUtil.isSuperDrz) {
                val ivCertification = view!!.findViewById<ImageView>(R.id.iv_true_love_certificate)
                ivCertification.visibility = View.VISIBLE
            } else {
                val ivCertification = view!!.findViewById<ImageView>(R.id.iv_true_love_certificate)
                ivCertification.visibility = View.GONE
            }

            val tvMyNickname = view!!.findViewById<TextView>(R.id.tv_my_nickname)
            tvMyNickname.text = UserUtil.getNickname()
            // hideLoading is reused here to load the own avatar after the nickname is set.
            hideLoading()

            if (UserUtil.isActivated) {
                val tvOtherNickname = view!!.findViewById<TextView>(R.id.tv_other_nickname)
                tvOtherNickname.text = UserUtil.getOtherNickname()
                if (TextUtils.isEmpty(UserUtil.getOtherAvatar())) {
                    val ivOtherAvatar = view!!.findViewById<ImageView>(R.id.iv_other_avatar)
                    Glide.with(this)
                            .load(R.drawable.ic_default_avatar)
                            .apply(RequestOptions().centerCrop()
                                    .transform(CropCircleTransformation(context)))
                            .into(ivOtherAvatar)
                } else {
                    val ivOtherAvatar = view!!.findViewById<ImageView>(R.id.iv_other_avatar)
                    Glide.with(this)
                            .load(UserUtil.getOtherAvatar())
                            .apply(RequestOptions().centerCrop()
                                    .transform(CropCircleTransformation(context)))
                            .into(ivOtherAvatar)
                }
                // 隐藏对方头像提示
                val tvOtherAvatarTip = view!!.findViewById<TextView>(R.id.tv_other_avatar_tip)
                tvOtherAvatarTip.visibility = View.GONE
            } else {
                resetOtherUser()
                // 显示对方头像提示
                val tvOtherAvatarTip = view!!.findViewById<TextView>(R.id.tv_other_avatar_tip)
                tvOtherAvatarTip.visibility = View.VISIBLE
            }
            // The logged-in path ends by loading the stored cover. The logged-out path loads the
            // fixed home background instead.
            loadThemeCover()
        } else {
            resetMyUser()
            resetOtherUser()

            val ivCertification = view!!.findViewById<ImageView>(R.id.iv_true_love_certificate)
            ivCertification.visibility = View.GONE

            val tvOtherAvatarTip = view!!.findViewById<TextView>(R.id.tv_other_avatar_tip)
            tvOtherAvatarTip.visibility = View.GONE

            // presenter.requestOptions!! throws if the presenter has not set its options before
            // this runs.
            Glide.with(this)
                    .load(R.drawable.bg_main_home)
                    .apply(presenter.requestOptions!!)
                    .into(view!!.findViewById<GlideRealLayout>(R.id.base_layout).target)
        }
    }

    private fun loadThemeCover() {
        // Reads the stored cover from the main_theme_pic preference, with "" as the default.
        // showMessage turns "" into the default background drawable.
        showMessage(AppUtil.getStringPref("main_theme_pic", ""))
    }

    private fun resetOtherUser() {
        // 重置头像和用户名为默认
        val tvOtherNickname = view!!.findViewById<TextView>(R.id.tv_other_nickname)
        // Puts back the fixed placeholder nickname and the default circular avatar for the partner
        // slot.
        tvOtherNickname.text = "我的爱人"
        val ivOtherAvatar = view!!.findViewById<ImageView>(R.id.iv_other_avatar)
        Glide.with(this)
                .load(R.drawable.ic_default_avatar)
                .apply(RequestOptions().centerCrop()
                        .transform(CropCircleTransformation(context)))
                .into(ivOtherAvatar)
    }

    private fun resetMyUser() {
        // 重置头像和用户名为默认
        val tvMyNickname = view!!.findViewById<TextView>(R.id.tv_my_nickname)
        // Does the same for the own slot: a fixed placeholder nickname and the default circular
        // avatar.
        tvMyNickname.text = "会员登录"
        val ivAvatar = view!!.findViewById<ImageView>(R.id.iv_my_avatar)
        Glide.with(this)
                .load(R.drawable.ic_default_avatar)
                .apply(RequestOptions().centerCrop()
                        .transform(CropCircleTransformation(context)))
                .into(ivAvatar)
    }

    override fun showMemorialDay(memorialDay: MemorialDay?) {
        // A memorial day counts as present only when the object is non-null and its time is
        // non-empty. A day with a title but an empty time takes the placeholder branch.
        if (memorialDay != null && !TextUtils.isEmpty(memorialDay.time)) {
            val tvMemorialTitle = view!!.findViewById<TextView>(R.id.tv_memorial_title)
            tvMemorialTitle.text = memorialDay.title
            val tvMemorialTime = view!!.findViewById<TextView>(R.id.tv_memorial_time)
            tvMemorialTime.text = memorialDay.time
            val tvTotalTime = view!!.findViewById<TextView>(R.id.tv_total_time)
            tvTotalTime.text = memorialDay.grandTotalDay

            // Keeps presenter.memorialDay equal to the day now on screen.
            presenter.memorialDay = memorialDay
            val rlUnloginLayout = view!!.findViewById<LinearLayout>(R.id.memorial_unlogin_layout)
            rlUnloginLayout.visibility = View.GONE
            val rlMemorialLayout = view!!.findViewById<RelativeLayout>(R.id.memorial_layout)
            rlMemorialLayout.visibility = View.VISIBLE
            // New params replace whatever head_layout had before, so only MATCH_PARENT width,
            // WRAP_CONTENT height and the ABOVE rule set here apply. The rule anchors the header
            // above whichever memorial layout this branch makes visible.
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.memorial_layout)
            val flHeadLayout = view!!.findViewById<FrameLayout>(R.id.head_layout)
            flHeadLayout.layoutParams = layoutParams
        } else {
            val tvMemorialTitle = view!!.findViewById<TextView>(R.id.tv_memorial_title)
            tvMemorialTitle.text = "相爱"
            val tvMemorialTime = view!!.findViewById<TextView>(R.id.tv_memorial_time)
            tvMemorialTime.text = "从此开始"
            val tvTotalTime = view!!.findViewById<TextView>(R.id.tv_total_time)
            tvTotalTime.text = "365"
            // Stores an empty MemorialDay rather than null, so after this call
            // presenter.memorialDay holds an object in both branches.
            presenter.memorialDay = MemorialDay()
            val rlUnloginLayout = view!!.findViewById<LinearLayout>(R.id.memorial_unlogin_layout)
            rlUnloginLayout.visibility = View.VISIBLE
            val rlMemorialLayout = view!!.findViewById<RelativeLayout>(R.id.memorial_layout)
            rlMemorialLayout.visibility = View.GONE
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.memorial_unlogin_layout)
            val flHeadLayout = view!!.findViewById<FrameLayout>(R.id.head_layout)
            flHeadLayout.layoutParams = layoutParams
        }
    }

    override fun refreshList() {
        val baseLayout = view!!.findViewById<GlideRealLayout>(R.id.base_layout)
        // refreshList reloads no data. It passes the activity and base_layout to
        // DringUtil.addProhibitionLayout.
        DringUtil.addProhibitionLayout(activity, baseLayout)
    }

    override fun showMessage(theme: String) {
        // 主题为空时加载默认背景资源
        var tip: Any = theme
        if (!TextUtils.isEmpty(theme)) {
            val tvMainHeaderTips = view!!.findViewById<TextView>(R.id.tv_main_cover_tips)
            // The cover tips text is hidden only when a non-empty theme is loaded. isShown also
            // reads false when an ancestor is hidden, and in that case visibility is left as it
            // is.
            if (tvMainHeaderTips.isShown) {
                val tvMainHeaderTips = view!!.findViewById<TextView>(R.id.tv_main_cover_tips)
                tvMainHeaderTips.visibility = View.GONE
            }
        } else {
            tip = R.drawable.bg_main_home
        }
        Glide.with(this)
                .load(tip)
                .apply(presenter.requestOptions!!)
                .into(view!!.findViewById<GlideRealLayout>(R.id.base_layout).target)
    }

    companion object {
        /**
         * Takes no arguments and only calls the constructor.
         */
        fun newInstance(): MainMvpFragment {
            return MainMvpFragment()
        }
    }
}
