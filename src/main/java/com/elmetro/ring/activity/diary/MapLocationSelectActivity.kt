/*
 * Lets the user pick a place on a 2D AMap map by moving the camera, then returns the place name,
 * coordinates and an address string to the caller as an activity result. Location runs through the
 * map's LocationSource callbacks (activate/deactivate), and the first usable fix centres the
 * camera, records the fix and stops location again. Each time the camera stops, an asynchronous
 * reverse-geocode query runs; its result fills the address label, the topic list for the picker
 * dialog and the city/district prefix. If the first passed photo has coordinates in MediaStore,
 * the map starts there and no location source is set. Confirming either returns at once or, for
 * the chat flag, first saves a scaled map screenshot.
 */
package com.elmetro.ring.activity.diary

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MyLocationStyle
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.adapter.MyStringDialogListAdapter
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.glide.CropCircleTransformation
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import kotlinx.android.synthetic.main.map_location.*
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Acts as location listener, location source, camera listener and geocode listener, so the
 * location client, the map and the geocoder all call back into this one object and share its
 * fields.
 */
class MapLocationSelectActivity : BaseActivity(), AMapLocationListener, AMap.OnCameraChangeListener, LocationSource, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Filled in initViews only while null; onRequestPermissionsResult sets it back to null so that
     * initMap runs again.
     */
    private var map: AMap? = null

    /**
     * Given by the map in activate and cleared in deactivate; onLocationChanged ignores fixes
     * while it is null.
     */
    private var locationChangedListener: LocationSource.OnLocationChangedListener? = null

    /**
     * Saved in onPause so that onResume can restart location if no first fix has arrived yet.
     */
    private var pausedListener: LocationSource.OnLocationChangedListener? = null

    /**
     * Created lazily in startLocation and destroyed and nulled in deactivate, so each activation
     * builds a fresh client.
     */
    private var locationClient: AMapLocationClient? = null
    private var locationOption: AMapLocationClientOption? = null

    /**
     * Map centre from the last finished camera move; null until then, and confirmSelection refuses
     * to return while it is null.
     */
    var centerPoint: LatLonPoint? = null

    var geocodeSearch: GeocodeSearch? = null

    /**
     * Last device fix, or the photo's coordinates set by readPhotoLocation; used by the locate
     * button and by the 100 m test in onRegeocodeSearched.
     */
    var currentLatLng: LatLng? = null

    /**
     * City plus district from the last reverse geocode, used as the prefix of addressDes in
     * returnResult.
     */
    var address = ""

    /**
     * When it equals "chat_send_location", confirming saves a map screenshot before returning.
     */
    private var flag = ""

    var selectPhotoList = arrayListOf<String>()

    /**
     * True until the first fix with non-zero coordinates; it gates the camera move and the restart
     * in onResume.
     */
    private var firstLocate = true

    /**
     * POI name of the first fix; preferred as the label while the map centre stays within 100 m of
     * the device.
     */
    var poiName = ""

    /**
     * Holds at most ten POI titles from the last reverse geocode and is shown by the picker
     * dialog.
     */
    private val topics = ArrayList<Topic>()

    /**
     * Stays empty unless a screenshot was saved, so non-chat results carry an empty path.
     */
    private var locationPicPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.map_location)
        val mapView = findViewById<MapView>(R.id.map)
        // The MapView is given the saved state before initViews reads its map.
        mapView.onCreate(savedInstanceState)
        initViews()
        // When this permission is granted, onRequestPermissionsResult runs initViews a second
        // time.
        PermissionUtil.requestLocation(this)
    }

    /**
     * Can run twice (after the permission grant), so every click binding here is set again.
     */
    private fun initViews() {
        initToolbar("位置")
        showRight("确定")

        if (intent != null && intent.hasExtra("fromWhere")) {
            val fromWhere = intent.getStringExtra("fromWhere")
            // Only these two callers get the label "发送" on the confirm button; all others keep
            // "确定".
            if (fromWhere == "BaseMainActivity" || fromWhere == "MainFragment") {
                showRight("发送")
            }
        }

        if (map == null) {
            val mapView = findViewById<MapView>(R.id.map)
            map = mapView.map
            initMap()
        }

        // confirmSelection compares against this exact placeholder text, so the two strings must
        // stay equal.
        findViewById<TextView>(R.id.addressTextView).text = "正在定位"
        findViewById<TextView>(R.id.timeTextView).text = formatCurrentTime()

        tv_right!!.bindNoDoubleClick {
            confirmSelection()
        }

        if (intent != null && intent.hasExtra("flag")) {
            flag = intent.getStringExtra("flag")
        }

        // Only moves the camera back to the last known position and does nothing before any fix;
        // it does not request a new location.
        btn_activate_location.bindNoDoubleClick {
            if (currentLatLng != null) {
                map!!.moveCamera(CameraUpdateFactory.changeLatLng(currentLatLng))
            }
        }

        contentLayout.bindNoDoubleClick {
            // Stays inert until a reverse geocode has filled the topics.
            if (topics.size > 0) {
                showTopicDialog(topics)
            }
        }
    }

    private fun initMap() {

        // Replaced on every initMap call; its results arrive in onRegeocodeSearched.
        geocodeSearch = GeocodeSearch(this)
        geocodeSearch!!.setOnGeocodeSearchListener(this)

        val style = MyLocationStyle()
        val color = resources.getColor(R.color.map_location_color)
        style.strokeColor(color)// 设置圆形的边框颜色
        style.strokeWidth(1f)// 设置圆形的边框粗细
        style.radiusFillColor(color)// 设置圆形的填充颜色
        style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.point4))
        map!!.setMyLocationStyle(style)

        if (intent != null && intent.hasExtra("selectPhotoList")) {
            selectPhotoList = intent.getStringArrayListExtra("selectPhotoList")
            // readPhotoLocation also sets currentLatLng as a side effect, and the camera move
            // below depends on that value.
            val readPhotoLocation = readPhotoLocation(selectPhotoList[0])
            if (readPhotoLocation != null) {
                // The camera listener is set before the moves, so the moves trigger
                // onCameraChangeFinish, which fills centerPoint and starts a geocode query.
                map!!.setOnCameraChangeListener(this)
                map!!.moveCamera(CameraUpdateFactory.zoomTo(17f))
                map!!.moveCamera(CameraUpdateFactory.changeLatLng(currentLatLng))
            } else {
                // Without photo coordinates the activity becomes the map's location source.
                map!!.setLocationSource(this)
                map!!.setOnCameraChangeListener(this)
            }
        } else {
            map!!.setLocationSource(this)
            map!!.setOnCameraChangeListener(this)
        }

        //显示默认的定位按钮
        map!!.uiSettings.isMyLocationButtonEnabled = true
        // With a location source set, enabling this is what leads the map to call activate, which
        // starts the location client.
        map!!.isMyLocationEnabled = true

        loadCenterAvatar()
    }

    /**
     * Draws the user's avatar, cropped to a circle, as the centre marker; the default image is set
     * first so it shows while a remote avatar loads.
     */
    fun loadCenterAvatar() {
        //地图中心图像
        if (TextUtils.isEmpty(UserUtil.getAvatar())) {
            Glide.with(this)
                    .load(R.drawable.ic_default_avatar_male)
                    .apply(RequestOptions()
                            .centerCrop()
                            .transform(CropCircleTransformation(this))
                    )
                    .into(centerImageView)
        } else {
            centerImageView!!.setImageResource(R.drawable.ic_default_avatar_male)
            Glide.with(this)
                    .load(UserUtil.getAvatar())
                    .apply(RequestOptions()
                            .centerCrop()
                            .transform(CropCircleTransformation(this))
                    )
                    .into(centerImageView)
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.map).onResume()
        // The first onResume finds no saved listener, so this only restarts location after a pause
        // that came before the first fix.
        if (firstLocate && pausedListener != null) {
            activate(pausedListener!!)
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.map).onPause()
        // The listener is copied before deactivate clears it.
        pausedListener = locationChangedListener
        deactivate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.map).onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.map).onDestroy()
    }

    /**
     * Every successful fix updates currentLatLng; only the first non-zero one moves the camera and
     * sets the label, after which deactivate stops any further fixes.
     */
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (locationChangedListener != null && amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                locationChangedListener!!.onLocationChanged(amapLocation)

                val latitude = amapLocation.latitude
                val longitude = amapLocation.longitude
                val latLng = LatLng(latitude, longitude)
                currentLatLng = latLng
                // A fix at exactly 0.0 latitude or longitude is treated as unusable and leaves
                // firstLocate true.
                if (firstLocate && latitude != 0.0 && longitude != 0.0) {
                    map!!.moveCamera(CameraUpdateFactory.zoomTo(17f))
                    map!!.moveCamera(CameraUpdateFactory.changeLatLng(latLng))
                    firstLocate = false
                    findViewById<TextView>(R.id.addressTextView).text = amapLocation.poiName
                    poiName = amapLocation.poiName
                    findViewById<TextView>(R.id.timeTextView).text = formatCurrentTime()
                    deactivate()
                }
            } else {
                // A toast appears for each failed fix for as long as location stays active.
                AppUtil.showToastObject("定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo())
            }
        }
    }

    /**
     * 开始定位。
     */
    private fun startLocation() {
        // The null check means repeated activate calls never create a second client.
        if (locationClient == null) {
            locationClient = AMapLocationClient(this)
            locationOption = AMapLocationClientOption()
            // 设置定位监听
            locationClient!!.setLocationListener(this)
            // 设置为高精度定位模式
            locationOption!!.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
            // 设置定位参数
            locationClient!!.setLocationOption(locationOption)
            // 启动定位
            locationClient!!.startLocation()
        }
    }

    /**
     * 激活定位
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        locationChangedListener = listener
        startLocation()
    }

    /**
     * 停止定位
     */
    override fun deactivate() {
        // The client is destroyed, not just stopped, so the next startLocation builds a new one;
        // when it is already null only the listener is cleared.
        locationChangedListener = null
        if (locationClient != null) {
            locationClient!!.stopLocation()
            locationClient!!.onDestroy()
        }
        locationClient = null
    }

    /**
     * A failed or empty result returns early, so the previous label, topics and address stay as
     * they were.
     */
    override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
        if (rCode != AMapException.CODE_AMAP_SUCCESS || result == null || result.regeocodeAddress == null) {
            return
        }
        topics.clear()
        val pois = result.regeocodeAddress.pois
        if (pois.size > 0) {
            for (i in pois.indices) {
                val title = pois[i].title
                val topic = Topic()
                topic.topicTitle = title
                topics.add(topic)
                // Breaking after index 9 caps the list at ten titles, for indices 0 to 9.
                if (i == 9) {
                    break
                }
            }
            val poiItem = pois[0]
            if (currentLatLng != null && centerPoint != null) {
                val myLatLng = currentLatLng!!
                val center = LatLng(myLatLng.latitude, myLatLng.longitude)
                val center2 = LatLng(centerPoint!!.latitude, centerPoint!!.longitude)
                // Example: if the centre is 60 m from the device fix and poiName is set, the fix's
                // POI name is kept; at 150 m the nearest POI title is used.
                if (AMapUtils.calculateLineDistance(center, center2) < 100 && !TextUtils.isEmpty(poiName)) {
                    findViewById<TextView>(R.id.addressTextView).text = poiName
                } else {
                    findViewById<TextView>(R.id.addressTextView).text = poiItem.title
                }
            } else {
                findViewById<TextView>(R.id.addressTextView).text = poiItem.title
            }

            findViewById<TextView>(R.id.timeTextView).text = formatCurrentTime()
        }
        // The prefix is only replaced when a formatted address is present; otherwise the earlier
        // value is kept.
        if (!TextUtils.isEmpty(result.regeocodeAddress.formatAddress)) {
            address = result.regeocodeAddress.city + result.regeocodeAddress.district
        }
    }

    override fun onGeocodeSearched(geocodeResult: GeocodeResult, i: Int) {}

    override fun onCameraChange(position: CameraPosition) {}

    /**
     * Runs after user drags and after programmatic camera moves alike, and queries POIs within 200
     * m of the new centre.
     */
    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        centerPoint = LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude)
        val regeocodeQuery = RegeocodeQuery(centerPoint, 200F, GeocodeSearch.AMAP)
        geocodeSearch!!.getFromLocationAsyn(regeocodeQuery)
    }

    private fun showTopicDialog(topics: ArrayList<Topic>) {
        // The dialog is shown before its window content and size are changed.
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        val window = dialog.window!!
        val layoutParams = window.attributes
        // Example: a screen 1080 px wide gives a dialog 720 px wide.
        layoutParams.width = AppUtil.getScreenWidth(this) * 2 / 3
        window.attributes = layoutParams
        window.setContentView(R.layout.my_alterdialog)
        window.setBackgroundDrawableResource(R.drawable.warning_dialog_bg)

        val listView = window.findViewById<ListView>(R.id.listView)
        val adapter = MyStringDialogListAdapter(this, topics)
        adapter.textSize = 14
        adapter.itemHeight = AppUtil.dpToPx(36f)
        listView.adapter = adapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            // Choosing a topic replaces the label and confirms at once, so the user does not need
            // to press the confirm button as well.
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val data = adapter.getItem(position) as Topic
                findViewById<TextView>(R.id.addressTextView).text = data.topicTitle
                findViewById<TextView>(R.id.timeTextView).text = formatCurrentTime()
                dialog.dismiss()
                confirmSelection()
            }
        }
    }

    private fun takeMapScreenshot() {
        // When the storage check returns false, nothing is captured and the user has to confirm
        // again.
        if (PermissionUtil.requestReadStorage(this)) {
           map!!.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                override fun onMapScreenShot(bitmap: Bitmap?) {
                    val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
                    bitmap?.let {
                        try {
                            //对截图做了个缩放
                            var toSaveBjt = ThumbnailUtils.extractThumbnail(bitmap, 420, 300)
                            // The file name uses a timestamp with seconds, so two saves within the
                            // same second share one name.
                            val file = File(Environment.getExternalStorageDirectory(), "dr_" + dateFormat.format(Date()) + ".jpg")
                            var fos = FileOutputStream(file)
                            var boo = toSaveBjt.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                            try {
                                fos.flush()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                            try {
                                fos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                            // The result is returned only when JPEG compression succeeds;
                            // otherwise the activity stays open and shows no message.
                            if (boo) {
                                locationPicPath = file.absolutePath
                                returnResult()
                            }
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                            AppUtil.showToastObject("截图保存失败")
                        }
                    }
                }
            })
        }
    }

    /**
     * Sends back the current label, the map centre and the screenshot path. The city/district
     * prefix is added to addressDes unless the label already contains it, e.g. prefix
     * "CityDistrict" with label "Park" gives "CityDistrictPark".
     */
    fun returnResult() {
        val addressResult = findViewById<TextView>(R.id.addressTextView).text.toString()
        val intent = Intent()
        intent.putExtra("addressResult", addressResult)
        intent.putExtra("lat", centerPoint!!.latitude)
        intent.putExtra("lng", centerPoint!!.longitude)
        if (addressResult.contains(address)) {
            intent.putExtra("addressDes", addressResult)
        } else {
            intent.putExtra("addressDes", address + addressResult)
        }
        intent.putExtra("locationPicPath", locationPicPath)
        setResult(Activity.RESULT_OK, intent)
        back()
    }

    /**
     * Blocks confirmation until the camera has settled once and the placeholder label has been
     * replaced.
     */
    fun confirmSelection() {
        val addressResult = findViewById<TextView>(R.id.addressTextView).text.toString()
        if (centerPoint != null && addressResult != "正在定位") {
            if (flag == "chat_send_location") {
                takeMapScreenshot()
            } else {
                returnResult()
            }
        } else {
            AppUtil.showToastObject("系统正在定位中")
        }
    }

    /**
     * Gives month, day, hour and minute without a year, using the device's time zone.
     */
    fun formatCurrentTime(): String {
        return SimpleDateFormat("MM-dd HH:mm").format(Date(System.currentTimeMillis()))
    }

    /**
     * Looks the photo up in MediaStore by its file path. The first row with a non-empty latitude
     * wins and also sets currentLatLng; null is returned when there is no matching row or no
     * latitude. The cursor is closed on both return paths.
     */
    fun readPhotoLocation(picPath: String): LatLonPoint? {
        var latLonPoint: LatLonPoint? = null
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val contentResolver = contentResolver
        val cursor = contentResolver.query(uri, null, MediaStore.Images.Media.DATA + "=?",
                arrayOf(picPath), null)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                val latitude = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE))
                val longitude = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE))

                if (!TextUtils.isEmpty(latitude)) {
                    val lat = latitude.toDouble()
                    val lng = longitude.toDouble()
                    latLonPoint = LatLonPoint(lat, lng)
                    cursor.close()
                    currentLatLng = LatLng(lat, lng)
                    return latLonPoint
                }
            }
            cursor.close()
        }
        return latLonPoint
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Forwards the low-memory callback to the map view.
        if (findViewById<MapView>(R.id.map) != null) {
            findViewById<MapView>(R.id.map).onLowMemory()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode){
            // On a grant the map is cleared so that initViews runs initMap again, which rebuilds
            // the geocoder, the style and the location source; a denial leaves the screen as it
            // is.
            PermissionUtil.locationRequestCode ->{
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    map=null
                    initViews()
                }
            }
            else ->{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

}
