/*
 * Backs a ViewPager of advert banners. For each page it inflates main_advert_item, loads the
 * advert's picture with Glide, sizes the image to itemHeight and opens the advert's url on a tap.
 * Pages are plain views added to and removed from the container, and each view is its own page
 * key.
 */
package com.elmetro.ring.activity.main.adapter

import android.app.Activity
import android.content.Context
import android.support.v4.view.PagerAdapter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.openWebPage
import com.elmetro.ring.model.Advert
import com.elmetro.ring.util.bindNoDoubleClick
import kotlinx.android.synthetic.main.main_advert_item.view.*

class AdvertFragmentAdapter(val context: Context?, var adverts: List<Advert>) : PagerAdapter() {
    // Pixel height given to each banner image. Set it before pages are built, because at 0 the
    // images get zero height.
    var itemHeight: Int = 0

    override fun getCount(): Int {
        return adverts.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The identity check works because instantiateItem returns the inflated view itself as the
        // page key.
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.main_advert_item, container, false)
        val imgView = view.iv_pic as ImageView
        val advert = adverts[position]

        // A non-empty pic URL wins over resId. With neither, nothing is loaded into the image.
        when {
            !TextUtils.isEmpty(advert.pic) -> Glide.with(context!!)
                    .load(advert.pic)
                    .into(imgView)
            advert.resId != 0 -> Glide.with(context!!)
                    .load(advert.resId)
                    .into(imgView)
        }
        imgView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight)

        imgView.bindNoDoubleClick {
            if (!TextUtils.isEmpty(advert.url)) {
                // The context must be an Activity here, or the cast fails.
                context!!.openWebPage(context as Activity, advert.title, advert.url)
            }
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
