/*
 * A LinearLayout that shows a back-camera preview on an inflated SurfaceView and records it with
 * MediaRecorder to an MP4 file, counting elapsed seconds with a Timer. Creating the surface opens
 * and configures the camera, choosing a preview size, a frame rate and a video size that
 * startRecorder later reads; destroying the surface releases the camera. startRecording creates
 * the output file, attaches a new recorder to the unlocked camera and ticks once per second,
 * reporting progress until maxRecordTime, when finishRecording stops the recorder and releases the
 * recorder and the camera. The camera, recorder, timer and timeCount fields are shared by all of
 * these paths.
 */
package com.elmetro.ring.activity.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.elmetro.ring.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the recorder error listener so that startRecorder can register this view, and onError
 * then resets the failing recorder.
 */
public class MyMovieRecorderView extends LinearLayout implements MediaRecorder.OnErrorListener{

	private Context context;
	/**
	 * Size passed to MediaRecorder.setVideoSize; setPreviewSize or setVideoSize overwrites these
	 * defaults whenever a camera is configured.
	 */
	private int videoWidth  = 640;
	private int videoHeight = 320;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private MediaRecorder recorder;
	private Camera camera;
	private boolean cameraEnabled = true;
	/**
	 * Counted in timer ticks of one second and compared with ==, so a value below 1 is never
	 * reached and recording then never finishes by itself.
	 */
	private int maxRecordTime = 10;// 默认10秒钟

	private Timer timer;
	private OnRecordFinishListener finishListener;
	private OnRecordProgressListener progressListener;
	/**
	 * Seconds ticked since the last startRecording; it is written on the Timer thread.
	 */
	private int timeCount;
	/**
	 * the file for video
	 */
	private File recordFile = null;
	/**
	 * the max area for picture's size
	 */
	private long maxPictureArea = 0;

	/**
	 * -1 means no rate was chosen, and startRecorder then leaves the recorder's frame rate unset.
	 */
	int previewFrameRate = -1;

	/**
	 * Camera opening is driven by the surface lifecycle through CustomCallBack rather than by the
	 * constructor itself.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MyMovieRecorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.movie_recorder_view, this);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(new CustomCallBack());
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public MyMovieRecorderView(Context context) {
		this(context, null);
	}

	public MyMovieRecorderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 打开相机
	 * 
	 * @throws IOException
	 */
	public void openCamera() throws IOException {
		// Releasing first means at most one Camera instance is held by this view.
		if (camera != null) {
			releaseCamera();
		}
		// If opening fails, the hosting Activity is finished, so the context must be an Activity.
		try {
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		} catch (Exception e) {
			e.printStackTrace();
			releaseCamera();
			((Activity)context).finish();
		}

		// Order matters: parameters are set, the display is rotated to portrait and the preview is
		// started, and only then is the camera unlocked so MediaRecorder.setCamera can use it.
		if (camera != null) {
			configureCamera();
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			camera.unlock();
		}
	}

	/**
	 * whether a camera with the given facing exists
	 */
	private boolean hasCameraFacing(int facing) {
	    // Returns true at the first camera id whose facing matches, and false when the device
	    // reports no cameras.
	    int cams = Camera.getNumberOfCameras();
	    CameraInfo info = new CameraInfo();
	    boolean found = false;

	    for(int id=0; id<cams; id++)
	    {
	        Camera.getCameraInfo(id, info);
	        if(facing == info.facing)
	        {
	            found = true;
	            break;
	        }
	   }
		return found;
	}
	/**
	 * configure the camera
	 */
	private void configureCamera() {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.set("orientation", "portrait");
			// Tracks the largest width*height among the supported picture sizes.
			for (Size size : parameters.getSupportedPictureSizes()) {
				if (size.height * size.width > maxPictureArea) {
					maxPictureArea = size.height * size.width;
				}
			}
			// Besides the preview size, this also fixes previewFrameRate and the recording
			// dimensions.
			setPreviewSize(parameters);
			camera.setParameters(parameters);
		}
	}

	private void setPreviewSize(Parameters parameters) {
		if (camera != null) {
			List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();

			// Prefers 15 fps, otherwise takes the lowest supported rate, e.g. [30, 24, 10] sorts
			// to [10, 24, 30] and yields 10.
			if (frameRates != null && frameRates.size() > 0) {
				Collections.sort(frameRates);
				boolean contain15 = false;
				for (int i = 0; i < frameRates.size(); ++i) {
					int rate = frameRates.get(i);
					if (rate == 15) {
						contain15 = true;
						break;
					}
				}
				if (contain15) {
					previewFrameRate = 15;
				} else {

					previewFrameRate = frameRates.get(0);
				}
			}

			List<Size> previewSizes = parameters.getSupportedPreviewSizes();
			// Sorts by width, widest first; the strict < below keeps the earliest of equally close
			// sizes, so the widest one wins.
			Collections.sort(previewSizes, new Comparator<Size>() {
				@Override
				public int compare(Size size1, Size size2) {
					return compareSizes(size1, size2);
				}

				public int compareSizes(Size size1, Size size2) {
					return (size1.width > size2.width) ? -1 : (size1.width == size2.width ? 0 : 1);
				}
			});
			float findRatio = 0.75f;
			// Starting at 100 means the first size is always taken, so the list must be non-empty
			// for find to be set. E.g. against 0.75: 1280x720 gives 0.5625 (off by 0.1875), while
			// 640x480 gives 0.75 exactly and is chosen.
			float exactRatio = 100;
			Size find = null;
			for (Size size : previewSizes) {
				float rawRatio = (float) size.height / (float) size.width;
				float defferent = Math.abs(rawRatio - findRatio);
				if (defferent < exactRatio) {
					find = size;
					exactRatio = defferent;
				}
			}
			parameters.setPreviewSize(find.width, find.height);

			// Separate video sizes are used when the device lists any; otherwise the chosen
			// preview size doubles as the video size.
			if (parameters.getSupportedVideoSizes() != null && parameters.getSupportedVideoSizes().size() != 0) {
				setVideoSize(parameters);
			} else {
				videoWidth = find.width;
				videoHeight = find.height;
			}
		}
	}

	/**
	 * Uses the same width-descending, closest-to-0.75 selection as setPreviewSize, but over video
	 * sizes.
	 */
	private void setVideoSize(Parameters parameters) {
		if (camera != null) {
			List<Size> videoSizes = parameters.getSupportedVideoSizes();
			Collections.sort(videoSizes, new Comparator<Size>() {
				@Override
				public int compare(Size size1, Size size2) {
					return compareSizes(size1, size2);
				}

				public int compareSizes(Size size1, Size size2) {
					return (size1.width > size2.width) ? -1 : (size1.width == size2.width ? 0 : 1);
				}
			});
			float findRatio = 0.75f;
			float exactRatio = 100;
			Size find = null;
			for (Size size : videoSizes) {
				float rawRatio = (float) size.height / (float) size.width;
				float defferent = Math.abs(rawRatio - findRatio);
				if (defferent < exactRatio) {
					find = size;
					exactRatio = defferent;
				}
			}
			videoWidth = find.width;
			videoHeight = find.height;
		}
	}

	/**
	 * stopPreview, then lock to take the camera back from the recorder, then release; finally
	 * clears the field even if a step throws.
	 */
	private void releaseCamera() {
		try {
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.lock();
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			camera = null;
		}

	}

	private class CustomCallBack implements Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (cameraEnabled) {
				try {
					openCamera();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Sizes are chosen once in openCamera, so surface size changes are ignored.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here ties the camera's lifetime to the surface's.
			if (cameraEnabled) {
				// The callback stays, so a newly created surface reopens the camera.
				releaseCamera();
			}
		}
	}

	/**
	 * Files are named by the current epoch milliseconds, so each recording gets a new name unless
	 * two start in the same millisecond.
	 */
	private void createRecordFile() {
		File parent = new File(Environment.getExternalStorageDirectory() + "/dratadex/video/");
		if (!parent.exists()) {
			parent.mkdirs();
		}
		try {
			recordFile = new File(parent, System.currentTimeMillis() + ".mp4");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * init and start the media recorder
	 * 
	 * @throws Exception
	 * 
	 */
	private void startRecorder() throws Exception {

		// A fresh recorder is built for every recording.
		recorder = new MediaRecorder();
		recorder.reset();
		// setCamera relies on openCamera having unlocked the camera.
		if (camera != null) {
			recorder.setCamera(camera);
		}

		recorder.setOnErrorListener(this);
		recorder.setPreviewDisplay(surfaceHolder.getSurface());
		// MediaRecorder requires this order: sources, then output format, then encoders and size,
		// then output file, prepare and start.
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// video size
		recorder.setVideoSize(videoWidth, videoHeight);
		if (previewFrameRate != -1) {
			recorder.setVideoFrameRate(previewFrameRate);
		}

		// 3 * 128 * 1024 = 393216 bits per second.
		recorder.setVideoEncodingBitRate(3 * 128 * 1024);
		// Matches the 90-degree display rotation so the saved video plays upright.
		recorder.setOrientationHint(90);
		// 设置视频编码器为 H264
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// recordFile comes from createRecordFile, which startRecording calls just before.
		recorder.setOutputFile(recordFile.getAbsolutePath());
		recorder.prepare();
		recorder.start();
	}

	public interface OnRecordFinishListener {
		void onFinish();
	}

	public interface OnRecordProgressListener {
		void onProgress(int totalTime, int elapsedTime);
	}

	public void startRecording(OnRecordFinishListener finishListener) {
		this.finishListener = finishListener;
		createRecordFile();
		try {

			if (!cameraEnabled) {
				openCamera();
			}

			startRecorder();

			timeCount = 0;// 时间计数器重新赋值
			timer = new Timer();
			// With delay 0, the first tick runs at once, making timeCount 1 at start; with
			// maxRecordTime 10, the tenth tick finishes about nine seconds later. Listeners are
			// called on the Timer thread.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					timeCount++;

					if (progressListener != null) {
						progressListener.onProgress(maxRecordTime, timeCount);
					}

					if (timeCount == maxRecordTime) {// 达到指定时间，停止拍摄
						// Cancelling the Timer from inside its own task is allowed, and no further
						// ticks run.
						finishRecording();
						if (MyMovieRecorderView.this.finishListener != null) {
							MyMovieRecorderView.this.finishListener.onFinish();
						}
					}
				}
			}, 0, 1000);

		} catch (Exception e) {
			// A failed start releases the recorder and camera so the next attempt can reopen them.
			e.printStackTrace();
			if (recorder != null) {
				recorder.release();
			}
			releaseCamera();
		}
	}

	/**
	 * The recorder is stopped and released before the camera, which it uses.
	 */
	public void finishRecording() {
		stopRecording();
		releaseRecorder();
		releaseCamera();
	}

	public void stopRecording() {
		if (timer != null) {
			timer.cancel();
		}

		if (recorder != null) {
			// The error listener and preview are detached first. MediaRecorder.stop throws a
			// RuntimeException when no valid data was recorded, and that exception is only logged
			// here.
			recorder.setOnErrorListener(null);
			recorder.setPreviewDisplay(null);
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Nulling the field makes later stop or release calls skip the recorder.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.setOnErrorListener(null);
			try {
				recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		recorder = null;
	}

	/**
	 * 获取当前录制时间
	 * 
	 * @return
	 */
	public int getTimeCount() {
		return timeCount;
	}

	/**
	 * 设置最大录制时间
	 * 
	 * @param recordTime
	 */
	public void setRecordMaxTime(int recordTime) {
		maxRecordTime = recordTime;
	}

	/**
	 * Null until the first startRecording.
	 */
	public File getRecordFile() {
		return recordFile;
	}

	public void setOnRecordProgressListener(OnRecordProgressListener onRecordProgressListener) {
		this.progressListener = onRecordProgressListener;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		if (mr != null) {
			try {
				mr.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
