/*
 * Plays one end-to-end partner-binding story between two registered accounts against the test
 * backend. Account A's invitation screen shows a code that must match the backend's, and it opens
 * a QR dialog. Account B first tries an unknown code and is refused in a dialog, then binds by
 * returning A's code from the scan screen. Each side's home must then show the other's nickname.
 * After B unbinds on the backend, a type 5 push must open the unbind prompt, deactivate the couple
 * locally and bring back the home's empty-partner tip.
 */
package com.elmetro.ring.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.personal.BindInvitationActivity
import com.elmetro.ring.activity.setting.ReceivedUnbindPromptActivity
import com.elmetro.ring.main.Account.ask
import com.elmetro.ring.main.Account.me
import com.elmetro.ring.nextStarted
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.waitUntil
import com.zxing.activity.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Partner binding. */
@RunWith(RobolectricTestRunner::class)
class BindTest {
    @Test
    fun theInvitationCodeBindsBothSidesAfterAWrongOneIsRefusedAndTheUnbindPushClearsThePartner() {
        // TestBackend.point() is called directly here, since this class has no @Before method.
        TestBackend.point()
        val a = Account.register()
        val nickA = UserUtil.nickname
        val tokenA = UserUtil.userToken
        val mine = open(BindInvitationActivity::class.java)
        // The label fills in once the invitation answer arrives, as a prefix, a colon and the
        // code. Everything after the colon is compared with the code the backend returns for A's
        // token.
        assertTrue(waitUntil { mine.text(R.id.tv_qr_check).contains(":") })
        val code = mine.text(R.id.tv_qr_check).substringAfter(":")
        assertEquals(code, ask("user/sendInvite/", "logintoken" to tokenA).asJsonObject["code"].asString)
        mine.tap(R.id.tv_qr_check)
        // Tapping the label opens a dialog whose QR image must hold a bitmap. The dialog is
        // dismissed so that later reads of the latest dialog see only new ones.
        assertTrue((ShadowDialog.getLatestDialog().window!!.findViewById<ImageView>(R.id.iv_qr).drawable as BitmapDrawable).bitmap != null)
        ShadowDialog.getLatestDialog().dismiss()

        // Registering again switches the session to a new account B. A's nickname and token were
        // kept first, because UserUtil now holds B's.
        Account.register()
        val nickB = UserUtil.nickname
        val tokenB = UserUtil.userToken
        // This home screen stays open to the end and must pick up every binding change by itself.
        val home = open(MainActivity::class.java)
        // An unknown code must raise the refusal dialog, keep the bind screen open and leave B's
        // bind_user_id empty on the backend.
        val wrong = Account.bind("NOSUCH")
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.let { "邀请码无效，请核对后重试" in texts(it.window!!.decorView) } == true })
        assertFalse(wrong.isFinishing)
        assertEquals("", me()["bind_user_id"].asString)

        // Camera permission is granted first, so that the scan button starts the capture screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        wrong.tap(R.id.btn_right) // the partner's QR card scanned: the scan screen answers its text
        val scan = shadowOf(wrong).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        // Returning A's code as the scan result binds B to A. The screen finishes, the backend
        // names A as B's partner, and the home shows A's nickname.
        shadowOf(wrong).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("result", code))
        assertTrue(waitUntil { wrong.isFinishing })
        assertEquals(nickA, me()["bind_nickname"].asString)
        assertTrue(waitUntil { home.text(R.id.tv_other_nickname) == nickA })
        assertEquals(me()["bind_user_id"].asString, UserUtil.otherUserId)

        // Logged back in as A, the same home must now show B, so the binding holds on both sides.
        Account.logIn(a)
        assertTrue(waitUntil { home.text(R.id.tv_other_nickname) == nickB })

        waitUntil(3000) { false } // the home's refreshes asked at the log-in answer before the unbind, not after its prompt
        // The unbind is done with B's token on the backend alone, so only the pushes tell the app
        // about it.
        ask("user/unBind/", "logintoken" to tokenB)
        val app = RuntimeEnvironment.getApplication()
        // Drains the started-activity queue, so the next start seen is the one the pushes cause.
        while (nextStarted() != null) Unit
        app.sendBroadcast(Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.packageName)
                .putExtra(JPushInterface.EXTRA_MESSAGE, "hi")) // a message without extra JSON is only logged
        app.sendBroadcast(Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.packageName)
                .putExtra(JPushInterface.EXTRA_MESSAGE, "").putExtra(JPushInterface.EXTRA_EXTRA, "{\"MsgType\":5}"))
        // The receiver starts the prompt. Its intent is then opened to show the dialog, and
        // afterwards UserUtil must report the couple as no longer activated.
        var prompt: Intent? = null
        assertTrue(waitUntil { prompt = nextStarted(); prompt != null })
        assertEquals(ReceivedUnbindPromptActivity::class.java.name, prompt!!.component!!.className)
        open(ReceivedUnbindPromptActivity::class.java, prompt)
        assertTrue("对方已解除与您的情侣关系" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        assertFalse(UserUtil.isActivated)
        assertTrue(waitUntil { home.findViewById<View>(R.id.tv_other_avatar_tip).isShown })
    }

    /**
     * Collects the text of every TextView under v, depth first in child order. Views that are
     * neither TextView nor ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
}
