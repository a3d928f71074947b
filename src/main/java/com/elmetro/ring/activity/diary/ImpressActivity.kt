/*
 * Shows a paged list of ImpressItem entries from ImpressApi in a recycler view, with actions to
 * add a picture, delete an entry, open its map location, view its full image and share it.
 * loadData fills dataList and posts message 1 to handler. Message 2 and direct calls run
 * updateEmptyState, which shows or hides the no-data layout. New entries arrive as an EventBus
 * ImpressEvent and are inserted at the top. Sharing follows a fixed chain: onShareClick stores
 * item, onShareRequested builds a dialog from that item, the dialog's layout is drawn into
 * shareBitmap, and only then is shareHandle asked to share.
 */
package com.elmetro.ring.activity.diary

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.chat.LeafShowBigImageActivity
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.sign.util.SpaceItemDecoration
import com.elmetro.ring.api.ImpressApi
import com.elmetro.ring.model.ImpressItem
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.ContextMenuPopu
import com.dratadex.ushare.ImpressShareHandle
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.activity_diary_show.*

import org.greenrobot.eventbus.Subscribe

class ImpressActivity : BaseListActivity<ImpressItem>(), ImpressShareHandle.ShareActionListener {
    /**
     * Created in onCreate and used with !! by the share paths, so those paths rely on onCreate
     * having run first.
     */
    private var shareHandle: ImpressShareHandle? = null
    private var contextMenu: ContextMenuPopu? = null
    /**
     * Holds the rendered share image; it is cleared in generateShareImage, set after the dialog is
     * drawn and recycled in onDestroy.
     */
    private var shareBitmap: Bitmap? = null
    /**
     * The entry chosen by onShareClick; generateShareImage reads it with !!, so a share must start
     * from onShareClick.
     */
    var item: ImpressItem? = null
    /**
     * Stays false until the first successful load; it decides whether a load error replaces the
     * page with an error view or only shows a toast.
     */
    private var dataLoaded = false

    fun setDataLoaded(dataLoaded: Boolean) {
        this.dataLoaded = dataLoaded
    }

    fun isDataLoaded(): Boolean = dataLoaded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary_show)
        initList()
        initShareHandle()
    }

    /**
     * Runs on the main thread: what 1 finishes a load and what 2 refreshes the empty state; it
     * also receives the delayed share steps.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> onDataLoaded()
                2 -> updateEmptyState()
            }
        }
    }


    /**
     * Registers for EventBus here, and onDestroy unregisters, so ImpressEvent is received only
     * while the activity exists.
     */
    override fun initList() {
        super.initList()
        regEventBus()
        initToolbar("恋爱印记")
        AppUtil.removePref("impress_msg_read_state")
        // Opens the picture picker limited to one image and tags the request with TAG as its
        // source.
        btn_add.bindNoDoubleClickListener {
            startUI(Intent(this, SelectAllPicActivity::class.java)
                .putExtra("fromWhere", TAG)
                .putExtra("selectMaxNum", 1))
        }
    }

    /**
     * Ignores the given colour and always applies bg_color.
     */
    override fun setBaseLayoutColor(resourceColor: Int) {
        super.setBaseLayoutColor(resources.getColor(R.color.bg_color))
    }


    /**
     * Sets only the bottom padding, so the last rows can scroll clear of the bottom edge.
     */
    override fun resetRecyclerPadding() {
        recyclerView!!.setPadding(0, 0, 0, AppUtil.dpToPx(72f))
    }

    /**
     * Replaces the base adapter with ImpressAdapter, adds 16 dp spacing and wires the row
     * callbacks to the activity.
     */
    override fun initAdapter() {
        adapter = ImpressAdapter(this, dataList!!)
        val space = AppUtil.dpToPx(16f)
        recyclerView!!.addItemDecoration(SpaceItemDecoration(space))
        impressAdapter.deleteListener = (object : ImpressAdapter.OnDeleteClickListener {
            override fun onItemDelete(position: Int, id: String) {
                // Offers a single-option menu; choosing it deletes by server id but removes the
                // row by list position.
                showContextMenu(arrayOf("删除"),
                    View.OnClickListener {
                        deleteImpress(id, position)
                    })
            }

            override fun onAddressClick(item: ImpressItem) {
                // Skips navigation while the activity is not in front, so a late tap does not open
                // the map screen over another screen.
                if (isActviityOnTheFront()) {
                    startUI(
                        Intent(this@ImpressActivity, MapLocationShowActivity::class.java)
                            .putExtra("address", item.address)
                            .putExtra("time", item.time)
                            .putExtra("lat", item.lat)
                            .putExtra("lng", item.lng)
                            .putExtra("headUrl", item.headUrl)
                    )
                }
            }

            override fun onShareClick(item: ImpressItem) {
                this@ImpressActivity.item = item
                // Stores the entry first, because the later share steps read item rather than a
                // parameter.
                shareHandle!!.showPopup(rootLayout)
            }
        })
        impressAdapter.onItemClickListener = (object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (isActviityOnTheFront()) {
                    startActivity(
                        Intent(this@ImpressActivity, LeafShowBigImageActivity::class.java)
                            .putExtra("imageUrl", adapter!!.list[position].picUrl)
                    )
                }
            }
        })
    }

    /**
     * Casts the adapter, so it is only valid after initAdapter has assigned an ImpressAdapter.
     */
    val impressAdapter: ImpressAdapter
        get() = adapter as ImpressAdapter

    private fun initShareHandle() {
        shareHandle = ImpressShareHandle().apply {
            attachActivity(this@ImpressActivity)
            setListener(this@ImpressActivity)
        }
    }

    override fun loadData() {
        // Requests the current page; totalCount arrives as a numeric string in params.
        ImpressApi.getImpressList(pageNumber.toString(), pageSize.toString(), object : CallbackListener {
            override fun onSuccess(result: Any?, params: String?) {
                if (!isDataLoaded()) {
                    // Before the first success, the empty or error view is removed from
                    // base_layout; later pages skip this step.
                    DringUtil.removeEmptyView(this@ImpressActivity, base_layout!!)
                }
                setDataLoaded(true)
                if (result != null) {
                    // Copies the result into a new list and replaces dataList; a null result
                    // leaves the old list in place.
                    dataList = ArrayList(result as List<ImpressItem>)
                }
                if (!TextUtils.isEmpty(params)) {
                    totalCount = params!!.toInt()
                }
                // Passes 1, which matches the case in handler that runs onDataLoaded on the main
                // thread.
                AppUtil.sendHandlerMessage(handler, "success", 1)
            }

            override fun onError(result: String?, code: Int) {
                onLoadFailed2()
                // Before any success the whole layout shows an error view with the message; after
                // one, only a toast appears.
                if (!isDataLoaded()) {
                    DringUtil.showAccessErrorView(this@ImpressActivity, baseLayout!!, result)
                } else {
                    AppUtil.showToastObject(result)
                }
            }
        })
    }



    override fun showEmptyView() {
        findViewById<View>(R.id.nodata_layout).visibility = View.VISIBLE
        // Sizes the image area to a 16:9 band, for example 1080 px wide gives 1080 * 9 / 16 = 607
        // px high.
        findViewById<RelativeLayout>(R.id.image_layout).layoutParams.apply {
            (this as LinearLayout.LayoutParams).height = AppUtil.getScreenWidth(this@ImpressActivity) * 9 / 16
        }
        //添加透明度渐变动画
        val animation = AlphaAnimation(0.1f, 1.0f).apply {
            duration = 2000 //duration: 动画持续的时间
        }
        // Fades the no-data layout in from 0.1 to full opacity over 2000 ms.
        findViewById<View>(R.id.nodata_layout).startAnimation(animation)
    }

    override fun hideEmptyView() {
        findViewById<View>(R.id.nodata_layout).visibility = View.GONE
    }

    private fun updateEmptyState() {
        if (adapter!!.itemCount == 0) {
            showEmptyView()
        } else {
            hideEmptyView()
        }
    }

    /**
     * Inserts at index 0 and scrolls there, so a new entry appears at the top.
     */
    fun addItem(item: ImpressItem) {
        adapter?.apply {
            list.add(0, item)
            notifyDataSetChanged()
            this@ImpressActivity.recyclerView!!.smoothScrollToPosition(0)
        }
    }

    /**
     * The argument is a list position, not a server id.
     */
    fun removeItem(impressId: Int) {
        adapter?.apply {
            // Notifies before removing so the removal is animated at that index;
            // notifyItemRangeChanged then rebinds the following rows so their stored positions
            // match the shortened list.
            notifyItemRemoved(impressId)
            list.removeAt(impressId)
            notifyItemRangeChanged(impressId, itemCount)
            updateEmptyState()
        }
    }

    private fun deleteImpress(impressId: String, position: Int) {
        showLoadingDialog("请稍候")
        ImpressApi.deleteImpress(UserUtil.userId, impressId, object : CallbackListener {
            override fun onSuccess(result: Any?, params: String?) {
                AppUtil.showToastObject("删除成功")
                // The row is removed only after the server confirms the delete; on error the list
                // stays unchanged.
                removeItem(position)
                dismissLoadingDialog()
            }

            override fun onError(result: String?, code: Int) {
                AppUtil.showToastObject(result)
                dismissLoadingDialog()
            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        BitmapUtil.recycleBitmap(shareBitmap)
        // Drops pending messages and posted runnables, including the delayed share steps, so none
        // of them runs after destruction.
        handler.removeCallbacksAndMessages(null)
        unRegEventBus()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to UMShareAPI, which receives its share callbacks through this method.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }


    fun setContextMenu(contextMenu: ContextMenuPopu?) {
        this.contextMenu = contextMenu
    }

    fun getContextMenu(): ContextMenuPopu? {
        return contextMenu
    }

    /**
     * Each call builds a new popup and replaces the stored one.
     */
    fun showContextMenu(menuText: Array<String>, onClickListener: View.OnClickListener) {
        contextMenu = ContextMenuPopu(this, menuText, onClickListener)
        if (rootLayout != null) {
            contextMenu!!.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }

    @Subscribe
    fun onEventMainThread(event: ImpressEvent) {
        addItem(event.impressItem)
        updateEmptyState()
    }

    /**
     * Adds text and shareBitmap as media to shareHandle's share action; the !! relies on
     * showShareDialog having stored the bitmap first.
     */
    override fun onPlatformSelected(shareMedia: SHARE_MEDIA) {
        val shareToServer: ShareInfo = ShareInfo().apply {
            title = ""
            content = "#我是ZQ族# 这是我们爱的幸福印记"
            url = ""
            // The text for Sina is the content followed by the url.
            sina = content + url
            imageRes = R.drawable.ic_main_cute_share
        }
        val image = UMImage(this, shareBitmap!!)
        shareHandle!!.shareAction.withText(shareToServer.sina)
            .withMedia(image)
    }

    /**
     * Clears the old bitmap and waits 1500 ms behind a loading dialog before it builds the share
     * dialog.
     */
    fun generateShareImage(shareMedia: SHARE_MEDIA) {
        shareBitmap = null
        showLoadingDialog("正在为您生成分享文件")
        handler.postDelayed({
            showShareDialog(shareMedia, item!!)
        }, 1500)
    }

    override fun onShareRequested(shareMedia: SHARE_MEDIA) {
        generateShareImage(shareMedia)
    }

    fun setShareBitmap(shareBitmap: Bitmap?) {
        this.shareBitmap = shareBitmap
    }

    fun getShareBitmap(): Bitmap? {
        return shareBitmap
    }

    /**
     * Lays out the dialog at full screen width with a 16:9 image and the item's title. Glide loads
     * picUrl into the image, and the listener then turns the finished layout into shareBitmap and
     * shares it.
     */
    private fun showShareDialog(shareMedia: SHARE_MEDIA, item: ImpressItem) {
        val builder = AlertDialog.Builder(this).create().apply {
            show()
        }
        val window = builder.window!!.apply {
            attributes = attributes.apply {
                width = AppUtil.getScreenWidth(this@ImpressActivity)
            }
            setContentView(R.layout.share_pop_impress2)
            setBackgroundDrawableResource(R.drawable.warning_dialog_bg)
        }
        val shareLayout = window.findViewById<RelativeLayout>(R.id.share_layout)
        val imageView = window.findViewById<ImageView>(R.id.image_view)
        val textView = window.findViewById<TextView>(R.id.text_view)
        imageView.layoutParams = imageView.layoutParams.apply {
            (this as RelativeLayout.LayoutParams).height = AppUtil.getScreenWidth(this@ImpressActivity) * 9 / 16
        }
        textView.layoutParams = textView.layoutParams.apply {
            (this as RelativeLayout.LayoutParams).width = AppUtil.getScreenWidth(this@ImpressActivity)
        }
        textView.text = item.title
        val options = RequestOptions().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
        val onLoadingListener = object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any, target: Target<Drawable>,
                isFirstResource: Boolean): Boolean {
                // On a failed load both dialogs close and nothing is shared; returning false lets
                // Glide still handle the failure on its target.
                dismissLoadingDialog()
                builder.dismiss()
                return false
            }

            // Returning false lets Glide place the drawable into imageView after this callback, so
            // the drawing is delayed 1000 ms to capture the image in the layout.
            override fun onResourceReady(
                resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource,
                isFirstResource: Boolean): Boolean {
                if (resource != null) {
                    AppUtil.showToastObject("已为您生成分享文件")
                    dismissLoadingDialog()
                    handler.postDelayed({
                        // Draws the whole share layout at its measured size into a new ARGB_8888
                        // bitmap.
                        val bitmap = Bitmap.createBitmap(
                            shareLayout.width,
                            shareLayout.height, Bitmap.Config.ARGB_8888)
                        shareLayout.draw(Canvas(bitmap))
                        setShareBitmap(compressBitmap(bitmap))
                        // Waits a further 1000 ms, then shares with shareToSina for SINA or with
                        // shareTo for any other platform, and closes the dialog.
                        handler.postDelayed({
                            if (shareMedia == SHARE_MEDIA.SINA) {
                                shareHandle!!.shareToSina()
                            } else {
                                shareHandle!!.shareTo(shareMedia)
                            }
                            builder.dismiss()
                        }, 1000)
                    }, 1000)
                }
                return false
            }
        }
        Glide.with(this)
            .load(item.picUrl)
            .apply(options)
            .listener(onLoadingListener)
            .into(imageView)
    }

    /**
     * Encodes to JPEG at quality 100, then uses 13107200 divided by that byte count as a new
     * quality. For example, 262144 bytes gives 50, so the image is encoded again at 50. A result
     * of 100 or more keeps the first encoding. The input bitmap is recycled, and the caller gets a
     * newly decoded bitmap.
     */
    private fun compressBitmap(bitmap: Bitmap): Bitmap {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val options = 13107200 / baos.toByteArray().size
        if (options < 100) {
            baos.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos)
        }
        val compressBitmap = BitmapFactory.decodeStream(
            ByteArrayInputStream(baos.toByteArray()), null, null)
        BitmapUtil.recycleBitmap(bitmap)
        return compressBitmap
    }

    /**
     * Leaves bitmaps alone when both sides are at most sqrt(204800), about 452.5 px. Otherwise it
     * scales both sides by the larger of scale/w and scale/h; for example, 1000x800 uses 0.566 and
     * gives about 566x453. When it scales, the source bitmap is recycled.
     */
    private fun scaleBitmap(bitmap: Bitmap): Bitmap {
        val maxSize = 204800
        val scale = Math.sqrt(maxSize.toDouble())
        val w = bitmap.width
        val h = bitmap.height
        if (w > scale || h > scale) {
            val matrix = Matrix().apply {
                val scaleFactor = (scale / w).coerceAtLeast(scale / h)
                postScale(scaleFactor.toFloat(), scaleFactor.toFloat())
            }
            val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
            BitmapUtil.recycleBitmap(bitmap)
            return scaledBitmap
        }
        return bitmap
    }

}
