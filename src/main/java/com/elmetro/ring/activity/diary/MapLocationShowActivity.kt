/*
 * Shows one location on a 2D AMap map view. It reads address, time and coordinates from the
 * launching Intent, centers the camera there at zoom 17 and places a marker made of a bubble
 * background with a round avatar on top. The avatar url comes from the headUrl extra, or from
 * UserUtil depending on the type extra. A remote avatar is loaded through Glide before the marker
 * is added, so that marker appears only once loading succeeds or fails. The map view's lifecycle
 * calls are forwarded from the matching activity callbacks, and a button recenters the camera on
 * the point.
 */
package com.elmetro.ring.activity.diary

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.glide.CropCircleTransformation
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.LocConstants
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClick
import com.makeramen.roundedimageview.RoundedImageView
import kotlinx.android.synthetic.main.map_location.*

class MapLocationShowActivity : BaseActivity() {

    private var aMap: AMap? = null
    private var locationOption: AMapLocationClientOption? = null
    // Set once in setupViews from the lat and lng extras and reused by moveToCurrentLocation.
    var latLng: LatLng? = null
    var address = ""
    var time = ""
    var lat = "0"
    var lng = "0"
    var headUrl = ""
    var type = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.map_location)

        setContext(this)

        // The map view must get onCreate with the saved state before setupViews reads map.map.
        map.onCreate(savedInstanceState)

        setupViews()
    }

    private fun setupViews() {
        initToolbar("位置")

        // The null check fetches the AMap only once per activity instance.
        if (aMap == null) {
            aMap = map.map
            initMap()
        }

        // These four extras must be present: a missing one comes back as null, which Kotlin
        // rejects when it is assigned to these non-null String properties.
        address = intent.getStringExtra("address")
        time = intent.getStringExtra("time")
        lat = intent.getStringExtra("lat")
        lng = intent.getStringExtra("lng")

        // An empty time hides the time view with GONE, removing its space.
        if (time.isEmpty())
            timeTextView.visibility = View.GONE

        // headUrl and type are optional; without their extras they keep the empty default, which
        // addUserMarker treats as unset.
        if (intent != null && intent.hasExtra("headUrl")) {
            headUrl = intent.getStringExtra("headUrl")
        }

        /*** send代表是我发送的，用自己的头像  receive是别人发送的，用别人的头像 ***/
        if (intent != null && intent.hasExtra("type")) {
            type = intent.getStringExtra("type")
        }

        // lat and lng must parse as decimals, for example "31.23" becomes 31.23, while a
        // non-numeric string throws NumberFormatException.
        latLng = LatLng(lat.toDouble(), lng.toDouble())

        // The marker is requested before the camera moves; with a remote avatar it is actually
        // added later, from Glide's callback.
        addUserMarker(latLng!!)

        // Two separate updates: first center on the point, then set zoom 17, which keeps that
        // center.
        aMap!!.moveCamera(CameraUpdateFactory.changeLatLng(latLng))
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(17f))

        addressTextView.text = address
        timeTextView.text = time
        centerLayout.visibility = View.GONE

        btn_activate_location.bindNoDoubleClick { moveToCurrentLocation() }
    }

    private fun initMap() {
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        map.onDestroy()
    }

    // Recenters without a zoom update, so the user's current zoom level stays.
    fun moveToCurrentLocation() {
        if (latLng != null)
            aMap!!.moveCamera(CameraUpdateFactory.changeLatLng(latLng!!))
    }

    private fun addMarkerAt(bubbleCount: Int, view: View, currentLatLng: LatLng) {
        addMarker2(view, currentLatLng)
    }

    // fromView turns the view into the marker's bitmap icon. Anchor (0.5, 0.9) puts the geographic
    // point at the horizontal center and 90% of the way down the icon.
    private fun addMarker2(view: View, currentLatLng: LatLng): Marker {
        return aMap!!
            .addMarker(
                MarkerOptions().anchor(0.5f, 0.9f)
                    .icon(
                        BitmapDescriptorFactory
                            .fromView(view)
                    )
                    .position(currentLatLng)
                    .draggable(true)// 设置是否可以拖动
            )
    }

    private fun addAvatarMarker(
        bubbleCount: Int, bgRes: Int, defaultRes: Int,
        url: String?, currentLatLng: LatLng?
    ) {
        // && binds tighter than ||, so this returns when the point is null or when both
        // coordinates equal LocConstants.ZERO_LATLNG; a point that matches only one of them still
        // gets a marker.
        if (currentLatLng == null || currentLatLng.latitude == LocConstants.ZERO_LATLNG.latitude
            &&
            currentLatLng.longitude == LocConstants.ZERO_LATLNG.longitude
        )
            return

        // Sizes are in dp and converted to pixels: the bubble is 46x62 dp, and the avatar is a 42
        // dp circle centered horizontally, 2 dp below the bubble's top.
        val avatarMarginDp = AppUtil.dpToPx(avatarMargin.toFloat())

        val bubbleLayout = RelativeLayout(context)
        bubbleLayout.layoutParams = RelativeLayout.LayoutParams(
            AppUtil.dpToPx(bubbleWidth.toFloat()),
            AppUtil.dpToPx(bubbleHeight.toFloat())
        )
        val bubbleView = TextView(context)
        bubbleView.layoutParams = RelativeLayout.LayoutParams(
            AppUtil.dpToPx(bubbleWidth.toFloat()),
            AppUtil.dpToPx(bubbleHeight.toFloat())
        )
        bubbleView.setBackgroundResource(bgRes)
        val avatarView = RoundedImageView(context)
        val avatarLayoutParams = RelativeLayout.LayoutParams(
            AppUtil.dpToPx(avatarSize.toFloat()),
            AppUtil.dpToPx(avatarSize.toFloat())
        )
        avatarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        avatarLayoutParams.topMargin = avatarMarginDp
        avatarView.layoutParams = avatarLayoutParams
        avatarView.scaleType = ImageView.ScaleType.FIT_CENTER
        avatarView.isOval = true
        var isDefault = false
        // A null or empty url takes the default-image branch, which builds the marker at once
        // without Glide.
        if (Utils.isNullOrEmpty(url)) {
            isDefault = true
        }

        if (isDefault) {
            avatarView.setImageResource(defaultRes)

            // The bubble is added before the avatar, so the avatar draws on top of it.
            bubbleLayout.addView(bubbleView)
            bubbleLayout.addView(avatarView)
            addMarkerAt(bubbleCount, bubbleLayout, currentLatLng)

        } else {

            // The Glide output is center-cropped, cut to a circle and sized to the avatar view's
            // pixel diameter.
            val diameter = AppUtil.dpToPx(avatarSize.toFloat())

            val options = RequestOptions()
                .centerCrop()
                .transform(CropCircleTransformation(this@MapLocationShowActivity))
                .override(diameter, diameter)


            Glide.with(this@MapLocationShowActivity)
                .load(url)
                .apply(options)
                .listener(object : RequestListener<Drawable> {
                    // The drawable is set on avatarView by hand before the layout becomes the
                    // marker icon, because Glide's own target update comes only after this
                    // listener returns false.
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (resource != null) {
                            avatarView.setImageDrawable(resource)

                            bubbleLayout.addView(bubbleView)
                            bubbleLayout.addView(avatarView)
                            addMarkerAt(bubbleCount, bubbleLayout, currentLatLng)
                        }
                        return false
                    }

                    // On failure the default image is shown and the marker is still added, so a
                    // failed load still marks the point.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        avatarView.setImageResource(defaultRes)

                        bubbleLayout.addView(bubbleView)
                        bubbleLayout.addView(avatarView)
                        addMarkerAt(bubbleCount, bubbleLayout, currentLatLng)

                        return false
                    }
                }).into(avatarView)
        }
    }

    // A non-empty headUrl wins. Otherwise type "receive" uses UserUtil.otherAvatar and "send" uses
    // UserUtil.avatar, and with no type it falls back to UserUtil.avatar. Any other type value
    // adds no marker.
    private fun addUserMarker(currentLatLng: LatLng?) {
        if (!TextUtils.isEmpty(headUrl)) {
            addAvatarMarker(
                0, R.drawable.ic_loc_bg,
                R.drawable.ic_default_avatar_male, headUrl, currentLatLng
            )
        } else if (!TextUtils.isEmpty(type)) {
            if (type == "receive") {
                addAvatarMarker(
                    0, R.drawable.ic_loc_bg,
                    R.drawable.ic_default_avatar_male, UserUtil.otherAvatar, currentLatLng
                )
            } else if (type == "send") {
                addAvatarMarker(
                    0, R.drawable.ic_loc_bg,
                    R.drawable.ic_default_avatar_male, UserUtil.avatar, currentLatLng
                )
            }
        } else
            addAvatarMarker(
                0, R.drawable.ic_loc_bg,
                R.drawable.ic_default_avatar_male, UserUtil.avatar, currentLatLng
            )
    }

    // Passes the low-memory signal on to the map view.
    override fun onLowMemory() {
        super.onLowMemory()
        if (map != null)
            map.onLowMemory()
    }

    // Bubble and avatar dimensions in dp, converted to pixels in addAvatarMarker.
    private val bubbleWidth = 46
    private val bubbleHeight = 62
    private val avatarSize = 42
    private val avatarMargin = 2
}
