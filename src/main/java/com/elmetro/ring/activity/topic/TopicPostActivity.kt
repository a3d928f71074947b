/*
 * Screen for writing a new post under a topic, or editing an existing one, by mixing text and
 * images in a rich editor, with an optional location attached. Start-up reads the intent extras:
 * the topic, a preselected image, the mode and the existing post. In edit mode it also splits the
 * old HTML content into text and image pieces for the editor. Publishing validates the content,
 * then on a background thread compresses local images, uploads them, swaps their local paths for
 * the returned URLs and submits the post. Every outcome passes through MyHandler, which clears the
 * submitting flag and the loading dialog; success then broadcasts an add or edit event and closes
 * the screen.
 */
package com.elmetro.ring.activity.topic

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.amap.api.location.AMapLocation
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.topic.view.RichEditLayout
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.LocationHelper
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import kotlinx.android.synthetic.main.activity_post_topic.*
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference

class TopicPostActivity : BaseActivity(), View.OnTouchListener, LocationHelper.MyLocationListener {

    /**
     * Touches on scroll_view are forwarded here, so scrolls reach MyOnGestureListener; this relies
     * on initViews having created the detector first.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    private var gestureDetector: GestureDetector? = null//处理滑动手势

    var latitude: Double = 0.toDouble()
    var longitude: Double = 0.toDouble()
    var locationHelper: LocationHelper? = null
    /**
     * Uses the first fix only: the coordinates and POI name are stored, the name is shown and kept
     * as positionName for submission, and location updates are stopped at once.
     */
    override fun onLocated(location: AMapLocation?) {
        latitude = location!!.latitude
        longitude = location.longitude
        tv_position.text = location.poiName
        positionName = location.poiName
        tv_position.setTextColor(resources.getColor(R.color.content_color))
        locationHelper!!.stopLocation()
    }

    /**
     * Mirrors the editor's content state and only drives the publish button colour; submitContent
     * runs its own checks.
     */
    var hasContent: Boolean = false
    /**
     * Local paths of the images picked so far; they are handed back to the picker as already
     * selected and removed when the editor drops an image.
     */
    private var selectedPaths = ArrayList<String>()
    val requestSelectPhoto = 500
    val requestSelectTopic = 100
    /**
     * Cap on images in the editor, compared against richedit_layout.getImageNum() before opening
     * the picker.
     */
    private val maxImageCount = 9
    /**
     * Sent with the post; it stays empty unless a location fix arrived while the toggle was on.
     */
    var positionName = ""
    /**
     * Gray used both for the disabled publish text and for the locating placeholder.
     */
    var textColor: Int = 0
    var mode = 0//0-发表 1：编辑
    var postInfo = PostInfoBean()
    var topic = Topic()
    /**
     * Throttle flag so a scroll hides the keyboard at most once per second.
     */
    var canHideKeyboard = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_topic)
        initViews()
    }

    /**
     * Intent data is read first, because it decides the mode and whether the topic row gets a
     * click listener.
     */
    fun initViews() {
        initIntentData()
        setListeners()
        gestureDetector = GestureDetector(this, MyOnGestureListener())
        scroll_view.setOnTouchListener(this)
    }

    /**
     * With a topic extra, the topic is fixed, its arrow drawable is cleared and no picker is
     * bound. Without it, tapping the row opens TopicSelectActivity. The mode must be read before
     * the title is chosen, since only mode 1 loads the old content.
     */
    fun initIntentData() {
        if (intent.hasExtra("topic")) {
            topic = intent.getParcelableExtra<Topic>("topic")
            tv_topic_name.text = topic.topicTitle
            tv_topic2.setCompoundDrawables(null, null, null, null)
        } else {
            topic_layout.bindNoDoubleClickListener {
                val intent = Intent(this@TopicPostActivity, TopicSelectActivity::class.java)
                startUIForResult(intent, requestSelectTopic)
            }
        }
        if (intent.hasExtra("selectFilePath")) {
            val selectFilePath = intent.getStringExtra("selectFilePath")
            selectedPaths.add(selectFilePath)
            showImages(selectedPaths)
        }
        if (intent.hasExtra("flag")) {
            mode = intent.getIntExtra("flag", 0)
        }
        if (intent.hasExtra("postInfo")) {
            postInfo = intent.getParcelableExtra<PostInfoBean>("postInfo")
        }
        if (mode == 0) {
            initToolbar("参与话题")
        } else if (mode == 1) {
            initToolbar("编辑话题")
            fillRichEditContent()
        }
        showRight("发布")
        // Publish starts gray because hasContent is false until the editor reports content.
        textColor = resources.getColor(R.color.btn_gray_pressed_status)
        tv_right?.setTextColor(textColor)
    }

    /**
     * Consumes the content from the front. For each entry from collectImageUrls, the text before
     * it becomes Info("0", text), and the next urls[i].length characters are treated as the tag,
     * whose src becomes Info("1", src). For example, with "ab<img src=x>cd" and the entry "<img
     * src=x>", index 2 gives Info("0","ab"), then Info("1","x"), and the leftover "cd" becomes a
     * final Info("0","cd"). Entries not found (index -1) are skipped.
     */
    fun fillRichEditContent() {
        var content = postInfo.content
        // Non-breaking space entities are stripped before splitting, so they never reach the text
        // pieces.
        content = content.replace("&nbsp;", "")
        val urls = DringUtil.collectImageUrls(content)
        val infos = ArrayList<Info>()
        for (i in urls.indices) {
            val index = content.indexOf(urls[i])
            if (index == 0) {
                var imgTag = content.substring(0, urls[i].length)
                imgTag = AppUtil.extractFirstSrc(imgTag)
                infos.add(Info("1", imgTag))
                content = content.replaceFirst(urls[i], "")
            } else if (index > 0) {
                var html = content.substring(0, index)
                if (!TextUtils.isEmpty(html)) {
                    infos.add(Info("0", html))
                }
                content = content.replaceFirst(html, "")
                val targetTag = content.substring(0, urls[i].length)
                val imgSrc = AppUtil.extractFirstSrc(targetTag)
                infos.add(Info("1", imgSrc))
                content = content.replaceFirst(targetTag, "")
            }
        }
        if (!TextUtils.isEmpty(content)) {
            infos.add(Info("0", content))
        }
        richedit_layout.loadInfos(infos)
    }

    /**
     * On M and above, when the permission is not yet held, the method returns and
     * onRequestPermissionsResult calls it again after a grant. Each call creates a new
     * LocationHelper whose callback is onLocated.
     */
    fun startLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.requestLocation(this)) {
                return
            }
        }
        tv_position.text = "正在获取地理位置,请稍候..."
        tv_position.setTextColor(textColor)
        locationHelper = LocationHelper(this@TopicPostActivity)
        locationHelper!!.setCallback(this)
    }

    fun setListeners() {
        // Turning the toggle off stops locating and clears positionName, so no position is
        // submitted.
        tb_position.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                startLocation()
            } else {
                locationHelper?.stopLocation()
                tv_position.text = ""
                positionName = ""
            }
        }

        richedit_layout.richEditTextListener = (object : RichEditLayout.RichEditTextListener {
            override fun onContentStateChanged(hasContent: Boolean) {
                this@TopicPostActivity.hasContent = hasContent
                updateRightTextColor()
            }

            // Keeps selectedPaths in step with the editor, so the picker does not show removed
            // images as selected.
            override fun onImageRemoved(path: String) {
                selectedPaths.remove(path)
            }
        })

        toolbar!!.bindNoDoubleClickListener { InputTool.hideInput(context, currentFocus?.windowToken) }
        // The picker is limited to the remaining slots. For example, 3 images give leftNum 6 and
        // selectMaxNum 6; 0 images give 9 and the first toast; 9 or more never open the picker.
        iv_insert.bindNoDoubleClickListener {
            InputTool.hideInput(context, currentFocus?.windowToken)
            val imageNum = richedit_layout.getImageNum()
            if (imageNum < maxImageCount) {
                val leftNum = maxImageCount - imageNum
                val intent = Intent(this@TopicPostActivity, SelectAllPicActivity::class.java)
                intent.putExtra("fromWhere", TAG)
                intent.putStringArrayListExtra("selectPhotoList", ArrayList<String>(selectedPaths))
                intent.putExtra("selectMaxNum", leftNum)
                startUIForResult(intent, requestSelectPhoto)
                if (leftNum == maxImageCount) {
                    AppUtil.showToastObject("您可选择最多" + maxImageCount + "张照片哦")
                } else {
                    AppUtil.showToastObject("您还可选择最多" + leftNum + "张照片")
                }
            } else {
                AppUtil.showToastObject("一次只能上传最多" + maxImageCount + "张照片哦")
            }
        }
        tv_right!!.bindNoDoubleClickListener {
            submitContent()
        }
    }

    fun updateRightTextColor() {
        if (hasContent) {
            tv_right!!.setTextColor(resources.getColor(R.color.tool_bar_title_color))
        } else {
            tv_right!!.setTextColor(resources.getColor(R.color.btn_gray_pressed_status))
        }
    }

    /**
     * Background work and network callbacks report back through this handler: what -1 means error
     * and 1 means success, with the text in obj.
     */
    private val handler = MyHandler(this)
    /**
     * Set true on the background thread when upload starts and cleared by MyHandler for every
     * message.
     */
    private var submitting = false

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending result messages so none are handled after destruction.
        handler.removeCallbacksAndMessages(null)
        if (locationHelper != null) {
            locationHelper!!.stopLocation()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or selector returns no data and is ignored.
        if (data == null) return
        if (requestCode == requestSelectPhoto && resultCode == Activity.RESULT_OK) {
            val selectPhotoList = data.getStringArrayListExtra("selectPhotoList")
            // Only the newly returned paths are inserted, so images already in the editor are not
            // added twice.
            if (selectPhotoList.size > 0) {
                selectedPaths.addAll(selectPhotoList)
                showImages(selectPhotoList)
            }
        } else if (requestCode == requestSelectTopic && resultCode == Activity.RESULT_OK) {
            val topic = data.getParcelableExtra<Topic>("topic")
            // An empty topicId from the selector means the topic was cleared; the reset makes
            // submitContent refuse to publish.
            if (topic.topicId.isNotEmpty()) {
                tv_topic_name.text = topic.topicTitle
                this.topic = topic
            } else {
                this.topic.topicId = ""
                tv_topic_name.text = "参与话题"
            }
        }
    }

    fun showImages(paths: ArrayList<String>) {
        richedit_layout.splitAndInsertImages(paths)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked; location is retried when it is granted, and
        // nothing happens otherwise.
        if (requestCode == PermissionUtil.locationRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun submitContent() {
        // A repeated tap during an upload only shows a toast and re-shows the dialog.
        if (submitting) {
            AppUtil.showToastOnMainThread("内容正在上传中,请稍候...");
            showLoadingDialog(getString(R.string.wait_tips))
            return
        }

        if (topic.topicId.isEmpty()) {
            AppUtil.showToastOnMainThread("请选择参与的话题")
            return
        }

        // Two checks run in turn: the text from getJustEditLayoutContent must be non-blank, and so
        // must the full content from getEditLayoutContent.
        if (richedit_layout.getJustEditLayoutContent().trim().isEmpty()) {
            AppUtil.showToastOnMainThread("请输入您想说的话吧~")
            return
        }

        val editContent = richedit_layout.getEditLayoutContent().trim()
        if (editContent.isEmpty()) {
            AppUtil.showToastOnMainThread("请输入足够的内容吧~")
            return
        }

        // At least one img src must exist in the content, either local or remote.
        val imgUrls = AppUtil.extractImgSrcs(editContent)
        if (imgUrls.size <= 0) {
            AppUtil.showToastOnMainThread("请选择至少一张图片")
            return
        }

        // Sources not starting with http are treated as local files that need uploading; remote
        // ones, such as images kept from an edited post, are left as they are.
        val paths = ArrayList<String>()
        for (str in imgUrls) {
            if (!str.startsWith("http")) {
                paths.add(str)
            }
        }

        showLoadingDialog(getString(R.string.wait_tips))
        // All decoding runs off the main thread, so results must come back through handler.
        doAsync {
            submitting = true
            var bmp: Bitmap? = null
            var morePic = ArrayList<String>()
            if (paths.size > 0) {
                for (i in paths.indices) {
                    try {
                        // Each image is decoded scaled to the screen size, saved to a compressed
                        // file, and its bitmap is recycled at once. Any failure, including
                        // OutOfMemoryError, sends a -1 message and abandons the whole submission.
                        bmp = BitmapUtil.decodeBitmapSafe(paths[i], AppUtil.getScreenWidth(this@TopicPostActivity), AppUtil.getScreenHeight(this@TopicPostActivity))
                        if (bmp != null) {
                            val path = BitmapUtil.saveBitmapToFile(bmp, "compress")
                            BitmapUtil.recycleBitmap(bmp)
                            if (path != "") {
                                morePic.add(path)
                            } else {
                                AppUtil.sendHandlerMessage(handler, "无法解析图片" + paths[i], -1)
                                return@doAsync
                            }
                        } else {
                            AppUtil.sendHandlerMessage(handler, "无法解析图片" + paths[i], -1)
                            return@doAsync
                        }
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                        BitmapUtil.recycleBitmap(bmp)
                        AppUtil.sendHandlerMessage(handler, "无法解析图片" + paths[i], -1)
                        return@doAsync
                    }
                }
                // morePic is built in the same order as paths, and the returned items are paired
                // with paths by index. Every occurrence of each local path is replaced by the
                // uploaded URL, then the srcs are extracted again so imgs holds both kept remote
                // URLs and new ones.
                CommunityApi.uploadPic(morePic, object : CallbackListener {
                    override fun onSuccess(`object`: Any?, message: String?) {
                        AppUtil.clearCacheFiles()
                        val pics = `object` as ArrayList<PhotoItem>
                        var content = editContent
                        val imgs = ArrayList<String>()
                        for (i in pics.indices) {
                            val item = pics[i]
                            val oldUrl = paths[i]
                            if (content.contains(oldUrl)) {
                                content = content.replace(oldUrl, item.url)
                            }
                        }
                        imgs.addAll(AppUtil.extractImgSrcs(content))
                        submitPost(content, imgs);
                    }

                    override fun onError(error: String?, code: Int) {
                        AppUtil.sendHandlerMessage(handler, error, -1)
                    }
                })
            } else {
                submitPost(editContent, imgUrls);
            }
        }
    }

    /**
     * Joins the URLs with a trailing ';' after each, so ["u1","u2"] becomes "u1;u2;". postId is
     * empty for a new post and postInfo.id when editing. On success an add or edit event carries
     * the topicId and the returned PostInfo, then message 1 reaches the handler.
     */
    private fun submitPost(content: String, imgUrls: ArrayList<String>) {
        val imgSb = StringBuffer()
        for (item in imgUrls) {
            imgSb.append(item).append(";")
        }
        var postId = ""
        if (mode == 0) {
            postId = ""
        } else if (mode == 1) {
            postId = postInfo.id
        }
        CommunityApi.submitTopicPost(postId, topic.topicId, content, positionName, imgSb.toString(), object : CallbackListener {
            override fun onSuccess(`object`: Any?, message: String?) {
                if (mode == 0) {
                    val event = DrEvent(DrAction.addHotTopic)
                    event.title = topic.topicId
                    event.data = `object` as PostInfo
                    postEvent(event)
                } else if (mode == 1) {
                    val event = DrEvent(DrAction.editHotTopic)
                    event.title = topic.topicId
                    event.data = `object` as PostInfo
                    postEvent(event)
                }
                AppUtil.sendHandlerMessage(handler, message, 1);
            }

            override fun onError(error: String?, code: Int) {
                AppUtil.sendHandlerMessage(handler, error, -1);
            }
        })

    }

    /**
     * The success toast from the server was already shown by the handler; only edit mode adds its
     * own message. The isFinishing guard stops a second close.
     */
    fun finishPublish() {
        if (!isFinishing) {
            if (mode == 1) {
                AppUtil.showToastObject("编辑成功")
            }
            closeInputWhenFinish = false
            back()
        }
    }

    /**
     * Holds the activity weakly; handleMessage reads flags and views through the inner-class
     * reference.
     */
    inner class MyHandler(activity: Activity) : Handler() {
        var activityRef: WeakReference<Activity> = WeakReference(activity)
        override fun handleMessage(msg: Message) {

            val activity = activityRef.get()
            if ((activity as TopicPostActivity) == null) {
                return
            }
            // Every message, success or error, clears submitting and the dialog, so the user can
            // retry after a failure; a what other than -1 or 1 shows nothing.
            submitting = false
            dismissLoadingDialog()
            when (msg.what) {
                -1 -> AppUtil.showToastObject(msg.obj.toString())
                1 -> {
                    AppUtil.showToastObject(msg.obj)
                    finishPublish()
                }
            }
        }
    }

    /**
     * A scroll while a view has focus hides the keyboard, then blocks further hides for 1000 ms
     * through a delayed post on tb_position.
     */
    inner class MyOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (canHideKeyboard) {
                val view = currentFocus
                if (view != null) {
                    canHideKeyboard = false
                    InputTool.hideInput(context, view.windowToken)
                    tb_position.postDelayed({
                        canHideKeyboard = true
                    }, 1000)
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }
    }
}
