/*
 * Callback that delivers one page of typed results as PageData.
 */
package com.elmetro.ring.okhttp

interface PageCall<T> {
    fun onPageLoaded(response: PageData<T>)
}
