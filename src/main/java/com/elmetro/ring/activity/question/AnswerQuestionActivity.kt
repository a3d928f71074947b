/*
 * A screen for writing a new answer or editing an existing one, with text mixed with images,
 * @-mentions and a reward setting in a bottom panel. onCreate reads the extras in parseIntent and
 * then runs initView, which sets up the toolbar, wires the listeners, registers for events and, in
 * edit mode, rebuilds the editor from the post's stored content. submit reads the editor content.
 * Off the main thread it compresses and uploads any local images and swaps their paths for the
 * returned URLs, then calls submitAnswer. Every outcome of the upload or the post ends in
 * MyHandler, which clears the uploading flag and the loading dialog on the main thread.
 */
package com.elmetro.ring.activity.question

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.question.fragment.NoNameFragment
import com.elmetro.ring.activity.question.tool.MyMoneyEvent
import com.elmetro.ring.activity.question.tool.RObject
import com.elmetro.ring.activity.topic.view.RichEditLayout
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.MoneyItem
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import kotlinx.android.synthetic.main.activity_question_answer.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.lang.ref.WeakReference

class AnswerQuestionActivity : BaseActivity() , View.OnTouchListener{

    /**
     * Created in initListeners; the two touch overrides below use !! on it, so any touch routed
     * here before initView has run would throw.
     */
    private  var gestureDetector: GestureDetector? = null

    var flag = 0 //0：添加回答 1：编辑回答

    var mode = 0 //0:默认 1:从提问页面进入

    /**
     * Set to true when the bottom panel opens and to false in hideBottomFragment; the listeners
     * check bottom_fragment_layout.isShown instead of this flag.
     */
    var bottomFragmentShown = false

    /**
     * Holds whatever onContentStateChanged last reported, and updateRightColor picks the publish
     * button's text color from it.
     */
    var rightEnabled = false

    var noNameFragment : NoNameFragment? = null

    /**
     * Set to true inside the background block of submit and back to false only in MyHandler, so a
     * second tap while it is true shows a wait toast instead of starting another upload.
     */
    private var uploading = false

    /**
     * Gate for onScroll so the keyboard is hidden at most once per second while scrolling.
     */
    var scrollEnabled = true

    /**
     * These request codes tell the album result apart from the @-mention result in
     * onActivityResult.
     */
    val photoRequestCode = 500
    val atWhoRequestCode = 300

    //已经选择的图片
    private var selectedPhotos = arrayListOf<String>()
    //最多发布图片数量
    private val maxPhotoCount = 9

    var postInfo =  PostInfoBean()

    var questTitle = ""


    var moneyItem = MoneyItem()

    /**
     * The same key is sent to getMoneyItem and matched in onEvent, so only events carrying this
     * action replace moneyItem.
     */
    val moneyKey = "question_money_reward_item_list" //财富悬赏


    /**
     * Defaults to "1"; in edit mode it is replaced by postInfo.isUser, and it is passed to
     * NoNameFragment and to the submit request.
     */
    var userType = "1"


    /**
     * Messages from the upload and submit callbacks come back through this handler with what = -1
     * for failure or 1 for success.
     */
    private val handler: MyHandler = MyHandler(this)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_answer)
        parseIntent()
        initView()

    }


    /**
     * Each extra is read only if present, so a missing key keeps the field's default (flag 0, mode
     * 0, empty title, empty PostInfoBean).
     */
    fun parseIntent() {
        if (null != intent) {
            if (intent.hasExtra("flag")) {
                flag = intent.getIntExtra("flag", 0)
            }
            if (intent.hasExtra("postInfo")) {

                postInfo = intent.getParcelableExtra<PostInfoBean>("postInfo")
            }
            if (intent.hasExtra("mode")) {
                mode = intent.getIntExtra("mode", 0)
            }
            if (intent.hasExtra("questTitle")) {
                questTitle = intent.getStringExtra("questTitle")
            }

        }
    }


    /**
     * The publish button starts gray in both modes; updateRightColor changes it once the editor
     * reports a content state.
     */
    fun initView() {
        if (flag == 0) {
            initToolbar("添加回答")
            showRight("发布")

        } else if (flag == 1) {

            initToolbar("编辑回答")
            showRight("提交修改")

            // Only edit mode makes the content container focusable.
            content_layout.isFocusable = true
            content_layout.isFocusableInTouchMode = true

        }


        val rightDisableColor = getResources().getColor(R.color.btn_gray_pressed_status)
        tv_right?.setTextColor(rightDisableColor)

        initListeners()
        regEventBus()
        loadMoneyItems()

        //重新编辑时要显示内容
        if (flag == 1 ){
           fillRichContent()
        }

        //View控制
        if(mode == 1 ){  //由问题页面进入
            iv_no_name.visibility = View.GONE
            if(questTitle.isEmpty()){
                tv_title.visibility = View.GONE
                tv_line1.visibility = View.GONE
            }else {
                tv_title.visibility = View.VISIBLE
                tv_line1.visibility = View.VISIBLE
                tv_title.text = questTitle
            }
            iv_collect.visibility = View.GONE

        }else{
            iv_no_name.visibility = View.VISIBLE
            tv_title.visibility = View.GONE
            tv_line1.visibility = View.GONE

        }

    }

    //填充图文混编
    fun fillRichContent() {

        // Splits postInfo.content into an ordered list of Info entries, type "0" for text and type
        // "1" for an image path, and loads them into the editor.
        userType = postInfo.isUser
        //按图文混排方式加载
        var content = postInfo.content.replace("&nbsp;", "")
        val imgList = DringUtil.instance.collectImageUrls(content)
        val infoList = ArrayList<Info>()
        // Each step consumes content from its front, so the spans in imgList are handled in list
        // order. Example: content "Hi<A>there" with span "<A>": idx 2, "Hi" becomes a text entry,
        // content becomes "<A>there", the first 3 characters become an image entry through
        // extractFirstSrc, and "there" is left for the remainder check.
        for (k in imgList.indices) {
            val idx = content.indexOf(imgList[k])
            // A span at the very start has no text before it, so only the image entry is added.
            if (idx == 0) {
                val text = content.substring(0, imgList[k].length)
                val path = AppUtil.instance.extractFirstSrc(text)
                infoList.add(Info("1", path))
                content = content.replaceFirst(imgList[k], "")
            } else {
                val text = content.substring(0, idx)
                if (!TextUtils.isEmpty(text)) {
                    infoList.add(Info("0", text))
                }
                content = content.replaceFirst(text, "")
                val imgStr = content.substring(0, imgList[k].length)
                val path = AppUtil.instance.extractFirstSrc(imgStr)
                infoList.add(Info("1", path))
                content = content.replaceFirst(imgStr, "")
            }
        }
        // Text after the last image, or the whole content when there are no images, becomes a
        // final text entry.
        if (!TextUtils.isEmpty(content)) { //剩余文本
            infoList.add(Info("0", content))
        }
        richedit_layout.loadInfos(infoList)
    }



    //添加监听器
    fun initListeners() {

        //手势拦截器
        gestureDetector =  GestureDetector(this, MyOnGestureListener() );

        // Touches on the scroll view go to the same gesture detector as the activity's own
        // touches, so a tap hides the bottom panel and a scroll hides the keyboard.
        scroll_view!!.setOnTouchListener(this)

        //回答问题
        richedit_layout.setFirstEditHin("回答问题")


        //设置内容监听器
        richedit_layout.richEditTextListener = object :RichEditLayout.RichEditTextListener{
            override fun onImageRemoved(path: String) {
                selectedPhotos.remove(path)
            }
            override fun onContentStateChanged(allEmpty: Boolean) {
                rightEnabled = allEmpty
                updateRightColor()
            }

        }

        //设置内容触摸监听
        richedit_layout.richEditTextTouchListener = object : RichEditLayout.RichEditTextTouchListener{
            // Touching the editor closes the bottom panel if it is open.
            override fun onTouched() {
                if(bottom_fragment_layout.isShown){ //底部弹出时
                    hideBottomFragment()
                }
            }

        }

        //点击标题栏收起键盘
        toolbar!!.bindNoDoubleClickListener {
            InputTool.hideKeyboard(this@AnswerQuestionActivity.context, this@AnswerQuestionActivity.currentFocus?.windowToken)
        }

        //发布按钮
        tv_right!!.bindNoDoubleClickListener {
            InputTool.hideKeyboard(this@AnswerQuestionActivity.context, this@AnswerQuestionActivity.currentFocus?.windowToken)
            submit()
        }

        //相册图标
        iv_to_album.bindNoDoubleClickListener {

            hideBottomFragment()

            // Example: with 3 images already in the editor, selectMaxNum is 6 and the toast offers
            // 6 more; with 0 it is 9 and the toast uses the full-count wording.
            var selectNum = richedit_layout.getImageNum()

            if (selectNum < maxPhotoCount) {// 已添加的图片数 < 最大选择图片数
                val selectMaxNum = maxPhotoCount - selectNum
                val albumIntent = Intent(act, SelectAllPicActivity::class.java)
                // The album screen is told the caller, the current selection and how many more it
                // may return.
                albumIntent.putExtra("fromWhere", TAG)
                albumIntent.putStringArrayListExtra("selectPhotoList", ArrayList(selectedPhotos))
                albumIntent.putExtra("selectMaxNum", selectMaxNum)
                startUIForResult(albumIntent, photoRequestCode)

                if (selectMaxNum == maxPhotoCount) {
                    AppUtil.instance.showToastObject("您可选择最多" + maxPhotoCount + "张照片哦")
                } else {
                    AppUtil.instance.showToastObject("您还可选择最多" + selectMaxNum + "张照片")
                }

            } else {
                AppUtil.instance.showToastObject("一次只能上传最多" + maxPhotoCount + "张照片哦")
            }

        }


        // @符号
        iv_to_who.bindNoDoubleClickListener {
            val mIntent = Intent(act, AtWhoActivity::class.java)
            startUIForResult(mIntent, atWhoRequestCode)
            hideBottomFragment()
        }



        //不记名图标
        iv_no_name.bindNoDoubleClickListener {
            // The anonymous icon toggles the bottom panel; opening it hides the keyboard first and
            // switches both icons to their expanded drawables.
            if(bottom_fragment_layout.isShown){ //底部弹出时
                hideBottomFragment()
            }else{
                InputTool.hideKeyboard(this@AnswerQuestionActivity.context, this@AnswerQuestionActivity.currentFocus?.windowToken)

                bottomFragmentShown = true
                bottom_fragment_layout.visibility = View.VISIBLE
                iv_collect.imageResource = R.drawable.ic_topic_expand
                iv_no_name.imageResource = R.drawable.ic_no_name_click
                showNoNameFragment()
            }

        }


        //底部条点击
        bottom_bar_layout.onClick {
            if (bottom_fragment_layout.isShown) {
                hideBottomFragment()
            }
        }


    }


    //隐藏底部Fragment
     fun hideBottomFragment(){
         // Only the container is hidden and the icons restored; the fragment stays attached, and
         // showNoNameFragment shows it again later.
         bottomFragmentShown = false
         bottom_fragment_layout.visibility = View.GONE
         iv_collect.imageResource = R.drawable.ic_topic_collect
         iv_no_name.imageResource = R.drawable.ic_no_name
     }


    @Subscribe(threadMode = ThreadMode.MAIN)  // 声明线程
    fun onEvent(event: MyMoneyEvent) {

        // moneyItem is replaced only by an event whose action equals moneyKey; an already created
        // NoNameFragment received the earlier moneyItem in newInstance and is not updated here.
        if (event.action == moneyKey) {
            moneyItem = event.moneyItem
        }
    }


    fun loadMoneyItems() {
        QuestionApi.getMoneyItem(moneyKey)
    }


    //刷新发布按钮文字颜色
    fun  updateRightColor(){
        if(rightEnabled){
            val color = getResources().getColor(R.color.tool_bar_title_color)
            tv_right!!.setTextColor(color)
        }else{
            val color = getResources().getColor(R.color.btn_gray_pressed_status)
            tv_right!!.setTextColor(color)

        }
    }

    //取消订阅
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with regEventBus in initView.
        unRegEventBus()

    }


    //获取回调数据
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returned album paths are recorded in selectedPhotos and inserted into the editor; an
        // empty result changes nothing.
        if (requestCode == photoRequestCode && resultCode == Activity.RESULT_OK) { //添加图片回调
            val imgs = data!!.getStringArrayListExtra("selectPhotoList")
            if (imgs.size > 0) {
                selectedPhotos.addAll(imgs)
                richedit_layout.splitAndInsertImages(imgs)
            }
        }  else if (requestCode == atWhoRequestCode && resultCode == Activity.RESULT_OK) {
            // The picked user's id and name come back as extras and become an @ object in the
            // editor.
            val userId = data!!.getStringExtra("userId")
            val name = data.getStringExtra("name")
            insertAtWho(userId, name)
        }
    }


    private fun insertAtWho(userId: String, name: String) {
        // The object carries the user id in extra and shows "@" plus the name; it goes into the
        // last focused edit box, and the keyboard is opened on that box.
        val rvObj = RObject()
        rvObj.extra = userId
        rvObj.text = name
        rvObj.prefix = "@"
        richedit_layout.setObjectOnLastFocusEdit(rvObj)
        InputTool.setInputState(richedit_layout!!.lastFocusEdit as EditText, "open")
    }


     fun showNoNameFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        // The fragment is added once under the tag "NoNameFragment" and shown on later calls.
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved.
        if (supportFragmentManager.findFragmentByTag("NoNameFragment") == null) {
            noNameFragment = NoNameFragment.newInstance(1,moneyItem,userType)
            transaction.add(R.id.bottom_fragment_layout, noNameFragment!!, "NoNameFragment")
        } else {
            transaction.show(supportFragmentManager.findFragmentByTag("NoNameFragment")!!)
        }
        transaction.commitAllowingStateLoss()
    }




    fun submit() {
        // While an upload is running, another tap only shows the wait toast and the dialog.
        if (uploading) {
            AppUtil.instance.showToastOnMainThread("内容正在上传中,请稍候...")
            showLoadingDialog(getString(R.string.wait_tips))
        } else {
            val  content = richedit_layout.getEditLayoutContent().trim()// 要发布的内容

            if(content.isEmpty()){
                AppUtil.instance.showToastOnMainThread("请输入您的回答哦~")
                return
            }


            // The mention data is read on the main thread before the background block starts,
            // together with content.
            val atWhoContent = richedit_layout.getAtWhoContent().trim()

            //上传前等待
            showLoadingDialog(getString(R.string.wait_tips))

            doAsync {
                uploading = true

                // Only image sources not starting with "http" count as local and need uploading;
                // images already on the server stay as they are.
                val localImgList = AppUtil.instance.extractImgSrcs(content).filter{!it.startsWith("http")}


                //图片上传
                if (localImgList.size > 0) {
                    var imgUrlList: ArrayList<String>
                    var bitmap: Bitmap? = null
                    imgUrlList = ArrayList<String>()

                    for (i in localImgList.indices) {
                        try {

                            // Each local image is decoded to at most screen size and written to a
                            // compressed file. A failed decode or an OutOfMemoryError reports
                            // "无法解析图片" with the path through the handler and abandons the whole
                            // submit.
                            bitmap = BitmapUtil.decodeBitmapSafe(localImgList[i], AppUtil.instance.getScreenWidth(this@AnswerQuestionActivity), AppUtil.instance.getScreenHeight(this@AnswerQuestionActivity))

                            val path: String
                            if (bitmap != null) {
                                path = BitmapUtil.saveBitmapToFile(bitmap, "compress")
                                if (path != "") {
                                    imgUrlList.add(path)
                                    // The bitmap is recycled after a file is written, or in the
                                    // catch block if memory runs out.
                                    BitmapUtil.recycleBitmap(bitmap)
                                }
                            } else {
                                AppUtil.instance.sendHandlerMessage(handler, "无法解析图片" + localImgList[i], -1)
                                return@doAsync
                            }
                        } catch (e: OutOfMemoryError) {
                            e.printStackTrace()
                            BitmapUtil.recycleBitmap(bitmap)
                            AppUtil.instance.sendHandlerMessage(handler, "无法解析图片" + localImgList[i], -1)
                            return@doAsync
                        }

                    }


                    CommunityApi.uploadPic(imgUrlList, object : CallbackListener {
                        override fun onSuccess(`object`: Any?, msg: String?) {

                            //图片上传成功后即可删除捕获的图片缓存
                            AppUtil.instance.clearCacheFiles()

                            // Returned items are matched to localImgList by index: item i's url
                            // replaces every occurrence of the i-th local path in the content.
                            var photoItems = `object` as ArrayList<PhotoItem>
                            var finalContent = content

                            for (i in photoItems.indices) {
                                var netItem = photoItems[i]
                                val localPath = localImgList[i]

                                //将内容中的地址替换为网络地址
                                if (finalContent.contains(localPath)) {
                                    finalContent = finalContent.replace(localPath, netItem.url)
                                }
                            }

                            submitAnswer(finalContent,atWhoContent)


                        }

                        override fun onError(msg: String?, code: Int) {
                            AppUtil.instance.sendHandlerMessage(handler, msg, -1)
                        }
                    })

                    // The answer itself is posted from the upload callback, so the background
                    // block ends here.
                    return@doAsync
                } else {
                    submitAnswer(content,atWhoContent)
                }


            }//end-doAsync
        }
    }


    private fun submitAnswer(finalContent: String,atWhoContent :String) {

        // flag 0 posts a new answer to the question postInfo.id with an empty replyId; flag 1
        // edits answer postInfo.id under postInfo.questionId.
        var targetId = ""
        var replyId = ""
        if(flag == 0){
            targetId = postInfo.id
            //回答问题
            replyId=""
        }else if(flag == 1){
            targetId = postInfo.questionId
            replyId=postInfo.id
        }

        QuestionApi.submitAnswerQustionPost(targetId, replyId, finalContent, userType,atWhoContent ,moneyItem.moneyNum, object : CallbackListener {
            override fun onSuccess(result: Any?, msg: String?) {

                //发送回答已提交的事件
                if(flag == 0){
                    val event =  DrEvent(DrAction.addAnswer)
                    event.title = targetId
                    event.data = result as Comment
                    postEvent(this,event)

                }else if(flag == 1){
                    val event =  DrEvent(DrAction.editAnswer)
                    event.title = targetId
                    event.data = result as Comment
                    postEvent(this,event)
                }

                // The server message is handed to MyHandler, which shows it as a toast only for a
                // new answer.
                AppUtil.instance.sendHandlerMessage(handler, msg, 1)

            }

            override fun onError(msg: String?, code: Int) {
                AppUtil.instance.sendHandlerMessage(handler, msg, -1)
            }
        })
    }


    /**
     * Does nothing once the activity is finishing. Edit mode shows its own success toast here,
     * while a new answer already shows the server message in MyHandler.
     */
    fun onPostSuccess(){
        if(!this@AnswerQuestionActivity.isFinishing){
            if(flag == 1) {
                AppUtil.instance.showToastObject("编辑成功")
            }  //添加的 发布成功后会有Toast
            // Cleared before back(), so leaving the screen after a successful post skips the
            // keyboard-closing step tied to this flag.
            closeInputWhenFinish = false
            back()
        }

    }



    //手势监听
    inner class MyOnGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * A single tap anywhere outside the editor closes the bottom panel if it is open.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if(bottom_fragment_layout.isShown){ //底部弹出时
                hideBottomFragment()
            }
            return super.onSingleTapUp(e)
        }


        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Hides the keyboard on the first scroll while a view has focus, then ignores further
            // scrolls until the 1000 ms delayed reset posted on richedit_layout runs.
            if(scrollEnabled){
                val currentFocus = this@AnswerQuestionActivity.getCurrentFocus()
                if (currentFocus != null) {
                    scrollEnabled = false
                    InputTool.hideKeyboard(this@AnswerQuestionActivity.context, currentFocus.windowToken)
                    richedit_layout.postDelayed({ scrollEnabled = true }, 1000)
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY)
        }


    }




    /**
     * Keeps only a weak reference to the activity passed in, and reads and writes the outer
     * activity's fields on the main thread.
     */
    inner class MyHandler(activity: Activity) : Handler() {
        var activityRef: WeakReference<Activity> = WeakReference(activity)


        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() as AnswerQuestionActivity
            if (activity != null) {
                // Every message, success or failure, ends the upload state and closes the loading
                // dialog before it is handled.
                uploading = false
                dismissLoadingDialog()
                when (msg.what) {

                    -1 -> {
                        // A failure message's text is shown and the user stays on the screen to
                        // retry.
                        AppUtil.instance.showToastOnMainThread(msg.obj.toString())
                    }

                    1 -> {
                        if(flag == 0) { //回答问题需要给一些提示
                            AppUtil.instance.showToastObject(msg.obj)
                        }
                        this@AnswerQuestionActivity.onPostSuccess()
                    }

                }
            }
        }
    }








}
