/*
 * Shows one picture full-screen in a zoomable photo view, given either an album item with its
 * album title or a bare image URL. One of the two factories puts its values in the arguments
 * Bundle. Once the activity exists, onActivityCreated reads them and picks a load path:
 * loadFromBundle for album items, loadImage for plain URLs. Both paths show the spinner, load
 * through Glide into the photo view, hide the spinner on success or failure, and hang tap handlers
 * on the hosting PicViewerActivity. onCreateView must bind the views first, because both load
 * paths dereference them with !!.
 */
package com.elmetro.ring.activity.album

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.elmetro.ring.R
import com.elmetro.ring.model.PhotoItem
import com.photoview.LeafPhotoView
import com.photoview.PhotoViewAttacher
import java.util.HashMap

class PictureSlideFragment: Fragment() {
    private var photoView:LeafPhotoView? = null
    private var progressBar:ProgressBar? = null
    /**
     * Filled from the arguments only in loadFromBundle, so it stays null for instances made from a
     * bare URL.
     */
    var photoItem:PhotoItem? = null
    /**
     * Created lazily by findViewCached and keyed by view id, then emptied in onDestroyView.
     */
    private var viewCache:HashMap<Int, View?>? = null
    /**
     * Stays empty until loadFromBundle copies the title out of the arguments.
     */
    var albumTitle = ""

    
    companion object {
        /**
         * Storing the "albumTitle" key is what later routes this instance to loadFromBundle.
         */
        fun newInstance(photoItem:PhotoItem, albumTitle:String): PictureSlideFragment {
            var f = PictureSlideFragment()
            if (true) {
                val args = Bundle()
                args.putParcelable("photoItem", photoItem)
                args.putString("albumTitle",albumTitle)
                f.arguments = args
            }
            return f
        }
    
        /**
         * Stores no "albumTitle" key, so onActivityCreated routes this instance to loadImage.
         */
        fun newInstance(imageUrl: String): PictureSlideFragment {
            var f = PictureSlideFragment()
            if (true) {
                val args = Bundle()
                args.putString("imageUrl", imageUrl)
                f.arguments = args
            }
            return f
        }
    }

   
    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):  View? {
        var view = inflater.inflate(R.layout.activity_show_big_image, container, false)
        // Both ids must exist in the inflated layout; a missing view makes the cast throw.
        photoView = view.findViewById<View>(R.id.image) as LeafPhotoView
        progressBar = view.findViewById<View>(R.id.pb_load_local) as ProgressBar
        return view
    }

    override fun onActivityCreated(savedInstanceState:Bundle?):  Unit {
        super.onActivityCreated(savedInstanceState)
        var bundle = arguments
        // The album title is tested first, so a Bundle holding both keys takes the album path.
        // With neither key, nothing is loaded.
        if (bundle?.getString("albumTitle") != null) {
            loadFromBundle(bundle)
        } else if (bundle?.getString("imageUrl") != null) {
            // The !! cannot fail here, because the branch is only reached when this key is
            // non-null.
            loadImage(bundle?.getString("imageUrl")!!)
        }
    }

    fun loadFromBundle(bundle:Bundle):  Unit {
        photoItem = bundle.getParcelable<PhotoItem>("photoItem")
        albumTitle = bundle.getString("albumTitle")
        // The spinner is hidden once the load succeeds or fails.
        progressBar!!.visibility = View.VISIBLE

        // Binding the request to this fragment lets Glide pause and clear it together with the
        // fragment's lifecycle.
        var manager:RequestManager = Glide.with(this)

        var listener: RequestListener<Drawable> = (object:RequestListener<Drawable>{
            override fun onResourceReady(resource:Drawable, model:Any, target:Target<Drawable>, dataSource:DataSource, isFirstResource:Boolean):  Boolean {
                if (progressBar != null) {
                    progressBar!!.visibility = View.GONE
                }
                // Returning false tells Glide the event was not consumed, so it still puts the
                // drawable into the photo view.
                return false
            }   
            override fun onLoadFailed(e:GlideException?, model:Any, target:Target<Drawable>, isFirstResource:Boolean):  Boolean {
                progressBar?.visibility = View.GONE
                return false
            }
        })

        // Skipping the memory cache makes each display decode again from the disk cache or the
        // network, and dontAnimate turns off the fade-in.
        var builder = manager.load(photoItem!!.url)
            .apply(RequestOptions().dontAnimate().skipMemoryCache(true))
            .listener(listener)
        builder.into(photoView!!)

        // set click event
        photoView!!.setOnPhotoTapListener((object:PhotoViewAttacher.OnPhotoTapListener{
            // In album mode, a tap on the photo or on the empty area around it toggles the details
            // panel of the host activity. The cast throws if the host is any other activity.
            override fun onPhotoTap(view:View?, x:Float, y:Float):  Unit {
                var activity = getActivity() as PicViewerActivity
                activity?.toggleDetailLayout()
            }
        }))

        photoView!!.setOnViewTapListener((object:PhotoViewAttacher.OnViewTapListener{
            override fun onViewTap(view:View?, x:Float, y:Float):  Unit {
                var activity = getActivity() as PicViewerActivity
                activity?.toggleDetailLayout()
            }
        }))
    }

    fun loadImage(imageUrl: String):  Unit {
        progressBar!!.visibility = View.VISIBLE
        // The test matches the substring anywhere in the URL: ".../a.gif" takes this branch, but
        // so does ".../gifts/1.jpg".
        if (imageUrl.contains("gif")) {
            
            var listener: RequestListener<Drawable> = (object:RequestListener<Drawable>{
                override fun onResourceReady(resource:Drawable, model:Any, target:Target<Drawable>, dataSource:DataSource, isFirstResource:Boolean):  Boolean {
                    if (progressBar != null) {
                        progressBar!!.visibility = View.GONE
                    }
                    return false
                }   
                override fun onLoadFailed(e:GlideException?, model:Any, target:Target<Drawable>, isFirstResource:Boolean):  Boolean {
                    progressBar?.visibility = View.GONE
                    return false
                }
            })

            // RESOURCE writes only the decoded result to the disk cache, not the source data.
            var builder = Glide.with(this).load(imageUrl)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .listener(listener)
            builder.into(photoView!!)

        } else {

            var listener: RequestListener<Drawable> = (object:RequestListener<Drawable>{
                override fun onResourceReady(resource:Drawable, model:Any, target:Target<Drawable>, dataSource:DataSource, isFirstResource:Boolean):  Boolean {
                    if (progressBar != null) {
                        progressBar!!.visibility = View.GONE
                    }
                    return false
                }   
                override fun onLoadFailed(e:GlideException?, model:Any, target:Target<Drawable>, isFirstResource:Boolean):  Boolean {
                    progressBar?.visibility = View.GONE
                    return false
                }
            })

            // Non-GIF images keep Glide's default disk caching and only lose the fade-in.
            var builder = Glide.with(this)
                .load(imageUrl)
                .apply(RequestOptions().dontAnimate())
                .listener(listener)
            builder.into(photoView!!)

        }

        // set click event
        photoView!!.setOnPhotoTapListener((object:PhotoViewAttacher.OnPhotoTapListener{
            // For a bare URL, a tap closes the host activity instead of toggling details.
            override fun onPhotoTap(view:View?, x:Float, y:Float):  Unit {
                var activity = getActivity() as PicViewerActivity
                activity?.finish()
            }
        }))

        photoView!!.setOnViewTapListener((object:PhotoViewAttacher.OnViewTapListener{
            override fun onViewTap(view:View?, x:Float, y:Float):  Unit {
                var activity = getActivity() as PicViewerActivity
                activity?.finish()
            }
        }))
    }

    /**
     * On a cache miss it searches the fragment's root view and stores the result. If getView() is
     * null, before onCreateView or after onDestroyView, it returns null and stores nothing. A
     * stored null counts as a miss, so that id is searched again on the next call.
     */
    fun findViewCached(id:Int):  View? {
        if (viewCache == null) { viewCache = HashMap<Int, View?>() }
        var view = viewCache!!.get(id)
        if (view == null) {
            view = getView()
            if (view != null) {
                view = view.findViewById<View>(id)
                viewCache!!.put(id, view)
            }
        }
        return view
    }

    fun clearViewCache():  Unit {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView():  Unit {
        super.onDestroyView()
        // Emptied here so that views from the destroyed hierarchy are not handed out after the
        // view is created again.
        clearViewCache()
    }
}
