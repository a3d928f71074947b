/*
 * Covers impressions: a picture cropped to 16:9 and captioned, placed on the map, shown big,
 * shared and deleted. cropped builds the edit screen from a picker intent, runs the crop screen it
 * starts and hands the crop back, so tests begin with an edit screen holding a cropped picture.
 * locateAt feeds simulated GPS fixes to the system location service until a condition holds.
 * Uploads go through the edit screen or ImpressApi, and results are checked on a newly opened
 * list, the map screen, the big picture screen and the backend.
 */
package com.elmetro.ring.album

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.Marker
import com.dratadex.drz.okhttp.UploadProgressListener
import com.elmetro.ring.R
import com.elmetro.ring.activity.chat.LeafShowBigImageActivity
import com.elmetro.ring.activity.diary.CropActivity
import com.elmetro.ring.activity.diary.ImpressActivity
import com.elmetro.ring.activity.diary.ImpressEditActivity
import com.elmetro.ring.activity.diary.MapLocationSelectActivity
import com.elmetro.ring.activity.diary.MapLocationShowActivity
import com.elmetro.ring.api.ImpressApi
import com.elmetro.ring.main.Account
import com.elmetro.ring.main.open
import com.elmetro.ring.main.tap
import com.elmetro.ring.main.text
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.visibleTexts
import com.elmetro.ring.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImpressTest {

    /** The new-impression screen as the picker opens it, its picture cropped 16:9. */
    private fun cropped(name: String): ImpressEditActivity {
        val edit = Robolectric.buildActivity(ImpressEditActivity::class.java,
                Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(picture("Camera", name)))).setup().get()
        val crop = shadowOf(edit).nextStartedActivityForResult
        // The ratio is read from the crop intent; the defaults 0 and 1 make a missing X fail and a
        // missing Y divide by 1, e.g. X 16 and Y 9 give about 1.78.
        assertEquals(16f / 9, crop.intent.getFloatExtra("com.kevin.crop.AspectRatioX", 0f) / crop.intent.getFloatExtra("com.kevin.crop.AspectRatioY", 1f), 0.01f)
        val cropper = Robolectric.buildActivity(CropActivity::class.java, crop.intent).setup().get()
        // Gives the crop screen a second before its confirm button is tapped.
        waitUntil(1000) { false }
        cropper.findViewById<View>(R.id.tv_right).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        // The crop goes back to the edit screen as the system would deliver it.
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).resultIntent)
        return edit
    }

    @Test
    fun aCroppedPictureWithAClassicQuoteBecomesAnImpressionInTheList() {
        Couple.logIn()
        val list = Robolectric.buildActivity(ImpressActivity::class.java).setup().get()
        // The empty view shows because this new couple has no impressions yet.
        assertTrue(waitUntil { list.findViewById<View>(R.id.nodata_layout).isShown })
        val edit = cropped("imp")
        val quotes = edit.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(waitUntil { quotes.findViewHolderForAdapterPosition(0) != null })
        // Tapping the first suggested quote fills the caption, which is then read back as the text
        // to look for in the list.
        quotes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val caption = edit.findViewById<TextView>(R.id.captionTextView).text.toString()
        assertTrue(caption.isNotEmpty())
        edit.findViewById<View>(R.id.tv_right).performClick()
        // The upload has 20 seconds to finish the screen before its toast is checked.
        assertTrue(waitUntil(20000) { edit.isFinishing })
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast())

        // the open list takes the new impression at once: its empty view goes and the new row shows
        assertTrue(waitUntil { !list.findViewById<View>(R.id.nodata_layout).isShown && visibleTexts(list).contains(caption) })
    }

    @Test
    fun aTypedCaptionTakesUpTo24ChineseCharacters() {
        // No login here: only the caption dialog's length rule is tested.
        val edit = open(ImpressEditActivity::class.java, Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(picture("Camera", "cap"))))
        edit.tap(R.id.captionTextView)
        val reply = { edit.supportFragmentManager.findFragmentByTag("reply_dialog")?.view }
        assertTrue(waitUntil { reply() != null })
        val field = reply()!!.findViewById<EditText>(R.id.editText)
        // 25 characters is one over the limit, so the field is emptied and a toast is shown.
        field.setText("爱".repeat(25))
        assertEquals("", field.text.toString())
        assertEquals("一次最多输入24字哦", ShadowToast.getTextOfLatestToast())
        // 24 characters stay, and sending puts them on the caption.
        field.setText("爱".repeat(24))
        reply()!!.findViewById<View>(R.id.sendButton).performClick()
        assertTrue(waitUntil { edit.text(R.id.captionTextView) == "爱".repeat(24) })
    }

    /** Gives the host's position again and again until [done] holds (the location client listens a while after it starts). */
    private fun locateAt(lat: Double, lng: Double, done: () -> Boolean): Boolean {
        val host = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        host.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Each poll sends a new fix stamped with the current wall and elapsed times, so no fix
        // looks older than the last; returns whether [done] held within 30 seconds.
        return waitUntil(30000) {
            host.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            done()
        }
    }

    @Test
    fun anImpressionPlacedOnTheMapShowsThereFromTheList() {
        Couple.logIn()
        // Location permissions are granted before the map screen asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val edit = cropped("map")
        edit.tap(R.id.addressLayout)
        val pickPlace = shadowOf(edit).nextStartedActivityForResult
        val select = open(MapLocationSelectActivity::class.java, pickPlace.intent)
        // The comma in the address text shows an address was found for the fix, and a non-zero
        // latitude shows the fix also reached the edit screen.
        assertTrue(locateAt(31.2304, 121.4737) { select.centerPoint != null && select.text(R.id.addressTextView).contains(",") && edit.latitude != 0.0 })
        val place = select.text(R.id.addressTextView) // the nearest place the geocoder knows
        // Tapping the address opens a dialog of places; choosing the first finishes the screen
        // with RESULT_OK.
        select.tap(R.id.contentLayout)
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listView).performItemClick(null, 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        val at = shadowOf(select).resultIntent
        assertEquals(place, at.getStringExtra("addressResult"))
        assertEquals(edit.latitude, at.getDoubleExtra("lat", 0.0), 0.0001) // the map was centred on the fix
        assertEquals(edit.longitude, at.getDoubleExtra("lng", 0.0), 0.0001)
        // Relays the pick back, so the edit screen shows the place and keeps its coordinates for
        // the upload.
        shadowOf(edit).receiveResult(pickPlace.intent, Activity.RESULT_OK, at)
        assertEquals(place, edit.text(R.id.addressTextView))
        edit.tap(R.id.tv_right)
        assertTrue(waitUntil(20000) { edit.isFinishing })

        val list = open(ImpressActivity::class.java)
        // A new list shows the stored address on its row once loaded.
        assertTrue(waitUntil { list.findViewById<TextView>(R.id.tv_address)?.text?.toString() == place })
        list.tap(R.id.tv_address)
        // Tapping the address starts the map show screen, which is opened here from that intent.
        val show = open(MapLocationShowActivity::class.java, startedTo(MapLocationShowActivity::class.java))
        assertEquals(place, show.text(R.id.addressTextView))
        // Markers are read from a private field of the map object and cast to a list of Marker.
        val markers = AMap::class.java.getDeclaredField("markers").apply { isAccessible = true }
        val shown = { markers.get(show.findViewById<MapView>(R.id.map).map) as List<Marker> }
        assertTrue(waitUntil { shown().isNotEmpty() })
        // The first marker must sit at the picked coordinates, within 1e-6.
        assertEquals(at.getDoubleExtra("lat", 0.0), shown()[0].position.latitude, 1e-6)
        assertEquals(at.getDoubleExtra("lng", 0.0), shown()[0].position.longitude, 1e-6)
    }

    @Test
    fun anImpressionShowsItsBigPictureIsSharedAndGoesByLongPress() {
        Couple.logIn()
        var sent = false
        // Uploads a blank 160×90 bitmap, a 16:9 picture, as Base64 straight through the API.
        ImpressApi.uploadImpress("海边", listOf(BitmapUtil.bitmapToBase64(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888))!!), "", "0", "0",
                object : CallbackListener {
                    override fun onSuccess(obj: Any?, ret: String?) { sent = true }
                    override fun onError(ret: String?, status: Int) {}
                }, UploadProgressListener {})
        assertTrue(waitUntil { sent })
        val list = open(ImpressActivity::class.java)
        assertTrue(waitUntil { list.findViewById<View>(R.id.iv_pic)?.isShown == true })
        list.tap(R.id.iv_pic)
        val big = open(LeafShowBigImageActivity::class.java, startedTo(LeafShowBigImageActivity::class.java))
        // The load spinner hides once the big picture has loaded.
        assertTrue(waitUntil { !big.findViewById<View>(R.id.pb_load_local).isShown })

        list.tap(R.id.iv_share)
        // Shares through one popup option, picked by its view id.
        popup().findViewById<View>(R.id.share_to_douban).performClick()
        assertTrue(waitUntil(20000) { ShadowToast.getTextOfLatestToast() == "分享成功" })

        // A long press on the picture opens the popup with the delete entry.
        list.findViewById<View>(R.id.iv_pic).performLongClick()
        assertTrue(clickText(popup(), "删除"))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "删除成功" })
        assertTrue(waitUntil { list.findViewById<View>(R.id.nodata_layout).isShown })
        // Checks the backend as well as the screen after the delete.
        val held = Account.ask("user/log/", "logintoken" to UserUtil.userToken, "other_id" to UserUtil.otherUserId)
        assertEquals(0, held.asJsonObject["total"].asInt)
    }
}
