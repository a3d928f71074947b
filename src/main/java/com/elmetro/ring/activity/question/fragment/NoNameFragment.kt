/*
 * Shows the current balance and an anonymity toggle, and writes the toggle's state into the host
 * activity: anonymous on a QuestionAskActivity or userType on an AnswerQuestionActivity.
 * newInstance packs item, flag and withName into the arguments, and onCreate unpacks them.
 * setupViews runs from onActivityCreated once the synthetic views exist. A checked toggle maps to
 * "0" and an unchecked one to "1", the same codes as the anonymous field.
 */
package com.elmetro.ring.activity.question.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.elmetro.ring.R
import com.elmetro.ring.activity.question.AnswerQuestionActivity
import com.elmetro.ring.activity.question.QuestionAskActivity
import com.elmetro.ring.model.MoneyItem
import kotlinx.android.synthetic.main.view_question_noname.*

class NoNameFragment : Fragment() {
    var flag = 0
    var moneyItem: MoneyItem? = null
    var anonymous: String = "1" // 0: 匿名  1：实名


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            moneyItem = it.getParcelable<MoneyItem>("item")
            flag = it.getInt("flag")
            anonymous = it.getString("withName")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_question_noname, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
    }

    fun setupViews() {
        // The prefix is 5 characters long, so the span starting at 5 colours just the appended
        // balance; for example, a balance of 30 colours characters 5 to 7.
        var m = "当前爱情币"
        m += moneyItem!!.moneyNum
        val ss = SpannableString(m)

        ss.setSpan(ForegroundColorSpan(activity!!.resources.getColor(R.color.button_bg_color)), 5, m.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        tv_love_num.text = ss

        // The initial state is set before the listener is attached, so it is not pushed back into
        // the activity; any withName other than "0" or "1" keeps the layout's default.
        if (anonymous == "1") {
            tb_noname.isChecked = false
        } else if (anonymous == "0") {
            tb_noname.isChecked = true
        }
        tb_noname.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Hosts other than these two activities ignore the toggle.
                val activity = activity
                if (activity is QuestionAskActivity) {
                    if (isChecked)
                        activity.anonymous = "0"
                    else
                        activity.anonymous = "1"
                } else if (activity is AnswerQuestionActivity) {
                    if (isChecked)
                        activity.userType = "0"
                    else
                        activity.userType = "1"
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * withName uses the anonymous codes: "0" starts the toggle checked and "1" unchecked.
         */
        fun newInstance(flag: Int, moneyItem: MoneyItem, withName: String): NoNameFragment {
            val fragment = NoNameFragment()
            val args = Bundle()
            args.putParcelable("item", moneyItem)
            args.putInt("flag", flag)
            args.putString("withName", withName)
            fragment.arguments = args
            return fragment
        }
    }
}
