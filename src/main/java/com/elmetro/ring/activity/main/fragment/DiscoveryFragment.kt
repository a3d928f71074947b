/*
 * Builds the community discovery screen, made of a menu row, an advert banner, a horizontal
 * recommendation strip, a hot-talent strip, a sign-in button and a tabbed pager of list fragments.
 * Pull-to-refresh calls loadData, which issues CommunityApi requests. The data the fragment shows
 * comes in through its EventBus handlers, which store lists in fields and rebuild the banner or
 * adapters. The fragment is registered on EventBus from onCreate to onDestroy. signedToday is
 * shared by the sign button, the sign events and refreshSignState.
 */
package com.elmetro.ring.activity.main.fragment

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import com.garmerix.icondottextview.IconDotTextView
import com.cpoopc.scrollablelayoutlib.ScrollableHelper
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.ActiveListActivity
import com.elmetro.ring.activity.community.CommunitySearchActivity
import com.elmetro.ring.activity.community.CommunityStoryActivity
import com.elmetro.ring.activity.community.PostListActivity
import com.elmetro.ring.activity.community.event.CheckDailySignEvent
import com.elmetro.ring.activity.community.event.CommunityAdvertEvent
import com.elmetro.ring.activity.community.event.CommunityHotTalentEvent
import com.elmetro.ring.activity.community.event.CommunityTopAdvertEvent
import com.elmetro.ring.activity.community.event.DailySignEvent
import com.elmetro.ring.activity.lovemgr.LoveMgrIndexActivity
import com.elmetro.ring.activity.lovemgr.LoveStewardActivity
import com.elmetro.ring.activity.main.adapter.CommunityTopicAdvertAdapter
import com.elmetro.ring.activity.main.adapter.DisFragPagerAdapter
import com.elmetro.ring.activity.main.adapter.HotTalentAdapter
import com.elmetro.ring.activity.main.base.openClassFromFragment
import com.elmetro.ring.activity.main.base.openWebFromFragment
import com.elmetro.ring.activity.main.base.startIntentFromFragment
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.main.event.ProhibitionEvent
import com.elmetro.ring.activity.main.view.BannerImageLoader
import com.elmetro.ring.activity.question.QuestionListActivity
import com.elmetro.ring.activity.topic.HotTopicActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Advert
import com.elmetro.ring.model.Follow
import com.elmetro.ring.model.Talent
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.PlatformUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.appendStyledText
import com.elmetro.ring.view.design
import com.youth.banner.Transformer
import com.youth.banner.listener.OnBannerListener

import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import kotlinx.android.synthetic.main.main_discovery_fragment2.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast

/**
 * 社区(发现）
 */
class DiscoveryFragment : Fragment() {
    // Banner
    private var bannerList: List<Advert> = ArrayList()

    /**
     * Adverts of type 2, shown in recycler_view. Each type 2 event replaces the whole list, even
     * when that list is empty.
     */
    private var recommendList: List<Advert> = ArrayList()

    /**
     * Recreated by updateRecommendList on every type 2 event, never updated in place.
     */
    private var topicAdvertAdapter: CommunityTopicAdvertAdapter? = null

    private var hotTalentAdapter: HotTalentAdapter? = null

    /**
     * Hot talents from the latest non-null CommunityHotTalentEvent. They are copied into a mutable
     * list when the adapter is built.
     */
    private var talentList: List<Talent> = ArrayList()

    /**
     * Set to true by a CheckDailySignEvent whose message starts with "1" or by a successful
     * DailySignEvent. It is reset to false only by refreshSignState when logged out, and it
     * decides whether the sign button signs or just shows a toast.
     */
    private var signedToday = false

    private var spacing = 0

    /**
     * Filled in initUI from AppUtil.getThumbnailHeight and used as the banner's fixed height.
     */
    private var bannerHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration lasts the whole fragment lifetime, so events can arrive while the view is
        // gone; the advert handler checks view before it touches banner or recycler_view.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.main_discovery_fragment2,
            null)
    }

    private fun initPullToRefresh() {
        ptr_frame_layout.setPtrHandler(object : PtrHandler {
            // A pull only starts when scrollable_layout reports it can be pulled, so the inner
            // scrolling lists and the refresh gesture do not compete.
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View,
                                           header: View): Boolean {
                return scrollable_layout.isCanPullToRefresh()
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // The refresh indicator is not stopped here; it stops in the CommunityAdvertEvent
                // handler through refreshComplete.
                loadData()
            }
        })

        //first time fresh
        ptr_frame_layout.postDelayed({
            // This triggers onRefreshBegin and so the first loadData. It runs 100 ms after setup,
            // so views and layout managers are in place before any data event arrives.
            ptr_frame_layout.autoRefresh(true)
        }, 100)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // On API 23 and above the content is pushed below the status bar by padding base_layout by
        // its height.
        if (PlatformUtil.isAtLeastMarshmallow()) {
            base_layout.setPadding(0, AppUtil.getStatusBarHeight(), 0, 0)
        }

        initUI()
    }

    fun initUI() {
        bannerHeight = AppUtil.getThumbnailHeight(activity!!)
        // Replaces the banner's layout params, so its width matches the parent and its height is
        // the computed thumbnail height.
        banner.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            bannerHeight)

        tv_sign.bindNoDoubleClickListener {
            // Signing needs a login. If the user already signed today, only a toast shows;
            // otherwise dailySign is requested and the result is handled in the DailySignEvent
            // handler.
            if (UserUtil.checkLogin(activity!!)) {
                if (signedToday) {
                    activity?.toast("您已签到")
                } else {
                    requestCommunityData()
                }
            }
        }

        tv_message.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(activity!!)) {
                openWebFromFragment(activity!!, "消息", "http://community.example/wap/active/myAllNews");
            }
        }

        // Reacts only to the IME search action. The input is trimmed, so a query of blanks such as
        // "   " counts as empty and shows a toast. Returning false for every action leaves default
        // editor handling in place.
        et_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keywords = et_search.text.toString()
                val key = keywords.trim()
                if (key.isEmpty()) {
                    activity?.toast("请输入关键字查询")
                } else {
                    var intent = Intent(activity!!, CommunitySearchActivity::class.java)
                    intent.putExtra("keyword", key);
                    startIntentFromFragment(activity!!, intent);
                }

            }
            false;
        }

        // initPullToRefresh runs last because its delayed auto-refresh starts the data load, which
        // needs the menu, recyclers and layout managers already set up.
        initMenu()
        initRecommendRecycler()
        initTalentRecycler()
        initTalentTips()
        initPullToRefresh()
    }

    fun initTalentTips() {
        // Builds a two-line label: a styled title, then a second line at 13 sp in the secondary
        // content color.
        optv_talent_tips.design().appendStyledText("爱情管家")
        optv_talent_tips.appendSizedColoredText("\n情感小烦恼，爱情管家来支招",
            AppUtil.spToPx(13f),
            R.color.content_second_color)
    }

    fun loadData() {
        try {
            // The daily sign state is only checked for a logged-in user. The advert types 1, 2 and
            // 3 requested below match the cases in the CommunityAdvertEvent handler. Any exception
            // is logged and the rest of the loading is skipped.
            if (UserUtil.isLoggedIn()) {
                CommunityApi.checkDailySign()
            }

            // Get banner
            CommunityApi.getAdvertList(1)

            // Get advert
            CommunityApi.getAdvertList(2)

            // Get post float banner
            CommunityApi.getAdvertList(3)

            //Get hot talent
            CommunityApi.getHotTalentList()

            // The tabs and pages are rebuilt on every refresh.
            setupTabs()
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }

    }

    private fun requestCommunityData() {
        try {
            // The outcome is handled in onEvent(DailySignEvent); an exception thrown here is only
            // logged.
            CommunityApi.dailySign()
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }

    }

    private fun initMenu() {
        // The index j serves as the advert id, the drawable suffix and the click position, so this
        // array and onMenuClicked must keep the same order. Example: j = 2 gives "热门话题", drawable
        // "ic_comm_menu3" and HotTopicActivity.
        val menuName = arrayOf("情感问答", "最新文章", "热门话题", "Acme故事", "活动")
        val size = menuName.size
        for (j in 0 until size) {
            val advert = Advert()
            advert.id = j.toString()
            advert.title = menuName[j]
            // Looks up the drawable by name at run time; Resources.getIdentifier returns 0 when no
            // such resource exists.
            advert.resId = resources.getIdentifier(
                "ic_comm_menu" + (j + 1),
                "drawable",
                AppUtil.getAppPackageName())

            val item = IconDotTextView(context)
            item.tag = "comm_menu_item$j"
            item.setIcon(advert.resId)
            item.setIconSize(AppUtil.dpToPx(30f), AppUtil.dpToPx(30f))
            item.setText(advert.title)
            item.setSpacing(AppUtil.dpToPx(5f))
            item.setTextColor(R.color.content_second_color)
            item.setTextSize(12f)
            item.bindNoDoubleClickListener {
                onMenuClicked(j)
            }

            val param = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            // Weight 1 on every item makes the five items share menu_layout's free space equally.
            param.weight = 1f
            item.layoutParams = param
            menu_layout.addView(item)
        }
    }

    private fun onMenuClicked(position: Int) {
        // Positions outside 0..4 do nothing.
        when (position) {
            0 -> openClassFromFragment(activity!!, QuestionListActivity::class.java)
            1 -> openClassFromFragment(activity!!, PostListActivity::class.java)
            2 -> openClassFromFragment(activity!!, HotTopicActivity::class.java)
            3 -> openClassFromFragment(activity!!, CommunityStoryActivity::class.java)
            4 -> openClassFromFragment(activity!!, ActiveListActivity::class.java)
        }
    }

    private fun initBanner() {
        // Leaves the banner untouched when there are no adverts.
        if (bannerList.isEmpty()) return

        val images = ArrayList<String>()
        // Image URLs are added in bannerList order, so a click position indexes the same advert in
        // OnBannerClick.
        for (i in 0 until bannerList.size) {

            images.add(bannerList[i].pic)
        }
        banner.setBannerStyle(1)
        banner.setImageLoader(BannerImageLoader())
        banner.setImages(images)
        banner.setBannerAnimation(Transformer.Default)
        banner.isAutoPlay(true)
        // Automatic paging every 3000 ms.
        banner.setDelayTime(3000)
        banner.setIndicatorGravity(6)
        banner.setOnBannerListener(object : OnBannerListener {
            override fun OnBannerClick(position: Int) {
                // Reads the field at click time, so it uses the list from the latest non-empty type 1
                // event.
                val advert = bannerList[position]
                // Adverts with an empty or null URL ignore clicks.
                if (!TextUtils.isEmpty(advert.url)) {
                    openWebFromFragment(
                        activity!!,
                        advert.title,
                        advert.url)
                }
            }
        })
        banner.start()
    }

    private fun initRecommendRecycler() {
        val linearLayoutManager = LinearLayoutManager(
            context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recycler_view.layoutManager = linearLayoutManager
    }

    private fun updateRecommendList() {
        // Clicking an item opens its URL in the web page, using the item title as the page title.
        topicAdvertAdapter = CommunityTopicAdvertAdapter(
            context!!,
            recommendList,
            { item, position ->
                openWebFromFragment(activity!!, item.title, item.url)

            })

        recycler_view.adapter = topicAdvertAdapter
    }

    private fun initTalentRecycler() {
        val linearLayoutManager = LinearLayoutManager(
            context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        talent_recycler_view.layoutManager = linearLayoutManager
    }

    private fun updateTalentList() {
        // The adapter gets its own mutable copy, so later changes to talentList do not reach it
        // until it is rebuilt.
        hotTalentAdapter = HotTalentAdapter(context!!, talentList.toMutableList())
        hotTalentAdapter!!.listener = object : HotTalentAdapter.HotTalentAdapterListener {
            // "More" opens LoveStewardActivity. An item click opens LoveMgrIndexActivity with a
            // User built from the talent's id, nickname and avatar.
            override fun onMoreClick() {
                startIntentFromFragment(
                    activity!!,
                    Intent(activity!!, LoveStewardActivity::class.java));
            }

            override fun onItemClick(model: Talent, position: Int) {
                val intent = Intent(activity!!, LoveMgrIndexActivity::class.java).putExtra(
                    "user",
                    User(model.userId, model.nickname, model.avatar))

                startIntentFromFragment(activity!!, intent);
            }
        }

        talent_recycler_view.adapter = hotTalentAdapter
    }

    private fun setupTabs() {
        // setupTabs runs again on every refresh, login and logout. Clearing the listeners and tabs
        // first stops them from piling up.
        tab_layout.clearOnTabSelectedListeners()
        tab_layout.removeAllTabs()

        val fragmentList = ArrayList<ScrollAbleFragment>()
        val titleList = ArrayList<String>()
        // Each title's index i is also the argument passed to DiscoveryListFragment.newInstance,
        // so titles and pages stay paired by position.
        val strArr = arrayOf("推荐", "情感问答", "最新文章", "热门话题", "Acme活动")
        for (i in strArr.indices) {

            tab_layout.addTab(tab_layout.newTab().setText(strArr[i]))

            val fragment = DiscoveryListFragment.newInstance(i)
            fragmentList.add(fragment)
            titleList.add(strArr[i])
        }

        val adapter = DisFragPagerAdapter(childFragmentManager, fragmentList, titleList)
        view_pager.adapter = adapter
        // Keeps two pages on each side of the current one alive.
        view_pager.offscreenPageLimit = 2
        tab_layout.tabMode = TabLayout.MODE_SCROLLABLE
        tab_layout.setTabTextColors(resources.getColor(R.color.content_color), resources.getColor(R.color.main_theme_color))

        // The cast requires every page to implement ScrollableContainer, or a ClassCastException
        // follows. The first page is made current so scrollable_layout follows its scrolling from
        // the start.
        scrollable_layout.helper.setCurrentScrollableContainer(fragmentList[0] as ScrollableHelper.ScrollableContainer);
        tab_layout.setupWithViewPager(view_pager)
        view_pager.currentItem = 0
        tab_layout.getTabAt(0)!!.select()
        // The listener is added after tab 0 is selected, so that first selection does not call it;
        // the first container was already set above.
        tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    val pos = it.position

                    // Points scrollable_layout at the list on the selected page, so scrolling and
                    // pull-to-refresh follow the visible list.
                    scrollable_layout.helper.setCurrentScrollableContainer(fragmentList[pos] as ScrollableHelper.ScrollableContainer)
                }
            }
        });
    }

    /**
     * Wraps userId in a Follow and passes the two indices on unchanged to UserUtil.requestFollow.
     * Exceptions are logged, not thrown.
     */
    fun followUser(position: Int, userId: String, idx: Int) {
        try {
            val follow = Follow()
            follow.userId = userId
            UserUtil.requestFollow(position, follow, idx)
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityTopAdvertEvent) {
        if (event.adverts == null) {

        } else {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityAdvertEvent) {
        if (event.adverts != null) {
            // Type 1 replaces the banner only when the list is non-empty, so an empty response
            // keeps the old banner. Type 2 replaces the list even when it is empty. Type 3 saves
            // the first advert's pic, title and url through AppUtil.saveString.
            when (event.type) {
                1 -> if (event.adverts!!.isNotEmpty()) {
                    bannerList = event.adverts
                    if (view != null) initBanner()
                }

                2 -> {
                    recommendList = event.adverts
                    if (view != null) updateRecommendList()
                }

                3 -> {
                    if (event.adverts.size > 0) {
                        AppUtil.saveString("main_float_post_page_advert",
                            event.adverts[0].pic)
                        AppUtil.saveString("main_float_post_page_advert_title",
                            event.adverts[0].title)
                        AppUtil.saveString("main_float_post_page_advert_url",
                            event.adverts[0].url)
                    }
                }
            }
        }

        // Runs for every advert event, including ones with null adverts, so the first of the three
        // advert responses ends the refresh indicator. The safe call covers a view that is already
        // gone.
        ptr_frame_layout?.refreshComplete()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityHotTalentEvent) {
        // A null list keeps the current talents.
        if (event.talents != null) {
            talentList = event.talents
            updateTalentList()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CheckDailySignEvent) {
        // A message starting with "1" means signed: "1…" gives true and "0" gives false. A null or
        // empty message leaves the state alone, and the label here only ever changes to signed.
        if (!TextUtils.isEmpty(event.message)) {
            signedToday = event.message?.startsWith("1") == true
            if (signedToday) {
                tv_sign.text = "已签到"
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DailySignEvent) {
        // Only a signDays equal to RetrofitApi.SUCCESS_CODE marks today as signed and shows the
        // message; any other value changes nothing.
        if (event.signDays == RetrofitApi.SUCCESS_CODE) {
            signedToday = true
            tv_sign.text = "已签到"
            Logger.logMessage("DailySignEvent: " + event.message)
            AppUtil.showToastObject(event.message)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProhibitionEvent) {
        // Adds the prohibition overlay to base_layout; the LogoutEvent handler removes it.
        DringUtil.addProhibitionLayout(context!!, base_layout)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        refreshSignState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutEvent) {
        DringUtil.removeProhibitionLayout(base_layout)
        refreshSignState()
    }

    /**
     * Used after login and logout. A logged-in user's sign state is queried again; otherwise the
     * label is reset to "签到" at once. In both cases the talents are fetched again and the tabs
     * rebuilt, but unlike loadData no adverts are requested.
     */
    private fun refreshSignState() {
        try {
            if (UserUtil.isLoggedIn()) {
                CommunityApi.checkDailySign()
            } else {
                signedToday = false
                tv_sign.text = "签到"
            }

            //Get hot talent
            CommunityApi.getHotTalentList()

            setupTabs()
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }

    }

    override fun onStart() {
        super.onStart()
        //开始轮播
        banner.startAutoPlay()
    }

    override fun onStop() {
        super.onStop()
        //结束轮播
        banner.stopAutoPlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate, so the handlers stop receiving events once the
        // fragment is destroyed.
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Returns a fragment with an empty argument bundle.
         */
        fun newInstance(): DiscoveryFragment {
            val fragment = DiscoveryFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
