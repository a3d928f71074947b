/*
 * Shows a swipeable, full-screen gallery in one of two modes, chosen by the "fromWhere" intent
 * extra. When that extra is "PhotoListActivity", pages come from a PhotoItem list, and the
 * activity shows a date/index title and an editable description. In every other case, pages come
 * from a plain URL list, and only a download button is shown. Description edits are stored by
 * photo id in the shared MyPhotoController cache, and page changes read that cache first. The
 * inner pager adapter records the fragments it creates in photo mode so that downloads can find
 * the current item's URL.
 */
package com.elmetro.ring.activity.album

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.elmetro.ring.DringApplication
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.tool.DownloadService
import com.elmetro.ring.activity.album.tool.MyPhotoController
import com.elmetro.ring.activity.community.view.ReplyDialogFragment
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.FileUtil
import com.elmetro.ring.util.ImageUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.view.CenterImageSpan
import com.leaf.emoji.LeafEmojiUtils
import kotlinx.android.synthetic.main.activity_album_pic_viewpager.*
import java.io.File

class PicViewerActivity : BaseActivity() {
    /**
     * Filled only in photo mode, from the "photoItemList" extra.
     */
    var photoItems: MutableList<PhotoItem> = mutableListOf()
    var initialPosition: Int = 0
    /**
     * In photo mode this is set in onCreate and then by the page listener. URL mode never updates
     * it, so downloads there read viewpager.currentItem instead.
     */
    var currentPosition: Int = 0
    var photoController: MyPhotoController? = null

    var imageUrls: ArrayList<String>? = null
    var fromWhere: String = ""
    /**
     * The id of the photo on screen, used as the key into photoController.cache for edited
     * descriptions.
     */
    var descriptionKey: String = ""

    /**
     * Maps a page position to the fragment the adapter created for it, and is written only when
     * the adapter holds photo items. If the adapter has not yet built the page, there is no entry,
     * and downloadCurrentPicture returns without doing anything.
     */
    var fragments: MutableMap<Int, Fragment?> = HashMap()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album_pic_viewpager)
        setContext(this)
        initStatusBarColor()

        // Lets Glide use a larger memory share while this activity is open.
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH)

        if (intent != null) {
            if (intent.hasExtra("fromWhere")) {
                this.fromWhere = intent.getStringExtra("fromWhere")
            }
        }
        // Any other value of fromWhere, including the empty default when the extra is missing,
        // selects URL mode.
        if (this.fromWhere == "PhotoListActivity") {
            setupPhotoList()
        } else {
            setupUrlList()
        }

        iv_download.bindNoDoubleClick {
            downloadCurrentPicture()
        }
    }

    private fun showReplyDialog(comment: Comment) {
        // Removes any reply dialog already showing under the same tag before adding the new one,
        // so that only one is on screen.
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("reply_dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        // Create and show the dialog.
        comment.content = this.photoItems[this.currentPosition].des
        val newFragment = ReplyDialogFragment.newInstance(comment, "photo_remark", 120, this.photoItems[this.currentPosition].des)
        newFragment.show(ft, "reply_dialog")
    }

    /**
     * Called after a description is edited. It writes the text to the current item and to the
     * cache, so that later page changes show the edit instead of the value from the intent.
     */
    fun updateDescription(des: String) {
        this.photoItems[currentPosition].des = des

        tv_des.setCompoundDrawables(null, null, null, null)
        val span = LeafEmojiUtils.getSmiledText(context, des)
        tv_des.setText(span, TextView.BufferType.SPANNABLE)
        // The four-character word "icon" is appended, and a span covering indices 0 to 4 (the
        // whole word) draws the write icon in place of those letters after the text.
        val span2 = CenterImageSpan(context, R.drawable.ic_write)
        val iconText = SpannableString("icon")
        iconText.setSpan(span2, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_des.append(iconText)

        photoController!!.cache[descriptionKey] = des
    }

    fun setupPhotoList() {
        photoController = MyPhotoController.getInstance()
        initToolbar("")

        // initialPosition must be a valid index into this list, because it is used immediately to
        // build the title.
        this.photoItems = intent.getParcelableArrayListExtra("photoItemList")
        this.initialPosition = intent.getIntExtra("position", 0)

        viewpager.adapter = PictureSlidePagerAdapter(supportFragmentManager, this.photoItems)

        // Builds the title as date plus "(index/size)". For example, position 2 of 10 items gives
        // "(3/10)".
        changeTitle(photoItems[initialPosition].date + "(" + (initialPosition + 1).toString() + "/" + photoItems.size + ")")

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // The page state is updated in onPageScrolled rather than onPageSelected, so it runs
            // many times during a swipe. While a swipe is under way, the position is the page at
            // the left edge.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                currentPosition = position
                descriptionKey = photoItems[position].id
                changeTitle(photoItems[position].date + "(" + (position + 1).toString() + "/" + photoItems.size + ")")
                // Text from the cache wins over the intent value. A cached null becomes the empty
                // string, which shows the placeholder.
                val des = if (photoController!!.cache.containsKey(descriptionKey)) {
                    photoController!!.cache[descriptionKey] ?: ""
                } else {
                    photoItems[position].des
                }

                tv_des.text = des

                // An empty description shows the write icon as a left drawable with placeholder
                // text. Otherwise the emoji-rendered text is shown with the icon appended inline.
                if (des == "") {
                    val drawable = resources.getDrawable(R.drawable.ic_write)
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)

                    tv_des.setCompoundDrawables(drawable, null, null, null)
                    tv_des.text = "添加描述..."
                    tv_des.setTextColor(Color.WHITE)
                } else {
                    tv_des.setTextColor(Color.WHITE)
                    tv_des.setCompoundDrawables(null, null, null, null)
                    val span = LeafEmojiUtils.getSmiledText(context, des)
                    tv_des.setText(span, TextView.BufferType.SPANNABLE)

                    val span2 = CenterImageSpan(context, R.drawable.ic_write)
                    val iconText = SpannableString("icon")
                    iconText.setSpan(span2, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tv_des.append(iconText)
                }
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Setting currentItem fires the scroll listener, which sets the title and description for
        // the starting page.
        viewpager.currentItem = initialPosition
        currentPosition = initialPosition

        tv_des.setOnClickListener {
            val comment = Comment()
            comment.photoId = photoItems[currentPosition].id
            comment.albumId = "0"
            comment.content = photoItems[currentPosition].des
            this.showReplyDialog(comment)
        }
        // Renders the starting description with the inline icon and seeds the cache entry for
        // descriptionKey.
        updateDescription(photoItems[currentPosition].des)
    }

    fun downloadCurrentPicture() {
        val url: String?
        if (fromWhere == "PhotoListActivity") {
            // The URL comes from the fragment recorded for the current page.
            if (fragments[currentPosition] != null) {
                val fragment = fragments[currentPosition] as PictureSlideFragment?
                url = fragment!!.photoItem!!.url
            } else {
                return
            }
        } else {
            url = imageUrls!![viewpager.currentItem]
        }

        // The file name is everything after the last '/', with ".jpg" appended. For example,
        // ".../a/b.png" is saved as "b.png.jpg" in the picture directory.
        val name = url!!.substring(url.lastIndexOf('/') + 1)
        val savePath = FileUtil.getPicDir() + "/" + name + ".jpg"
        val executorService = DringApplication.executorService
        // The download runs on the application executor. The listener callbacks show their toasts
        // through showToastOnMainThread, so they do not depend on the thread they are called on.
        executorService.execute(DownloadService(context!!, url, object : DownloadService.DownloadPicListener {
            override fun onDownloadSucceeded(file: File) {
                val target = File(savePath)
                // A failed copy or media scan is logged and reported with a toast.
                try {
                    FileUtil.copyFile(file, target)
                    // Scanning the copied file makes it visible to the media store.
                    ImageUtil.scanMediaFile(context!!, target)
                    AppUtil.showToastOnMainThread("已保存至" + target.absolutePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppUtil.showToastOnMainThread("保存失败")
                }

            }

            override fun onDownloadFailed() {
                AppUtil.showToastOnMainThread("下载失败")
            }
        }))
    }

    /**
     * The toolbar and the detail layout are shown or hidden together, decided by whether
     * detail_layout is currently shown.
     */
    fun toggleDetailLayout() {
        if (detail_layout.isShown) {
            toolbar_layout!!.visibility = View.GONE
            detail_layout.visibility = View.GONE
        } else {
            toolbar_layout!!.visibility = View.VISIBLE
            detail_layout.visibility = View.VISIBLE
        }
    }

    fun setupUrlList() {
        initToolbar("")
        initStatusBarColor(resources.getColor(R.color.black))
        toolbar_layout!!.visibility = View.GONE
        // Color.alpha(0) returns 0, which as a colour is fully transparent.
        detail_layout.setBackgroundColor(Color.alpha(0))
        tv_des.visibility = View.GONE
        iv_download.visibility = View.VISIBLE
        this.imageUrls = intent.getStringArrayListExtra("imageUrlList")
        this.initialPosition = intent.getIntExtra("position", 0)

        viewpager.adapter = PictureSlidePagerAdapter(supportFragmentManager, this.imageUrls!!)

        viewpager.currentItem = initialPosition
    }

    private inner class PictureSlidePagerAdapter : FragmentStatePagerAdapter {
        var photoItems: List<PhotoItem>? = null
        var imageUrls: List<String>? = null

        /**
         * The page count is fixed when the adapter is built, from whichever list the constructor
         * received.
         */
        var itemCount: Int = 0

        constructor(fm: FragmentManager, photoItemList: List<PhotoItem>) : super(fm) {
            this.photoItems = photoItemList
            this.itemCount = photoItemList.size
        }

        constructor(fm: FragmentManager, imageUrlList: ArrayList<String>) : super(fm) {
            this.imageUrls = imageUrlList
            this.itemCount = imageUrlList.size
        }

        /**
         * Exactly one list is non-null, depending on the constructor used. Only the photo-item
         * branch records its fragment in the activity's fragments map. Creating a fragment again
         * for the same position replaces the earlier entry.
         */
        override fun getItem(position: Int): Fragment? {
            var fragment: PictureSlideFragment? = null
            if (photoItems != null) {
                fragment = PictureSlideFragment.newInstance(this.photoItems!![position], "情侣相册")
                fragments[position] = fragment
            } else if (imageUrls != null) {
                fragment = PictureSlideFragment.newInstance(this.imageUrls!![position])
            }
            return fragment
        }

        override fun getCount(): Int {
            return this.itemCount
        }
    }

}
