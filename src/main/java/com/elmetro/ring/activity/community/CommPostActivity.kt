/*
 * Screen where a user writes and publishes a community article with a title, a rich editor mixing
 * text and images, a type picked from a dialog, and an optional topic picked on another screen.
 * Images are chosen on an album screen and inserted into the editor. On submit, a background task
 * pulls the image paths back out of the editor content, compresses and uploads them, swaps local
 * paths for the returned URLs, then sends the post. Network callbacks report through MyHandler by
 * message code: 0 when the type list has loaded, -2 for an error toast, 2 after a successful
 * publish. The uploading flag blocks a second submit until a code other than 0 clears it.
 */
package com.elmetro.ring.activity.community

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputFilter
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.community.adapter.MyStringDialogListAdapter
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.topic.TopicSelectActivity
import com.elmetro.ring.activity.topic.view.RichEditLayout
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.LengthFilter
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_post_comm.*
import org.jetbrains.anko.doAsync

/**
 * Also acts as the touch listener of the scroll view, so scroll gestures there reach the same
 * GestureDetector as touches on the activity itself.
 */
class CommPostActivity : BaseActivity(), View.OnTouchListener {

    private var gestureDetector: GestureDetector? = null

    /**
     * Set from the rich editor's content-state callback; together with a non-empty title it
     * decides whether the publish button is drawn in the active color.
     */
    private var richEditFocused: Boolean = false

    /**
     * True from the start of a submit until MyHandler gets an error or success message; while
     * true, tapping publish only shows a wait toast.
     */
    private var uploading = false
    /**
     * Paths picked in the album screen. They are sent back to it as the preselected list, and an
     * image removed in the editor is dropped here so the two stay in step.
     */
    private var selectedPhotos = ArrayList<String>()
    private val maxPhotoCount = 9
    private val photoRequestCode = 500
    private val topicRequestCode = 100

    /**
     * Turned off for one second after a scroll hides the keyboard, so further scroll events in
     * that second do not hide it again.
     */
    private var gestureEnabled = true
    private var typeList: ArrayList<Topic>? = ArrayList()
    /**
     * Replaced by the first entry of typeList when the list arrives and no type with an id is
     * chosen yet; publishPost reads its topicId.
     */
    private var selectedType: Topic? = Topic()
    var selectedTopic = Topic()
    private val handler = MyHandler(this)

    fun setRichEditFocused(richEditFocused: Boolean) {
        this.richEditFocused = richEditFocused
    }

    fun isRichEditFocused(): Boolean {
        return richEditFocused
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_comm)
        initViews()
    }

    fun initViews() {
        initToolbar(
            "发表文章", -1,
            true
        )
        showRight("发布")

        // The publish button starts grey; updateTitleColor switches it once the editor reports
        // focus and a title exists.
        tv_right?.setTextColor(resources.getColor(R.color.btn_gray_pressed_status))

        gestureDetector = GestureDetector(this, MyOnGestureListener())
        val scrollView = scroll_view!!
        scrollView.setOnTouchListener(this)

        setupListeners()

        // The title field gets a LengthFilter built with 64.
        val filters = arrayOf<InputFilter>(LengthFilter(64))
        et_title.filters = filters

        // The type list loads in the background; its result reaches the UI only through handler
        // message 0.
        loadTypeList()
    }

    fun setupListeners() {
        richedit_layout.setFirstEditHin("请输入文章正文内容")
        richedit_layout.richEditTextListener = (object : RichEditLayout.RichEditTextListener {
            override fun onContentStateChanged(editFocused: Boolean) {
                setRichEditFocused(editFocused)
                updateTitleColor()
            }

            override fun onImageRemoved(path: String) {
                selectedPhotos.remove(path)
            }

        })

        val activity = this
        // Tapping the toolbar, or the insert-image button below, first hides the soft keyboard of
        // whatever view has focus.
        toolbar!!.bindNoDoubleClickListener {
            activity.currentFocus?.let { InputTool.hideSoftInput(getContext(), it.windowToken) }
        }

        iv_insert.bindNoDoubleClickListener {
            activity.currentFocus?.let { InputTool.hideSoftInput(getContext(), it.windowToken) }
            // The album is asked only for the slots left. With 3 images already in the editor, 9 -
            // 3 = 6 are allowed and the toast says up to 6 more. With 0 images all 9 are offered.
            // With 9 the album is not opened.
            var imageCount = richedit_layout.getImageNum()
            if (imageCount < maxPhotoCount) {
                imageCount = maxPhotoCount - imageCount
                val intent = Intent(this@CommPostActivity, SelectAllPicActivity::class.java)
                intent.putExtra("fromWhere", TAG)
                // A copy of selectedPhotos is passed, so the album screen gets its own list of the
                // current picks.
                intent.putStringArrayListExtra("selectPhotoList", ArrayList(selectedPhotos))
                intent.putExtra("selectMaxNum", imageCount)
                startUIForResult(intent, getPhotoRequestCode())
                if (imageCount == maxPhotoCount) {
                    AppUtil.showToastObject("您可选择最多${maxPhotoCount}张照片哦")
                } else {
                    AppUtil.showToastObject("您还可选择最多${imageCount}张照片")
                }
            } else {
                AppUtil.showToastObject("一次只能上传最多${maxPhotoCount}张照片哦")
            }

        }

        type_layout.bindNoDoubleClickListener {
            showTypeDialog()
        }

        topic_layout.bindNoDoubleClickListener {
            val intent = Intent(this@CommPostActivity, TopicSelectActivity::class.java)
            startUIForResult(intent, getTopicRequestCode())
        }

        tv_right!!.bindNoDoubleClickListener {

            submitPost()
        }
    }

    fun getPhotoRequestCode(): Int {
        return photoRequestCode
    }

    fun getTopicRequestCode(): Int {
        return topicRequestCode
    }

    /**
     * The button is active only when the editor reported focus and the title is non-blank after
     * trimming. It is refreshed only from the editor callback, not from title edits.
     */
    fun updateTitleColor() {
        val title = et_title.text.toString().trim()
        if (richEditFocused && title.length > 0) {
            tv_right!!.setTextColor(resources.getColor(R.color.tool_bar_title_color))
        } else {
            tv_right!!.setTextColor(resources.getColor(R.color.btn_gray_pressed_status))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without data, such as a cancelled pick, change nothing.
        if (data != null) {
            if (requestCode == photoRequestCode && resultCode == Activity.RESULT_OK) {
                val photoList = data.getStringArrayListExtra("selectPhotoList")
                // New paths are both remembered and inserted, so selectedPhotos keeps growing
                // across several album visits.
                if (photoList.size > 0) {
                    selectedPhotos.addAll(photoList)
                    addPhotosToEditor(photoList)
                }
            } else if (requestCode == topicRequestCode && resultCode == Activity.RESULT_OK) { // TopicSelectActivity
                val topic = data.getParcelableExtra<Topic>("topic")
                // A topic with an empty id counts as clearing the choice. The id of the current
                // selectedTopic is blanked, so publishPost then sends an empty topic id.
                if (topic.topicId.length > 0) {
                    selectedTopic = topic
                    tv_topic_name.text = selectedTopic.topicTitle
                } else {
                    selectedTopic.topicId = ""
                    tv_topic_name.text = ""
                }
            }
        }
    }

    fun addPhotosToEditor(photoList: ArrayList<String>) {
        richedit_layout.splitAndInsertImages(photoList)
    }

    fun setGestureEnabled(gestureEnabled: Boolean) {
        this.gestureEnabled = gestureEnabled
    }

    fun isGestureEnabled(): Boolean {
        return gestureEnabled
    }

    /**
     * Shows nothing until the type list has at least one entry. The dialog is shown before its
     * window is resized and given the custom layout, because AlertDialog installs its own content
     * when first shown. On a 1080-pixel-wide screen the dialog is 1080 * 2 / 3 = 720 pixels wide.
     */
    private fun showTypeDialog() {
        val data = typeList
        if (data != null && data.size >= 1) {
            val builder = AlertDialog.Builder(this)
            val dialog = builder.create()
            dialog.show()
            val window = dialog.window!!
            val lp = window.attributes
            val width = AppUtil.getScreenWidth(this)
            lp.width = width * 2 / 3
            window.attributes = lp
            window.setContentView(R.layout.my_alterdialog)

            window.setBackgroundDrawableResource(R.drawable.warning_dialog_bg)
            val listView = window.findViewById(R.id.listView) as ListView
            val adapter = MyStringDialogListAdapter(this, data)
            listView.adapter = adapter
            listView.onItemClickListener = AdapterView.OnItemClickListener { parent,
                                                                             view,
                                                                             position,
                                                                             id ->
                selectedType = typeList!!.get(position)
                iv_type_name.text = selectedType!!.topicTitle

                dialog.dismiss()
            }
        }
    }


    /**
     * Errors from the request are ignored, and a null result leaves the list as it was. On success
     * the list is stored and message 0 is sent, so the label is updated on the main thread.
     */
    private fun loadTypeList() {
        try {
            CommunityApi.getAllTopics(1, Integer.MAX_VALUE,object : CallbackListener {
                override fun onSuccess(`object`: Any?, message: String?) {
                    if (`object` != null) {
                        typeList = `object` as ArrayList<Topic>
                        AppUtil.sendHandlerMessage(handler, message, 0)
                    }
                }

                override fun onError(errorMsg: String?, errorCode: Int) {}
            })
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }

    }

    /**
     * Holds the activity through a WeakReference and receives every code that the network and
     * background callbacks send.
     */
    inner class MyHandler(activity: Activity) : Handler() {
        var activityRef: WeakReference<Activity>

        init {
            activityRef = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() as CommPostActivity
            if (activity != null) {
                // Every message except the type-list load clears the upload flag and closes the
                // loading dialog.
                if (msg.what != 0) {
                    uploading = false
                    dismissLoadingDialog()
                }
                // -2 shows the message text as a toast, 0 applies the loaded type list, and 2
                // finishes a successful publish. Other codes only clear the upload state.
                when (msg.what) {
                    -2 -> {
                        AppUtil.showToastObject(msg.obj.toString())
                    }
                    0 -> {
                        val data = typeList
                        if (data != null && data.size > 0) {
                            // The first type is filled in only when none with an id is selected
                            // yet, so a choice made in the type dialog is kept.
                            if (selectedType == null || TextUtils.isEmpty(selectedType!!.topicId)) {
                                selectedType = data.get(0)
                                iv_type_name.text = selectedType!!.topicTitle
                            }
                        }

                    }
                    2 -> {
                        onPublishSuccess()
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * 提交内容
     */
    fun submitPost() {
        // Title and content are checked on the calling thread. Only after both pass does the
        // loading dialog appear and the background work start.
        if (!uploading) {
            val iCamera = richedit_layout
            val title = et_title.text.toString().trim()
            // An empty title is refused with a prompt for a title.
            if (Utils.isNullOrEmpty(title)) {
                AppUtil.showToastOnMainThread("请输入标题~")
            } else {
                // The editor content is a single string with the image paths embedded in it. The
                // trimmed text must be non-empty, and it is reused below both to find the images
                // and as the text to publish.
                val content = iCamera.getEditLayoutContent().trim()
                if (content.isEmpty()) {
                    AppUtil.showToastOnMainThread("请输入您想说的话吧~")
                } else {
                    showLoadingDialog(getString(R.string.wait_tips))
                    // This flag is set before the task starts and cleared by any handler
                    // message except the type-list message 0.
                    uploading = true
                    doAsync {
                        // Image sources are read back from the content string rather than from
                        // selectedPhotos, so only images still present in the editor are uploaded.
                        val photos = AppUtil.extractImgSrcs(content)
                        if (photos.size > 0) {
                            var localBitmap: Bitmap? = null
                            val finalPhotos = ArrayList<String>()
                            var i = 0
                            val len = photos.size
                            // Each image is decoded with the screen width and height as arguments
                            // and saved as a new file. The first image that fails to decode or
                            // save, or that runs out of memory, stops the whole submit with a -2
                            // message naming its path.
                            while (i < len) {
                                try {
                                    val path = photos.get(i)
                                    localBitmap = BitmapUtil.decodeBitmapSafe(path,
                                            AppUtil.getScreenWidth(act!!),
                                            AppUtil.getScreenHeight(act!!))
                                    if (localBitmap != null) {
                                        val imagePath = BitmapUtil.saveBitmapToFile(localBitmap,
                                                "compress")
                                        // The bitmap is recycled once the save has been tried;
                                        // the catch block recycles it after an
                                        // OutOfMemoryError.
                                        BitmapUtil.recycleBitmap(localBitmap)
                                        // An empty path from saveBitmapToFile is treated as a
                                        // failed save.
                                        if (imagePath != "") {
                                            finalPhotos.add(imagePath)
                                        } else {
                                            AppUtil.sendHandlerMessage(handler,
                                                    "无法解析图片" + photos.get(i),
                                                    -2)
                                            return@doAsync
                                        }
                                    } else {
                                        AppUtil.sendHandlerMessage(handler,
                                                "无法解析图片" + photos.get(i),
                                                -2)
                                        return@doAsync
                                    }
                                } catch (e: OutOfMemoryError) {
                                    e.printStackTrace()
                                    BitmapUtil.recycleBitmap(localBitmap)
                                    AppUtil.sendHandlerMessage(handler,
                                            "无法解析图片" + photos.get(i),
                                            -2)
                                    return@doAsync
                                }

                                i++
                            }
                            // The original paths are kept because the content string still holds
                            // them; the compressed files are only what gets uploaded.
                            val fPhotos = photos
                            CommunityApi.uploadPic(finalPhotos,
                                    object : CallbackListener {
                                        override fun onSuccess(`object`: Any?, message: String?) {
                                            AppUtil.clearCacheFiles()
                                            var newContent = content
                                            val urls = `object` as ArrayList<PhotoItem>
                                            // URLs are paired with paths by index. If the content
                                            // holds /a.jpg then /b.jpg, the first returned item's
                                            // url replaces /a.jpg and the second replaces /b.jpg,
                                            // and only paths actually found in the content are
                                            // replaced.
                                            for (i in urls.indices) {
                                                val pi = urls[i]
                                                val oldPath = fPhotos[i]
                                                if (newContent.contains(oldPath)) {
                                                    newContent = newContent.replace(oldPath, pi.url)
                                                }
                                            }
                                            publishPost(title, newContent)
                                        }

                                        override fun onError(errorMsg: String?, errorCode: Int) {
                                            AppUtil.sendHandlerMessage(handler,
                                                    errorMsg,
                                                    -2)
                                        }
                                    })
                        } else {
                            // Text-only content is published as it is, with no upload step.
                            publishPost(title, content)
                        }
                    }
                }
            }
        } else {
            // A repeated tap while uploading shows the wait toast and the loading dialog again,
            // but starts no new work.
            AppUtil.showToastOnMainThread("内容正在上传中,请稍候...")
            showLoadingDialog(getString(R.string.wait_tips))
        }

    }

    /**
     * 发表内容
     */
    fun publishPost(title: String, content: String) {
        // The post is sent with the selected type id and the selected topic id, which may be empty
        // when no topic was chosen.
        CommunityApi.newSubmitPost(selectedType!!.topicId,
                selectedTopic.topicId,
                title,
                content,
                object : CallbackListener {
                    override fun onSuccess(`object`: Any?, message: String?) {
                        val de = DrEvent(DrAction.getAddCommPost())
                        // The event's title field carries the type id, and its data field the
                        // PostInfo returned by the server.
                        de.title = selectedType!!.topicId
                        de.data = `object` as PostInfo
                        postEvent(this, de)
                        // Code 2 makes the handler clear the upload state and call
                        // onPublishSuccess on the main thread.
                        AppUtil.sendHandlerMessage(handler, message, 2)
                    }

                    override fun onError(errorMsg: String?, errorCode: Int) {
                        AppUtil.sendHandlerMessage(handler, errorMsg, -2)
                    }
                })
    }

    fun onPublishSuccess() {
        // If the activity is already finishing when the success message arrives, it shows no toast
        // and does not navigate.
        if (!isFinishing) {
            AppUtil.showToastOnMainThread("发表成功")
            // back() is called with this flag turned off.
            closeInputWhenFinish = false
            back()
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Touches on the scroll view go only to the gesture detector, and its result decides
        // whether the touch is consumed.
        return gestureDetector!!.onTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    inner class MyOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * The first scroll while a view has focus hides the keyboard and turns the gesture off. A
         * delayed task on the editor turns it on again after 1000 ms. Without a focused view
         * nothing is done.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float,
                              distanceY: Float): Boolean {
            if (isGestureEnabled()) {
                val currentView: View? = currentFocus
                if (currentView != null) {
                    setGestureEnabled(false)
                    InputTool.hideSoftInput(getContext(), currentView.getWindowToken())
                    richedit_layout.postDelayed({ setGestureEnabled(true) }, 1000)
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }
    }

}
