/*
 * Shows the profile page of the user passed in the intent: header, intro text, steward level
 * badge, follow button and a tabbed list of LoveMgrConListFragment pages. onCreate reads the
 * "flag" and "user" extras, then initUI binds the buttons and starts two requests. The profile
 * reply comes back as a DringUserInfoEvent whose action equals the tag passed to getLoveMgrDetail;
 * it replaces `user` and runs updateUI. The steward reply goes to updateStewardUI. isSelf and the
 * "internal_column" flag decide which controls show and whether the reply tabs or the sort tabs
 * are built, and doShareAction builds the share content from the user's share fields.
 */
package com.elmetro.ring.activity.lovemgr

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cpoopc.scrollablelayoutlib.ScrollableLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.lovemgr.fragment.LoveMgrConListFragment
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.adapter.FragPagerAdapter
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.openClassFromContext
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.event.DringUserInfoEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.question.QuestionAskActivity
import com.elmetro.ring.activity.question.QuestionListActivity
import com.elmetro.ring.activity.question.tool.TabUtils
import com.elmetro.ring.api.DrzApi
import com.elmetro.ring.api.LoveMgrApi
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.model.Follow
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.OptTextView
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * Love manager index page.
 */

class LoveMgrIndexActivity : BaseActivity() {
    /**
     * Number of intro lines shown while collapsed; adjustIntroHeight and MyTurnListener both size
     * the box to lineHeight times this, e.g. 3 lines of 40 px give 120 px.
     */
    var introLineLimit = 3

    /**
     * Starts empty and is replaced first by the intent extra, then by each matching profile event;
     * its userId keys the request tags, the fragments and the isSelf check.
     */
    private var user = User()

    /**
     * Stays empty when the extra is missing; it is only ever compared with "internal_column".
     */
    private var flag = ""

    /**
     * Built lazily on the first badge click and cached; updateStewardUI nulls it so the next click
     * rebuilds it with fresh level data.
     */
    private var stewardDialog: AlertDialog? = null

    /**
     * Allows only one intro submission in flight; both request callbacks set it back to true.
     */
    private var canSubmitIntro = true

    /**
     * Tabs for visitors, or for the owner outside the internal column; setupTabs maps them to list
     * types 3, 4 and 5.
     */
    private val sortTitles: Array<String> = arrayOf("热门", "最新", "点赞")

    /**
     * Tabs for the owner viewing the internal column; setupTabs maps them to list types 1 and 2.
     */
    private val replyTitles: Array<String> = arrayOf("未回复", "已回复")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lovemgr_index)
        if (intent != null && intent.hasExtra("flag")) {
            flag = intent.getStringExtra("flag")
        }
        if (intent != null && intent.hasExtra("user")) {
            user = intent.getParcelableExtra("user")
        }
        // Runs after the extras are read, because initUI's requests and request tags use
        // user.userId.
        initUI()
    }

    private fun isInternalColumn() = flag == "internal_column"

    /**
     * True when the shown user is the logged-in user; the owner sees edit controls, visitors see
     * follow, post and apply.
     */
    private fun isSelf() = user.userId == UserUtil.getUserId()

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the page after this flag has become true hides the
        // apply button without a reload.
        if (UserUtil.isTalentColumnSecond) {
            find<TextView>(R.id.tv_apply).visibility = View.GONE
        }
    }

    fun initUI() {
        // Registers on the event bus before requestHomeInfo, so the profile reply event has a
        // subscriber when it is posted.
        regEventBus()
        initToolbar("DR情感管家-${user.nickname}")
        // INVISIBLE keeps the button's space in the layout; updateFollowButton shows or removes it
        // once the profile has loaded.
        find<TextView>(R.id.tv_follow_drz).visibility = View.INVISIBLE
        find<TextView>(R.id.tv_post).visibility = View.GONE
        find<TextView>(R.id.tv_post).bindNoDoubleClickListener {
            if (UserUtil.checkLogin(this)) {
                startUI(Intent(this, QuestionAskActivity::class.java).putExtra("mgrId", user.userId))
            }
        }
        find<TextView>(R.id.tv_follow_drz).bindNoDoubleClickListener {
            // Passes the opposite of the current state: "1" (followed) sends "0" to unfollow,
            // anything else sends "1".
            if (UserUtil.checkLogin(this)) toggleFollow(if (user.followed == "1") "0" else "1")
        }

        // Hidden until updateUI knows whether the viewer may apply.
        find<TextView>(R.id.tv_apply).visibility = View.GONE
        find<TextView>(R.id.tv_apply).bindNoDoubleClickListener {
            if (UserUtil.checkLogin(this)) {
                // The first flag means an application was already sent, so only a toast is shown
                // instead of opening the form again.
                if (UserUtil.isTalentColumnFirst) {
                    toast("您已经申请过")
                } else {
                    startUI(Intent(this, ApplyTalentColumnActivity::class.java))
                }
            }
        }

        find<ImageView>(R.id.iv_avatar).bindNoDoubleClickListener {
            DringUtil.instance.startPersonalActivity(act!!, User(user.userId, user.nickname, user.avatar), find(R.id.iv_avatar))
        }
        // The two requests are independent; either reply may arrive first.
        requestHomeInfo()
        requestStewardLevel()
    }

    /**
     * Runs on each accepted profile event and rebuilds the header, intro, buttons and tabs from
     * the new `user`.
     */
    fun updateUI() {
        //Toolbar right button
        if (!isSelf() || isSelf() && !isInternalColumn()) {
            showRightBtn(R.drawable.ic_action_share)
            initShareLitener()
            btn_right?.bindNoDoubleClickListener {
                sharehandle!!.showPopup(base_layout)
            }
        }

        UserUtil.loadAvatar(context!!, user.avatar, find<ImageView>(R.id.iv_avatar))
        find<TextView>(R.id.tv_nickname).text = user.nickname
        find<TextView>(R.id.tv_level).text = "等级：${user.talentLevel}"
        updateFollowButton()

        updateIntroUI()
        // A new listener is set on each update, so its expanded state restarts as collapsed.
        find<ImageView>(R.id.iv_turn).setOnClickListener(MyTurnListener())

        // The owner gets no apply or post buttons and no bottom margin under the pager; visitors
        // get both buttons and a 48dp margin.
        if (isSelf()) {
            find<TextView>(R.id.tv_apply).visibility = View.GONE
            find<TextView>(R.id.tv_post).visibility = View.GONE
            find<TextView>(R.id.tv_title2).visibility = View.GONE

            find<ViewPager>(R.id.view_pager).layoutParams = (find<ViewPager>(R.id.view_pager).layoutParams as LinearLayout.LayoutParams).apply { bottomMargin = 0 }
        } else {
            if (UserUtil.isTalentColumnSecond) {
                //can't apply
                find<TextView>(R.id.tv_apply).visibility = View.GONE
            } else {
                find<TextView>(R.id.tv_apply).visibility = View.VISIBLE
            }
            find<TextView>(R.id.tv_post).visibility = View.VISIBLE
            find<TextView>(R.id.tv_title2).visibility = View.VISIBLE

            find<ViewPager>(R.id.view_pager).layoutParams = (find<ViewPager>(R.id.view_pager).layoutParams as LinearLayout.LayoutParams).apply { bottomMargin = AppUtil.instance.dpToPx(48f) }
        }

        // The owner in the internal column gets the reply tabs and posts a columnReadMessage
        // event; every other case gets the sort tabs, starting at list type 3.
        if (isSelf() && isInternalColumn()) {
            setupTabs(replyTitles, 0)
            postEvent(this, DrEvent(DrAction.columnReadMessage, "", ""))
        } else {
            setupTabs(sortTitles, 1)
        }
    }

    /**
     * The owner never sees a follow button; for visitors the text, background and colour follow
     * user.followed, with "1" meaning followed.
     */
    private fun updateFollowButton() {
        if (isSelf()) {
            find<TextView>(R.id.tv_follow_drz).visibility = View.GONE
            return
        } else {
            find<TextView>(R.id.tv_follow_drz).visibility = View.VISIBLE
        }
        if ("1" == user.followed) {
            find<TextView>(R.id.tv_follow_drz).text = "已关注"
            find<TextView>(R.id.tv_follow_drz).backgroundResource = R.drawable.btn_special_column_normal
            find<TextView>(R.id.tv_follow_drz).textColor = resources.getColor(R.color.intro_color)
        } else {
            find<TextView>(R.id.tv_follow_drz).text = "关注"
            find<TextView>(R.id.tv_follow_drz).backgroundResource = R.drawable.btn_special_column
            find<TextView>(R.id.tv_follow_drz).textColor = resources.getColor(R.color.main_theme_color)
        }
    }

    /**
     * An empty or null loveSign shows a placeholder, which differs between the owner and a
     * visitor.
     */
    private fun updateIntroUI() {
        val intro = user.loveSign
        if (intro == null || intro.isEmpty())
            find<EditText>(R.id.tv_intro).setText(if (isSelf()) "粉丝们都在等着，快去填写个人简介吧..." else "这个爱情管家有点害羞！")
        else
            find<EditText>(R.id.tv_intro).setText(user.loveSign)

        // Sizes the box for the text that was just set; the size is applied after the next layout
        // pass.
        adjustIntroHeight()

        // Only the owner in the internal column can edit; the pencil turns the read-only EditText
        // into an editable box with a submit button.
        if (isSelf() && isInternalColumn()) {
            find<ImageView>(R.id.iv_intro_edit).visibility = View.VISIBLE
            find<ImageView>(R.id.iv_intro_edit).bindNoDoubleClickListener {
                // The arrow is stopped and hidden because edit mode shows every line instead of
                // the collapsed view.
                find<ImageView>(R.id.iv_turn).clearAnimation()
                find<ImageView>(R.id.iv_turn).visibility = View.GONE
                find<EditText>(R.id.tv_intro).setBackgroundColor(Color.parseColor("#f0f0f0"))
                resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin).let {
                    find<EditText>(R.id.tv_intro).setPadding(it, it, it, it)
                }
                // Posted so lineCount is read after the new padding has been laid out; the height
                // fits all lines plus two vertical margins.
                find<EditText>(R.id.tv_intro).post { find<EditText>(R.id.tv_intro).height = find<EditText>(R.id.tv_intro).lineCount * find<EditText>(R.id.tv_intro).lineHeight + 2 * resources.getDimensionPixelSize(R.dimen.activity_vertical_margin) }
                find<EditText>(R.id.tv_intro).isEnabled = true
                // Puts the cursor at the length of the trimmed text.
                find<EditText>(R.id.tv_intro).setSelection(find<EditText>(R.id.tv_intro).text.toString().trim().length)

                find<ImageView>(R.id.iv_intro_edit).visibility = View.GONE
                find<TextView>(R.id.tv_intro_edit_submit).visibility = View.VISIBLE

                // This listener is bound again on each pencil click; submitIntro's guard keeps
                // repeated taps from sending twice.
                find<TextView>(R.id.tv_intro_edit_submit).bindNoDoubleClickListener {
                    val content = find<EditText>(R.id.tv_intro).text.toString().trim()
                    // Blank or whitespace-only text shows a toast and sends nothing.
                    if (content.isEmpty()) {
                        toast("请输入简介信息")
                    } else {
                        submitIntro(content)
                    }
                }
            }
        } else {
            find<ImageView>(R.id.iv_intro_edit).visibility = View.GONE
        }
    }

    /**
     * Posted because lineCount is only valid after layout. For example, 5 lines of 40 px with a
     * limit of 3 give 120 px and show the arrow; 2 lines give 80 px and hide it.
     */
    private fun adjustIntroHeight() {
        find<EditText>(R.id.tv_intro).post {
            if (find<EditText>(R.id.tv_intro).lineCount > introLineLimit) {
                find<ImageView>(R.id.iv_turn).visibility = View.VISIBLE
                find<EditText>(R.id.tv_intro).height = find<EditText>(R.id.tv_intro).lineHeight * introLineLimit
            } else {
                find<ImageView>(R.id.iv_turn).visibility = View.GONE
                find<EditText>(R.id.tv_intro).height = find<EditText>(R.id.tv_intro).lineCount * find<EditText>(R.id.tv_intro).lineHeight
            }
        }
    }

    /**
     * Called on a successful submit: it restores the read-only look, shows the pencil again, and
     * stores the text in user.loveSign so the local user matches the server.
     */
    fun showUpdatedIntro(content: String) {
        find<EditText>(R.id.tv_intro).setBackgroundColor(resources.getColor(R.color.transparent))
        find<EditText>(R.id.tv_intro).setPadding(0, 0, 0, 0)
        find<EditText>(R.id.tv_intro).isEnabled = false

        find<ImageView>(R.id.iv_intro_edit).visibility = View.VISIBLE
        find<TextView>(R.id.tv_intro_edit_submit).visibility = View.GONE

        find<EditText>(R.id.tv_intro).setText(content)
        user.loveSign = content
        toast("修改成功！")

        adjustIntroHeight()
    }

    /**
     * The flag is cleared before the call and restored in both callbacks, so a second tap during
     * the request is ignored.
     */
    private fun submitIntro(intro: String) {
        if (!canSubmitIntro) return
        canSubmitIntro = false
        LoveMgrApi.submitMgrEdit(user.userId, intro, object : CallbackListener {
            override fun onSuccess(data: Any?, msg: String?) {
                canSubmitIntro = true
                showUpdatedIntro(intro)
            }

            override fun onError(msg: String?, code: Int) {
                canSubmitIntro = true
                AppUtil.instance.showToastOnMainThread(msg)
            }
        })
    }

    /**
     * The level comes from steward.infoId: for example "3" selects drawable
     * ic_user_love_manager_level3, while empty or non-positive values use the plain icon.
     */
    private fun updateStewardUI(steward: Info, styles: List<Info>) {
        var level = 0
        // Any open dialog is closed and the cache is dropped, so the next click builds a dialog
        // that shows the new level.
        dismissStewardDialog()
        stewardDialog = null
        find<OptTextView>(R.id.tv_love_steward).text = steward.infoTitle
        if (!steward.infoId.isNullOrEmpty() && Integer.parseInt(steward.infoId) > 0) {
            level = Integer.parseInt(steward.infoId)
            find<OptTextView>(R.id.tv_love_steward).setDrawTop(resources.getIdentifier("ic_user_love_manager_level$level", "drawable", AppUtil.instance.getAppPackageName()))
        } else {
            find<OptTextView>(R.id.tv_love_steward).setDrawTop(R.drawable.ic_user_love_manager_level)
        }

        find<OptTextView>(R.id.tv_love_steward).bindNoDoubleClick {
            // The dialog is built on the first click and reused until the level is reloaded. Its
            // cells and button text use the level and styles captured when this listener was bound.
            if (stewardDialog == null) {
                val view = LayoutInflater.from(context).inflate(R.layout.love_steward, null)
                val grid = view.findViewById<GridLayout>(R.id.grid)
                // One cell per style in a two-column grid: row i/2 and column i%2, so i=3 lands in
                // row 1, column 1.
                for (i in 0..styles.size - 1) {
                    val style = styles[i]
                    val layout = LinearLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        setPadding(AppUtil.instance.dpToPx(16f), 0, AppUtil.instance.dpToPx(16f), AppUtil.instance.dpToPx(8f))
                    }
                    val icon = ImageView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(AppUtil.instance.dpToPx(60f), AppUtil.instance.dpToPx(60f))
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                    // The first `level` cells get their level icons and the rest get the plain
                    // icon; at level 2, cells 0 and 1 use level1 and level2.
                    if (level > i) {
                        icon.setImageResource(resources.getIdentifier("ic_user_love_manager_level${i + 1}", "drawable", AppUtil.instance.getAppPackageName()))
                    } else {
                        icon.setImageResource(R.drawable.ic_user_love_manager_level)
                    }
                    val title = TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        setPadding(0, AppUtil.instance.dpToPx(10f), 0, AppUtil.instance.dpToPx(4f))
                        textSize = 12f
                        setTextColor(this@LoveMgrIndexActivity.context!!.resources.getColor(R.color.content_color))
                        text = style.infoTitle
                    }

                    val intro = TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        textSize = 12f
                        setTextColor(this@LoveMgrIndexActivity.context!!.resources.getColor(R.color.content_second_color))
                        text = style.intro
                    }
                    val description = TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        setPadding(0, AppUtil.instance.dpToPx(4f), 0, 0)
                        textSize = 12f
                        setTextColor(this@LoveMgrIndexActivity.context!!.resources.getColor(R.color.content_second_color))
                        text = style.type
                    }
                    layout.addView(icon)
                    layout.addView(title)
                    layout.addView(intro)
                    layout.addView(description)
                    grid.addView(layout, GridLayout.LayoutParams(GridLayout.spec(i / 2, 1f), GridLayout.spec(i % 2, 1f)))
                }

                val mgrButton = view.findViewById<TextView>(R.id.btn_love_steward)
                // Only the owner sees the button; its label depends on whether a level has been
                // reached yet, and it closes the dialog before opening QuestionListActivity.
                if (isSelf()) {
                    mgrButton.visibility = View.VISIBLE
                    mgrButton.text = if (level > 0) "继续升级" else "我也要成为爱情管家"
                    mgrButton.bindNoDoubleClick {
                        dismissStewardDialog()
                        openClassFromContext(this, QuestionListActivity::class.java)
                    }
                } else {
                    mgrButton.visibility = View.GONE
                }

                val builder = AlertDialog.Builder(this)
                builder.setView(view)
                stewardDialog = builder.create()
            }
            stewardDialog!!.show()
        }
    }

    private fun dismissStewardDialog() {
        if (stewardDialog != null && stewardDialog!!.isShowing) {
            stewardDialog!!.dismiss()
        }
    }

    /**
     * Blocks a second follow request while one is in flight; both callbacks and the catch reset
     * it.
     */
    private var canFollow = true

    private fun toggleFollow(state: String) {
        if (!canFollow) return
        canFollow = false
        try {
            // The state string is parsed into the int the API takes: 1 follows and 0 unfollows.
            DrzApi.follow(Integer.parseInt(state), Follow().apply { userId = user.userId }, -1, object : CallbackListener {
                override fun onSuccess(data: Any?, msg: String?) {
                    canFollow = true
                    // Updates the counts locally instead of reloading, e.g. a fansCount of "10"
                    // becomes "11" on follow or "9" on unfollow.
                    if (state == "1") {
                        user.followed = "1"
                        user.fansCount = (Integer.parseInt(user.fansCount) + 1).toString()
                    } else {
                        user.followed = "0"
                        user.fansCount = (Integer.parseInt(user.fansCount) - 1).toString()
                    }

                    // Repeats updateFollowButton's styling, so a visitor's button matches the new
                    // state.
                    if (user.followed == "1") {
                        find<TextView>(R.id.tv_follow_drz).backgroundResource = R.drawable.btn_special_column_normal
                        find<TextView>(R.id.tv_follow_drz).textColor = resources.getColor(R.color.intro_color)
                        find<TextView>(R.id.tv_follow_drz).text = "已关注"
                    } else {
                        find<TextView>(R.id.tv_follow_drz).backgroundResource = R.drawable.btn_special_column
                        find<TextView>(R.id.tv_follow_drz).textColor = resources.getColor(R.color.main_theme_color)
                        find<TextView>(R.id.tv_follow_drz).text = "关注"
                    }
                }

                override fun onError(msg: String?, code: Int) {
                    canFollow = true
                    AppUtil.instance.showToastOnMainThread(msg)
                }
            })
        } catch (e: Exception) {
            canFollow = true
        }
    }

    /**
     * Toggles the intro box between collapsed and full height: it animates the height over 200 ms
     * and turns the arrow by 180 degrees.
     */
    private inner class MyTurnListener : View.OnClickListener {
        var isExpanded = false

        override fun onClick(view: View) {
            isExpanded = !isExpanded
            // Stops any running height animation first, so originalHeight is the height actually
            // shown now.
            find<EditText>(R.id.tv_intro).clearAnimation()
            val deltaHeight: Int
            val originalHeight = find<EditText>(R.id.tv_intro).height
            if (isExpanded) {
                val lineHeight = find<EditText>(R.id.tv_intro).lineHeight
                // Expanding grows to all lines. For example, 5 lines of 40 px from 120 px gives a
                // delta of +80; collapsing gives 3 × 40 − 200 = −80.
                deltaHeight = find<EditText>(R.id.tv_intro).lineCount * lineHeight - originalHeight
                val rotateAnimation = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                rotateAnimation.duration = 200
                // fillAfter keeps the arrow rotated after the animation ends, so it shows the
                // current direction.
                rotateAnimation.fillAfter = true
                find<ImageView>(R.id.iv_turn).startAnimation(rotateAnimation)
            } else {
                deltaHeight = find<EditText>(R.id.tv_intro).lineHeight * introLineLimit - originalHeight
                val rotateAnimation = RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                rotateAnimation.duration = 200
                rotateAnimation.fillAfter = true
                find<ImageView>(R.id.iv_turn).startAnimation(rotateAnimation)
            }

            // Each frame sets the real height along the way, e.g. halfway through an 80 px expand
            // from 120 px gives 160 px, so the layout below moves with it.
            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    find<EditText>(R.id.tv_intro).height = (originalHeight + deltaHeight * interpolatedTime).toInt()
                }
            }
            animation.duration = 200
            find<EditText>(R.id.tv_intro).startAnimation(animation)
        }
    }

    /**
     * Only tabs 0 and 1 are renamed; a nonzero count is added to the label, e.g. "未回复3", and zero
     * restores the plain title.
     */
    fun updateTabTitle(column: Int, unreadCount: Int) {
        if (column == 0) {
            if (unreadCount != 0) {
                find<TabLayout>(R.id.tab_layout).getTabAt(column)?.text = "未回复" + unreadCount
            } else {
                find<TabLayout>(R.id.tab_layout).getTabAt(column)?.text = "未回复"
            }
        } else if (column == 1) {
            if (unreadCount != 0) {
                find<TabLayout>(R.id.tab_layout).getTabAt(column)?.text = "已回复" + unreadCount
            } else {
                find<TabLayout>(R.id.tab_layout).getTabAt(column)?.text = "已回复"
            }
        }
    }

    /**
     * Tabs and listeners are cleared first because updateUI can run more than once; otherwise tabs
     * and selection listeners would pile up.
     */
    private fun setupTabs(tabs: Array<String>, from: Int) {
        find<TabLayout>(R.id.tab_layout).removeAllTabs()
        find<TabLayout>(R.id.tab_layout).clearOnTabSelectedListeners()
        find<TabLayout>(R.id.tab_layout).setTabTextColors(resources.getColor(R.color.content_color), resources.getColor(R.color.main_theme_color))

        val fragments = ArrayList<LoveMgrConListFragment>()
        val titles = ArrayList<String>()
        for (i in 0..tabs.size - 1) {
            // reply tabs use list types 1..2, sort tabs use 3..5
            var popularity = i + 1
            // from = 0 gives types 1..2 and from = 1 gives 3..5; for example, sort index 2 asks
            // for list type 5.
            if (from == 1) {
                popularity += 2
            }
            find<TabLayout>(R.id.tab_layout).addTab(find<TabLayout>(R.id.tab_layout).newTab().setText(tabs[i]))
            val con = LoveMgrConListFragment.newInstance(i, user.userId, popularity)
            fragments.add(con)
            titles.add(tabs[i])
        }

        // A new adapter and new fragments are made on each call, replacing the previous pages.
        find<ViewPager>(R.id.view_pager).adapter = FragPagerAdapter(supportFragmentManager, fragments, titles)
        find<TabLayout>(R.id.tab_layout).setupWithViewPager(find<ViewPager>(R.id.view_pager))

        val helper = find<ScrollableLayout>(R.id.scrollable_layout).helper
        // The scrollable header must track the visible fragment's list; tab 0 is selected next, so
        // fragment 0 is set now.
        helper.setCurrentScrollableContainer(fragments[0])

        find<TabLayout>(R.id.tab_layout).getTabAt(0)!!.select()
        find<TabLayout>(R.id.tab_layout).post {
            // Posted so the tab views exist before their margins are changed.
            TabUtils.setTabMargins(find(R.id.tab_layout), 25f, 25f)
        }

        // Added after the initial select(), so it only handles later tab changes, keeping the
        // scroll helper on the chosen page's fragment.
        find<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab == null) return
                val position = tab.position
                val helper = find<ScrollableLayout>(R.id.scrollable_layout).helper
                helper.setCurrentScrollableContainer(fragments[position])
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    /**
     * The second argument is the tag that onEvent matches against the event's action.
     */
    fun requestHomeInfo() {
        LoveMgrApi.getLoveMgrDetail(user.userId, "get_mgr_home_page_dring_info${user.userId}")
    }

    /**
     * The call is started on a background thread; the reply array holds the steward Info at index
     * 0 and the style list at index 1, and is applied on the UI thread.
     */
    private fun requestStewardLevel() {
        doAsync {
            try {
                PersonalApi.getLoveStewardLevel("getStewardOfHomePage${user.userId}", user.userId, object : CallListener {
                    override fun onResult(result: ResponseResult<*>) {
                        // A failed or empty reply leaves the badge unchanged and logs nothing.
                        if (result.isSuccess && result.hasResult()) {
                            val data = result.result as Array<Any>
                            uiThread {
                                val steward = data[0] as Info
                                val styles = data[1] as MutableList<Info>
                                updateStewardUI(steward, styles)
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
    fun onEvent(dringUserInfoEvent: DringUserInfoEvent) {
        // Events for other users or other requests are ignored because the action must equal this
        // page's tag; events with a null user are skipped.
        if (dringUserInfoEvent.user != null && "get_mgr_home_page_dring_info${user.userId}" == dringUserInfoEvent.action) {
            user = dringUserInfoEvent.user
            updateUI()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        requestHomeInfo()
        requestStewardLevel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the steward request by the tag it was started with, then unregisters the event
        // handlers and closes any open dialog so no window outlives the activity.
        cancelRequestByTag("getStewardOfHomePage${user.userId}")
        unRegEventBus()
        dismissStewardDialog()
    }

    /**
     * Builds the share content from the user's share fields; the image is taken from imageRes,
     * then the cover URL, then the default URL.
     */
    override fun doShareAction(shareMedia: SHARE_MEDIA) {
        val info = ShareInfo()
        info.title = "DR社区-爱情管家"
        info.content = user.shareContent
        info.url = UserUtil.buildShareUrl(shareMedia, user.shareUrl)
        // The Sina text joins the bracketed title, the content and the URL into one line.
        info.sina = "【" + info.title + "】" + info.content + info.url

        info.image = user.shareCover

        val defaultURL = resources.getString(R.string.share_image_url_default)
        var image: UMImage? = UMImage(this, defaultURL)
        if (info.imageRes != null && info.imageRes != 0) {
            val drawable = info.imageRes!!
            image = UMImage(this, drawable)
        } else if (!TextUtils.isEmpty(info.image)) {
            val imageURL = info.image
            image = UMImage(this, imageURL)
        }
        // Sina shares text plus an image; Douban opens a web page with the URL-encoded link,
        // content and image; every other platform shares a web card with a thumbnail.
        if (shareMedia === SHARE_MEDIA.SINA) {
            sharehandle!!.shareAction.withText(info.sina).withMedia(image)
        } else if (shareMedia === SHARE_MEDIA.DOUBAN) {
            val doubanUrl = "https://www.douban.com/share/service?href=" + Uri.encode(info.url) + "&name=" + Uri.encode(info.content) + "&image=" + Uri.encode(info.image)
            val intent = Intent(this, X5WebViewActivity::class.java).putExtra("title", "豆瓣分享").putExtra("url", doubanUrl)
                    .putExtra("do_not_exchange_login", true)
            startIntentFromContext(this, intent)
        } else {
            val webImage = UMWeb(info.url)
            webImage.title = info.title//标题
            webImage.setThumb(image)
            webImage.description = info.content//描述
            sharehandle!!.shareAction.withMedia(webImage)

        }
    }
}
