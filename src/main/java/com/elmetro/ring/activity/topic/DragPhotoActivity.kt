/*
 * Shows the image URLs passed in the launching intent as swipeable full-screen pages, and animates
 * each image between its thumbnail's on-screen rectangle and its full-screen place. onCreate
 * builds one page view, drag view and progress wheel per URL, and loads each image with Glide.
 * After the first layout it reads the thumbnail positions and sizes from the intent and computes
 * the scale and translation that map the full view onto its thumbnail. The tap, back and drag-exit
 * paths reuse those shared fields to shrink the view back to its thumbnail, then finish with no
 * window transition. The download button checks storage permission, then copies the fetched file
 * into the picture directory on a background executor.
 */
package com.elmetro.ring.activity.topic

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.elmetro.ring.DringApplication
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.tool.DownloadService
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.FileUtil
import com.elmetro.ring.util.ImageUtil
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.DragPhotoView
import com.elmetro.ring.view.ProgressWheel
import kotlinx.android.synthetic.main.activity_drag_photo.*
import java.io.File

//载入图片地址
class DragPhotoActivity : BaseActivity() {

    /**
     * Index i here matches index i in dragViews, loadingBars and pageViews, because one loop in
     * onCreate fills all four.
     */
    private val picUrls = ArrayList<String>()//所有图片地址
    /**
     * Stays null until onCreate assigns it; every later use goes through !!, so those methods must
     * only run after onCreate.
     */
    private var dragViews: MutableList<DragPhotoView>? = null//可拖动视图
    private var loadingBars: MutableList<ProgressWheel>? = null//可加载进度视图
    private var pageViews: MutableList<View>? = null//分页视图

    /**
     * Read from "listWidth" and "listHeight" in the first layout callback, so tap, back and exit
     * handling all depend on that callback having run first.
     */
    var width: ArrayList<Int>? = null//所有缩略图的宽
    var height: ArrayList<Int>? = null//所有缩略图的高

    var startX = 0//起始位置
    var startY = 0

    /**
     * Thumbnail size of the page at position, as it stood when the first layout ran.
     */
    var thumbHeight = 0//缩略图的值
    var thumbWidth = 0

    var centerX = 0//中心位置
    var centerY = 0

    /**
     * Measured size of the initial page's drag view; later scale ratios divide by these, so they
     * need a laid-out, non-zero view.
     */
    private var viewHeight = 0f//视图的值
    private var viewWidth = 0f

    /**
     * Thumbnail size over view size, e.g. a 270 px wide thumbnail over a 1080 px wide view gives
     * 0.25.
     */
    private var scaleX = 0f//比例
    private var scaleY = 0f

    /**
     * Thumbnail centre minus the view's centre, used as the view translation that puts the full
     * image over its thumbnail.
     */
    private var translationX = 0f//偏移位置
    private var translationY = 0f

    /**
     * Page to open first, taken from the intent (default 0); it also indexes the location and size
     * lists in the layout callback.
     */
    var position = 0//当前位置

    /**
     * Screen coordinates of each thumbnail's top-left corner, index-aligned with picUrls.
     */
    var locationXs: ArrayList<Int>? = null//X，Y坐标位置
    var locationYs: ArrayList<Int>? = null

    var startWithAnimation = false//是否使用动画

    /**
     * Activity创建时调用
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_drag_photo)

        //读取需要查看的图片地址，并加载到List<String> picUrls中
        if (intent != null && intent!!.hasExtra("picList")) {
            // Without this extra, picUrls stays empty and the pager has no pages.
            val picList = intent!!.getStringArrayListExtra("picList")
            picUrls.addAll(picList)
        }
        //读取要抵达的图片初始位置
        if (intent != null && intent!!.hasExtra("position")) {
            position = intent!!.getIntExtra("position", 0)
        }

        //读取是否要使用动画
        if (intent != null && intent!!.hasExtra("startWithAnimatie")) {
            startWithAnimation = intent!!.getBooleanExtra("startWithAnimatie", false)
        }

        //初始化dragviews，loadingbars，pagerviews
        dragViews = ArrayList()
        loadingBars = ArrayList()
        pageViews = ArrayList()

        // Sets the memory category on the process-wide Glide instance, so it applies to Glide
        // loads beyond this screen too.
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH)
        var i = 0
        val size = picUrls.size
        while (i < size) {

            //初始化页面（分页）视图，根据分页布局重新获得一个r_pageview
            val pageView = View.inflate(this, R.layout.item_dragviewpager, null)
            pageViews!!.add(pageView)

            //获得页面上的r_dragPhotoView控件，添加到List<DragPhotoView> dragViews集合中
            val dragPhotoView = pageView.findViewById<DragPhotoView>(R.id.drag_view)
            dragViews!!.add(dragPhotoView)

            //获得页面上的r_pb_loading控件，添加到List<ProgressWheel> loadingBars集合中
            val pb_loading2 = pageView.findViewById<ProgressWheel>(R.id.pb_loading)
            loadingBars!!.add(pb_loading2)

            //记录当前页的序号，供监听回调使用
            val index = i

            //启动DragPhotoView控件的tap函数和exit函数，进行绑定
            //点击时带动画返回缩略图位置，拖动退出时播放退出动画
            dragPhotoView.setOnTapListener(object :DragPhotoView.OnTapListener{
                override fun onTap(view: DragPhotoView?) {
                    // A tap on any page closes the viewer by shrinking that page back to its
                    // thumbnail.
                    finishWithAnimation(index)
                }
            })
            dragPhotoView.setOnExitListener(object :DragPhotoView.OnExitListener{
                override fun onExit(view: DragPhotoView?, tranX: Float, tranY: Float, scaleX: Float, scaleY: Float) {
                    // The drag view reports where it was released; only the first two offsets are
                    // used by the exit animation.
                    performExitAnimation(index, view!!, tranX, tranY, scaleX, scaleY)
                }

            })

            //加载图片，根据从集合中获得的图片路径，下载图片和动画效果
            Glide.with(this).load(picUrls[i])
                    .apply(RequestOptions().dontAnimate().skipMemoryCache(true))
                    .listener(object : RequestListener<Drawable> {
                        // Both callbacks hide this page's wheel and return false, so Glide still
                        // delivers the result to the DragPhotoView itself.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            pb_loading2.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            pb_loading2.visibility = View.GONE
                            return false
                        }
                    })
                    .into(dragPhotoView)
            i++
        }

        //分页视图
        viewpager.adapter = object: PagerAdapter(){
            // The pages are prebuilt, so the adapter only attaches and detaches stored views and
            // uses each view as its own key.
            override fun getCount(): Int {
                return picUrls.size
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                //container = viewpager，把位置（分页）视图（原本送进去的在DragPhotoView）的第position个加入
                container.addView(pageViews!!.get(position))
                return pageViews!!.get(position)
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                // Removal only detaches the view; it stays in pageViews with its loaded image and
                // is reattached when the page comes back.
                container.removeView(pageViews!!.get(position))
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view===`object`
            }
        }

        //跳转到需要跳的position图片
        viewpager.currentItem = position
        //跳转图片时的图片处理
        viewpager.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            //监听视图与其树的全局改变时的动作，viewtreeobserver一般通过id.getviewtreeobserver来获取
            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
            override fun onGlobalLayout() {
                //废弃当前的监听
                viewpager
                        .viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                //记录当前intent传送回来的所有需要播放动画的视图的x，y数据
                locationXs = intent.getIntegerArrayListExtra("location0")
                // This runs once the views are laid out, so the measured sizes read below are
                // real; the listener removes itself first, so these values are captured once.
                locationYs = intent.getIntegerArrayListExtra("location1")

                //记录点击的视图的位置
                startX = locationXs!![position]
                // The location and size lists must hold an entry at position, or this indexing
                // fails.
                startY = locationYs!![position]
                //记录用户传回来的尺寸
                height = intent.getIntegerArrayListExtra("listHeight")
                width = intent.getIntegerArrayListExtra("listWidth")
                //记录当前点击的照片缩略图尺寸
                thumbHeight = height!![position]
                thumbWidth = width!![position]
                //计算并记录中心位置
                centerX = startX + thumbWidth / 2
                // Integer centre, e.g. startX 100 and thumbWidth 270 give centerX 235.
                centerY = startY + thumbHeight / 2

                //dragPhotoView的当前位置的尺寸
                val location = IntArray(2)
                val currentPhotoView = dragViews!![position]
                currentPhotoView.getLocationOnScreen(location)
                viewHeight = currentPhotoView.getHeight().toFloat()
                viewWidth = currentPhotoView.getWidth().toFloat()
                //计算大图当前位置尺寸和缩略图尺寸的差异，计算比例，并记录
                scaleX = thumbWidth / viewWidth
                scaleY = thumbHeight / viewHeight
                //计算当前图片和起始缩略图的X，Y偏移值
                val viewX = location[0] + viewWidth / 2
                val viewY = location[1] + viewHeight / 2
                // With the view at screen (0,0), its centre is (540,960); a thumbnail centre of
                // (235,335) gives a translation of (-305,-625).
                translationX = centerX - viewX
                translationY = centerY - viewY

                //判断是否开始播放动画，如果是的话将开始动画
                if (startWithAnimation) {
                    //将大图的初始位置和大小设为缩略图的位置和大小
                    currentPhotoView.translationX = translationX
                    currentPhotoView.translationY = translationY
                    currentPhotoView.scaleX = scaleX
                    currentPhotoView.scaleY = scaleY
                    //从无到有，从小到大的播放动画
                    performEnterAnimation()
                    //设置最小的缩理，及照片最小不能小于缩略图的大小
                    for (i in 0 until dragViews!!.size) {
                        // Every page gets the same minimum, the X ratio of the initially shown
                        // thumbnail, and only when the enter animation is used.
                        dragViews!![i].minScale = scaleX
                    }
                }
            }
        })

        //点击下载按钮时，请求权限并下载图片
        iv_download.bindNoDoubleClickListener {
            // Downloads go through the permission check, which decides whether to download now or
            // wait for the permission result.
            requestStoragePermission()
        }
    }

    fun setupStatusBar(){
        // Nothing more is done when the mode is applied; only the unsupported callback falls back
        // to initStatusBarColor.
        AppUtil.setUiDrownMode(context as Activity, object :AppUtil.UIDrownListener{
            override fun onUiDrowned() {
            }

            override fun onUiDrownUnsupported() {
                initStatusBarColor()
            }

        })
    }


    /**
     * Places the released view by absolute x/y, then slides it over 300 ms so that its left and
     * top edges land on the thumbnail's recorded screen corner. The end of the y animation
     * finishes the activity.
     */
    private fun performExitAnimation(index: Int, view: DragPhotoView, offsetX: Float, offsetY: Float, scaleFactor: Float, triggerScaleMin: Float) {
        //结束当前大图的拖动
        view.endDrag()

        //计算缩略图尺寸与当前照片大小的比例
        scaleX = width!![index] / viewWidth
        scaleY = height!![index] / viewHeight

        //偏移值变化，拖动图片到缩略图中一般X，Y的变化，realX，realY代表变化后图片X，Y到相机最左上角的值
        val realX = offsetX + viewWidth / 2 - viewWidth * scaleX / 2
        val realY = offsetY + viewHeight / 2 - viewHeight * scaleY / 2
        view.setX(realX)
        view.setY(realY)

        //先保存dragvew当前的中心位置，centerX，centerY代表当前图片中心到相机最左上角的值
        val centerX = view.getX() + width!![index] / 2
        val centerY = view.getY() + height!![index] / 2

        //逐步将当前缩放过的图片x，y慢慢挪动回到缩略图相对应的位置
        val targetX = locationXs!![index] + width!![index] / 2
        val targetY = locationYs!![index] + height!![index] / 2
        //拖动过程图片某个x的位置到相机左端的距离
        val animator2 = ValueAnimator.ofFloat(view.getX(), targetX - centerX + view.getX())
        animator2.addUpdateListener { animation -> view.x = animation.animatedValue as Float }
        // The x and y animators share the same 300 ms duration, so they end together and only the
        // y one needs an end listener.
        animator2.setDuration(300).start()

        //anim1播放的是y的变化
        val anim1 = ValueAnimator.ofFloat(view.getY(), targetY - centerY + view.getY())
        anim1.addUpdateListener { animation -> view.y = animation.animatedValue as Float }
        anim1.addListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator) {
                //在动画完成时，解除对动画的所有监听，结束动画，无跳转效果
                animation.removeAllListeners()
                // Listeners are cleared before finishing; overridePendingTransition(0, 0)
                // suppresses the default close animation so the slide is the only visible exit.
                finish()
                overridePendingTransition(0, 0)
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}
        })
        anim1.setDuration(300).start()
    }

    /**
     * Used by tap and back for the given page: it recomputes scale and centre from that page's
     * thumbnail, then animates translation from 0 and scale from 1 over 300 ms, finishing when the
     * Y-scale animator ends.
     */
    private fun finishWithAnimation(position: Int) {

        //计算缩略图尺寸与当前照片大小的比例
        scaleX = width!![position] / viewWidth
        scaleY = height!![position] / viewHeight

        //计算起始图片的起始点相对于相机的左上角的距离
        startX = locationXs!![position]
        startY = locationYs!![position]
        //计算缩略图的中心位置相对于相机左上角的距离
        centerX = width!![position] / 2 + startX
        // E.g. width 270 and startX 100 give centerX 235.
        centerY = height!![position] / 2 + startY

        //当前图片在Y，X点击前的位置
        val location = IntArray(2)
        //获得当前点击的图片
        val view = dragViews!![position]
        //将当前的尺寸位置记录到数组，X=location[0], Y=lcoation[1]
        view.getLocationOnScreen(location)

        view.setOnBackPressed(true)
        //表示该视图“数据有效性”,数据改变重绘
        view.invalidate()

        //计算点击后放大的图片中心相对于屏幕左上角的距离
        val viewX = location[0] + viewWidth / 2
        val viewY = location[1] + viewHeight / 2
        //计算移动到缩略图位置，需要逐步缩小x，y的距离
        translationX = centerX - viewX
        translationY = centerY - viewY

        //偏移值从0逐步变化到translationX
        val anim0 = ValueAnimator.ofFloat(0f, translationX)
        anim0.addUpdateListener { animation -> view.translationX = animation.animatedValue as Float }
        anim0.duration = 300
        anim0.start()

        val anim1 = ValueAnimator.ofFloat(0f, translationY)
        anim1.addUpdateListener { animation -> view.translationY = animation.animatedValue as Float }
        anim1.duration = 300
        anim1.start()

        val anim2 = ValueAnimator.ofFloat(1f, scaleX)
        anim2.addUpdateListener { animation -> view.scaleX = animation.animatedValue as Float }
        anim2.duration = 300
        anim2.start()

        val anim3 = ValueAnimator.ofFloat(1f, scaleY)
        anim3.addUpdateListener { animation -> view.scaleY = animation.animatedValue as Float }
        anim3.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // Only this animator carries the listener; all four last 300 ms, so the others have
            // finished by the time it fires.
            override fun onAnimationEnd(animation: Animator) {
                //在动画完成时，解除对动画的所有监听，结束动画，无跳转效果
                animation.removeAllListeners()
                finish()
                overridePendingTransition(0, 0)

            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        anim3.duration = 300
        anim3.start()


    }

    /**
     * Animates the initial page from the thumbnail-matching transform set in the layout callback
     * to x 0, y 0 and scale 1. The four 300 ms animators run in parallel with no end listener.
     */
    private fun performEnterAnimation() {
        val view = dragViews!![position]
        val anim0 = ValueAnimator.ofFloat(view.getX(), 0f)
        anim0.addUpdateListener { animation -> view.x = animation.animatedValue as Float }
        anim0.duration = 300
        anim0.start()

        val anim1 = ValueAnimator.ofFloat(view.getY(), 0f)
        anim1.addUpdateListener { animation -> view.y = animation.animatedValue as Float }
        anim1.duration = 300
        anim1.start()

        val anim2 = ValueAnimator.ofFloat(scaleY, 1f)
        anim2.addUpdateListener { animation -> view.scaleY = animation.animatedValue as Float }
        anim2.duration = 300
        anim2.start()

        val anim3 = ValueAnimator.ofFloat(scaleX, 1f)
        anim3.addUpdateListener { animation -> view.scaleX = animation.animatedValue as Float }
        anim3.duration = 300
        anim3.start()
    }

    //重写返回键，获得当前分页的位置，返回时finishWithAnimation
    override fun onBackPressed() {
        // Uses the page currently shown, which may differ from the page the viewer opened on.
        finishWithAnimation(viewpager!!.currentItem)
    }

    //下载图片
    fun downloadPicture(){
        // Saves the page currently shown, not the one given in the intent.
        val position = viewpager.currentItem
        val photoUrl = picUrls[position]
        // The name is the text after the last '/', with ".jpg" appended, e.g. ".../photos/abc"
        // becomes "abc.jpg" in the picture directory.
        val index = photoUrl.lastIndexOf('/') + 1
        val photoName = photoUrl.substring(index)
        val picPath = FileUtil.getPicDir() + "/" + photoName + ".jpg"

        // The download runs on the application's shared executor; messages go through
        // showToastOnMainThread so they display whichever thread the listener is called on.
        DringApplication.executorService.execute(DownloadService(context!!, photoUrl, object :
                DownloadService.DownloadPicListener {
            override fun onDownloadSucceeded(file: File) {
                val targetFile = File(picPath)
                try {
                    // A failure in either copying or media scanning is caught and reported with
                    // the same failure toast as a failed download.
                    FileUtil.copyFile(file, targetFile)
                    ImageUtil.scanMediaFile(context!!, targetFile)
                    AppUtil.showToastOnMainThread("已保存至" + targetFile.absolutePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppUtil.showToastOnMainThread("下载失败")
                }
            }

            override fun onDownloadFailed() {
                AppUtil.showToastOnMainThread("下载失败")
            }
        }))
    }


    private fun requestStoragePermission() {
        // Below API 23 the download starts at once; otherwise a false result stops here, and the
        // download happens only if the permission callback calls back in.
        if (Build.VERSION.SDK_INT >= 23 && !PermissionUtil.requestReadStorage(this)) {
            return
        }
        downloadPicture()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode){
            // Only the first grant result is checked; on a grant the permission check runs again
            // and then downloads, while a denial does nothing.
            PermissionUtil.getReadStorageRequestCode() ->{ if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){requestStoragePermission()}}
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
