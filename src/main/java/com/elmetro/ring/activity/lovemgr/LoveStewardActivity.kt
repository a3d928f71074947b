/*
 * Shows a paged list of Talent entries, with a round button floating over the list for applying
 * for a column. onCreate sets the layout and toolbar and then calls initList, which runs the base
 * setup first and then adds the button to baseLayout. baseLayout is cast to RelativeLayout, so the
 * layout must supply one. loadData fetches a page in the background under the tag
 * "getLoveStewards", stores the items and total in the base list fields, and calls onDataLoaded on
 * the UI thread. onDestroy cancels calls carrying that same tag, and tapping a row opens
 * LoveMgrIndexActivity for that talent's user.
 */
package com.elmetro.ring.activity.lovemgr

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.lovemgr.adapter.LoveStewardAdapter
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.api.LoveMgrApi
import com.elmetro.ring.model.Talent
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * 爱情管家栏目列表页面
 */
class LoveStewardActivity : BaseListActivity<Talent>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_list)
        initToolbar("爱情管家栏目")
        initList()
    }

    override fun initList() {
        super.initList()
        // 初始化申请栏目按钮
        val buttonSize = AppUtil.dpToPx(56.0f)
        val iconPadding = AppUtil.dpToPx(8.0f)
        val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        applyButton = TextView(this)
        // The button is a 56dp square pinned to the parent's bottom-right corner. It is inset by
        // the horizontal activity margin on both the bottom and the right, with 8dp of padding
        // inside its background drawable.
        val layoutParams = RelativeLayout.LayoutParams(buttonSize, buttonSize)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.bottomMargin = margin
        layoutParams.rightMargin = margin
        applyButton!!.layoutParams = layoutParams
        applyButton!!.backgroundResource = R.drawable.btn_apply_column_selector
        applyButton!!.gravity = Gravity.CENTER
        applyButton!!.setPadding(
            iconPadding,
            iconPadding,
            iconPadding,
            iconPadding
        )
        // The login check comes first, so only a logged-in user reaches the isTalentColumnFirst
        // test. When that test is true, the user gets a toast instead of
        // ApplyTalentColumnActivity.
        applyButton!!.bindNoDoubleClickListener {
            // 申请专栏
            if (UserUtil.checkLogin(this@LoveStewardActivity)) {
                if (UserUtil.isTalentColumnFirst) {
                    toast("您已经申请过")
                } else {
                    startUI(Intent(this@LoveStewardActivity, ApplyTalentColumnActivity::class.java))
                }
            }
        }
        (baseLayout as RelativeLayout).addView(applyButton)
    }

    /**
     * Nullable because it is assigned only in initList; onResume reaches it through a safe call.
     */
    var applyButton: TextView? = null

    override fun onResume() {
        super.onResume()
        // This is checked on every resume, so coming back from ApplyTalentColumnActivity can hide
        // the button. Nothing in this class makes it visible again.
        if (UserUtil.isTalentColumnSecond) {
            applyButton?.visibility = View.GONE
        }
    }

    override fun initAdapter() {
        // The position is ignored. A User is built from the talent's userId, nickname and avatar
        // and passed under the "user" extra.
        adapter = LoveStewardAdapter(this, dataList!!) { talent, position ->
          startIntentFromContext(this@LoveStewardActivity, Intent(this@LoveStewardActivity, LoveMgrIndexActivity::class.java)
                    .putExtra("user", User(talent.userId, talent.nickname, talent.avatar)))
        }
        showDivider = true
    }

    val loveStewardAdapter get() = adapter as LoveStewardAdapter

    override fun loadData() {
        doAsync {
            try {
                // The tag given here is the one onDestroy cancels.
                LoveMgrApi.getLoveStewardList("getLoveStewards", pageNumber, pageSize, object : PageCall<Talent> {
                    override fun onPageLoaded(data: PageData<Talent>) {
                        // dataList is replaced with this page's items, not appended to. The
                        // assignment runs on the callback's thread, before the UI thread is asked
                        // to refresh.
                        dataList = data.listOrEmpty.toMutableList()
                        totalCount = data.totalCount
                        uiThread { onDataLoaded() }
                    }
                })
            } catch (e: Exception) {
                // Exceptions thrown while starting the request are only logged, and onDataLoaded
                // is not called for them.
                Logger.logDebug(e.localizedMessage)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels requests started by loadData by matching the same tag.
        RetrofitApi.getInstance().cancelCalls("getLoveStewards")
    }
}
