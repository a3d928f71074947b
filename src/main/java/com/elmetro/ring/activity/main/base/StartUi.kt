/*
 * Extension functions on Fragment, Context and View that build an explicit Intent for
 * X5WebViewActivity, LoginActivity or a given class, using the passed Activity as the Intent's
 * context, and then start it. The Fragment and Context variants start the Intent through the
 * receiver's own startActivity. The View variants and the startIntentFrom* helpers start it
 * through the passed activity instead, because a View has no startActivity of its own. The web
 * page variants always put the "title" and "url" extras that X5WebViewActivity receives.
 */
package com.elmetro.ring.activity.main.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.view.View
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.main.X5WebViewActivity

fun Fragment.openWebFromFragment(activity: Activity, title: String, url: String) {
    val intent = Intent(activity, X5WebViewActivity::class.java).putExtra("title", title).putExtra("url", url)
    startActivity(intent)
}

fun Context.openWebPage(activity: Activity,
                        title: String,
                        url: String,
                        do_not_exchange_login: Boolean = true) {
    val intent = Intent(activity, X5WebViewActivity::class.java).putExtra("title", title).putExtra("url", url)
    // The flag is inverted here: the extra is put as true only when the argument is false. With
    // the default true, no extra is added at all.
    if (!do_not_exchange_login) intent.putExtra("do_not_exchange_login", true)
    startActivity(intent)
}

fun View.openWebFromView(activity: Activity, title: String, url: String) {
    val intent = Intent(activity, X5WebViewActivity::class.java).putExtra("title", title).putExtra("url", url)
    activity.startActivity(intent)
}

fun Fragment.openLoginFromFragment(activity: Activity) {
    val intent = Intent(activity, LoginActivity::class.java)
    startActivity(intent)
}

fun Context.openLoginFromContext(activity: Activity) {
    val intent = Intent(activity, LoginActivity::class.java)
    startActivity(intent)
}

fun View.openLoginFromView(activity: Activity) {
    val intent = Intent(activity, LoginActivity::class.java)
    activity.startActivity(intent)
}

fun Fragment.openClassFromFragment(activity: Activity, clazz: Class<*>) {
    val intent = Intent(activity, clazz)
    startActivity(intent)
}

fun Fragment.startIntentFromFragment(activity: Activity, intent: Intent) {
    activity.startActivity(intent)
}

/**
 * Goes through the Fragment's startActivityForResult, so the result is delivered to this
 * fragment's onActivityResult rather than only to its host activity.
 */
fun Fragment.startIntentForResult(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
}

fun Context.openClassFromContext(activity: Activity, clazz: Class<*>) {
    val intent = Intent(activity, clazz)
    startActivity(intent)
}

fun Context.startIntentFromContext(activity: Activity, intent: Intent) {
    activity.startActivity(intent)
}


fun View.openClassFromView(activity: Activity, clazz: Class<*>) {
    val intent = Intent(activity, clazz)
    activity.startActivity(intent)
}

fun View.startIntentFromView(activity: Activity, intent: Intent) {
    activity.startActivity(intent)
}
