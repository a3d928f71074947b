/*
 * Mosby MVP view contract for a splash image and a seconds countdown.
 */
package com.elmetro.ring.activity.main.view

import com.hannesdorfmann.mosby.mvp.MvpView

interface SplashView : MvpView {
    fun showSplashImage()
    fun showCountdown(seconds: Int)
}
