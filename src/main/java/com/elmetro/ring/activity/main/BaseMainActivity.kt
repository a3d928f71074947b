/*
 * Base activity for the main screens: it registers itself in the application's activity list,
 * creates the share handle and media tool, starts the IM layer and reports page statistics.
 * Picture flows return through onActivityResult: request 500 brings back a background path for
 * applyThemeImage, request 501 brings a chosen photo that MyMediaTool crops, and the crop result
 * is uploaded as the avatar. Sharing runs share2, then the shareHandle popup, then
 * onPlatformSelected, which reads the shareInfo that share2 stored. Resume statistics are delayed
 * 500 ms and dropped if the activity pauses first.
 */
package com.elmetro.ring.activity.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.baidu.mobstat.StatService
import com.elmetro.ring.DringApplication
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.album.tool.MyMediaTool
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.event.ModifyMainThemeCoverEvent
import com.elmetro.ring.activity.memor.MemorBgActivity
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.ContextMenuPopu
import com.dratadex.ushare.ShareHandle
import com.tencent.qcloud.timchat.business.InitBusiness
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File

/**
 * Activity 基类
 */
open class BaseMainActivity : AppCompatActivity(), ShareHandle.ShareActionListener {

    var pageName = javaClass.simpleName

    /**
     * Created in onCreate; onActivityResult uses it with !! to start the crop and to read the
     * cropped file.
     */
    var mediaTool: MyMediaTool? = null

    //延迟执行统计的Handler
    var handler: Handler? = null

    var menuPopup: ContextMenuPopu? = null

    var shareHandle: ShareHandle? = null
    var shareInfo = ShareInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Matched by removeActivity in onDestroy, so the application list only holds live
        // activities.
        DringApplication.context.addActivity(this)
        initShareHandle()
        mediaTool = MyMediaTool(this)

        //初始化IM
        InitBusiness.start(DringApplication.context.appContext)

        //登录IM
        UserUtil.ensureTIMLogin {}
    }

    override fun onResume() {
        super.onResume()
        handler = android.os.Handler()
        // Reports resume to both analytics services 500 ms later; the callback sets handler to
        // null, which tells onPause that the resume was reported.
        handler?.postDelayed({
            MobclickAgent.onResume(this)
            StatService.onResume(this)
            handler?.removeCallbacksAndMessages(null)
            handler = null
        }, 500)
    }

    override fun onDestroy() {
        super.onDestroy()
        DringApplication.context.removeActivity(this)
        UMShareAPI.get(this).release()
    }

    /**
     * A pause is reported only when handler is already null; leaving 200 ms after resume therefore
     * sends neither event, keeping resume and pause reports paired.
     */
    override fun onPause() {
        super.onPause()
        // A resume not yet reported is cancelled together with its pause.
        if (handler != null) {
            handler?.removeCallbacksAndMessages(null)
            handler = null
            return
        }
        MobclickAgent.onPause(this)
        StatService.onPause(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            // Code 500 matches the request from showChangeBackgroundMenu, and 501 matches
            // showChangeAvatarMenu.
            if (requestCode == 500) {
                //设置个人主页背景图
                val selectFilePath = data?.getStringExtra("selectFilePath")?: ""
                applyThemeImage(selectFilePath)
            } else if (requestCode == 501) {
                //设置用户头像
                val pic = data!!.getStringArrayListExtra("selectPhotoList")
                // Only the first path is cropped, since the picker is opened with selectMaxNum 1.
                if (pic.size > 0) {
                    val uri = Uri.fromFile(File(pic[0]))
                    mediaTool!!.startCrop(uri, 9, 9, 500, 500)
                }
            } else if (requestCode == MyMediaTool.cropRequestCode) {
                //剪切
                val photo = mediaTool!!.photoFile
                uploadAvatar(photo)
            }
        }
        // Every result, whatever its code, is also passed to super and to the share SDK, so share
        // callbacks still arrive.
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    fun showChangeBackgroundMenu() {
        showContextMenu(base_layout, arrayOf("更换背景"), View.OnClickListener {
            AppUtil.openActivityForResultByIntent(this@BaseMainActivity,
                    Intent(this@BaseMainActivity, MemorBgActivity::class.java).putExtra("fromWhere", "BaseMainActivity").putExtra("selectMaxNum", 1), 500)
        })
    }

    fun showContextMenu(view: View?, menuText: Array<String>, onClickListener: View.OnClickListener) {
        menuPopup = ContextMenuPopu(this, menuText, onClickListener)
        // With a null view the popup is still created and stored in menuPopup but never shown.
        if (view != null) {
            menuPopup?.showAtLocation(view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }

    /**
     * 应用主题图片
     * @param filePath
     */
    fun applyThemeImage(filePath: String) {
        // An http URL is stored and broadcast as-is; any other path is treated as a local file,
        // downsampled to screen size, saved and uploaded.
        if (filePath.startsWith("http")) {
            AppUtil.saveString("main_theme_pic",filePath)

            //发出主题封面修改事件
            postEvent(ModifyMainThemeCoverEvent(filePath))
        } else {
            try {
                //主题背景改图
                val bitmap = BitmapUtil.decodeSampledBitmap(filePath,
                        AppUtil.getScreenWidth(this@BaseMainActivity),
                        AppUtil.getScreenHeight(this@BaseMainActivity))
                val out_file = BitmapUtil.saveBitmapToFile(bitmap, "compress")
                // The upload is skipped when saving returns an empty path.
                if (!TextUtils.isEmpty(out_file)) {
                    PersonalApi.modifyMainThemePic(out_file)
                }
            } catch (e: Exception) {
                // Decode and save failures are only logged, so the theme stays unchanged.
                e.printStackTrace()
            }
        }
    }

    fun showChangeAvatarMenu() {
        showContextMenu(base_layout, arrayOf("更换头像"), View.OnClickListener {
            AppUtil.openActivityForResultByIntent(this@BaseMainActivity,
                    Intent(this@BaseMainActivity, SelectAllPicActivity::class.java).putExtra("selectMaxNum", 1), 501)
        })
    }

    /**
     * 更新用户头像
     * @param file 图片文件
     */
    fun uploadAvatar(file: File?) {
        // A null or missing file is skipped without any upload.
        if (file != null && file.exists()) {
            val path = file.absolutePath
            PersonalApi.modifyUserAvatar(path)
        }
    }

    /**
     * Runs in onCreate so shareHandle exists before share2 and onPlatformSelected use it with !!.
     */
    fun initShareHandle() {
        shareHandle = ShareHandle()
        shareHandle!!.attachActivity(this)
        shareHandle!!.setListener(this)
    }

    fun share2(shareInfo: ShareInfo) {
        // Stored here because onPlatformSelected receives only the platform and reads the content
        // from this field.
        this.shareInfo = shareInfo
        shareHandle!!.showPopup(base_layout)
    }

    override fun onPlatformSelected(share_media: SHARE_MEDIA) {
        //存在分享信息
        if (shareInfo != null) {
            // The URL is rebuilt for the chosen platform first, so the Sina text and every branch
            // below use the platform-specific link.
            shareInfo.url = UserUtil.buildShareUrl(share_media, shareInfo.url)
            shareInfo.sina = shareInfo.sina + shareInfo.url

            // Image priority: a non-zero imageRes, then a non-empty image URL, then the default
            // image string resource.
            var img = UMImage(this, resources.getString(R.string.share_image_url_default))
            if (shareInfo.imageRes != null && shareInfo.imageRes != 0) {
                img = UMImage(this, shareInfo.imageRes!!)
            } else if (!TextUtils.isEmpty(shareInfo.image)) {
                img = UMImage(this, shareInfo.image)
            }

            // Sina gets text plus image; Douban skips shareHandle and opens a web page with the
            // encoded url, content and image as query values; every other platform gets a web
            // card.
            if (share_media.ordinal == SHARE_MEDIA.SINA.ordinal) {
                shareHandle!!.shareAction.withText(shareInfo.sina).withMedia(img)
            } else if (share_media.ordinal == SHARE_MEDIA.DOUBAN.ordinal) {
                //直接打开豆瓣分享
                val url = "https://www.douban.com/share/service?href=${Uri.encode(shareInfo.url)}&name=${Uri.encode(shareInfo.content)}&image=${Uri.encode(shareInfo.image)}"
                this@BaseMainActivity.startIntentFromContext(this@BaseMainActivity, Intent(this@BaseMainActivity,
                        X5WebViewActivity::class.java).putExtra("title", "豆瓣分享").putExtra("url", url)
                        .putExtra("do_not_exchange_login", true))
            } else {
                // The web card combines the link, title, description and the image chosen above.
                val web = UMWeb(shareInfo.url)
                web.setTitle(shareInfo.title)
                web.setThumb(img)
                web.setDescription(shareInfo.content)
                shareHandle!!.shareAction.withMedia(web)
            }
        }
    }
}
