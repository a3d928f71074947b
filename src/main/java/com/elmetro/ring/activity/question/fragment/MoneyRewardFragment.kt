/*
 * Shows the reward amounts from a MoneyItem in a four-column grid, along with the user's balance,
 * and passes the chosen reward's num to a hosting QuestionAskActivity. newInstance packs the id
 * and item into the arguments, and onCreate unpacks them. onActivityCreated then builds the views,
 * so an "item" argument must be present before that point or the moneyItem!! in setupViews throws.
 */
package com.elmetro.ring.activity.question.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.question.QuestionAskActivity
import com.elmetro.ring.activity.topic.adapter.MoneyRewardAdapter
import com.elmetro.ring.model.MoneyItem
import com.elmetro.ring.model.Topic
import kotlinx.android.synthetic.main.fragment_money_reward.*

class MoneyRewardFragment: Fragment() {

    var rewardId: String = ""
    var moneyItem: MoneyItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            rewardId = it.getString("id")
            moneyItem = it.getParcelable<MoneyItem>("item")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_money_reward, null)
    }

    // setupViews runs here because the synthetic recycler_view and tv_money_all_num lookups need
    // the view made in onCreateView.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
    }

    var adapter: MoneyRewardAdapter? = null

    fun setupViews() {
        val context: Context = activity!!
        // Copying into a local val lets the bare moneyItem!! statement smart-cast it to non-null
        // for the rest of the method.
        val moneyItem = moneyItem
        moneyItem!!
        adapter = MoneyRewardAdapter(context, moneyItem.rewardList)
        with(adapter!!) {
            setListener(object : MoneyRewardAdapter.OnSelectListener {
                override fun onRewardSelected(topic: Topic) {
                    val activity = activity
                    // Only a QuestionAskActivity host receives the reward; any other host ignores
                    // the selection.
                    if (activity is QuestionAskActivity) {
                        activity.rewardNum = topic.num
                    }
                }
            })
            setBalance(moneyItem.moneyNum.toInt())
            onAttachedToRecyclerView(recycler_view!!)
            val layoutManager = GridLayoutManager(context, 4)
            recycler_view!!.isFocusable = false
            recycler_view!!.layoutManager = layoutManager
            // The whole reward list is passed in up front, so the footer and load-more are
            // switched off.
            showFooter = false
            loadMoreEnabled = false
            recycler_view!!.adapter = this
        }

        // The label prefix is 7 characters long, so the span from 7 to m.length colours only the
        // appended balance; for example, a balance of 120 gives length 10 and colours characters 7
        // to 10.
        var m = "你可用的爱情币"
        m += moneyItem.moneyNum
        val ss = SpannableString(m)

        ss.setSpan(ForegroundColorSpan(activity!!.resources.getColor(R.color.button_bg_color)), 7, m.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        tv_money_all_num.text = ss
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(id: String, moneyItem: MoneyItem) : MoneyRewardFragment {
            val fragment = MoneyRewardFragment()
            val args = Bundle().also {
                it.putString("id", id)
                it.putParcelable("item", moneyItem)
            }

            fragment.arguments = args
            return fragment
        }
    }
}
