/*
 * Drives the sign-in and account screens under Robolectric against the test backend, with one test
 * per flow: login, third-party sign-in, password change and reset, profile editing, and mobile
 * binding. Each test types into real activities and taps them. It then checks the outcome in three
 * places: toasts or finished screens, stored preferences and UserUtil state, and the backend's own
 * record read back through me() or ask(). Results that pass between screens are handed back by
 * hand from the shadows' started-for-result intents. SMS codes are read from the backend once it
 * has issued them.
 */
package com.elmetro.ring.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.diary.CropActivity
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.personal.BindMobileActivity
import com.elmetro.ring.activity.personal.ChangeMobileActivity
import com.elmetro.ring.activity.personal.EditPersonalInfoActivity
import com.elmetro.ring.activity.personal.EmotionStateActivity
import com.elmetro.ring.activity.personal.ModifyPasswordActivity
import com.elmetro.ring.activity.personal.ResetPasswordActivity
import com.elmetro.ring.activity.personal.ShowMobileActivity
import com.elmetro.ring.activity.setting.SetHousingEstateActivity
import com.elmetro.ring.main.Account.PWD
import com.elmetro.ring.main.Account.ask
import com.elmetro.ring.main.Account.me
import com.elmetro.ring.model.Info
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Sign-in and account jobs. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Backend handle, built on first read. Its smsCode(mobile) gives null until a code has been
     * issued for that number, so tests poll it before typing the code.
     */
    private val b by lazy { TestBackend.point() }
    private fun pause() = waitUntil(1100) { false } // the no-double-click guard takes real time

    /** Passes the result [done] gave back to [caller], as the framework does. */
    private fun giveBack(caller: Activity, started: Intent, done: Activity) =
        shadowOf(caller).receiveResult(started, shadowOf(done).resultCode, shadowOf(done).resultIntent)

    /**
     * Reading b here runs TestBackend.point() before each test opens its first screen, rather than
     * whenever a test first asks for an SMS code.
     */
    @Before
    fun setUp() { b }

    @Test
    fun logInStoresTheUserAndRefusesAnEmptyFieldAndAWrongPassword() {
        // register() leaves the new account logged in, so the local session is dropped next. The
        // account stays on the server, and its mobile is reused as the login id.
        val m = Account.register()
        UserUtil.logoutLocal()
        // Only the id is typed and the password stays empty, so tapping login must stop at the
        // missing-password toast.
        val empty = open(LoginActivity::class.java)
        empty.type(R.id.et_login_id, m)
        empty.tap(R.id.btn_login)
        assertEquals(empty.getString(R.string.please_input_login_pwd), ShadowToast.getTextOfLatestToast())

        // ok = false marks this login as one expected to fail. The error toast follows the
        // server's answer, so it is polled rather than read at once.
        Account.logIn(m, "wrong99", ok = false)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "密码错误" })
        assertFalse(UserUtil.isLoggedIn)

        // A correct login must store the mobile and login type, and the user id must match the
        // backend profile.
        Account.logIn(m)
        assertTrue(UserUtil.isLoggedIn)
        assertEquals(m, AppUtil.getStringPref("user_mobile", ""))
        assertEquals(me()["id"].asString, UserUtil.userId)
        assertEquals("mobile", AppUtil.getStringPref("login_type", ""))
    }

    @Test
    fun qqSignInLogsInAndAFailedOneDoesNot() {
        // Inside failing(...) the third-party login endpoint is expected to fail. The QQ tap must
        // then show a toast, keep the login screen open and store no session.
        Account.failing("user/otherLogin/") {
            val failed = open(LoginActivity::class.java)
            failed.tap(R.id.btn_login_qq)
            assertTrue(waitUntil { ShadowToast.shownToastCount() > 0 })
            // Half a second more gives a late finish() the chance to run, so the isFinishing check
            // does not pass merely by being early.
            waitUntil(500) { false }
            assertFalse(failed.isFinishing)
            assertFalse(UserUtil.isLoggedIn)
        }
        // Outside the block, the WeChat button must log in fully. The screen finishes, the
        // platform is kept as weixin, and the backend lists weixin as bound for the new token.
        val login = open(LoginActivity::class.java)
        login.tap(R.id.btn_login_wechat)
        assertTrue(waitUntil { login.isFinishing })
        assertEquals("weixin", AppUtil.getStringPref("third_platform_login_type", ""))
        assertEquals(UserUtil.userId, me()["id"].asString)
        assertTrue(ask("user/news/getBindOther/", "logintoken" to UserUtil.userToken).toString().contains("\"type\":\"weixin\",\"nickname\":\"微信\",\"is_bind\":\"1\""))
    }

    @Test
    fun registerThenChangeAndResetThePassword() {
        // The change screen needs a logged-in user, because it sends the current password PWD that
        // register() used.
        val m = Account.register()
        assertTrue(UserUtil.isLoggedIn)

        val change = open(ModifyPasswordActivity::class.java)
        change.type(R.id.et_curr_pwd, PWD)
        change.type(R.id.et_new_pwd, "xyz789")
        change.tap(R.id.tv_right)
        // A successful change ends the session: the screen finishes, UserUtil reports logged out,
        // and the login screen has been launched.
        assertTrue(waitUntil { change.isFinishing })
        assertFalse(UserUtil.isLoggedIn)
        // generateSequence drains the application's started-activity queue until it yields null.
        // any() stops at the first LoginActivity intent, so launches queued before it are skipped.
        assertTrue(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .any { it.component?.className == LoginActivity::class.java.name })

        // Reset runs in two steps on one screen, both submitted with the same right-hand button.
        // First the mobile and SMS code are sent; once the second-step layout shows, the new
        // password follows.
        val reset = open(ResetPasswordActivity::class.java)
        reset.type(R.id.et_mobile, m)
        reset.tap(R.id.btn_get_code)
        // The code exists only after the backend has sent it, so the test waits for smsCode
        // instead of reading it straight after the tap.
        assertTrue(waitUntil { b.smsCode(m) != null })
        reset.type(R.id.et_verify_code, b.smsCode(m))
        reset.tap(R.id.tv_right)
        assertTrue(waitUntil { reset.findViewById<View>(R.id.ll_second_step).isShown })
        // The same button is tapped twice, so the pause lets the repeat-tap guard expire before
        // the second submit.
        pause()
        reset.type(R.id.et_new_pwd, "new456")
        reset.tap(R.id.tv_right)
        assertTrue(waitUntil { reset.isFinishing })
        // Logging in with the new password must succeed, which shows the reset reached the
        // backend.
        assertTrue(Account.logIn(m, "new456").isFinishing)
    }

    @Test
    fun editProfileSavesFieldsAvatarAndHousingEstate() {
        Account.register()
        val edit = open(EditPersonalInfoActivity::class.java)
        edit.type(R.id.et_nickname, "小明")
        edit.type(R.id.et_realname, "王明")
        edit.type(R.id.et_declaration, "一生一世")

        // The housing-estate row starts its editor for a result. The editor is opened from that
        // exact intent, saves, and its result goes back through giveBack. Both the row text and
        // the stored preference must then show the new value.
        edit.tap(R.id.tv_housing_estate)
        val toHome = shadowOf(edit).nextStartedActivityForResult.intent
        val home = open(SetHousingEstateActivity::class.java, toHome)
        home.type(R.id.et_housing_estate, "幸福小区")
        home.tap(R.id.tv_right)
        giveBack(edit, toHome, home)
        assertEquals("幸福小区", edit.text(R.id.tv_housing_estate))
        assertEquals("幸福小区", AppUtil.getStringPref("user_home_addr", ""))

        // The avatar menu is entered with external storage reported as mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        edit.tap(R.id.iv_head_img)
        assertTrue(tapText(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, "更换头像"))
        val pick = shadowOf(edit).nextStartedActivityForResult.intent
        // A real 60 by 60 PNG is written to the cache dir and returned as the picker's selection.
        // The edit screen must answer it by starting CropActivity.
        val pic = File(edit.cacheDir, "me.png").apply { outputStream().use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(pic.path)))
        val toCrop = shadowOf(edit).nextStartedActivityForResult.intent
        assertEquals(CropActivity::class.java.name, toCrop.component!!.className)
        // CropActivity's save closes a ParcelFileDescriptor, which the host refuses without java.io opened to Robolectric: its output is written here
        val out = toCrop.getParcelableExtra<android.net.Uri>("com.kevin.crop.OutputUri")!!
        // The crop output is written by copying the picture to the Uri's path. It is then returned
        // with RESULT_OK, and the stored avatar must end up equal to the backend profile's avatar.
        pic.copyTo(File(out.path!!), true)
        shadowOf(edit).receiveResult(toCrop, Activity.RESULT_OK, Intent().putExtra("com.kevin.crop.OutputUri", out))
        assertTrue(waitUntil { AppUtil.getStringPref("user_avatar", "").isNotEmpty() })
        assertEquals(me()["avatar"].asString, AppUtil.getStringPref("user_avatar", ""))

        // Saving sends the typed fields. The backend keeps the declaration under sign, and the
        // nickname is also updated in UserUtil.
        edit.tap(R.id.tv_right)
        assertTrue(waitUntil { edit.isFinishing })
        assertEquals(listOf("小明", "王明", "一生一世"), listOf("nickname", "realname", "sign").map { me()[it].asString })
        assertEquals("小明", UserUtil.nickname)

        // With fromCompleteInfo false the relationship-state picker opens on its own. Picking a
        // status saves and finishes. The backend keeps value 4 together with its label, and 4 is
        // also stored as the user_state int preference.
        val state = open(EmotionStateActivity::class.java, Intent().putExtra("fromCompleteInfo", false))
        assertTrue(tapText(state.findViewById(R.id.ll_status), "已结婚"))
        assertTrue(waitUntil { state.isFinishing })
        assertEquals(listOf("4", "已结婚"), listOf("loveStatusValue", "loveStatus").map { me()[it].asString })
        assertEquals(4, AppUtil.getIntPref("user_state", 0))
    }

    @Test
    fun bindShowAndChangeTheMobileWithSmsCodes() {
        // This account comes from the QQ path rather than register(), and the bind screen then
        // attaches a mobile to it.
        val login = open(LoginActivity::class.java)
        login.tap(R.id.btn_login_qq)
        assertTrue(waitUntil { login.isFinishing })
        val m = Account.newMobile()
        val bind = open(BindMobileActivity::class.java)
        bind.type(R.id.et_mobile, m)
        bind.tap(R.id.btn_get_code)
        // The password field shows only after a code is requested, so the test waits for both the
        // backend's code and the shown layout before typing.
        assertTrue(waitUntil { b.smsCode(m) != null && bind.findViewById<View>(R.id.pwd_layout).isShown })
        bind.type(R.id.et_verify_code, b.smsCode(m))
        bind.type(R.id.et_password, PWD)
        bind.tap(R.id.tv_right)
        assertTrue(waitUntil { AppUtil.getStringPref("user_mobile", "") == m })
        assertEquals(m, me()["mobile"].asString)

        // The show screen must display at least the last four digits of the bound number.
        val show = open(ShowMobileActivity::class.java)
        assertTrue(show.text(R.id.tv_mobile).contains(m.takeLast(4)))

        // Changing to a fresh number repeats the code request with the same password. The stored
        // mobile and the backend record must both move to the new number.
        val m2 = Account.newMobile()
        val change = open(ChangeMobileActivity::class.java)
        change.type(R.id.et_mobile, m2)
        change.tap(R.id.btn_get_code)
        assertTrue(waitUntil { b.smsCode(m2) != null })
        change.type(R.id.et_verify_code, b.smsCode(m2))
        change.type(R.id.et_password, PWD)
        change.tap(R.id.tv_right)
        assertTrue(waitUntil { AppUtil.getStringPref("user_mobile", "") == m2 })
        assertEquals(m2, me()["mobile"].asString)
    }
}
