/*
 * Hosts three fragments in one frame layout and shows one at a time as tabs. init reads a one-time
 * read-state preference and then deletes it. setupFragments creates or reuses the fragments by
 * tag, wires the numbered menu text views to selectTab, and opens the first tab if the flag was
 * set, otherwise the second. selectTab restyles the menu and may refresh the record tab. Activity
 * results are passed on to every fragment.
 */
package com.elmetro.ring.activity.guessmind

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.TextView

import com.elmetro.ring.R
import com.elmetro.ring.activity.guessmind.fragment.AnswerFragment
import com.elmetro.ring.activity.guessmind.fragment.AskFragment
import com.elmetro.ring.activity.guessmind.fragment.RecordFragment
import com.elmetro.ring.activity.guessmind.fragment.RecordItemFragment
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.util.AppUtil

class GuessMindActivity : BaseActivity(){

  /**
   * 导航栏文本列表
   */
  private lateinit var menuViews: MutableList<TextView>

  /**
   * 每个tab对应的fragment
   */
  private lateinit var fragments: MutableMap<Int, Fragment>

  /**
   * 导航项数量
   */
  private var fragmentCount = 0

  /**
   * fragment管理
   */
  private lateinit var fragmentManager: FragmentManager

  /**
   * 当前显示的页面的idx
   */
  private var currentIndex = 0

  /**
   * 是否已读标记
   */
  var msgRead = false

  /**
   * Array position must match the fragment keys 0 to 2, since tag lookups use the same index.
   */
  private val fragmentTags = arrayOf(answerTag, askTag, recordTag)

  companion object {
    @JvmStatic
    val answerTag: String = "answer_fragment"
    @JvmStatic
    val askTag: String = "ask_fragment"
    @JvmStatic
    val recordTag: String = "record_fragment"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.guess_mind_index)
    context = this
    init()
  }

  private fun init() {
    // init toolbar
    val title = getString(R.string.guess_mind)
    initToolbar(title)

    // init markers
    if (AppUtil.getBooleanPref("guess_msg_read_state", false)) {
      msgRead = true
    }

    // Deleting the key right after reading means the flag affects only one launch.
    AppUtil.removePref("guess_msg_read_state")

    setupFragments()
  }

  private fun setupFragments() {
    menuViews = ArrayList()
    fragments = HashMap()
    fragments[0] = AnswerFragment.newInstance(0)
    fragments[1] = AskFragment.newInstance(1)
    fragments[2] = RecordFragment.newInstance(2)

    //fragments按照顺序来显示
    fragmentCount = fragments.size
    fragmentManager = supportFragmentManager
    val ft = fragmentManager.beginTransaction()
    // After recreation the manager already holds fragments under these tags. Those are reused and
    // the fresh instances are dropped, so no second copy is added to the frame.
    for (id in 0..fragmentCount - 1) {
      val restored = fragmentManager.findFragmentByTag(fragmentTags[id])
      if (restored != null) {
        fragments[id] = restored
      } else {
        ft.add(R.id.frame_layout, fragments[id]!!, fragmentTags[id])
      }
    }
    // 提交修改
    ft.commitAllowingStateLoss()

    for (i in 0..fragmentCount - 1) {
      // Menu ids are found by name, so the layout needs menu_0 to menu_2 in tab order.
      val menuId = resources.getIdentifier("menu_${i}", "id", AppUtil.getAppPackageName())
      val menuView = findViewById(menuId) as TextView
      menuView.setOnClickListener { this@GuessMindActivity.selectTab(i) }
      menuViews.add(menuView)
    }

    // With the preference true, tab 0 (answer) opens; otherwise tab 1 (ask) opens.
    if (msgRead) {
      selectTab(0)
    } else {
      selectTab(1)
    }
  }

  /**
   * 用于管理唯一正在显示的tab
   * 仅一个fragment处于可见状态
   * @param g 要显示的tab下标
   */
  fun selectTab(g: Int) {
    // g indexes menuViews and fragments, so it must be 0 to 2.
    setNavMenuChecked(menuViews[g])
    fragmentManager = supportFragmentManager
    val ft = fragmentManager.beginTransaction()
    //隐藏所有的fragment
    for (fragment in fragments.values) {
      ft.hide(fragment)
    }
    //显示选中的那个fragment
    ft.show(fragments[g]!!)
    // 提交修改
    ft.commitAllowingStateLoss()
    currentIndex = g
    // 我的页面加载时，检查答案是否有更新
    if (g == 2 && AppUtil.getBooleanPref("guess_answer_over_update", false)) {
      val recordFragment = fragmentManager.findFragmentByTag(recordTag) as RecordFragment
      val accomplishFrag = recordFragment.getFragments().get(1) as RecordItemFragment
      accomplishFrag.getRefreshLayout()?.autoRefresh(true)
    }
  }

  /**
   * 使用一对多的关系确定一个view
   * 用于确定当前选择的tab
   */
  fun setNavMenuChecked(v: View) {
    for (view in menuViews) {
      // Views are matched by id, so only the chosen menu item gets the highlight colours.
      if (view.id == v.id) {
        view.setBackgroundColor(Color.parseColor("#f6f6f6"))
        view.setTextColor(resources.getColor(R.color.main_theme_color))
      } else {
        view.setBackgroundColor(resources.getColor(R.color.white))
        view.setTextColor(resources.getColor(R.color.content_color))
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Every fragment receives every result, whichever one started the request.
    for (i in 0..fragments.size - 1) {
      fragments[i]?.onActivityResult(requestCode, resultCode, data)
    }
    super.onActivityResult(requestCode, resultCode, data)
  }
}
