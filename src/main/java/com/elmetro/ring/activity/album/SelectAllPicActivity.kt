/*
 * Shows the phone's JPEG and PNG photos in a four-column grid, lets the user check up to a limit,
 * and passes the checked paths on. initView reads the intent extras, builds the adapter, resets
 * the MyCheckManager instance, then checks the storage permission and starts loadImages.
 * loadImages runs on a background thread and feeds each path through addPhoto into photoPaths and
 * folderPhotos, then hands photoPaths to the adapter on the UI thread. A camera result is put at
 * the top of the grid and checked. finishSelection runs from the confirm button or from a
 * PhotoEvent; it routes the checked keys by fromWhere, posts PhotoChangeEvent and goes back.
 */
package com.elmetro.ring.activity.album

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.tool.MyCheckManager
import com.elmetro.ring.activity.album.tool.MyMediaTool
import com.elmetro.ring.activity.album.tool.PhotoChangeEvent
import com.elmetro.ring.activity.album.tool.PhotoEvent
import com.elmetro.ring.activity.album.tool.SelectPicImageAdapter
import com.elmetro.ring.activity.diary.ImpressEditActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.util.ImageUtil
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import kotlinx.android.synthetic.main.activity_album_select_all_pic.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import java.io.File
import java.util.ArrayList
import java.util.HashMap

class SelectAllPicActivity : BaseActivity() {

    /**
     * Created in initView with an empty list; its list is replaced by photoPaths once loading
     * ends.
     */
    var adapter: SelectPicImageAdapter? = null

    /**
     * Created only on the first camera tap; the camera branch of onRequestPermissionsResult uses
     * this same instance.
     */
    var mediaTool: MyMediaTool? = null

    /**
     * Its keys list doubles as a cache of every loaded path, its checked items are the current
     * selection, and maxCount caps how many can be checked.
     */
    var checkManager: MyCheckManager? = null

    //选择数量
    var maxSelectNum = 9

    /**
     * Picks the target in finishSelection: "ImpressActivity", "PhotoListActivity", or anything
     * else for a plain setResult.
     */
    var fromWhere = ""

    /**
     * Paths handed in by the caller; addPhoto leaves these out of the grid.
     */
    var selectedPhotos: ArrayList<String> = ArrayList()

    /**
     * Nullable so onDestroy can drop it; the background load writes through ?. and then adds
     * nothing.
     */
    var photoPaths: MutableList<String>? = ArrayList()

    /**
     * Maps a parent folder's name to its photo paths in load order, e.g. "Camera" to every path
     * under a Camera directory; handed to the check manager as groupedKeys for the album view.
     */
    var folderPhotos: HashMap<String, ArrayList<String>>? = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album_select_all_pic)
        initView()
    }

    fun initView() {
        initToolbar("手机照片")

        if (this.intent != null) {
            if (this.intent.hasExtra("selectPhotoList")) selectedPhotos =
                this.intent.getStringArrayListExtra("selectPhotoList")
            if (this.intent.hasExtra("selectMaxNum")) {
                // The confirm button is hidden for a single pick and shown otherwise; without a
                // selectMaxNum extra, showRight is never called here.
                maxSelectNum = this.intent.getIntExtra("selectMaxNum", 9)
                if (maxSelectNum == 1) {
                    tv_right!!.visibility = View.GONE
                } else {
                    showRight("确定")
                }
            }
            if (this.intent.hasExtra("fromWhere")) fromWhere =
                this.intent.getStringExtra("fromWhere")
        }

        adapter = SelectPicImageAdapter(context!!, arrayListOf())
        adapter!!.recyclerView = recycler_view

        recycler_view.layoutManager = GridLayoutManager(context, 4)
        recycler_view.adapter = adapter

        recycler_view.setRecyclerListener { holder ->
            //回收时清除图片资源，避免重叠
            if (holder is SelectPicImageAdapter.ContentViewHolder && isActviityOnTheFront) {
                Glide.with(context!!).clear(holder.photoView)
            }

        }

        checkManager = MyCheckManager.getInstance(this)
        // The listener is detached and old checks are cleared before maxCount is set, so an
        // earlier selection and its limit don't carry into this screen.
        checkManager!!.listener = null
        checkManager!!.clearCheckedItems()
        checkManager!!.maxCount = maxSelectNum

        setButtonListeners()
        //提高glide的内存缓存占用
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH)

        checkPermissionAndLoad()

        regEventBus()
    }

    fun setButtonListeners() {

        tv_to_camera.bindNoDoubleClickListener {
            if (mediaTool == null) mediaTool = MyMediaTool(this)
            mediaTool!!.takePhoto()
        }

        tv_to_album.bindNoDoubleClickListener {

            var maxCount = maxSelectNum  //最大数
            var checkCount = checkManager!!.getCheckedItems().size   //已选个数
            // For example, with maxSelectNum 9 and 3 photos checked, the toast reports 6.
            var canChoosePhotoCount = maxCount - checkCount //可以选择的照片张数

            toast("您当前还能选择${canChoosePhotoCount}张")

            //进入相册浏览
            checkManager!!.groupedKeys = folderPhotos
            startUI(
                Intent(context, LocalAlbumActivity::class.java)
                    .putExtra("photo_album", true)
            )
        }

        tv_right!!.bindNoDoubleClickListener {
            finishSelection()
        }
    }


    /**
     * 检查权限，加载照片
     */
    private fun checkPermissionAndLoad() {
        // Below Android M the permission is granted at install, so loading starts at once;
        // otherwise loading waits for requestReadStorage to return true, or for
        // onRequestPermissionsResult to call this again after a grant.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            ||
            PermissionUtil.requestReadStorage(this)
        ) {
            loadImages()
        }
    }

    private fun loadImages() {
        //读取照片
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            toast("暂无外部存储")
        } else {
            showLoadingDialog("加载中")
            doAsync {
                var selectPhotos = checkManager!!.keys
                // Non-empty keys from an earlier load are reused as they are, so the media store
                // is not queried again.
                if (selectPhotos.size != 0) {   //已有缓存的照片路径
                    selectPhotos.forEach { filePath ->
                        addPhoto(filePath)
                    }
                } else {//否则，从系统相册中按修改时间倒序读取照片
                    var cursor = context!!.contentResolver
                        .query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "mime_type=? or mime_type=?", arrayOf(
                                "image/jpeg",
                                "image/png"
                            ), MediaStore.Images.Media.DATE_MODIFIED + " DESC"
                        )
                    if (cursor != null) {
                        try {
                        while (cursor.moveToNext()) {
                            val filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                            val fileSize = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))
                            // Rows with no path, no size, or size "0" are skipped.
                            if (filePath != null && fileSize != null && fileSize != "0") {
                                // Each accepted path is stored in keys so the next open of this
                                // screen can reuse the list.
                                checkManager!!.keys.add(filePath)
                                addPhoto(filePath)
                            }
                        }
                        } finally {
                            cursor.close()
                        }
                    }
                }
                uiThread {
                    this@SelectAllPicActivity.dismissLoadingDialog()
                    // If onDestroy has already nulled photoPaths, this returns before the adapter
                    // is touched.
                    adapter!!.list = photoPaths ?: return@uiThread
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    fun addPhoto(filePath: String) {
        // A path is shown only if the caller did not pass it in, it is an existing regular file,
        // and its parent folder has a name; "/a.jpg" is dropped because the name of "/" is empty.
        if (!selectedPhotos.contains(filePath)) {
            //判断文件是否存在
            if (File(filePath).exists() && File(filePath).isFile) {
                //筛选出filePath对应的文件夹名
                var folderName = File(filePath).parentFile.name
                if (!folderName.isNullOrEmpty()) {
                    // "!= true" also treats a null map as a missing key, and put then does
                    // nothing.
                    if (folderPhotos?.containsKey(folderName) != true) { //还没有这个key值。新创建
                        var itemList = ArrayList<String>()
                        itemList.add(filePath)
                        folderPhotos?.put(folderName, itemList)
                    } else {//有那个key值，直接添加
                        var dbValue = folderPhotos?.get(folderName)
                        dbValue?.add(filePath)
                    }
                    photoPaths?.add(filePath)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //相机拍照回调
        if (requestCode == MyMediaTool.captureRequestCode && resultCode == Activity.RESULT_OK) {
            //获取拍摄到的原图，显示
            if (mediaTool != null && mediaTool!!.photoFile != null && mediaTool!!.photoFile!!.exists()) {
                ImageUtil.scanMediaFile(this, mediaTool!!.photoFile!!)
                val file = mediaTool!!.photoFile!!.path
                // The new photo goes to position 0 of the grid and of keys, so both stay in the
                // same order.
                adapter!!.list.add(0, file)
                adapter!!.notifyItemInserted(0)

                checkManager!!.checkKey(file)

                // Every row is refreshed because the insert at 0 moves all later positions.
                adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount)
                recycler_view.smoothScrollToPosition(0)
                checkManager!!.keys.add(0, file)
            }
        }
    }

    fun finishSelection() {

        val selectPic = checkManager!!.getKeyList()

        if (fromWhere == "ImpressActivity") {
            // From ImpressActivity the editor opens only when exactly one photo is checked; with
            // any other count nothing opens, but the event is still posted and the screen still
            // goes back.
            if (selectPic.size == 1) {
                startUI(
                    Intent(this, ImpressEditActivity::class.java)
                        .putStringArrayListExtra("selectPhotoList", selectPic)
                )
            }
        } else if (fromWhere == "PhotoListActivity") {
            startUI(
                Intent(this, PhotoUploadActivity::class.java)
                    .putStringArrayListExtra("selectPhotoList", selectPic)
            )
        } else {
            // Callers that passed no known fromWhere get the checked paths as this activity's
            // result.
            setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra("selectPhotoList", selectPic))
        }
        // Posted on every path, so listeners learn of the change whichever target was chosen.
        postEvent(this, PhotoChangeEvent())
        back()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PermissionUtil.readStorageRequestCode) {                //加载本地照片
            // Once reading is granted, loading is started again through the same check.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) checkPermissionAndLoad()
        } else if (requestCode == PermissionUtil.cameraRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) mediaTool!!.takePhoto()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops PhotoEvent from reaching a destroyed activity.
        unRegEventBus()
        // A background load that ends late skips the dropped collections.
        folderPhotos = null
        photoPaths = null
    }

    /**
     * A PhotoEvent ends the selection on the main thread, just as the confirm button does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(photoEvent: PhotoEvent) {
        finishSelection()
    }
}
