package com.elmetro.ring.album

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.diary.CropActivity
import com.elmetro.ring.activity.diary.ImpressActivity
import com.elmetro.ring.activity.diary.ImpressEditActivity
import com.elmetro.ring.visibleTexts
import com.elmetro.ring.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImpressTest {

    @Test
    fun aCroppedPictureWithAClassicQuoteBecomesAnImpressionInTheList() {
        Couple.logIn()
        val edit = Robolectric.buildActivity(ImpressEditActivity::class.java,
                Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(picture("Camera", "imp")))).setup().get()
        val crop = shadowOf(edit).nextStartedActivityForResult
        assertEquals(16f / 9, crop.intent.getFloatExtra("com.kevin.crop.AspectRatioX", 0f) / crop.intent.getFloatExtra("com.kevin.crop.AspectRatioY", 1f), 0.01f)
        val cropper = Robolectric.buildActivity(CropActivity::class.java, crop.intent).setup().get()
        waitUntil(1000) { false }
        cropper.findViewById<View>(R.id.tv_right).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).resultIntent)

        val quotes = edit.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(waitUntil { quotes.findViewHolderForAdapterPosition(0) != null })
        quotes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val caption = edit.findViewById<TextView>(R.id.captionTextView).text.toString()
        assertTrue(caption.isNotEmpty())
        edit.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitUntil(20000) { edit.isFinishing })
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast())

        val list = Robolectric.buildActivity(ImpressActivity::class.java).setup().get()
        assertTrue(waitUntil { visibleTexts(list).contains(caption) })
    }
}
