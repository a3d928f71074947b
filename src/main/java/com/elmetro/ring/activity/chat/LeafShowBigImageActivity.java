/*
 * Full-screen viewer for the image URL passed in the "imageUrl" intent extra. Glide loads it into
 * a zoomable photo view while a progress bar shows. A tap on the photo or on the view closes the
 * screen. A long press asks whether to save the image, and downloadImage then copies Glide's
 * downloaded file into the download directory on a background thread. onDestroy detaches the shown
 * drawable and recycles its bitmap when it is a BitmapDrawable.
 */
package com.elmetro.ring.activity.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.elmetro.ring.R;
import com.elmetro.ring.activity.main.base.BaseActivity;
import com.photoview.FileUtil;
import com.photoview.LeafPhotoView;
import com.photoview.PhotoViewAttacher;

import java.io.File;

public class LeafShowBigImageActivity extends BaseActivity{
	private LeafPhotoView photoView;
	private ProgressBar progressBar;
	/**
	 * Starts empty and is filled from the intent. downloadImage later reads it on a worker thread.
	 */
	String imageUrl = "";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		initStatusBarColor();

		photoView = (LeafPhotoView) findViewById(R.id.image);
		progressBar = (ProgressBar) findViewById(R.id.pb_load_local);
		// Without the extra, nothing is loaded and no tap or long-press listeners are attached.
		if(getIntent() != null && getIntent().hasExtra("imageUrl")){
			progressBar.setVisibility(View.VISIBLE);
               imageUrl = getIntent().getStringExtra("imageUrl");

			if(imageUrl.endsWith("gif")){
				Glide
						.with(this)
						.load(imageUrl)
						.apply(new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
						.listener(new RequestListener() {
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
								// Returning false lets normal failure handling run. The progress
								// bar is hidden after a failure.
								progressBar.setVisibility(View.GONE);
								Toast.makeText(LeafShowBigImageActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
								return false;
							}
							@Override
							public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
								return handleResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
							}
							public boolean handleResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								if(progressBar != null){
									progressBar.setVisibility(View.GONE);
								}
								return false;
							}
						}
						).into(photoView);
			}else{
				Glide
						.with(this)
						.load(imageUrl)
						.apply(new RequestOptions().dontAnimate())
						.listener(new RequestListener() {
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
								progressBar.setVisibility(View.GONE);
								Toast.makeText(LeafShowBigImageActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
								return false;
							}
							@Override
							public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
								return handleResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
							}
							public boolean handleResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								progressBar.setVisibility(View.GONE);
								// The drawable is set here directly, and because false is
								// returned, Glide's target also sets it.
								photoView.setImageDrawable(resource);
								return false;
							}
						}
						).into(photoView);
			}

			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

				@Override
				public void onPhotoTap(View arg0, float arg1, float arg2) {
					finish();
				}
			});

			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

				@Override
				public void onViewTap(View view, float x, float y) {
					finish();
				}
			});
			photoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					new android.app.AlertDialog.Builder(LeafShowBigImageActivity.this).setMessage("是否要下载图片到本地?")
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Toast.makeText(LeafShowBigImageActivity.this, "该图已添加到下载队列中",Toast.LENGTH_SHORT).show();
											// The toast appears before the background download has
											// even started.
											downloadImage();
											dialog.dismiss();
										}
									}).setNegativeButton(R.string.cancel, null)
							.setCancelable(false).show();
					// Returning false leaves the long click unconsumed.
					return false;
				}
			});
		}
	}

	public void downloadImage(){
		// The save runs on its own thread because get() waits for its result. Any exception is
		// printed and reported to the user.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filepath = "";
				int lastIndex = imageUrl.lastIndexOf('/');
				String fileName = imageUrl.substring(lastIndex + 1);
				filepath = FileUtil.getDownloadDir() + "/" +  fileName + ".jpg";
				try {
					// get() blocks this worker thread until Glide delivers the file. Failures
					// arrive as exceptions and are caught below.
					File f = Glide.with(LeafShowBigImageActivity.this).download(imageUrl).submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
					// A null file ends the thread without any message.
					if (f != null){
						File file = new File(filepath);
						FileUtil.copyFile(f,file);
						FileUtil.scanFile(LeafShowBigImageActivity.this,file);
						String message = "已保存至" +file.getAbsolutePath();
						FileUtil.showMessage(LeafShowBigImageActivity.this, message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					FileUtil.showMessage(LeafShowBigImageActivity.this, "图片下载失败");
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The drawable is detached before its bitmap is recycled, so the view no longer holds it.
		// Drawables of other types are only detached.
		Drawable d = photoView.getDrawable();
		photoView.setImageDrawable(null);
		if(d instanceof BitmapDrawable){
			Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
		}
	}
}
