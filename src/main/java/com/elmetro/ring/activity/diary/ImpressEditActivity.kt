/*
 * Lets the user pick a photo, crop it to 16:9, add a caption and a location, and upload the
 * result. It also shows a paged list of classic entries whose text can be copied into the caption.
 * A photo path in the launching intent starts the crop at once, and onActivityResult shows the
 * crop. Location comes first from the LocationHelper callback, and a map pick under request 501
 * overwrites it. The fields page, totalCount and beanList hold the paging state, and the adapter's
 * load-more flag stops a second page request while one is still running.
 */
package com.elmetro.ring.activity.diary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.amap.api.location.AMapLocation
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.album.tool.MyMediaTool
import com.elmetro.ring.activity.community.view.ReplyDialogFragment
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.api.ImpressApi
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.ImpressClassicBean
import com.elmetro.ring.model.ImpressItem
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.LocationHelper
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.FullyLinearLayoutManager
import com.elmetro.ring.view.listener.OnScrollMoreListener
import com.dratadex.drz.okhttp.UploadProgressListener
import com.tencent.qcloud.timchat.model.CustomMessage
import kotlinx.android.synthetic.main.activity_impress_edit.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class ImpressEditActivity : BaseActivity(), LocationHelper.MyLocationListener {
 var mediaTool: MyMediaTool? = null
 var adapter: ImpressClassicAdapter? = null
 var selectedPics = ArrayList<String>()
 var screenWidth = 0
 var locationHelper: LocationHelper? = null
 var contextMenu: ContextMenuPopu? = null
 var isPhotoPicked = false
 var latitude: Double = 0.0
 var longitude: Double = 0.0
/**
 * Trimmed caption text. It is sent on submit and prefilled into the reply dialog.
 */
var caption = ""
 /**
  * One-based page index. It goes up before each next-page request and back down when that request
  * fails.
  */
 private var page = 1
 private val pageSize = 10
 /**
  * Total item count, parsed from the hasMore string of the list response.
  */
 private var totalCount = 0
 private var beanList: MutableList<ImpressClassicBean>? = null

 override fun onCreate(savedInstanceState: Bundle?) {
  super.onCreate(savedInstanceState)
  setContentView(R.layout.activity_impress_edit)
  initUI()
 }

 fun initUI() {
  initToolbar("留下恋爱印记")
  showRight("提交")
  screenWidth = AppUtil.getScreenWidth(this@ImpressEditActivity)
  val params = picImageView.layoutParams as RelativeLayout.LayoutParams
  // Height is a 16:9 share of the width using integer division, so a width of 1080 gives 1080*9/16
  // = 607.
  params.height = screenWidth * 9 / 16
  picImageView.layoutParams = params
  mediaTool = MyMediaTool(this@ImpressEditActivity)
  if (intent != null && intent.hasExtra("selectPhotoList")) {
   this.selectedPics = intent.getStringArrayListExtra("selectPhotoList")
   if (selectedPics.size > 0) {
    val path = selectedPics.get(0)
    val uri = Uri.fromFile(File(path))
    // The crop starts right away. If it is cancelled before any photo was picked, the activity
    // closes from onActivityResult.
    mediaTool!!.startCrop(uri, 16, 9, screenWidth, screenWidth * 9 / 16)
   }
  }
  //long pressed
  //做个长按菜单
  picImageView.setOnLongClickListener(object : View.OnLongClickListener {
   override fun onLongClick(v: View?): Boolean {
    showContextMenu(arrayOf("更换图片"), object : View.OnClickListener {
     override fun onClick(v: View?) {
      val intent = Intent(this@ImpressEditActivity, SelectAllPicActivity::class.java)
      intent.putExtra("fromWhere", "ImpressEditActivity")
      intent.putExtra("selectMaxNum", 1)
      this@ImpressEditActivity.startUIForResult(intent, 500)
     }
    })
    // Returning false reports the long press as not consumed.
    return false
   }
  })
  captionTextView.bindNoDoubleClick() {
   showReplyDialog(Comment())
  }
  addressLayout.bindNoDoubleClick() {//start map select activity
   if(!isActviityOnTheFront()) {
   }
   val intent = Intent(this@ImpressEditActivity,MapLocationSelectActivity::class.java)
   startUIForResult(intent,501)
  }
  tv_right!!.bindNoDoubleClick() {
   // Submitting needs the cropped file in mediaTool.photoFile to exist on disk.
   if(mediaTool!!.photoFile == null || !mediaTool!!.photoFile!!.exists()) {
    AppUtil.showToastObject("您当前还没选择照片")
    return@bindNoDoubleClick
   }
   showLoadingDialog("请稍候")
   submitImpress()
  }
  locationHelper = LocationHelper(this@ImpressEditActivity)
  locationHelper!!.setCallback(this)
  val recyclerViewLayoutManger: FullyLinearLayoutManager
  recyclerViewLayoutManger = FullyLinearLayoutManager(this@ImpressEditActivity)
  recyclerViewLayoutManger.orientation = LinearLayoutManager.VERTICAL
  recyclerView.layoutManager = recyclerViewLayoutManger
  // Scrolling is turned off here so the list scrolls inside scroll_view, whose scroll-more
  // listener drives paging.
  recyclerViewLayoutManger.setScrollEnabled(false)
  recyclerView.itemAnimator = DefaultItemAnimator()
  beanList = ArrayList<ImpressClassicBean>()
  adapter = ImpressClassicAdapter(getContext()!!, beanList!!)
  recyclerView.adapter = adapter
  loadImpressPage()
  scroll_view.setOnScrollMoreListener(object : OnScrollMoreListener {
   override fun onLoadMore() {
    loadNextPage()
   }
  })
  // Clicking a list entry copies its content into the caption.
  adapter!!.onItemClickListener = object : BaseAdapter.OnItemClickListener { override fun onItemClick(view: View, position: Int) {
      var bean = adapter!!.list.get(position)
   updateCaption(bean.content)
  } }
 }

 fun showContextMenu(menuText: Array<String>, onClickListener: View.OnClickListener) {
  contextMenu = ContextMenuPopu(this@ImpressEditActivity, menuText, onClickListener)
  if (base_layout != null) {
   contextMenu!!.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
  }
 }

 override fun onDestroy() {
  super.onDestroy()
  // This stops location updates if onLocated never fired, since onLocated stops them itself after
  // the first fix.
  locationHelper!!.stopLocation()
 }

 override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
  super.onActivityResult(requestCode, resultCode, data)
  // Request 500 returns a replacement photo. isPhotoPicked is set even when the returned list is
  // empty.
  if (requestCode == 500 &&  resultCode == RESULT_OK) {
   val picList = data!!.getStringArrayListExtra("selectPhotoList")
   if (picList.size > 0) {
    val path = picList[0]
    mediaTool!!.startCrop(Uri.fromFile(File(path)), 16, 9, screenWidth, screenWidth * 9 / 16)
   }
   isPhotoPicked = true
  } else if (requestCode == MyMediaTool.cropRequestCode && resultCode == Activity.RESULT_OK) {
   // After cropping, the output is in mediaTool.photoFile, so that path is loaded into the
   // preview.
   Glide.with(this@ImpressEditActivity).load(mediaTool!!.photoFile!!.path).into(picImageView!!)
  } else if (requestCode == 501 && resultCode == Activity.RESULT_OK) {
   val addressResult = data!!.getStringExtra("addressResult")
   // A missing extra falls back to 0.0 and still overwrites the located coordinates.
   latitude = data.getDoubleExtra("lat",0.0)
   longitude = data.getDoubleExtra("lng", 0.0)
   addressTextView.text = addressResult
  } else if (requestCode == MyMediaTool.cropRequestCode && resultCode == Activity.RESULT_CANCELED) {
   if (!isPhotoPicked){//so, close this activity
    back()
   }
  }
 }



 private fun showReplyDialog(comment: Comment) {
  val ft = supportFragmentManager.beginTransaction()
  // Any existing "reply_dialog" fragment is removed first, so only one dialog is ever showing.
  val prev = supportFragmentManager.findFragmentByTag("reply_dialog")
  if (prev != null) {
   ft.remove(prev)
  }
  ft.addToBackStack(null)
  comment.content = caption
  val dialog = ReplyDialogFragment.newInstance(comment, "impress_caption",48,caption)
  dialog.show(ft, "reply_dialog")
 }

 fun updateCaption(des:String){
  // Characters up to and including space are trimmed for the stored caption, but the untrimmed
  // text is what gets displayed.
  caption = des.trim{it <= ' '}
  captionTextView.setCompoundDrawables(null,null,null,null)
  captionTextView.text = des
 }

 override fun onLocated(aMapLocation: AMapLocation) {
  latitude = aMapLocation.latitude
  longitude = aMapLocation.longitude
  addressTextView.setText(aMapLocation.poiName)
  // Only the first location fix is used, because updates stop here.
  locationHelper!!.stopLocation()
 }


 fun submitImpress(){
  doAsync {
   //bitmap -> base64
   var picPath = mediaTool!!.photoFile!!.path
   var bitmap: Bitmap? = null
   var baseString :String? = null
   try {
    // The image is decoded sampled to screen size to limit memory. On OutOfMemoryError the bitmap
    // is recycled, a failure toast is shown and the upload is skipped.
    bitmap = BitmapUtil.decodeSampledBitmap(picPath, AppUtil.getScreenWidth(this@ImpressEditActivity), AppUtil.getScreenHeight(this@ImpressEditActivity))
    baseString = BitmapUtil.bitmapToBase64(bitmap)
    BitmapUtil.recycleBitmap(bitmap)
   } catch (e:OutOfMemoryError){
    e.printStackTrace()
    BitmapUtil.recycleBitmap(bitmap)
    runOnUiThread {
     dismissLoadingDialog()
     AppUtil.showToastObject("上传失败")
    }
    return@doAsync
   }
   // The address sent is whatever the address view currently shows, trimmed.
   var addressStr = addressTextView.text.toString().trim{it <= ' '}
   var latitudeStr = latitude.toString()
   var longitudeStr = longitude.toString()
   var picList = ArrayList<String>()
   // If encoding returned null, an empty string is sent in its place.
   picList.add(baseString?:"")
   ImpressApi.uploadImpress(caption, picList, addressStr, latitudeStr, longitudeStr, object : CallbackListener {
    override fun onSuccess(data: Any?, hasMore: String?) {
     if(data != null){
      // The server result only supplies the id. Every other field of the posted item is filled
      // from local values, and picUrl is the local file path.
      var res = data as PostInfo
      var impressItem = ImpressItem()
      impressItem.id = res.id
      impressItem.time = getTimeString()
      impressItem.lat = latitudeStr
      impressItem.lng = longitudeStr
      impressItem.picUrl = picPath
      impressItem.address = addressStr
      impressItem.title = caption
      impressItem.headUrl = UserUtil.getAvatar()
      // The new item is posted on EventBus as an ImpressEvent before this screen closes.
      EventBus.getDefault().post(ImpressEvent(impressItem))
      dismissLoadingDialog()
      UserUtil.handleCustomMessage(CustomMessage.Type.IMPRESS_NOTIFY)
      back()
      AppUtil.showToastObject("上传成功")
     }
    }

    override fun onError(errMsg: String?, errCode: Int) {
     dismissLoadingDialog()
     AppUtil.showToastObject("上传失败")
    }

   },object : UploadProgressListener {
    override fun onUploadProgress(progress: Int) {
     // Progress is shown as a percentage in the loading dialog, for example "40%" followed by the
     // status text.
     updateLoadingDialog("${progress}%照片上传中...")
    }
   })
  }
 }

 fun getTimeString(): String {
  // Gives only hours and minutes of the current time, such as "14:05".
  val simpleDateFormat = SimpleDateFormat("HH:mm")
  return simpleDateFormat.format(Date(System.currentTimeMillis()))
 }


 private fun loadImpressPage(){
  ImpressApi.getClassicList(page.toString(),pageSize.toString(),object :CallbackListener{
   override fun onSuccess(data: Any?, hasMore: String?) {
    // beanList is replaced with this page's items only, and refreshAdapter appends them to what
    // the adapter already holds.
    if(data!=null) beanList = ArrayList(data as List<ImpressClassicBean>)
    if(!TextUtils.isEmpty(hasMore)){
     // A non-numeric hasMore makes Integer.valueOf throw NumberFormatException.
     totalCount = Integer.valueOf(hasMore)
    }
    refreshAdapter()
   }

   override fun onError(errMsg: String?, errCode: Int) {
    // Rolling the page back means the next scroll asks for the same page again. Clearing the
    // load-more flag lets loadNextPage try again.
    if (page > 1) page--
    adapter!!.setLoadMoreEnabled(false)
    AppUtil.showToastOnMainThread(errMsg)
   }

  })
 }


 private fun refreshAdapter() {
  // Page 1 is a fresh load, so existing items are cleared before appending.
  if (page == 1) {
   if (adapter != null) adapter!!.clearItemsIfAny()
  }
  adapter!!.appendData(beanList!!)
  // The footer stays while more items remain. With page 2, size 10 and total 25, 20 < 25 shows it,
  // and at page 3, 30 < 25 hides it.
  adapter!!.setShowFooter((page * pageSize < totalCount))
  // This clears the in-flight flag that loadNextPage set.
  adapter!!.setLoadMoreEnabled(false)
  // Posting the call lets the scroll to the top run after the new items are laid out.
  scroll_view.post(object : Runnable {
   override fun run() {
    if (page == 1) {
     scroll_view.smoothScrollTo(0, 0)
    }
   }
  })
 }

 private fun loadNextPage() {
  // A next page is requested only while the footer shows and no request is running. The flag is
  // set before page++ so repeated scroll events cannot start a second request.
  if (adapter!!.isShowFooter() && !adapter!!.isLoadMoreEnabled) {
   adapter!!.setLoadMoreEnabled(true)
   page++
   loadImpressPage()
  }
 }
}
