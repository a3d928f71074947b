/*
 * Shows a sign-in card with its sign days and friend list on an MVP base: the activity inflates
 * the layout, wires user_info_layout and the create button to a SignDetailPresenter, and draws
 * what the presenter pushes back through the SignDetailView callbacks. EventBus events are handled
 * on the main thread and forwarded to the presenter. Registration happens in initViews and is
 * undone in onDestroy.
 */
package com.elmetro.ring.activity.sign

import android.os.Bundle
import android.view.View
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.MvpBaseActivity
import com.elmetro.ring.activity.sign.presenter.SignDetailPresenter
import com.elmetro.ring.activity.sign.util.SignDayListEvent
import com.elmetro.ring.activity.sign.util.SignDetailEvent
import com.elmetro.ring.activity.sign.util.SignFriendEvent
import com.elmetro.ring.activity.sign.util.UpDateSignDetailEvent
import com.elmetro.ring.activity.sign.view.SignDetailView
import com.elmetro.ring.activity.sign.view.UserSignBean
import com.elmetro.ring.model.SignCardBean
import com.elmetro.ring.model.SignDay
import com.elmetro.ring.model.SignFriend
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.act_sign_detail.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SignDetailActivity : MvpBaseActivity<SignDetailView, SignDetailPresenter>(), SignDetailView {

    override fun createPresenter(): SignDetailPresenter {
        return createSignDetailPresenter()
    }

    /**
     * The presenter's mode is set to the incoming type before the layout redraws, so presenter and
     * view hold the same mode.
     */
    override fun showSignDays(list: List<SignDay>, type: String) {
        (presenter as SignDetailPresenter).mode = type
        user_info_layout.updateSignDays(list, type)
    }

    override fun showFriendList(currPage: Int, list: List<SignFriend>) {
        user_info_layout.showFriendList(currPage, list)
    }

    override fun showCard(signCard: SignCardBean) {
        // The bottom bar is only shown on the current user's own card
        bottom_layout.visibility = if (signCard.userId == UserUtil.userId) View.VISIBLE else View.GONE
        // The lambda runs when the user picks a mode: it resets the friend list to page 1, then
        // asks the presenter to load that mode.
        user_info_layout.setData(this, signCard)
        { mode ->
            user_info_layout.currPage = 1
            (presenter as SignDetailPresenter).selectMode(mode)
        }
    }

    fun bindCreateButton() {
        // The safe call skips binding when tv_creat is absent from the layout.
        tv_creat?.bindNoDoubleClickListener {
            (presenter as SignDetailPresenter).submitCard()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_sign_detail)
        initViews()
    }

    fun createSignDetailPresenter() = SignDetailPresenter(this)

    fun initViews() {
        initToolbar("DR打卡")
        regEventBus()
        // The layout listener is wired before readIntent, so it is in place when the presenter
        // starts from the intent.
        user_info_layout?.initFirstUIListener(intent, scroll_view, presenter as SignDetailPresenter)
        (presenter as SignDetailPresenter).readIntent(intent)
        bindCreateButton()
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SignFriendEvent) {
        (presenter as SignDetailPresenter?)?.onFriendEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SignDetailEvent) {
        (presenter as SignDetailPresenter?)?.onDetailEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SignDayListEvent) {
        (presenter as SignDetailPresenter?)?.onDayListEvent(event)
    }

    /**
     * A refresh event reloads the detail for the userId the presenter already holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpDateSignDetailEvent) {
        (presenter as SignDetailPresenter?)?.requestSignDetail((presenter!! as SignDetailPresenter).userId)
    }
}
