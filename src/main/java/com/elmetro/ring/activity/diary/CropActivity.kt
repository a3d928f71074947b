/*
 * Runs an image-cropping screen. It reads the input and output Uris, an optional aspect ratio and
 * an optional maximum size from the launching Intent, and loads the image into the gesture crop
 * view inside mUCropView. On confirm it writes the cropped bitmap as a JPEG to the output Uri.
 * onCreate must set the layout before setupCropView, which configures the views, then reads the
 * extras and binds the buttons. outputUri is shared between reading the extras and saving. The
 * caller gets RESULT_OK with the Uri and ratio, or code 96 with the Throwable.
 */
package com.elmetro.ring.activity.diary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.util.bindNoDoubleClick
import com.kevin.crop.util.BitmapLoadUtils
import com.kevin.crop.view.GestureCropImageView
import com.kevin.crop.view.OverlayView
import com.kevin.crop.view.TransformImageView
import com.kevin.crop.view.UCropView
import kotlinx.android.synthetic.main.activity_crop.*
import java.io.OutputStream

class CropActivity : BaseActivity() {
    var cropImageView: GestureCropImageView? = null
    var overlayView: OverlayView? = null

    private var outputUri: Uri? = null

    /**
     * Called back by the crop view once the image has loaded or failed to load; a failure reports
     * the exception and closes the screen.
     */
    private val imageListener: TransformImageView.TransformImageListener = object : TransformImageView.TransformImageListener {
        override fun onRotate(rotation: Float) {}
        override fun onScale(value: Float) {}
        override fun onLoadComplete() {
            // Animates UCropView
            val fadeInAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.crop_fade_in)
            fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
                // Showing the view and fitting the image to the crop bounds at the start of the
                // fade means the image appears already wrapped in the frame.
                override fun onAnimationStart(animation: Animation) {
                    mUCropView!!.visibility = View.VISIBLE
                    cropImageView!!.setImageToWrapCropBounds()
                }

                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
            mUCropView!!.startAnimation(fadeInAnimation)
        }

        override fun onLoadFailure(e: Exception) {
            setErrorResult(e)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)

        setupCropView()
    }

    /**
     * Needs setContentView to have run, because mUCropView, tv_right and tv_vertical come from the
     * layout; readIntentExtras relies on cropImageView being assigned here first.
     */
    protected fun setupCropView() {
        initToolbar("截取照片")
        showRight("确定")

        //取出CropView
        cropImageView = mUCropView!!.cropImageView
        overlayView = mUCropView!!.overlayView

        cropImageView!!.setScaleEnabled(true)
        cropImageView!!.setRotateEnabled(true)

        cropImageView!!.setPadding(0,0,0,0)

        overlayView!!.setDimmedColor(Color.parseColor("#33000000"))
        overlayView!!.setOvalDimmedLayer(false)
        overlayView!!.setShowCropFrame(true)
        overlayView!!.setShowCropGrid(false)
        overlayView!!.setPadding(0,0,0,0)

        val intent = intent
        readIntentExtras(intent)

        cropImageView!!.setTransformImageListener(imageListener)
        tv_right!!.bindNoDoubleClick {
            saveCroppedImage()
        }
        tv_vertical!!.bindNoDoubleClick {
            // Rotating by the negative of the current angle brings the image back to zero, e.g. at
            // 37 degrees it calls postRotate(-37).
            cropImageView!!.postRotate(-cropImageView!!.currentAngle)
        }
    }

    private fun readIntentExtras(intent: Intent) {
        val inputUri = intent.getParcelableExtra<Uri>("com.kevin.crop.InputUri")
        outputUri = intent.getParcelableExtra("com.kevin.crop.OutputUri")

        // If either Uri is missing, a NullPointerException is sent as the error. finish() does not
        // return, so the aspect-ratio and size extras below are still read.
        if (inputUri != null && outputUri != null) {
            try {
                cropImageView!!.setImageUri(inputUri)
            } catch (e: Exception) {
                setErrorResult(e)
                finish()
            }

        } else {
            setErrorResult(NullPointerException("Both input and output Uri must be specified"))
            finish()
        }

        if (intent.getBooleanExtra("com.kevin.crop.AspectRatioSet", false)) {
            val aspectRatioX = intent.getFloatExtra("com.kevin.crop.AspectRatioX", 0f)
            val aspectRatioY = intent.getFloatExtra("com.kevin.crop.AspectRatioY", 0f)

            // The ratio is X divided by Y, e.g. 16 and 9 give about 1.78; if either side is zero
            // or negative, 0f is passed instead.
            if (aspectRatioX > 0 && aspectRatioY > 0) {
                cropImageView!!.setTargetAspectRatio(aspectRatioX / aspectRatioY)
            } else {
                cropImageView!!.setTargetAspectRatio(0f)
            }
        }

        if (intent.getBooleanExtra("com.kevin.crop.MaxSizeSet", false)) {
            val maxSizeX = intent.getIntExtra("com.kevin.crop.MaxSizeX", 0)
            val maxSizeY = intent.getIntExtra("com.kevin.crop.MaxSizeY", 0)

            // Both limits must be positive; otherwise only a warning is logged and no limit is
            // set.
            if (maxSizeX > 0 && maxSizeY > 0) {
                cropImageView!!.setMaxResultImageSizeX(maxSizeX)
                cropImageView!!.setMaxResultImageSizeY(maxSizeY)
            } else {
                Log.w(this.TAG, "EXTRA_MAX_SIZE_X and EXTRA_MAX_SIZE_Y must be greater than 0")
            }
        }
    }

    /**
     * Crops the current view and writes it as a JPEG at quality 85, recycles the bitmap, sets an
     * OK result and finishes. A null bitmap sets an error result but leaves the screen open. The
     * stream is closed in finally on every path.
     */
    private fun saveCroppedImage() {
        var outputStream: OutputStream? = null
        try {
            val croppedBitmap = cropImageView!!.cropImage()
            if (croppedBitmap != null) {
                outputStream = contentResolver.openOutputStream(outputUri!!)
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                croppedBitmap.recycle()
                setOutputResult(outputUri!!, cropImageView!!.targetAspectRatio)
                finish()
            } else {
                setErrorResult(NullPointerException("CropImageView.cropImage() returned null."))
            }
        } catch (e: Exception) {
            setErrorResult(e)
            finish()
        } finally {
            BitmapLoadUtils.close(outputStream)
        }
    }

    /**
     * Sends the uri of the cropped image in a result Intent back to the calling Activity.
     *
     * @param croppedFileUri Uri of the cropped image
     */
    private fun setOutputResult(croppedFileUri: Uri, resultAspectRatio: Float) {
        // The ratio sent back is the crop view's targetAspectRatio at the moment of saving, not
        // necessarily the one requested in the extras.
        setResult(Activity.RESULT_OK,
                Intent()
                        .putExtra("com.kevin.crop.OutputUri", croppedFileUri)
                        .putExtra("com.kevin.crop.CropAspectRatio", resultAspectRatio))
    }

    /**
     * Sends error in the result Intent back to the calling Activity.
     *
     * @param throwable Throwable
     */
    private fun setErrorResult(throwable: Throwable) {
        // A caller must check for result code 96, not RESULT_CANCELED, to read this error; the
        // Throwable travels as a Serializable extra.
        setResult(96,
                Intent()
                        .putExtra("com.kevin.crop.Error", throwable))
    }
}
