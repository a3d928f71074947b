/*
 * Adapts Glide to the banner library's ImageLoader, center-cropping each slide's path into its
 * ImageView.
 */
package com.elmetro.ring.activity.main.view

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.loader.ImageLoader

class BannerImageLoader : ImageLoader() {

    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        // Both context and imageView are force-unwrapped, so a null one throws before Glide starts
        // loading.
        Glide.with(context!!).load(path).apply(RequestOptions().centerCrop()).into(imageView!!)
    }


}
