/*
 * Shows the device's local JPEG and PNG images as a grid of albums, one per parent folder name,
 * and opens the chosen album in ShowImage2Activity. onCreate takes any pre-grouped paths cached on
 * the MyCheckManager singleton, then checks storage permission before loading. Loading reuses that
 * cache or queries MediaStore on a background thread, filling folderImages. Either way, a message
 * to the main-thread handler turns folderImages into the albums list and the adapter. A picker
 * result of RESULT_OK, or any PhotoChangeEvent, closes this screen.
 */
package com.elmetro.ring.activity.album

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.tool.GroupAdapter
import com.elmetro.ring.activity.album.tool.MyCheckManager
import com.elmetro.ring.activity.album.tool.PhotoChangeEvent
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.model.LocalAlbumBean
import com.elmetro.ring.util.PermissionUtil
import kotlinx.android.synthetic.main.activity_imgselecter_main.*
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.doAsync
import java.io.File
import java.util.ArrayList
import java.util.HashMap

class LocalAlbumActivity : BaseActivity() {
    companion object {
        private var imagesLoadedWhat = 1
        private var secondaryWhat = 10
    }

    private var progressDialog: ProgressDialog? = null
    private var groupAdapter: GroupAdapter? = null
    var checkManager: MyCheckManager? = null
    /**
     * Maps a folder name to that folder's image paths, newest first. Written on the worker thread
     * and read only after the handler message.
     */
    private val folderImages = HashMap<String, ArrayList<String>>()
    private var albums = ArrayList<LocalAlbumBean>()
    private var imageLimit = 9
    private var destroyed = false

    /**
     * The no-argument Handler binds to the thread that builds this activity, so the UI work below
     * runs on the main thread even when the worker thread sends the message.
     */
    private val handler = object: Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The destroyed check keeps a late message from touching the dialog and views of a
            // finished activity.
            if (msg.what == imagesLoadedWhat && !destroyed) {
                progressDialog!!.dismiss()
                albums = buildAlbumList(folderImages)
                groupAdapter = GroupAdapter(getContext()!!, albums)
                grid_view.adapter = groupAdapter
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imgselecter_main)

        initToolbar("选择图片")

        regEventBus()

        if (intent.hasExtra("num")) {
            imageLimit = intent.getIntExtra("num", imageLimit)
        }

        // Requires groupedKeys to be non-null, since the !! operator throws otherwise.
        folderImages.putAll(MyCheckManager.getInstance(this).groupedKeys!!)
        // Clearing the singleton's copy means the cache is used only once.
        MyCheckManager.getInstance(this).groupedKeys = null
        checkPermissionAndLoad()


        grid_view.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position indexes albums, the same list the adapter was built from, so it picks
                // the tapped folder's paths.
                val keys = folderImages[albums[position].folderName]
                // Without the photo_album extra a tap does nothing.
                if (intent.hasExtra("photo_album")) {
                    val intent = Intent(getContext(), ShowImage2Activity::class.java)
                    MyCheckManager.getInstance(getContext()!!).selectedKeys = keys
                    startActivityForResult(intent, 10004)
                }
            }
        }
    }

    private fun checkPermissionAndLoad() {
        if (Build.VERSION.SDK_INT >= 23) {
            // When this returns false, loading waits for onRequestPermissionsResult, which calls
            // this method again.
            if (!PermissionUtil.requestReadStorage(this)) {
                return
            }
        }
        loadLocalImages()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionUtil.readStorageRequestCode) {
            // A denial leaves the grid empty with no message.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionAndLoad()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * 加载图片
     */
    private fun loadLocalImages() {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show()
            return
        }
        progressDialog = ProgressDialog.show(this, null, "正在加载...")
        // 使用contentprovider遍历所有图片
        // 是否有缓存, 没有耗时遍历sdcard
        if (folderImages.size != 0) {
            handler.sendEmptyMessage(imagesLoadedWhat)
        } else {
            doAsync {
                // 按文件夹存储所有图片
                val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val cr = getContext()!!.contentResolver
                // Ordering by DATE_MODIFIED descending puts each folder's newest image first, and
                // buildAlbumList uses it as the cover.
                val cursor = cr.query(imageUri, null,
                    MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                    arrayOf("image/jpeg", "image/png"), MediaStore.Images.Media.DATE_MODIFIED + " DESC")
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        val path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                        if (path != null) {
                            // Only the last path segment is the key, so /sdcard/DCIM/Camera/a.jpg
                            // goes under Camera, and folders with the same name in different
                            // places merge.
                            val name = File(path).parentFile.name
                            val file = File(path)
                            // Rows whose file no longer exists on disk are skipped.
                            if (file.exists() && file.isFile) {
                                if (!folderImages.containsKey(name)) {
                                    val imagePaths = ArrayList<String>()
                                    imagePaths.add(path)
                                    folderImages.put(name, imagePaths)
                                } else {
                                    folderImages[name]!!.add(path)
                                }
                            }
                        }
                    }
                    cursor.close()
                }
                // Sent even when the cursor is null, so the dialog is still dismissed and an empty
                // grid is shown.
                handler.sendEmptyMessage(imagesLoadedWhat)
            }
        }
    }

    /**
     * 创建ALbumBean列表
     * @param albums
     */
    private fun buildAlbumList(albums: HashMap<String, ArrayList<String>>) : ArrayList<LocalAlbumBean> {
        val albumBeans = ArrayList<LocalAlbumBean>()
        // Every list here holds at least one path, because a list is created only together with
        // its first path, so value[0] is always present.
        if (albums.size != 0) {
            val it = albums.entries
            for (entry in it) {
                val albumBean = LocalAlbumBean()
                val key = entry.key
                val value = entry.value
                albumBean.folderName = key
                albumBean.imageCounts = value.size
                albumBean.topImagePath = value[0]
                // Camera in any letter case, or exactly image, goes to the front. If both exist,
                // whichever the HashMap yields later ends up first, and the rest keep HashMap
                // order.
                if (key.equals("camera", ignoreCase = true) || key == "image") {
                    albumBeans.add(0, albumBean)
                } else {
                    albumBeans.add(albumBean)
                }
            }
        }
        return albumBeans
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 10004 matches the request code used when an album is opened.
        if (requestCode == 10004) {
            checkManager = MyCheckManager.getInstance(this)
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                // finish only schedules the close, so the event below is still posted.
                finish()
                checkManager!!.postPhotoEvent()
            }
        }
    }

    override fun onDestroy() {
        destroyed = true
        // Drops any pending load message. The destroyed flag covers a message that is already
        // being handled.
        handler.removeCallbacksAndMessages(null)
        progressDialog?.dismiss()
        super.onDestroy()
        unRegEventBus()
    }

    @Subscribe
    fun onEventMainThread(event: PhotoChangeEvent) {
        finish()
    }
}
