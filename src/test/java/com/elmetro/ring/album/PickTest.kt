/*
 * Drives the album picker, the folder browser, the camera hand-off and the crop screen under
 * Robolectric, using pictures that shot inserts into the host's media store. Each test opens a
 * screen, waits for its asynchronous load, taps views by id, then reads the intents the screens
 * started or the result they set. startedTo takes started intents off the host's queue until one
 * names the wanted class, so the starts before it are used up. The @Before step clears the
 * picker's process-wide cache and grants the permissions before any screen reads the media store.
 */
package com.elmetro.ring.album

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.GridView
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.LocalAlbumActivity
import com.elmetro.ring.activity.album.PhotoUploadActivity
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.album.ShowImage2Activity
import com.elmetro.ring.activity.album.tool.MyCheckManager
import com.elmetro.ring.activity.album.tool.MyMediaTool
import com.elmetro.ring.activity.album.tool.SelectPicImageAdapter
import com.elmetro.ring.activity.diary.CropActivity
import com.elmetro.ring.activity.diary.ImpressEditActivity
import com.elmetro.ring.main.open
import com.elmetro.ring.main.tap
import com.elmetro.ring.model.LocalAlbumBean
import com.kevin.crop.view.GestureCropImageView
import com.elmetro.ring.nextStarted
import com.elmetro.ring.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** A picture in the host's media store, in [folder] (e.g. "DCIM/Camera/"), taken at [lat],[lng] if given; its path. */
fun shot(folder: String, name: String, lat: Double? = null, lng: Double? = null): String {
    // The storage state is set to mounted first, so code that checks external storage before
    // reading it goes on to read it.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    val cr = RuntimeEnvironment.getApplication().contentResolver
    // insert returns the new row's uri; the !! fails the test at once if the resolver refuses the
    // row.
    val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, folder); put(MediaStore.Images.Media.SIZE, 100)
        // The location columns are written only when lat is given.
        if (lat != null) { put(MediaStore.Images.Media.LATITUDE, lat); put(MediaStore.Images.Media.LONGITUDE, lng) }
    })!!
    // A real 64×48 PNG is written into the row's stream, so code that decodes the picture finds an
    // image and not an empty file.
    cr.openOutputStream(uri)!!.use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The DATA column holds the file path the picker works with; the first row is read because the
    // query names the single inserted uri.
    return cr.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
}

/** The next screen started that is a [c] (the host lists every start, those for a result too). */
fun startedTo(c: Class<*>): Intent = generateSequence { nextStarted() }.first { it.component?.className == c.name }

/**
 * Three tests: picking across the grid and a folder up to a limit, handing a camera shot or a pick
 * to the caller, and turning, scaling and saving a crop.
 */
@RunWith(RobolectricTestRunner::class)
class PickTest {

    /**
     * Runs before each test, so no test sees the previous test's cached pictures or lacks a
     * permission.
     */
    @Before
    fun newProcess() { // the picker keeps what it read of the media store for the app's process
        // Clearing keys drops what the picker kept from earlier tests, so each grid lists only the
        // pictures that test inserted.
        MyCheckManager.getInstance(RuntimeEnvironment.getApplication()).keys.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    @Test
    fun theDevicePicturesArePickedInTheGridAndByFolderUpToTheCallersLimit() {
        // Three pictures in two folders: one in Pictures/Trip and two in DCIM/Camera, with the
        // limit at 2, so the first pick is made in the grid and the second in a folder.
        val trip = shot("Pictures/Trip/", "t")
        val camera = listOf(shot("DCIM/Camera/", "a"), shot("DCIM/Camera/", "b"))
        val pick = open(SelectAllPicActivity::class.java, Intent().putExtra("selectMaxNum", 2).putExtra("fromWhere", "CommPostActivity"))
        val grid = pick.findViewById<RecyclerView>(R.id.recycler_view)
        val cell = { i: Int -> grid.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<View>(R.id.iv_photo) }
        // The wait covers both the adapter's list and a bound holder at position 2, because
        // holders exist only after the grid has laid out its rows.
        assertTrue(waitUntil { (grid.adapter as SelectPicImageAdapter).list.size == 3 && cell(2) != null })
        // The cell is found by the path's index in the adapter's list, so the test does not depend
        // on the order the grid sorts by.
        cell((grid.adapter as SelectPicImageAdapter).list.indexOf(trip))!!.performClick()

        pick.tap(R.id.tv_to_album)
        // startedTo skips any other screens started before the folder list.
        val local = open(LocalAlbumActivity::class.java, startedTo(LocalAlbumActivity::class.java))
        val folders = local.findViewById<GridView>(R.id.grid_view)
        assertTrue(waitUntil { folders.adapter?.count == 2 })
        // Camera must come first; the next line clicks position 0 to open it.
        assertEquals("Camera", (folders.adapter.getItem(0) as LocalAlbumBean).folderName)
        // A null view and id 0 are enough for the grid's listener to act on position 0.
        folders.performItemClick(null, 0, 0)
        // The folder list starts the folder's pictures for a result, so the intent is read from
        // the for-result queue.
        val show = open(ShowImage2Activity::class.java, shadowOf(local).nextStartedActivityForResult.intent)
        val inFolder = (show.findViewById<RecyclerView>(R.id.recycler_view).adapter as SelectPicImageAdapter).list
        // Sets are compared because only the folder's content is asserted, not its order.
        assertEquals(camera.toSet(), inFolder.toSet())
        assertTrue(waitUntil { show.findViewById<View>(R.id.iv_photo)?.isShown == true })
        show.tap(R.id.iv_photo) // the second picture reaches the limit

        // Reaching the limit closes the folder screen, the folder list and the grid together.
        assertTrue(waitUntil { pick.isFinishing && local.isFinishing && show.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(pick).resultCode)
        // The result keeps the pick order: the grid's pick first, then the picture at position 0
        // of the folder.
        assertEquals(listOf(trip, inFolder[0]), shadowOf(pick).resultIntent.getStringArrayListExtra("selectPhotoList"))
    }

    @Test
    fun aCameraShotOrAPickIsHandedOnAsTheCallerSays() {
        // One picture in the store, so the grid has a cell to show before the camera is used.
        shot("DCIM/Camera/", "c")
        val album = Robolectric.buildActivity(SelectAllPicActivity::class.java,
                Intent().putExtra("fromWhere", "PhotoListActivity").putExtra("selectMaxNum", 9)).setup()
        val pick = album.get()
        assertTrue(waitUntil { pick.findViewById<View>(R.id.iv_photo)?.isShown == true })
        pick.tap(R.id.tv_to_camera)
        val camera = shadowOf(pick).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // No camera app runs under the host, so the test writes a JPEG to the file the picker
        // named for the capture itself.
        val taken = pick.mediaTool!!.photoFile!!
        taken.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries no data; the picker is expected to use the file it named.
        shadowOf(pick).receiveResult(camera.intent, Activity.RESULT_OK, null)
        pick.tap(R.id.tv_right)
        val upload = startedTo(PhotoUploadActivity::class.java)
        // Only the taken picture is handed on, not the stored one.
        assertEquals(listOf(taken.path), upload.getStringArrayListExtra("selectPhotoList"))
        album.destroy()
        // keys is cleared again so the next loop can tell when the new screen's load has read the
        // store.
        MyCheckManager.getInstance(RuntimeEnvironment.getApplication()).keys.clear()
        // Only create() runs, so the screen is not started or resumed before it is destroyed.
        val closed = Robolectric.buildActivity(SelectAllPicActivity::class.java, Intent()).create()
        val end = System.currentTimeMillis() + 5000 // the main looper is not run meanwhile, so the load's end comes after the close
        // Polls every 10 ms, for at most 5 seconds, until the load has filled keys.
        while (MyCheckManager.getInstance(RuntimeEnvironment.getApplication()).keys.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        // A further 300 ms lets the load finish before the screen is closed.
        Thread.sleep(300)
        closed.destroy() // the load's end reaches the closed screen

        // With a limit of 1 and an ImpressActivity caller, a single tap ends the pick and opens
        // ImpressEditActivity.
        val impress = open(SelectAllPicActivity::class.java, Intent().putExtra("fromWhere", "ImpressActivity").putExtra("selectMaxNum", 1))
        assertTrue(waitUntil { impress.findViewById<View>(R.id.iv_photo)?.isShown == true })
        impress.tap(R.id.iv_photo)
        assertTrue(waitUntil { impress.isFinishing })
        val edit = startedTo(ImpressEditActivity::class.java)
        assertEquals(1, edit.getStringArrayListExtra("selectPhotoList").size)
    }

    /**
     * Sends v one MotionEvent with one pointer per pair, pointer ids 0 upward in the given order,
     * and the pairs as x and y.
     */
    private fun touch(v: View, action: Int, vararg at: Pair<Float, Float>) {
        val props = Array(at.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(at.size) { MotionEvent.PointerCoords().apply { x = at[it].first; y = at[it].second; pressure = 1f; size = 1f } }
        // The down time is 0 and the meta state, button state, device, edge flags, source and
        // flags are all 0, with precision 1 on both axes.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun theCropTurnsScalesAndReturnsTheFrameAtTheCallersRatioAndSize() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Ratio 9:9 asks for a square frame and 500, 500 caps the saved size.
        MyMediaTool(caller).startCrop(Uri.fromFile(File(picture("Camera", "wide", 1200, 800))), 9, 9, 500, 500) // as the avatar screens do
        val started = shadowOf(caller).nextStartedActivityForResult
        val crop = open(CropActivity::class.java, started.intent)
        val image = crop.cropImageView!!
        // A non-empty crop rectangle shows the image view has laid out and loaded the picture
        // before any touch is sent.
        assertTrue(waitUntil { image.cropRect.width() > 0 })
        // ACTION_POINTER_DOWN with index 1 in the pointer-index bits marks the second finger going
        // down.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(image, MotionEvent.ACTION_DOWN, 40f to 200f) // two fingers turn the picture
        touch(image, second, 40f to 200f, 280f to 200f)
        // The line between the fingers goes from level, (40,200) to (280,200), to (20,160) to
        // (300,260): atan2(100, 280) is about 19.7 degrees, above the 10 the check needs.
        touch(image, MotionEvent.ACTION_MOVE, 20f to 160f, 300f to 260f)
        touch(image, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20f to 160f, 300f to 260f)
        touch(image, MotionEvent.ACTION_UP, 20f to 160f)
        assertTrue(image.currentAngle > 10)
        // the host's pinch detector only records touches: its listener hears the spread as a device's would tell it
        val pinch = GestureCropImageView::class.java.getDeclaredField("scaleDetector").apply { isAccessible = true }.get(image) as ScaleGestureDetector
        val scale = image.currentScale
        // Calling the listener straight away with a factor of 1.2 should multiply the current
        // scale by 1.2.
        shadowOf(pinch).apply { setScaleFactor(1.2f); setFocusXY(160f, 187f) }.listener.onScale(pinch)
        assertEquals(scale * 1.2f, image.currentScale, 0.001f)
        crop.tap(R.id.tv_vertical)
        // tv_vertical brings the angle back to 0.
        assertEquals(0f, image.currentAngle, 0.01f)

        crop.tap(R.id.tv_right)
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        val out = shadowOf(crop).resultIntent.getParcelableExtra<Uri>("com.kevin.crop.OutputUri")
        // The crop writes to the output uri the caller passed and answers with that same uri.
        assertEquals(started.intent.getParcelableExtra<Uri>("com.kevin.crop.OutputUri"), out)
        val done = BitmapFactory.decodeFile(out.path)
        // A square ratio and a 500 by 500 cap give a 500 by 500 picture.
        assertEquals(500 to 500, done.width to done.height)
    }
}
