package com.elmetro.ring.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.main.RegisterActivity
import com.elmetro.ring.activity.personal.BindInvitationActivity
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.waitUntil
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.URL
import java.net.URLEncoder

fun <T : Activity> open(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i).setup().get()
fun Activity.type(id: Int, s: String?) = findViewById<EditText>(id).setText(s)
fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Clicks the shown view under [root] whose text is [text] (or its nearest clickable parent). */
fun tapText(root: View, text: String): Boolean {
    if (root is TextView && root.text.toString() == text && root.isShown) {
        var v: View = root
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        return v.performClick()
    }
    if (root is ViewGroup) for (i in 0 until root.childCount) if (tapText(root.getChildAt(i), text)) return true
    return false
}

/** Accounts made through the app's own screens against the backend replacement. */
object Account {
    const val PWD = "abc123"

    /** The logged-in account as the backend holds it. */
    fun me() = ask("user/userinfo/", "logintoken" to UserUtil.userToken).asJsonObject
    private var n = System.nanoTime() % 100000000

    fun newMobile() = "15" + (100000000 + n++)

    /** The backend's answer ("result") to cmd, asked over its HTTP API with the given parameters. */
    fun ask(cmd: String, vararg kv: Pair<String, String>): JsonElement {
        val q = kv.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        val o = JsonParser().parse(URL(TestBackend.backend.baseUrl() + cmd + "?" + q).readText()).asJsonObject
        check(o["status"].asInt == 0) { o["message"].asString }
        return o["result"]
    }

    /** Registers [m] through RegisterActivity with the SMS code the backend sent; the app is then logged in as [m]. */
    fun register(m: String = newMobile()): String {
        val b = TestBackend.point()
        val reg = open(RegisterActivity::class.java)
        reg.type(R.id.et_mobile, m)
        reg.tap(R.id.btn_get_code)
        check(waitUntil { b.smsCode(m) != null }) { "no SMS code" }
        reg.type(R.id.et_verify_code, b.smsCode(m))
        reg.type(R.id.et_password, PWD)
        reg.tap(R.id.tv_right)
        check(waitUntil { reg.isFinishing }) { "not registered" }
        return m
    }

    /** Logs [m] in through LoginActivity ([ok]: and waits until it has); the screen is returned. */
    fun logIn(m: String, pwd: String = PWD, ok: Boolean = true): LoginActivity {
        TestBackend.point()
        val login = open(LoginActivity::class.java)
        login.type(R.id.et_login_id, m)
        login.type(R.id.et_login_pwd, pwd)
        login.tap(R.id.btn_login)
        if (ok) check(waitUntil { login.isFinishing }) { "not logged in" }
        return login
    }

    /** Runs [act] while the backend answers [cmd] with an error (as it does any call it does not know). */
    fun <T> failing(cmd: String, act: () -> T): T {
        val routes = TestBackend.backend.javaClass.getDeclaredField("routes").apply { isAccessible = true }.get(TestBackend.backend) as MutableMap<String, Any>
        val h = routes.remove(cmd)!!
        try { return act() } finally { routes[cmd] = h }
    }

    /** My invitation code, as BindInvitationActivity shows it. */
    fun inviteCode(): String {
        val mine = open(BindInvitationActivity::class.java)
        check(waitUntil { mine.text(R.id.tv_qr_check).contains(":") }) { "no invitation code" }
        return mine.text(R.id.tv_qr_check).substringAfter(":")
    }

    /** Enters [code] in BindInvitationActivity and confirms; the screen is returned. */
    fun bind(code: String): BindInvitationActivity {
        val s = open(BindInvitationActivity::class.java)
        s.type(R.id.et_invite_code, code)
        s.tap(R.id.circular_progress_button)
        return s
    }

    /** Registers two accounts and binds them through the invitation screen; the second stays logged in. The partner's nickname is returned. */
    fun couple(): String {
        register()
        val partner = UserUtil.nickname
        val code = inviteCode()
        register()
        val s = bind(code)
        check(waitUntil { s.isFinishing }) { "not bound" }
        repeat(3) { // as the home screen does on BindUserEvent; a refresh still on its way may answer from before the bind
            if (UserUtil.otherNickname != partner) { UserUtil.refreshPersonalInfo(); waitUntil(5000) { UserUtil.otherNickname == partner } }
        }
        check(UserUtil.otherNickname == partner) { "partner not shown" }
        return partner
    }
}

/** Records what a web view is asked to POST (Robolectric's web view leaves postUrl out). */
@Implements(WebView::class)
class ShadowPostingWebView : ShadowWebView() {
    @Implementation
    fun postUrl(url: String, postData: ByteArray) { posted = url to String(postData) }

    companion object { var posted: Pair<String, String>? = null }
}
