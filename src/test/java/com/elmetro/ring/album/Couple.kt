/*
 * Logs in a bound couple for the album and impression tests by calling LoginApi directly and
 * waiting for the EventBus event each call posts. One subscriber records every event into seen;
 * await clears that list, runs an action and returns the first event of the type asked for. logIn
 * registers A, logs A in and asks for an invitation code, then registers B, logs B in, binds with
 * the code and logs B in again.
 */
package com.elmetro.ring.album

import android.app.Activity
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.main.event.BindUserEvent
import com.elmetro.ring.activity.main.event.InvitationCodeEvent
import com.elmetro.ring.activity.main.event.LoginAccountEvent
import com.elmetro.ring.activity.main.event.RegisterEvent
import com.elmetro.ring.api.LoginApi
import com.elmetro.ring.model.User
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.waitUntil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

/** Logs a bound couple in through LoginApi against the backend: A registers and asks for an invitation code, B registers, binds with it and stays logged in. */
object Couple {
    /**
     * Thread-safe, so events can be added while the test thread reads the list.
     */
    val seen = CopyOnWriteArrayList<Any>()
    /**
     * Subscribing to Any receives every posted event type under EventBus's default event
     * inheritance.
     */
    class Catcher { @Subscribe fun on(e: Any) { seen.add(e) } }
    private val catcher = Catcher()
    /**
     * Counter for new mobiles, seeded from the clock and kept below 100000000.
     */
    private var n = System.nanoTime() % 100000000

    /**
     * Clearing first means an event left from an earlier call can't end the wait; the reified T
     * allows the type check on each event.
     */
    inline fun <reified T> await(act: () -> Unit): T {
        seen.clear(); act()
        check(waitUntil { seen.any { it is T } }) { "no " + T::class.java.simpleName }
        return seen.first { it is T } as T
    }

    private fun register(): String {
        // E.g. n = 42 gives 13100000042; n grows by one on each call.
        val m = "13" + (100000000 + n++).toString()
        LoginApi.getVerifyCode(m)
        check(waitUntil { TestBackend.backend.smsCode(m) != null })
        check(await<RegisterEvent> { LoginApi.doRegister(m, "abc123", "abc123", TestBackend.backend.smsCode(m)) }.user != null)
        return m
    }

    private fun login(m: String, activity: Activity) {
        val e = await<LoginAccountEvent> { LoginApi.doLogin("test", m, "abc123") }
        UserUtil.onLoginSuccess(e.user!!, e.previousUser ?: User(), activity, m)
    }

    /** Returns the partner's mobile; the user logged in at the end is the one that bound. */
    fun logIn(): String {
        TestBackend.point()
        // Registered once, since EventBus throws on a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(catcher)) EventBus.getDefault().register(catcher)
        // Created but not started, only passed to onLoginSuccess.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val a = register()
        login(a, activity)
        val code = await<InvitationCodeEvent> { LoginApi.sendInvitationCode("", "1") }.invitationCode!!
        val b = register()
        login(b, activity)
        // The bind must return code 0, and B is logged in again before the final check reads
        // UserUtil.
        check(await<BindUserEvent> { LoginApi.bind(code) }.code == 0)
        login(b, activity)
        check(UserUtil.isActivated && UserUtil.otherUserId.isNotEmpty())
        return a
    }
}
