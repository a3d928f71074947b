/*
 * Drives a screen for writing a new question (mode 0) or editing an existing one (mode 1), with a
 * title, a rich text-and-image body, topics, and a bottom panel that switches between an anonymity
 * fragment and a money-reward fragment. Intent extras fill the fields, and in mode 0 each title
 * edit starts a search whose results come back through an EventBus subscriber into a recycler
 * list. Submitting checks the input, then on a background thread compresses and uploads local
 * images, swaps their paths for the returned URLs, and posts the question. Every outcome is routed
 * through MyHandler onto the main thread, which clears the uploading flag, closes the loading
 * dialog and either shows an error or opens the question detail. The bus is registered in
 * setupViews and unregistered in onDestroy.
 */
package com.elmetro.ring.activity.question

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.question.adapter.SearchAIAdapter
import com.elmetro.ring.activity.question.fragment.MoneyRewardFragment
import com.elmetro.ring.activity.question.fragment.NoNameFragment
import com.elmetro.ring.activity.question.tool.MyMoneyEvent
import com.elmetro.ring.activity.question.tool.QuestionAISearchEvent
import com.elmetro.ring.activity.topic.view.RichEditLayout
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.MoneyItem
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.Question
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.GuideView
import com.elmetro.ring.view.listener.OnRcvScrollListener

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_question_ask.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColorResource

/**
 * Forwards its own touches and the scroll view's touches to a GestureDetector, so that scrolling
 * can hide the keyboard and the search list.
 */
class QuestionAskActivity : BaseActivity(), View.OnTouchListener {
    /**
     * Holds whichever reward fragment instance was last added or found by tag, so
     * showNoNameFragment can hide it.
     */
    var moneyRewardFragment: MoneyRewardFragment? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * With moneySelected, records which fragment the bottom panel shows; in the handlers below,
     * the panel is visible exactly when one of the two is true.
     */
    var noNameSelected = false
    var moneySelected = false
    /**
     * These two request codes are what onActivityResult uses to tell photo-picker results from
     * topic-picker results.
     */
    val photoRequestCode = 500
    val topicRequestCode = 100
    /**
     * Paths picked through the album; the copy sent to the picker lets it mark them, and
     * onImageRemoved drops a path when its image leaves the editor.
     */
    private var selectedPhotos = ArrayList<String>()
    private val maxImageNum = 9
    val maxTitleLength = 36
    /**
     * Sent as-is to submitQustionPost together with rewardNum; in edit mode fillEditContent
     * replaces both with the stored post's values.
     */
    var anonymous = "1"
    var rewardNum = "0"
    var topics = ArrayList<Topic>()
    /**
     * Search page number; it is reset to 1 for every new title keyword, and refreshSearchList
     * clears the adapter only while it is 1.
     */
    private var page = 1
    private val pageSize = 4
    private var pageCount = 0
    /**
     * Number of results requested per search call; this is the value passed to
     * searchQuestionByTitle.
     */
    private val listSize = 4
    var questions: MutableList<Question>? = null
    var searchAdapter: SearchAIAdapter? = null
    /**
     * 0 means asking and 1 means editing; it picks the toolbar text, whether the old content is
     * loaded or the title search is set up, and which event is posted after success.
     */
    var mode = 0
    var mgrId: String = ""//默认为""
    var searchKeyword = ""
    /**
     * True while the trimmed title is non-empty; search events that arrive while it is false are
     * ignored, so late results cannot reopen the list after the title was cleared.
     */
    var aiSearchEnabled = false
    var postInfo: PostInfoBean = PostInfoBean()
    /**
     * Cleared while the keyboard is being hidden by a scroll, and set back after 1000 ms, so
     * hideKeyboard runs at most once per second.
     */
    var allowScrollHide = true
    var moneyItem = MoneyItem()
    /**
     * Shared key: it is passed to getMoneyItem, and onEvent(MyMoneyEvent) only accepts events
     * whose action equals it.
     */
    val moneyListKey = "question_money_reward_item_list"

    /**
     * gestureDetector is created in setupListeners, so this handler and onTouchEvent depend on
     * setupViews having already run.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_ask)

        // Extras are read after setContentView because readIntentExtras writes straight into
        // tv_topic2, and before setupViews because mode decides what setupViews builds.
        readIntentExtras()
        setupViews()
    }

    /**
     * Applies only the extras that are present, so missing ones keep the field defaults (mode 0,
     * empty PostInfoBean, no topics, empty mgrId).
     */
    fun readIntentExtras() {
        if (intent != null) {
            if (intent.hasExtra("flag")) {//0 提问  1编辑问题
                mode = intent.getIntExtra("flag", 0)
            }
            if (intent.hasExtra("postInfo")) {
                postInfo = intent.getParcelableExtra("postInfo")
            }
            if (intent.hasExtra("topicList")) {
                topics = intent.getParcelableArrayListExtra("topicList")

                // Joins the topic titles with ';' and cuts the trailing one by dropping the last
                // character, e.g. titles "A" and "B" give "A;B;" and then "A;B"; this expects at
                // least one topic.
                val strBuilder = StringBuilder()
                for (item in topics.indices) {
                    strBuilder.append(topics[item].topicTitle).append(";")
                }
                tv_topic2.text = strBuilder.substring(0, strBuilder.length - 1)
                tv_topic2.textColorResource = R.color.content_color
            }
            if (intent.hasExtra("mgrId")) {
                mgrId = intent.getStringExtra("mgrId")
            }
        }
    }

    /**
     * Order matters here: the listeners and the bus must be in place before the money items are
     * requested and before the edit content or search watcher start producing events.
     */
    fun setupViews() {
        if (mode == 0) {
            initToolbar(title = "提问")
            showRight(msg = "发布")
        } else if (mode == 1) {
            initToolbar(title = "编辑问题")
            showRight(msg = "提交修改")
        }

        setupListeners()
        var color = resources.getColor(R.color.btn_gray_pressed_status)
        tv_right?.setTextColor(color)
        // Registers this activity's @Subscribe methods for MyMoneyEvent and QuestionAISearchEvent;
        // onDestroy undoes it.
        regEventBus()
        loadMoneyRewardItems();
        if (mode == 1) {
            fillEditContent()
        } else if (mode == 0) {
            initSearchAdapter()
            // Second watcher on the title, present only in ask mode, which turns each edit into a
            // similar-question search.
            et_title.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                }

                override fun afterTextChanged(editable: Editable) {
                    // Two-pointer trim: startIndex moves past leading characters <= ' ', then
                    // endIndex moves back past trailing ones. For "  ab " the start stops at 2 and
                    // the end at 3, giving "ab"; an all-blank title leaves startIndex past
                    // endIndex and yields "".
                    var startIndex = 0
                    var endIndex = editable.toString().length - 1
                    val value = editable.toString()
                    var scanning = true
                    while (startIndex <= endIndex) {
                        val index = if (scanning) startIndex else endIndex
                        val ending = value[index] <= ' '
                        if (scanning) {
                            if (!ending) {
                                scanning = false
                            } else {
                                startIndex++
                            }
                        } else {
                            if (!ending) {
                                break
                            }
                            endIndex--
                        }
                    }
                    val titleTrim = value.subSequence(startIndex, endIndex + 1).toString()

                    // A non-empty title restarts the search from page 1; going empty hides the
                    // list only if a search had been active.
                    if (titleTrim.isNotEmpty()) {
                        aiSearchEnabled = true
                        page = 1
                        searchKeyword = titleTrim;
                        searchQuestions();
                    } else {
                        if (aiSearchEnabled) {
                            page = 1
                            searchKeyword = ""
                            recycler_view.visibility = View.GONE
                        }
                        aiSearchEnabled = false
                    }
                }
            })
        }

        // Runs in both modes, after the toolbar and listeners exist.
        showFirstTips();
    }

    /**
     * The key includes the app version name, so the reward tip appears once per installed version;
     * the flag is saved only after the tip is shown.
     */
    fun showFirstTips() {
        val firstTipsKey = "quest_first_tips" + AppUtil.versionName;
        val firstTipsEd = AppUtil.getPersistBoolean(firstTipsKey, false)
        if (!firstTipsEd) {
            // Posted on a view with a 50 ms delay so that the guide is built after onCreate has
            // returned.
            tv_right?.postDelayed({
                showMoneyTips();
                AppUtil.savePersistBoolean(firstTipsKey, true);
            }, 50)
        }
    }

    /**
     * Rebuilds the rich editor from stored HTML as an ordered list of Info entries, where "0" is
     * text and "1" is an image src. For example, "hi<img src=a>bye" gives text "hi", image "a",
     * text "bye". "&nbsp;" is stripped first.
     */
    fun fillEditContent() {
        et_title.setText(postInfo.title)
        rewardNum = postInfo.rewNum
        anonymous = postInfo.isUser
        var rawContent = postInfo.content.replace("&nbsp;", "")
        // Collects the image tags in the HTML in order of appearance; each one is then cut from
        // the front of rawContent, so the text before it becomes its own entry.
        val imageList = DringUtil.collectImageUrls(rawContent)
        val infoList = ArrayList<Info>()
        for (index in 0 until imageList.size) {
            val item = imageList[index]
            // Searches only the part of the content that remains, because every earlier tag and
            // text has already been removed; a tag that is not found (-1) is skipped.
            val findIndex = rawContent.indexOf(item)
            if (findIndex == 0) {
                //to url
                val imgTag = rawContent.substring(0, imageList[index].length)
                val imgUrl = AppUtil.extractFirstSrc(imgTag)
                infoList.add(Info("1", imgUrl))
                rawContent = rawContent.replaceFirst(imageList[index], "")
            } else if (findIndex > 0) {
                //text
                val text = rawContent.substring(0, findIndex)
                if (!TextUtils.isEmpty(text)) {
                    infoList.add(Info("0", text))
                }
                // After the leading text is removed, the tag sits at position 0, so taking its
                // length from the start isolates it for src extraction and removal.
                rawContent = rawContent.replaceFirst(text, "")
                //to url
                val imgTag = rawContent.substring(0, imageList[index].length)
                val imgUrl = AppUtil.extractFirstSrc(imgTag)
                infoList.add(Info("1", imgUrl))
                rawContent = rawContent.replaceFirst(imgTag, "")
            }
        }

        // Whatever is left after the last image is trailing text.
        if (!TextUtils.isEmpty(rawContent)) {
            //text
            infoList.add(Info("0", rawContent))
        }
        richedit_layout.loadInfos(infoList)
    }

    /**
     * Wires every control of the screen; it also creates gestureDetector, which onTouch and
     * onTouchEvent need.
     */
    fun setupListeners() {
        gestureDetector = GestureDetector(this, MyOnGestureListener())
        scroll_view!!.setOnTouchListener(this)

        // Three cases: if the panel is open on the reward tab, it switches to anonymity; if it is
        // open on anonymity, it closes; if it is closed, it opens on anonymity. The money button
        // below mirrors this.
        iv_no_name.bindNoDoubleClickListener {
            if (bottom_fragment_layout.isShown) {
                if (moneySelected) {
                    moneySelected = false
                    noNameSelected = true
                    showBottomFragment()
                    showNoNameFragment()
                } else {
                    hideBottomFragment()
                }
            } else {
                noNameSelected = true
                moneySelected = false
                showBottomFragment()
                showNoNameFragment()
            }
        }

        iv_money.bindNoDoubleClickListener {
            if (bottom_fragment_layout.isShown) {
                if (noNameSelected) {
                    moneySelected = true
                    noNameSelected = false
                    showBottomFragment()
                    showMoneyRewardFragment()
                } else {
                    hideBottomFragment()
                }
            } else {
                noNameSelected = false
                moneySelected = true
                showBottomFragment()
                showMoneyRewardFragment()
            }
        }

        // Closes the panel and opens the picker with room for the remaining images, e.g. 3 images
        // already in the editor give maxSelectNum 6 of 9; the toast wording depends on whether any
        // image is already present.
        iv_to_album.bindNoDoubleClickListener {
            hideBottomFragment()
            val imageNum = richedit_layout.getImageNum()
            if (imageNum < maxImageNum) {
                val maxSelectNum = maxImageNum - imageNum

                val intent = Intent(act, SelectAllPicActivity::class.java)
                intent.putExtra("fromWhere", TAG)
                intent.putStringArrayListExtra("selectPhotoList", ArrayList(selectedPhotos))
                intent.putExtra("selectMaxNum", maxSelectNum)
                startUIForResult(intent, photoRequestCode)
                if (maxSelectNum == maxImageNum) {
                    AppUtil.showToastObject("您可选择最多" + maxImageNum + "张照片哦")
                } else {
                    AppUtil.showToastObject("您还可选择最多" + maxSelectNum + "张照片")
                }
            } else {
                AppUtil.showToastObject("一次只能上传最多" + maxImageNum + "张照片哦")
            }
        }

        bottom_bar_layout.bindNoDoubleClickListener {
            if (bottom_fragment_layout.isShown) {
                hideBottomFragment();
            }
        }

        // Sends the current topics so the picker can start from them; the result is handled under
        // topicRequestCode.
        topic_layout.bindNoDoubleClickListener {
            val intent = Intent(act, QuestionSearchActivity::class.java)
            intent.putParcelableArrayListExtra("topicList", topics)
            startUIForResult(intent, topicRequestCode)
        }

        richedit_layout.setFirstEditHin("问题描述")
        richedit_layout.richEditTextListener = object : RichEditLayout.RichEditTextListener {
            override fun onImageRemoved(imgPath: String) {
                selectedPhotos.remove(imgPath)
            }

            override fun onContentStateChanged(isEmpty: Boolean) {
                // titleValid takes the editor's isEmpty flag directly, and updateRightTextColor
                // then recolors the publish button from it.
                titleValid = isEmpty
                updateRightTextColor()
            }
        }

        tv_right!!.bindNoDoubleClickListener {
            submitQuestion()
        }

        // Touching the body hides the similar-question list.
        richedit_layout.richEditTextTouchListener = object : RichEditLayout.RichEditTextTouchListener {
            override fun onTouched() {
                recycler_view.visibility = View.GONE
            }
        }

        et_title.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Updates the length counter on every title change, e.g. "hello" shows "5/36"; the
            // counter displays maxTitleLength but does not enforce it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val title = et_title.text.toString()
                tv_title_num.text = title.length.toString() + "/" + maxTitleLength
            }
        })

        toolbar!!.bindNoDoubleClickListener {
            InputTool.hideKeyboard(context, currentFocus?.windowToken)
        }
    }

    /**
     * Resets both selection flags and the icons, keeping the rule that a hidden panel has no
     * selected tab.
     */
    fun hideBottomFragment() {
        moneySelected = false
        noNameSelected = false
        bottom_fragment_layout.visibility = View.GONE
        iv_collect.imageResource = R.drawable.ic_topic_collect
        iv_no_name.imageResource = R.drawable.ic_no_name
        iv_money.imageResource = R.drawable.ic_question_money
    }

    /**
     * Expects exactly one of noNameSelected or moneySelected to be set first, since the
     * highlighted icon comes from those flags.
     */
    fun showBottomFragment() {
        bottom_fragment_layout.visibility = View.VISIBLE
        iv_collect.imageResource = R.drawable.ic_topic_expand
        iv_no_name.imageResource = if (noNameSelected) R.drawable.ic_no_name_click else R.drawable.ic_no_name
        iv_money.imageResource = if (moneySelected) R.drawable.ic_question_money_click else R.drawable.ic_question_money
    }

    /**
     * Photo results are added to selectedPhotos and inserted into the editor; topic results
     * replace the whole topic list and rebuild its label the same way readIntentExtras does.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == photoRequestCode && resultCode == Activity.RESULT_OK) {
            val photoList = data!!.getStringArrayListExtra("selectPhotoList")
            if (photoList.size > 0) {
                selectedPhotos.addAll(photoList)
                richedit_layout.splitAndInsertImages(photoList)
            }
        } else if (requestCode == topicRequestCode && resultCode == Activity.RESULT_OK) {
            // The returned list replaces the previous topics rather than adding to them, and
            // postQuestion builds the topic ids from it.
            topics = data!!.getParcelableArrayListExtra("topicList")

            val strBuilder = StringBuilder()
            for (item in topics.indices) {
                strBuilder.append(topics[item].topicTitle).append(";")
            }
            tv_topic2.text = strBuilder.substring(0, strBuilder.length - 1)
            tv_topic2.textColorResource = R.color.content_color
        }
    }

    /**
     * Set from the editor's content-state callback and read only by updateRightTextColor.
     */
    var titleValid = false
    fun updateRightTextColor() {
        if (titleValid) {
            val color = resources.getColor(R.color.tool_bar_title_color)
            tv_right!!.setTextColor(color)
        } else {
            val color = resources.getColor(R.color.btn_gray_pressed_status)
            tv_right!!.setTextColor(color)
        }
    }

    var noNameFragment: NoNameFragment? = null

    /**
     * The fragment is found by tag so that it is added once and only shown after that; moneyItem
     * and anonymous are passed in only when it is first created. The other fragment is hidden in
     * the same transaction.
     */
    fun showNoNameFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val curNoNameFragment = supportFragmentManager.findFragmentByTag("NoNameFragment")
        if (curNoNameFragment == null) {
            noNameFragment = NoNameFragment.newInstance(0, moneyItem, anonymous)
            transaction.add(R.id.bottom_fragment_layout, noNameFragment!!, "NoNameFragment")
        } else {
            noNameFragment = curNoNameFragment as NoNameFragment
            transaction.show(noNameFragment!!)
        }
        if (moneyRewardFragment != null) {
            transaction.hide(moneyRewardFragment!!)
        }

        // commitAllowingStateLoss lets the switch go through even if the activity state has
        // already been saved.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Mirrors showNoNameFragment for the reward fragment, reusing the tagged instance and hiding
     * the anonymity fragment.
     */
    fun showMoneyRewardFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val curMoneyRewardFragment = supportFragmentManager.findFragmentByTag("MoneyRewardFragment")
        if (curMoneyRewardFragment == null) {
            moneyRewardFragment = MoneyRewardFragment.newInstance("", moneyItem)
            transaction.add(R.id.bottom_fragment_layout, moneyRewardFragment!!, "MoneyRewardFragment")
        } else {
            moneyRewardFragment = curMoneyRewardFragment as MoneyRewardFragment
            transaction.show(moneyRewardFragment!!)
        }

        if (noNameFragment != null) {
            transaction.hide(noNameFragment!!)
        }
        transaction.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

    /**
     * Set on the background thread when an upload starts and cleared by MyHandler for every
     * message, success or error.
     */
    private var uploading = false

    /**
     * Keeps the money item only when the event's action matches moneyListKey; postQuestion later
     * sends its moneyNum, and fragments created after this use it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MyMoneyEvent) {
        if (event.action == moneyListKey) {
            moneyItem = event.moneyItem
        }
    }

    /**
     * Checks are done in order: an upload already running, at least one topic, a trimmed title of
     * at least 5 characters, and a non-empty body. Only then does the work move to a background
     * thread.
     */
    fun submitQuestion() {
        if (uploading) {
            AppUtil.showToastOnMainThread("内容正在上传中,请稍候...")
            showLoadingDialog(getString(R.string.wait_tips))
            return;
        }

        if (topics.size == 0) {
            AppUtil.showToastObject("请选择至少一个话题")
            return
        }
        // Trims characters <= ' ' at both ends before the length check, so "  abcd " counts as 4
        // and is rejected.
        val title = et_title.text.toString().trim { it <= ' ' }
        if (title.length < 5) {
            AppUtil.showToastObject("标题不能小于5个字哦~")
            return
        }
        var content = richedit_layout.getEditLayoutContent().trim()
        if (content.isEmpty()) {
            AppUtil.showToastOnMainThread("请输入您的问题描述哦~")
            return
        }

        //	uploading
        showLoadingDialog(getString(R.string.wait_tips))
        // Image decoding, compression and the network calls run off the main thread; every result
        // is handed back through handler.
        doAsync {
            // do background computation
            uploading = true
            val extractImgSrcs = AppUtil.extractImgSrcs(content)
            var errorHappened = false
            // A src that does not start with "http" is taken to be a local file, so it must be
            // uploaded before posting; remote images are left as they are.
            var paths = extractImgSrcs.filter { !it.startsWith("http") }
            if (paths.isNotEmpty()) {
                var bitmap: Bitmap? = null
                val pathList = ArrayList<String>()
                for (timgSrc in paths) {
                    try {
                        // Each image is decoded with the screen size as its bound and written as a
                        // compressed file. A null bitmap, an empty saved path or an
                        // OutOfMemoryError sends a what=-1 message and stops the loop, so no
                        // upload happens.
                        bitmap = BitmapUtil.decodeBitmapSafe(timgSrc, AppUtil.getScreenWidth(this@QuestionAskActivity), AppUtil.getScreenHeight(this@QuestionAskActivity))

                        if (bitmap != null) {
                            val url = BitmapUtil.saveBitmapToFile(bitmap, "compress")
                            if (url != "") {
                                pathList.add(url)
                                BitmapUtil.recycleBitmap(bitmap)
                            } else {
                                BitmapUtil.recycleBitmap(bitmap)
                                AppUtil.sendHandlerMessage(handler, "无法解析图片$timgSrc", -1)
                                errorHappened = true;
                                break
                            }
                        } else {
                            AppUtil.sendHandlerMessage(handler, "无法解析图片$timgSrc", -1)
                            errorHappened = true;
                            break
                        }
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                        BitmapUtil.recycleBitmap(bitmap)
                        AppUtil.sendHandlerMessage(handler, "无法解析图片$timgSrc", -1)
                        errorHappened = true;
                        break
                    }
                }

                if (!errorHappened) {
                    CommunityApi.uploadPic(pathList, object : CallbackListener {
                        override fun onSuccess(data: Any?, message: String?) {
                            AppUtil.clearCacheFiles()
                            // Results are matched to local paths by position, e.g. paths [a.jpg,
                            // b.jpg] and results [u1, u2] replace a.jpg with u1 and b.jpg with u2
                            // in the content.
                            val resultList = data as ArrayList<PhotoItem>
                            var finalContent = content
                            for (index in resultList.indices) {
                                val item = resultList[index]
                                val targetUrl = paths[index]
                                if (finalContent.contains(targetUrl)) {
                                    finalContent = finalContent.replace(targetUrl, item.url)
                                }
                            }
                            content = finalContent
                            postQuestion(title, content);
                        }

                        override fun onError(errMsg: String?, code: Int) {
                            AppUtil.sendHandlerMessage(handler, errMsg, -1)
                        }
                    })
                }
            } else {
                // With no local images, the content is posted unchanged.
                postQuestion(title, content)
            }
        }
    }

    /**
     * Joins the topic ids with ',' and drops the trailing comma, e.g. ids 3 and 7 give "3,7".
     * postInfo.id is the stored post's id in edit mode and the default bean's value in ask mode.
     */
    private fun postQuestion(title: String, content: String) {
        val strBuilder = StringBuilder()
        for (item in topics.indices) {
            strBuilder.append(topics[item].topicId).append(",")
        }
        val topicIds = strBuilder.substring(0, strBuilder.length - 1)
        QuestionApi.submitQustionPost(postInfo.id, topicIds, title, content, rewardNum, anonymous,
                moneyItem.moneyNum, this.mgrId, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // The handler message goes out first, so the UI is reset and the detail screen
                // opened on the main thread, while the bus event below tells other screens about
                // the added or edited question, with mgrId as payload.
                AppUtil.sendHandlerMessage(handler, data, 1)
                if (mode == 0) {
                    AppUtil.showToastObject("$message")
                    val topicEvent = DrEvent(DrAction.addQuestion, "", data as Question)
                    topicEvent.payload = mgrId
                    postEvent(topicEvent)
                } else if (mode == 1) {
                    val topicEvent = DrEvent(DrAction.editQuestion, "", data as Question)
                    topicEvent.payload = mgrId
                    postEvent(topicEvent)
                }
            }

            override fun onError(errMsg: String?, code: Int) {
                AppUtil.sendHandlerMessage(handler, errMsg, -1)
            }
        })
    }

    private val handler = MyHandler(this)

    /**
     * Holds the activity through a WeakReference and runs on the main looper, so background
     * callbacks can touch views.
     */
    inner class MyHandler constructor(activity: Activity) : Handler() {
        var activityRef: WeakReference<Activity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val theActivity = activityRef.get() as QuestionAskActivity

            theActivity.run {
                // Every message, whether error or success, clears the uploading flag and closes
                // the loading dialog before it is dispatched.
                uploading = false;
                dismissLoadingDialog()
                // -1 carries an error text to toast; 1 carries the Question returned by the
                // server.
                when (msg.what) {
                    -1 -> {
                        AppUtil.showToastObject(msg.obj.toString())
                    }
                    1 -> {
                        onPostFinished(msg.obj)
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the activity is already finishing. Otherwise it opens the detail of the
     * returned question with its id and its author id, then closes this screen.
     */
    fun onPostFinished(data: Any?) {
        if (!isFinishing) {
            if (mode == 0) {

            } else if (mode == 1) {
                AppUtil.showToastObject("编辑成功")
            }
            if (data != null) {
                val question = data as Question
                startIntentFromContext(act!!, Intent(act!!, QuestionDetailActivity::class.java)
                        .putExtra("id", question.id)
                        .putExtra("questionLZId", question.userId))
            }
            back()
        }
    }

    /**
     * Search results arrive here: null questions hide the list. Otherwise the results are used
     * only while aiSearchEnabled is true, with the event's type stored as pageCount and its extra
     * as the highlight keyword.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: QuestionAISearchEvent) {
        if (event.questions != null) {
            if (aiSearchEnabled) {
                questions = event.questions.toMutableList()
                pageCount = event.type;
                searchAdapter?.keyword = event.extra!!
                refreshSearchList();
            }
        } else {
            recycler_view.visibility = View.GONE
        }
    }

    /**
     * An empty keyword sends no request; the results come back only through
     * onEvent(QuestionAISearchEvent).
     */
    fun searchQuestions() {
        if (searchKeyword.isNotEmpty()) {
            QuestionApi.searchQuestionByTitle(page, listSize, searchKeyword);
        }
    }

    /**
     * Used only in ask mode. It binds the adapter to the questions list, opens a tapped result's
     * detail and hides the list, asks for more at the bottom, and hides the list on any touch on
     * it.
     */
    fun initSearchAdapter() {
        questions = ArrayList()
        searchAdapter = SearchAIAdapter(this, questions!!)
        AppUtil.setupRecyclerView(recycler_view, this, searchAdapter!!, true)
        searchAdapter!!.onItemClickListener = object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val question = searchAdapter!!.list[position] as Question
                startUI(Intent(act, QuestionDetailActivity::class.java)
                        .putExtra("id", question.id)
                        .putExtra("questionLZId", question.userId))
                recycler_view.visibility = View.GONE
            }
        }

        recycler_view.setOnScrollListener(object : OnRcvScrollListener() {
            override fun onBottomReached() {
                super.onBottomReached()
                loadMoreSearchResults()
            }
        })

        recycler_view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                recycler_view.visibility = View.GONE
                return false
            }
        })
    }

    /**
     * Page 1 replaces the old results and later pages are appended. The footer and load-more are
     * switched off after every refresh, and the list is shown only when the adapter has items.
     */
    fun refreshSearchList() {
        if (page == 1) {
            searchAdapter?.clearItemsIfAny();
        }
        searchAdapter!!.appendData(questions!!);
        val more = false
        searchAdapter!!.setShowFooter(more)
        searchAdapter!!.setLoadMoreEnabled(more)

        if (searchAdapter!!.itemCount == 0) {
            recycler_view.visibility = View.GONE
        } else {
            recycler_view.visibility = View.VISIBLE
        }
    }

    /**
     * setLoadMoreEnabled(true) works as an in-flight mark, so a second bottom-reached call cannot
     * advance page again until refreshSearchList resets it.
     */
    fun loadMoreSearchResults() {
        if (searchAdapter!!.showFooter && !searchAdapter!!.isLoadMoreEnabled()) {
            searchAdapter!!.setLoadMoreEnabled(true)
            page++
            searchQuestions();
        }
    }

    /**
     * A scroll while any view has focus hides the keyboard and the search list; allowScrollHide
     * limits this to once per 1000 ms.
     */
    inner class MyOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (allowScrollHide) {
                val currentView = currentFocus
                if (currentView != null) {
                    allowScrollHide = false
                    InputTool.hideKeyboard(context, currentView.windowToken)
                    richedit_layout.postDelayed({
                        allowScrollHide = true
                    }, 1000)
                    recycler_view.visibility = View.GONE
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY)
        }
    }

    /**
     * builder is declared before it is assigned so the click lambda can hide the same GuideView
     * that it belongs to.
     */
    fun showMoneyTips() {
        val contentView = LayoutInflater.from(this).inflate(R.layout.tips_question_money, null)
        var builder: GuideView? = null
        // Points the guide at the money button with fixed offsets and closes it only through its
        // own click, since outside touches are turned off.
        builder = GuideView.Builder(this)
                .setTargetViewId(R.id.iv_money)
                .setHintView(contentView)
                .setRadius(32)
                .setPadding(20)
                .setShape(0)
                .setOffsetY(-150)
                .setOffsetX(100)
                .setOutsideTouchable(false)
                .setOnClickListener(View.OnClickListener {
                    builder?.hide();
                }).build()
        builder?.show();
    }

    /**
     * Requests the reward options under moneyListKey; the matching MyMoneyEvent subscriber stores
     * the result in moneyItem.
     */
    fun loadMoneyRewardItems() {
        QuestionApi.getMoneyItem(moneyListKey)
    }
}
