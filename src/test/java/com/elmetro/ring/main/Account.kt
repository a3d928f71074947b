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
import com.elmetro.ring.waitUntil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import java.net.URL
import java.net.URLEncoder

fun <T : Activity> open(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i).setup().get()
fun Activity.type(id: Int, s: String?) = findViewById<EditText>(id).setText(s)
fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Clicks the shown view under [root] whose text is [text]. */
fun tapText(root: View, text: String): Boolean {
    if (root is TextView && root.text.toString() == text && root.isShown) return root.performClick()
    if (root is ViewGroup) for (i in 0 until root.childCount) if (tapText(root.getChildAt(i), text)) return true
    return false
}

/** Accounts made through the app's own screens against the backend replacement. */
object Account {
    const val PWD = "abc123"
    private var n = System.nanoTime() % 100000000

    fun newMobile() = "15" + (100000000 + n++)

    /** The backend's answer ("result") to cmd, asked over its HTTP API with the given parameters. */
    fun ask(cmd: String, vararg kv: Pair<String, String>): JsonObject {
        val q = kv.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        val o = JsonParser().parse(URL(TestBackend.backend.baseUrl() + cmd + "?" + q).readText()).asJsonObject
        check(o["status"].asInt == 0) { o["message"].asString }
        return o["result"].asJsonObject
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
}
