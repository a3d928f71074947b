/*
 * Drives the album screens end to end under Robolectric, against the backend that Couple.logIn
 * points at. Top-level helpers write real PNG files for the upload screens, click views found by
 * their text and reach the last popup menu. Each test builds the next activity from the intent the
 * previous screen started. The first test uploads one photo with a description, edits that
 * description from the picture viewer, reloads the list to see it kept, then uploads three at
 * once. The second fills more than one page, scrolls for the rest, deletes a checked photo and
 * saves one through the viewer.
 */
package com.elmetro.ring.album

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.PhotoListActivity
import com.elmetro.ring.activity.album.PhotoUploadActivity
import com.elmetro.ring.activity.album.PicViewerActivity
import com.elmetro.ring.activity.album.tool.PhotoListAdapter
import com.elmetro.ring.api.PhotoApi
import com.elmetro.ring.main.Account
import com.elmetro.ring.nextStarted
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.UserUtil
import com.dratadex.drz.okhttp.UploadProgressListener
import org.robolectric.shadows.ShadowDialog
import java.util.LinkedList
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A picture file in a folder of the host's storage. */
fun picture(dir: String, name: String, w: Int = 64, h: Int = 48): String {
    // Marks external storage as mounted first, so getExternalFilesDir below returns a folder to
    // write into.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    val f = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "$dir/$name.png")
    // Creates the [dir] folder under the app's files folder; without it, opening the stream on the
    // next line fails for a new folder name.
    f.parentFile!!.mkdirs()
    // Writes a blank w×h bitmap as a PNG, 64×48 by default, so each call gives a decodable
    // picture; use closes the stream even if compress throws.
    f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Returned as a path string, the form the screens take in their selectPhotoList extras.
    return f.path
}

/** Clicks the shown view whose text is [text] under [root]. */
fun clickText(root: View, text: String): Boolean {
    // Searches depth-first: a shown TextView, buttons included, whose whole text equals [text] is
    // clicked, and the click's own result is returned.
    if (root is TextView && root.text.toString() == text && root.isShown) return root.performClick()
    // When a match's click reports false, the search goes on to later siblings; only a true result
    // ends it.
    if (root is ViewGroup) for (i in 0 until root.childCount) if (clickText(root.getChildAt(i), text)) return true
    // False when no shown view in the tree matches, which callers assert against.
    return false
}

/** The content of the popup menu shown last. */
fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView

/**
 * Each test logs a fresh couple in first, so neither relies on photos left by the other.
 */
@RunWith(RobolectricTestRunner::class)
class AlbumTest {

    @Test
    fun uploadedPhotosShowInTheAlbumWithEditableDescriptions() {
        Couple.logIn()
        // Set to true here so that the check after the list opens shows loading the album turned
        // the flag back to false.
        AppUtil.saveBoolean("album_msg_read_state", true)
        // The upload screen takes the chosen file paths from the selectPhotoList extra, as the
        // picker hands them over.
        val up = Robolectric.buildActivity(PhotoUploadActivity::class.java,
                Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(picture("Camera", "up")))).setup().get()
        up.findViewById<EditText>(R.id.et_content).setText("海边")
        up.findViewById<View>(R.id.tv_right).performClick()
        // An upload can take a while, so any toast gets 20 seconds to appear before its text is
        // checked.
        assertTrue(waitUntil(20000) { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("上传图片成功", ShadowToast.getTextOfLatestToast())
        assertTrue(waitUntil { up.isFinishing })

        // A freshly built list loads the album from the server, so the photo seen here is the one
        // just stored.
        var list = Robolectric.buildActivity(PhotoListActivity::class.java).setup().get()
        var adapter = list.findViewById<RecyclerView>(R.id.recycler_view_outside).adapter as PhotoListAdapter
        assertTrue(waitUntil { adapter.getAllPhotos().size == 1 })
        assertEquals("海边", adapter.getAllPhotos()[0].des)
        assertFalse(AppUtil.getBooleanPref("album_msg_read_state", false))
        assertEquals("管理图片", list.findViewById<TextView>(R.id.tv_right).text.toString())

        // The photo cell exists only after the adapter binds, hence the wait before clicking it.
        assertTrue(waitUntil { list.findViewById<View>(R.id.iv_photo)?.isShown == true })
        list.findViewById<View>(R.id.iv_photo).performClick()
        // The viewer is built from the intent that the click started.
        val viewer = Robolectric.buildActivity(PicViewerActivity::class.java, nextStarted()).setup().get()
        viewer.findViewById<View>(R.id.tv_des).performClick()
        // A lambda, so each call looks the reply dialog fragment up again; its view is null until
        // the fragment is shown.
        val reply = { viewer.supportFragmentManager.findFragmentByTag("reply_dialog")?.view }
        assertTrue(waitUntil { reply() != null })
        reply()!!.findViewById<EditText>(R.id.editText).setText("日落")
        reply()!!.findViewById<View>(R.id.sendButton).performClick()
        // Only the start of the description text is compared, so anything the view shows after the
        // new text does not matter.
        assertTrue(waitUntil { viewer.findViewById<TextView>(R.id.tv_des).text.startsWith("日落") })

        // A second, newly built list reloads from the server, which shows the edit was saved and
        // not just drawn in the viewer.
        list = Robolectric.buildActivity(PhotoListActivity::class.java).setup().get()
        adapter = list.findViewById<RecyclerView>(R.id.recycler_view_outside).adapter as PhotoListAdapter
        assertTrue(waitUntil { adapter.getAllPhotos().firstOrNull()?.des == "日落" })

        // three photos at once: the loading dialog counts up to 100%
        val three = Robolectric.buildActivity(PhotoUploadActivity::class.java, Intent().putStringArrayListExtra("selectPhotoList",
                arrayListOf(picture("Camera", "a"), picture("Camera", "b"), picture("Camera", "c")))).setup().get()
        three.findViewById<View>(R.id.tv_right).performClick()
        // Three uploads get the same 20-second limit as one.
        assertTrue(waitUntil(20000) { three.isFinishing })
        // The loading dialog keeps its last message after the screen finishes, so its final
        // progress can still be read here.
        assertEquals("100%照片上传中...", three.loadingDialog!!.findViewById<TextView>(R.id.loading_msg).text.toString())
    }

    @Test
    fun theAlbumPagesAtTheBottomAndCheckedPhotosAreDeleted() {
        Couple.logIn()
        var sent = false
        // Uploads 41 pictures straight through the API, one more than the 40 the first list page
        // is expected to hold, so a second page must be fetched.
        PhotoApi.uploadPhotos("0", "", "", LinkedList(List(41) { picture("Camera", "p$it") }), object : CallbackListener {
            override fun onSuccess(obj: Any?, ret: String?) { sent = true }
            override fun onError(ret: String?, status: Int) {}
        }, UploadProgressListener {})
        // Only onSuccess sets the flag; an error leaves it false and the wait fails after 30
        // seconds.
        assertTrue(waitUntil(30000) { sent })

        val list = Robolectric.buildActivity(PhotoListActivity::class.java).setup().get()
        // Reads the adapter again on each call, so the lambda sees the list's current contents.
        val photos = { (list.findViewById<RecyclerView>(R.id.recycler_view_outside).adapter as PhotoListAdapter).getAllPhotos() }
        val scroll = list.findViewById<ViewGroup>(R.id.scroll_view)
        // Also waits for the content to be taller than the scroll view; otherwise scrolling to the
        // bottom would not move and no next page would load.
        assertTrue(waitUntil { photos().size == 40 && scroll.getChildAt(0).height > scroll.height })
        // Scrolling by the content's full height reaches the bottom, which makes the list ask for
        // the 41st photo.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        assertTrue(waitUntil { photos().size == 41 })

        // The right button opens the management popup, and its delete entry is found by its text.
        list.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(clickText(popup(), "删除"))
        assertTrue(waitUntil { list.findViewById<View>(R.id.cb_child)?.isShown == true })
        // findViewById returns the first checkbox in the hierarchy, taken as the cell of
        // photos()[0] read below.
        list.findViewById<View>(R.id.cb_child).performClick()
        waitUntil(1000) { false } // the mode button takes no second tap within a second
        val gone = photos()[0].id
        // In delete mode the right button asks to delete the checked photos, and the dialog's
        // confirm button carries it out.
        list.findViewById<View>(R.id.tv_right).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(waitUntil { photos().size == 40 })
        assertFalse(photos().any { it.id == gone })
        // Asks the backend directly with a page size of 100, so every remaining photo fits one
        // page and total counts what the server kept.
        val held = Account.ask("together/selectlListImage2new/", "logintoken" to UserUtil.userToken, "id" to "0", "page" to "1", "page_num" to "100")
        assertEquals(40, held.asJsonObject["total"].asInt)

        // the viewer in URL mode (as a sign card opens it) saves the picture to the pictures folder
        val viewer = Robolectric.buildActivity(PicViewerActivity::class.java, Intent()
                .putStringArrayListExtra("imageUrlList", arrayListOf(photos()[0].url)).putExtra("position", 0)).setup().get()
        viewer.findViewById<View>(R.id.iv_download).performClick()
        // The toast is the saved-to prefix followed by the file path.
        assertTrue(waitUntil(20000) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("已保存至") })
        // File.length() is 0 for a missing file, so this checks both that the file exists and that
        // it has content.
        assertTrue(File(ShadowToast.getTextOfLatestToast().removePrefix("已保存至")).length() > 0)
    }
}
