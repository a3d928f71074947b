/*
 * Shows the photos chosen for upload in a grid, lets the user add more through a picker or remove
 * some, takes an optional caption of up to 120 characters and uploads the set. The `images` list
 * holds the photo paths followed by one trailing "add_image" entry, which the adapter draws as the
 * add button; every loop over real photos stops before that last entry. Submitting sets
 * `uploading`, compresses each photo on a background thread and calls `PhotoApi.uploadPhotos`. Its
 * progress, success and failure callbacks are posted to `MyHandler` as what 3, 1 and 2, so the
 * dialog updates, the `PhotoChangeEvent` post and closing the screen run on the handler's looper.
 */
package com.elmetro.ring.activity.album

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.Toolbar
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.tool.MyCheckManager
import com.elmetro.ring.activity.album.tool.PhotoChangeEvent
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.api.PhotoApi
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.LengthFilter
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.view.GridViewExtend
import com.dratadex.drz.okhttp.UploadProgressListener
import com.tencent.qcloud.timchat.model.CustomMessage
import java.lang.ref.WeakReference
import java.util.LinkedList
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync

//照片上传页面
class PhotoUploadActivity : BaseActivity() {
    private lateinit var adapter: PostAddImageAdapter
    /**
     * Used both to refuse more additions and to tell the picker how many slots remain.
     */
    private val maxImageCount = 9   //最多照片数量
    /**
     * Photo paths with the "add_image" entry always kept last; its size is the real photo count
     * plus one.
     */
    private lateinit var images: LinkedList<String>
    /**
     * Created while the activity is being built, so the handler uses that thread's looper, and
     * callbacks from the upload thread reach the UI through it.
     */
    private val handler = MyHandler(this)
    /**
     * Blocks a second submit while an upload is running; both upload callbacks clear it.
     */
    private var uploading = false
    private lateinit var checkManager:MyCheckManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_upload)
        context = this
        initViews()
    }

    fun initViews() {
        checkManager=MyCheckManager.getInstance(this)
        val selectPho=intent.getStringArrayListExtra("selectPhotoList")
        initToolbar("上传照片")
        showRight("完成")
        val filters = arrayOf<InputFilter>(LengthFilter(120))//可以设置表情字符串长度
        images = LinkedList<String>()
        // The photos passed in go first and the add entry is appended after them.
        images.addAll(selectPho)
        images.add("add_image")
        adapter = PostAddImageAdapter()
        adapter.setOnImageClickListener(object : OnImageClickListener {
            override fun onAddClick() {
                // The size includes the add entry, so 9 real photos give 10 > 9 and a toast. With
                // 8 photos the size is 9, the picker opens, and 9 - (9 - 1) = 1 slot is offered.
                if ((images.size) > maxImageCount) {
                    AppUtil.showToastObject("您一次最多可以上传" + maxImageCount + "张图片！")
                } else {
                    var xx:ArrayList<String>

                    xx=ArrayList()
                    // Copied into an ArrayList because `putStringArrayListExtra` needs one; the
                    // copy still includes the add entry.
                    xx.addAll(images)

                    startUIForResult( Intent(this@PhotoUploadActivity, SelectAllPicActivity::class.java)
                            .putExtra("fromWhere", "PhotoUploadActivity")
                            .putStringArrayListExtra("selectPhotoList", xx)
                            .putExtra("selectMaxNum", maxImageCount - (images.size-1)), 500)
                }
            }

            override fun onRemoveClick(position: Int) {
                // Ignores positions beyond the list, for example a click on a view left over from
                // before an earlier removal.
                if (position < images.size) {
                    images.removeAt(position)
                    if (!images.contains("add_image")) {
                        images.addLast("add_image")
                    }
                    notifyAdapter()
                }
            }
        })
        val gridView = findViewById<GridViewExtend>(R.id.grid_view)
        gridView.adapter = adapter
        val et_content = findViewById<EditText>(R.id.et_content)
        et_content.filters = filters


        tv_right!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
            submit()
            }
        })
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.setOnClickListener {
            currentFocus?.let { InputTool.hideSoftInput(context, it.windowToken) }
        }


    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // 500 is the request code passed to `startUIForResult` in `onAddClick`.
        if (requestCode === 500) {

            if (resultCode === Activity.RESULT_OK) {

                val str = data!!.getStringArrayListExtra("selectPhotoList")
                // Inserts before the add entry so it stays last: [a, add_image] plus [x, y]
                // becomes [a, x, y, add_image].
                images.addAll(images.size-1, str)
                notifyAdapter()

            }

        }

    }

    private fun notifyAdapter() {
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Callbacks for clicks on the add button and on an image's delete button
     */
    interface OnImageClickListener {
        fun onAddClick()
        fun onRemoveClick(position: Int)
    }

    /**
     * 提交上传
     */
    fun submit() {
        if (uploading) {
            return
        }
        // A size of 1 means only the add entry is present, so no photo has been chosen.
        if (images.size <= 1) {
            AppUtil.showToastObject("请选择上传的图片")
            return
        }
        val context = getString(R.string.wait_tips)
        showLoadingDialog(context)
        startUpload()
    }

    fun startUpload() {
        uploading = true
        //放在异步回调中（单独线程中执行）
        doAsync {

            //图片压缩
            val imgFiles = LinkedList<String>()
            var tmp: Bitmap? = null
            // Runs from 0 to size - 2, leaving out the add entry. A photo that runs out of memory
            // is skipped, so `imgFiles` may hold fewer files than were selected.
            for (n in 0 .. images.size - 1 - 1) {
                try {
                    tmp = BitmapUtil.decodeSampledBitmap(images[n], AppUtil.getScreenWidth(this@PhotoUploadActivity), AppUtil.getScreenHeight(this@PhotoUploadActivity))
                    // Each photo is decoded at roughly screen size, then saved as a new file whose
                    // path is sent instead of the original.
                    imgFiles.add(BitmapUtil.saveBitmapToFile(tmp, "compress"))
                    BitmapUtil.recycleBitmap(tmp)
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    BitmapUtil.recycleBitmap(tmp)
                }

            }
            val et_content = findViewById<EditText>(R.id.et_content)
            // The caption is trimmed of leading and trailing characters at or below a space.
            val str=et_content.text.toString().trim { it <= ' ' }
            PhotoApi.uploadPhotos("0", str,"", imgFiles, object : CallbackListener {
                override fun onSuccess(data: Any?, msg: String?) {
                    val photoList = data as ArrayList<*>?
                    uploading = false
                    AppUtil.showToastObject("上传图片成功")
                    // Message 1 carries the list returned by the server to the handler.
                    handler.obtainMessage(1, photoList).sendToTarget()
                    UserUtil.handleCustomMessage(CustomMessage.Type.ALBUM_NOTIFY)
                }

                override fun onError(error: String?, errorCode: Int) {
                    uploading = false
                    AppUtil.showToastObject("上传图片失败:" + error!!)
                    // Message 2 only closes the dialog and clears cache files; the screen stays
                    // open so the user can try again.
                    handler.sendEmptyMessage(2)
                }

            }, object : UploadProgressListener {
                override fun onUploadProgress(progress: Int) {
                    // Message 3 carries the percentage in arg1.
                    handler.obtainMessage(3, progress, 0).sendToTarget()
                }

            })


        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued upload messages so none is handled after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }


    /**
     * Holds the activity weakly so queued messages do not keep a finished activity in memory.
     */
    class MyHandler(activity: Activity) : Handler() {
        var activityRef: WeakReference<Activity>

        init {
            activityRef = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() as PhotoUploadActivity
            if (msg.what == 1) {
                activity.dismissLoadingDialog()
                AppUtil.clearCacheFiles()
                val photoList: ArrayList<PhotoItem> = msg.obj as ArrayList<PhotoItem>
                // The change event is posted only when the server returned at least one photo, but
                // the screen closes either way.
                if (photoList.size != 0) {
                    EventBus.getDefault().post(PhotoChangeEvent(photoList))
                }
                activity.back()
            } else if (msg.what == 2) {
                activity.dismissLoadingDialog()
                AppUtil.clearCacheFiles()
            } else if (msg.what == 3) {
                //更新加载对话框
                activity.updateLoadingDialog(msg.arg1.toString() + "%照片上传中...")
            }

        }
    }

    /**
     * Reads the outer `images` list directly, so the add entry counts as one grid cell and every
     * change must be followed by `notifyAdapter`.
     */
    inner class PostAddImageAdapter : BaseAdapter() {
        private var listener: OnImageClickListener? = null

        override fun getCount(): Int {
            return images.size
        }

        fun getSelectedImages(): ArrayList<String> {
            val selectedImages = ArrayList<String>()
            // the last entry is the "add" placeholder and is left out
            for (n in 0 .. images.size - 1 - 1) {
                selectedImages.add(images[n])
            }
            return selectedImages
        }

        /**
         * Items are looked up through `images[position]` in `getView`, so these return fixed
         * values.
         */
        override fun getItem(i: Int): Any? {
            return null
        }

        override fun getItemId(i: Int): Long {
            return 0
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var view = view
            var vh: ViewHolder?
            if (view == null) {
                vh = ViewHolder()
                view = LayoutInflater.from(context).inflate(R.layout.post_image_item, null)
                vh.picView = view!!.findViewById<View>(R.id.iv_pic) as ImageView
                vh.deleteView = view.findViewById<View>(R.id.iv_delete) as ImageView
                view.tag = vh
            } else {
                vh = view.tag as ViewHolder
            }
            val url = images[position]
            // The add entry hides the delete icon and opens the picker when tapped.
            if (url == "add_image") {
                vh.deleteView!!.visibility = View.GONE
                Glide.with(context!!)
                        .load(R.drawable.ic_comm_add)
                        .into(vh.picView!!)
                vh.picView!!.setOnClickListener { listener!!.onAddClick() }
            } else {
                vh.deleteView!!.visibility = View.VISIBLE
                // The key is removed from `checkManager` before `onRemoveClick`, because that call
                // removes the path from `images` and moves later entries down.
                vh.deleteView!!.setOnClickListener { v ->
                    checkManager.removeKey(images.get(position))
                    listener!!.onRemoveClick(position)
                }
                Glide.with(context!!)
                        .load(images[position])
                        .into(vh.picView!!)
            }
            return view
        }

        fun setOnImageClickListener(listener: OnImageClickListener) {
            this.listener = listener
        }

        inner class ViewHolder {
            var picView: ImageView? = null
            var deleteView: ImageView? = null
        }
    }
}
