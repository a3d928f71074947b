/*
 * Shows one memorial day on a full-screen background and lets the user change that background,
 * edit the day or share it. onCreate reads the MemorialDay and fromWhere extras, then initUI lays
 * out a toolbar under a transparent status bar, wires the back, settings and long-press handlers,
 * fills the text through updateInfo and loads the background. A long press starts MemorBgActivity
 * with request code 500, and onActivityResult shows the picked file, posts a MemorEvent and
 * uploads a compressed copy through setBackground. The settings dropdown routes through
 * MenuOnClickListener to edit or share, and sharing ends in doShareAction. EventBus is registered
 * in initUI and unregistered in onDestroy, and a memorialDayUpdateList event replaces the
 * displayed day.
 */
package com.elmetro.ring.activity.memor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.memor.tool.MemorEvent
import com.elmetro.ring.api.MemorialDayApi
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.OnNoDoubleClickListener
import com.elmetro.ring.util.PlatformUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.DropdownConditionPopu
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.sdk25.coroutines.onLongClick
import java.net.URLEncoder

class MemorDetailActivity : BaseActivity() {
    var contextMenu: ContextMenuPopu? = null
    private var dropdownPopu: DropdownConditionPopu? = null
    private var popupWidth: Int = 0
    /**
     * Holds an empty MemorialDay until onCreate copies in the intent extra or a MemorEvent
     * replaces it; every view update and share reads from this object.
     */
    var memorialDay : MemorialDay = MemorialDay()
    /**
     * Compared with "MainFragPresenter" by the back button to decide whether the list screen is
     * opened before this one closes.
     */
    var fromWhere = ""
        get() = field
        set(fromWhere) {
            field = fromWhere
        }

    companion object {

        /**
         * Kept in the companion object, so one flag is shared by every instance of this activity;
         * the shown code sets it only to true and never resets it.
         */
        private var uiDrowned = false
        fun setUiDrowned(uiDrowned: Boolean) {
            this.uiDrowned = uiDrowned
        }

        fun isUiDrowned(): Boolean {
            return uiDrowned
        }
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread; because updateInfo writes to
     * views, this event has to be posted from the main thread.
     */
    @Subscribe
    fun onEventMainThread(event: MemorEvent) {
        if (event.message == DrAction.memorialDayUpdateList) {
            // The !! throws if an update event arrives without a memorialDay.
            memorialDay = event.memorialDay!!
            updateInfo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_memor_detail)
        setContext(this)
        // When an extra is missing, the defaults above remain and the screen shows an empty day.
        if (intent != null && intent.hasExtra("memorialDay")) {
            memorialDay = intent.getParcelableExtra<Parcelable>("memorialDay") as MemorialDay
        }
        if (intent != null && intent.hasExtra("fromWhere")) {
            fromWhere = intent.getStringExtra("fromWhere")
        }
        // Must come after the extras are read, because initUI calls updateInfo and reads bgUrl.
        initUI()
    }

    fun adjustTopLayout() {
        AppUtil.setUiDrownMode((getContext() as Activity), object : AppUtil.UIDrownListener {
            override fun onUiDrowned() {
                setUiDrowned(true)
            }

            override fun onUiDrownUnsupported() {
                initStatusBarColor()
            }
        })
        // The flag is read right after setUiDrownMode, so a true value left by any earlier call
        // also takes this branch. When it is true the outside buttons lose their margins;
        // otherwise the root fits system windows and its content sits below the status bar.
        if (isUiDrowned()) {
            val btnBack = findViewById<ImageButton>(R.id.btn_back_outside)
            AppUtil.setViewMargins(btnBack, 0, 0, 0)
            val btnSetting = findViewById<ImageButton>(R.id.btn_setting_outside)
            AppUtil.setViewMargins(btnSetting, 0, 0, 0)
        } else {
            val baseLayout = findViewById<RelativeLayout>(R.id.detail_base_layout)
            baseLayout.fitsSystemWindows = true
        }
    }

    fun initUI() {
        var btnBack: ImageButton?
        var btnSetting : ImageButton?
        //加大动作条高度，实现延申到状态栏，覆盖住状态栏
        initStatusBarTransparent()
        PlatformUtil.setStatusBarDarkMode(this, false)
        // The toolbar is made taller by the status bar height and padded by that same amount, so
        // its background covers the status bar while its buttons stay below it; for example, a
        // 24px status bar with a 56px tool_bar_size gives an 80px bar with 24px of top padding.
        if (PlatformUtil.isAtLeastMarshmallow()) {
            val actionBarLayout = findViewById<RelativeLayout>(R.id.toolbar_action_layout)
            actionBarLayout.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppUtil.getStatusBarHeight() + resources.getDimensionPixelSize(R.dimen.tool_bar_size))

            actionBarLayout.setPadding(0, AppUtil.getStatusBarHeight(), 0, 0)

            // Moves the cover tip below the enlarged toolbar, using the same height sum as its top
            // margin.
            var textView: TextView? = findViewById<TextView>(R.id.tv_main_cover_tips)
            var layoutParams: RelativeLayout.LayoutParams? = textView!!.getLayoutParams() as RelativeLayout.LayoutParams
            layoutParams!!.topMargin = AppUtil.getStatusBarHeight() + resources.getDimensionPixelSize(R.dimen.tool_bar_size)
            findViewById<TextView>(R.id.tv_main_cover_tips).layoutParams = layoutParams
        }

        var toolBarLayout: LinearLayout? = findViewById<LinearLayout>(R.id.toolbar_base_layout)
        // The standard toolbar is hidden, so the outside back and settings buttons are the only
        // controls.
        toolBarLayout?.visibility = View.GONE
        btnBack = findViewById<ImageButton>(R.id.btn_back_outside)
        btnBack!!.bindNoDoubleClickListener{
            // When opened from that presenter, the list screen is started first, so closing this
            // screen leaves the user on the list.
            if (fromWhere == "MainFragPresenter") {
                val memorListIntent = Intent(this,MemorListActivity::class.java)
                AppUtil.openActivityByIntent(getContext() as Activity,memorListIntent)
            }
            back()
        }
        var relativeLayout = findViewById<RelativeLayout>(R.id.detail_base_layout)
        relativeLayout.onLongClick {
            showContextMenu(arrayOf<String>("更换背景"), OnNoDoubleClickListener{
                val bgIntent = Intent(this@MemorDetailActivity, MemorBgActivity::class.java)
                        .putExtra("fromWhere", TAG)
                        .putExtra("selectMaxNum", 1)
                        .putExtra("memorialDay",memorialDay)
                // Request code 500 is the only code handled in onActivityResult; selectMaxNum
                // limits the picker to one image.
                startUIForResult(bgIntent, 500)
            })
        }
        btnSetting = findViewById<ImageButton>(R.id.btn_setting_outside)
        btnSetting!!.bindNoDoubleClickListener {
            // The dropdown is built once and then reused, and its width is cached so the position
            // can be computed before it is shown.
            if (dropdownPopu == null) {
                dropdownPopu = DropdownConditionPopu(getContext(),arrayOf("编辑","分享"),
                        MenuOnClickListener(0), MenuOnClickListener(1))
                popupWidth = dropdownPopu!!.getPopupWidth()
            }
            // The popup's right edge sits 8dp from the screen's right edge, and its top overlaps
            // the button's bottom by 8dp; for example, with a 1080px screen, a 300px popup and 8dp
            // equal to 24px, x = 1080 - (300 + 24) = 756.
            val values = IntArray(2)
            findViewById<ImageButton>(R.id.btn_setting_outside).getLocationOnScreen(values)
            dropdownPopu!!.showAtLocation(this@MemorDetailActivity.findViewById<ImageButton>(R.id.btn_setting_outside), Gravity.NO_GRAVITY,
                    AppUtil.getScreenWidth(this) - (popupWidth + AppUtil.dpToPx(8f)),
                    values[1] + this@MemorDetailActivity.findViewById<ImageButton>(R.id.btn_setting_outside).height - AppUtil.dpToPx(8f))
        }

        updateInfo()
        // The bundled drawable is used when no background is set; the cover tip is hidden only
        // when a custom background exists.
        if (TextUtils.isEmpty(memorialDay.bgUrl)) {
            Glide.with(this).load(R.drawable.bg_memorial).into(findViewById<ImageView>(R.id.iv_bg))
        } else {
            Glide.with(this).load(memorialDay.bgUrl).into(findViewById<ImageView>(R.id.iv_bg))
            findViewById<TextView>(R.id.tv_main_cover_tips).visibility = View.GONE
        }

        regEventBus()
        initShareLitener()
        // The flag is saved after the first background change, so from then on the tip stays
        // hidden on every detail screen.
        if (AppUtil.getBooleanPref("changeMemorBackground", false)) {
            findViewById<TextView>(R.id.tv_main_cover_tips).visibility = View.GONE
        }
    }




    /**
     * Fills the title and date, then picks the counter: a remainder of 30 or less (for example
     * "12") is shown with the first label; a larger one (for example "45") shows grandTotalDay
     * with the second label.
     */
    fun updateInfo() {
        findViewById<TextView>(R.id.tv_title).text = memorialDay.title
        findViewById<TextView>(R.id.tv_time).text = memorialDay.time
        if (AppUtil.parseIntOrDefault(memorialDay.remainder) <= 30) {
            findViewById<TextView>(R.id.tv_present).setText("还有")
            findViewById<TextView>(R.id.tv_total_time).text = memorialDay.remainder
        } else {
            findViewById<TextView>(R.id.tv_present).setText("至今")
            findViewById<TextView>(R.id.tv_total_time).text = memorialDay.grandTotalDay
        }

    }
    /**
     * Builds the share text from the date, both nicknames, the title and grandTotalDay, then hands
     * it to the share action chosen for the platform.
     */
    override fun doShareAction(platform: SHARE_MEDIA) {
        val info = ShareInfo()
        info.title = "与你分享：我们的纪念日"
        val content = StringBuilder(memorialDay.time)
                .append(",").append(UserUtil.nickname).append("和")
                .append(UserUtil.otherNickname)
                .append("(").append(memorialDay.title).append(")").append("已经")
                .append(memorialDay.grandTotalDay).append("天").toString()
        info.content = content
        info.url = UserUtil.buildShareUrl(platform, memorialDay.shareUrl)

        // This combined text is used only by the SINA branch below.
        info.sina = info.title + "," + info.content + info.url

        if (!TextUtils.isEmpty(memorialDay.bgUrl)) {
            info.image = memorialDay.bgUrl
        } else {
            info.imageRes = R.drawable.bg_impress_image2
        }
        var image: UMImage? =null
        val strUrl = resources.getString(R.string.share_image_url_default)
        // A non-zero drawable resource takes priority, then the image URL, and otherwise the
        // default share image string.
        if (info.imageRes != null && info.imageRes!=0) {
            image = UMImage(this, info.imageRes!!)
        } else if (!TextUtils.isEmpty(info.image)) {
            image = UMImage(this, info.image)
        }else{
            image = UMImage(this, strUrl)
        }
        // SINA gets text plus image, DOUBAN opens the web view with a URL-encoded share query, and
        // every other platform gets a UMWeb card with title, thumbnail and description.
        if (platform.ordinal == SHARE_MEDIA.SINA.ordinal) {
            // sharehandle comes from BaseActivity; the !! relies on initShareLitener having run in
            // initUI.
            sharehandle!!.getShareAction().withText(info.sina).withMedia(image)
        } else if (platform.ordinal == SHARE_MEDIA.DOUBAN.ordinal) {
            val url = "https://www.douban.com/share/service?" +
                    "href=" + URLEncoder.encode(info.url, "UTF-8") +
                    "&name=" + URLEncoder.encode(info.content, "UTF-8") +
                    "&image=" + URLEncoder.encode(info.image, "UTF-8")
            startIntentFromContext(this,
                    Intent(this, X5WebViewActivity::class.java)
                            .putExtra("title", "豆瓣分享")
                            .putExtra("url", url)
                            .putExtra("do_not_exchange_login", true))
        } else {
            val web = UMWeb(info.url)
            web.setTitle(info.title)
            web.setThumb(image)
            web.setDescription(info.content)
            sharehandle!!.getShareAction().withMedia(web)
        }
    }

    /**
     * Does nothing when the dropdown was never created or is already hidden.
     */
    private fun hideDropdown() {
        if (dropdownPopu != null && dropdownPopu!!.isShowing) {
            dropdownPopu!!.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code, or with a cancelled result, leave the screen
        // unchanged.
        if (requestCode == 500) {
            if (resultCode == Activity.RESULT_OK) {
                // The !! expects the picker to return an intent that carries selectFilePath.
                val path = data!!.getStringExtra("selectFilePath")
                Glide.with(this).load(path).into(findViewById<ImageView>(R.id.iv_bg))
                findViewById<TextView>(R.id.tv_main_cover_tips).visibility = View.GONE
                memorialDay.bgUrl = path
                val memorEvent = MemorEvent()
                memorEvent.message = DrAction.memorialDayItemBackgroundUpdate
                memorEvent.memorialDay = memorialDay
                // Tells other subscribers that this item's background changed before the upload
                // begins.
                EventBus.getDefault().post(memorEvent)
                setBackground(path)
                AppUtil.saveBoolean("changeMemorBackground", true)
            }
        }
    }


    /**
     * Builds a new popup on each call and replaces the previous reference, then shows it at the
     * bottom centre of the root layout.
     */
    fun showContextMenu(menuText: Array<String>, vararg menuOnClickListener: OnClickListener) {
        contextMenu = ContextMenuPopu(this, true, menuText, *menuOnClickListener)
        if (findViewById<RelativeLayout>(R.id.detail_base_layout) != null) {
            contextMenu!!.showAtLocation(findViewById<RelativeLayout>(R.id.detail_base_layout), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }


    /**
     * Decodes the file at roughly screen size, saves a compressed copy and uploads it for
     * memorialDay.id; both callbacks are empty, so the upload result is ignored, and any exception
     * is only printed.
     */
    fun setBackground(filePath: String) {
        try {
            val bitmap = BitmapUtil.decodeSampledBitmap(filePath, AppUtil.getScreenWidth(this), AppUtil.getScreenHeight(this))
            val picPath: String? = BitmapUtil.saveBitmapToFile(bitmap, "compress")
            if (!TextUtils.isEmpty(picPath)) {
                MemorialDayApi.uploadCover(memorialDay.id, picPath!!, object : CallbackListener {
                    override fun onSuccess(obj: Any?, msg: String?) {
                    }

                    override fun onError(msg: String?, code: Int) {
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with regEventBus in initUI, so no events reach this activity after it is
        // destroyed.
        unRegEventBus()
    }

    /**
     * menuType is the index into the dropdown labels built in initUI: 0 opens MemorAddActivity
     * with the current day, 1 shows the share popup, and any other value only hides the dropdown.
     */
    inner class MenuOnClickListener(var menuType: Int) : OnClickListener {

        override fun onClick(v: View) {
            hideDropdown()

            if (menuType == 0) {
                val eventIntent = Intent(getContext(), MemorAddActivity::class.java).putExtra("memorialDay", memorialDay)
                startUI(eventIntent)
            } else if (menuType == 1) {
                sharehandle!!.showPopup(findViewById(R.id.detail_base_layout))
            }


        }
    }
}
