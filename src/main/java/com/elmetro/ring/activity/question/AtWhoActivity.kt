/*
 * Lets the user search other users by keyword, follow them from the list, or pick one and hand it
 * back to the caller. Text typed into et_search is trimmed and starts a paged search through
 * QuestionApi. loadData returns nothing itself: results arrive later as a QuestionSearchUserEvent
 * on the main thread, and onEvent turns them into the list. That works only while the activity is
 * registered on the event bus, from onCreate until onDestroy.
 */
package com.elmetro.ring.activity.question

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.activity.question.tool.QuestionSearchUserEvent
import com.elmetro.ring.activity.topic.adapter.AtWhoAdapter
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Talent
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.InputTool
import kotlinx.android.synthetic.main.activity_at_who.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * 搜索@的用户
 */
class AtWhoActivity : BaseListActivity<Talent>() {

    private var searching = false
    var searchKey = ""
    /**
     * Set to false while a follow request is pending, so further follow taps are ignored until the
     * success or error callback sets it back.
     */
    private var canFollow = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_at_who)
        closeInputWhenFinish = false
        // autoRefresh stays false while initList runs and is set to true only afterwards.
        autoRefresh = false
        initList()
        regEventBus()
        autoRefresh = true
    }

    fun setSearching(searching: Boolean) {
        this.searching = searching
    }

    fun isSearching(): Boolean {
        return this.searching
    }

    override fun initAdapter() {
        adapter = AtWhoAdapter(this, dataList!!)
        val talentAdapter = talentAdapter
        talentAdapter.listener = object : AtWhoAdapter.OnAdapterListener {

            // Returns the chosen user as userId and name extras with RESULT_OK, then leaves.
            override fun onItemClick(talent: Talent) {
                val intent = Intent()
                intent
                        .putExtra("userId", talent.userId)
                        .putExtra("name", talent.nickname)
                setResult(Activity.RESULT_OK, intent)
                back()
            }

            override fun onFollowClick(talent: Talent, position: Int) {
                followUser(talent, position)
            }
        }

        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // Trims every character at or below a space from both ends. For "  ab " the start
            // moves to 2 and the end stops at 3, giving "ab". Empty or all-blank text gives "".
            override fun afterTextChanged(editable: Editable) {
                val editText = editable.toString()
                val length = editText.length
                var startIndex = 0
                var endIndex = length - 1
                var noStart = true
                while (startIndex <= endIndex) {
                    val c = if (noStart) {
                        editText[startIndex]
                    } else {
                        editText[endIndex]
                    }
                    if (c <= ' ') {
                        if (noStart) {
                            startIndex++
                        } else {
                            endIndex--
                        }
                    } else {
                        if (noStart) {
                            noStart = false
                        } else {
                            break
                        }
                    }
                }
                val editStr = editText.subSequence(startIndex, endIndex + 1).toString()
                // A non-empty key restarts the search from page 1.
                if (editStr.isNotEmpty()) {
                    setSearching(true)
                    pageNumber = 1
                    searchKey = editStr
                    loadData()
                } else {
                    // Clearing the box after a search empties the list and sets the count to zero.
                    // The loadData call here sends nothing, because searchKey is already empty.
                    if (isSearching()) {
                        pageNumber = 1
                        searchKey = ""
                        setSearching(false)
                        loadData()
                        dataList = mutableListOf()
                        totalCount = 0
                        onDataLoaded()
                    }
                    setSearching(false)
                }
            }
        })

        recyclerView!!.setOnTouchListener { _, _ ->
            InputTool.hideSoftInput(context, currentFocus?.windowToken)
            // Returning false leaves the touch unconsumed, so the list still scrolls after the
            // keyboard is hidden.
            false
        }
        btn_search_back!!.onClick { back() }
        showDivider = true
    }

    /**
     * Valid only after initAdapter has assigned an AtWhoAdapter.
     */
    val talentAdapter get() = adapter as AtWhoAdapter

    override fun loadData() {
        // An empty key sends no request.
        if (searchKey.isNotEmpty()) {
            QuestionApi.searchUser(pageNumber, 10, searchKey)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: QuestionSearchUserEvent) {
        // A non-null list replaces the data, with the total taken from event.type and the
        // highlight keyword from event.extra, which must then be non-null. A null list reports a
        // failed load. On page 1 the list scrolls back to the top.
        if (event.talent != null) {
            dataList = event.talent.toMutableList()
            totalCount = event.type
            talentAdapter.keyword = event.extra!!
            onDataLoaded()
            if (pageNumber == 1) {
                recyclerView!!.smoothScrollToPosition(0)
            }
        } else {
            onLoadFailed2()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

    /**
     * 关注用户
     */
    fun followUser(talent: Talent, position: Int) {
        if (canFollow) {
            canFollow = false
            QuestionApi.followUser(1, talent.userId, object : CallbackListener {
                override fun onSuccess(o: Any?, infoId: String?) {
                    canFollow = true
                    // Marks the row at the position captured when it was tapped as followed, and
                    // redraws only that row.
                    adapter!!.list[position].isFollow = "1"
                    adapter!!.notifyItemChanged(position)
                    AppUtil.showToastObject("已关注")
                }

                override fun onError(errorMsg: String?, code: Int) {
                    canFollow = true
                    AppUtil.showToastOnMainThread(errorMsg)
                }
            })
        }
    }
}
