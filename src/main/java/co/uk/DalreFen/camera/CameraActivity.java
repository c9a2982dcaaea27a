/*
 * Records a square-previewed video clip of about 15 seconds at most from the back or front camera,
 * then plays it back in a loop and hands its path to the caller through AppData.videoPath.
 * onCreate opens the back camera, attaches a CameraPreview and builds a countdown Runnable that
 * the Handler reposts every second while recording. The capture button starts and stops the
 * MediaRecorder, and the countdown stops it itself when time runs out. The camera must be unlocked
 * before the recorder gets it and locked again after the recorder is released, and onPause
 * releases the recorder before the camera. Once a clip exists, startVideoPlay releases the camera
 * and swaps the preview frame for the video player.
 */
package co.uk.DalreFen.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.DalreFen.R;

import com.cynoro.dalrefen.util.AppData;
import com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener;
import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.manager.VideoPlayerManager;
import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import java.io.File;
import java.io.IOException;

public class CameraActivity extends Activity implements View.OnClickListener {

	/**
	 * Null when opening failed or after releaseCamera.
	 */
	private Camera mCamera;
	private CameraPreview mPreview;
	/**
	 * Created anew for each recording by prepareVideoRecorder and set back to null by
	 * releaseMediaRecorder.
	 */
	MediaRecorder mMediaRecorder;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	private boolean isRecording = false;
	/**
	 * Static, so it keeps the last output file across instances of this activity; the countdown,
	 * the next button and startVideoPlay read it.
	 */
	static File mediaFile;

	FrameLayout preview;
	ImageView captureButton;
	TextView next;
	TextView timer;
	ProgressBar recordProgress;
	Runnable countdown;
	Handler handler;

	public static String videoPath = "";
	/**
	 * 0 while the back camera is open and 1 while the front one is; the swap button flips it, and
	 * prepareVideoRecorder and onResume read it.
	 */
	int cam_flag = 0;
	/**
	 * Starts at 16 because the countdown's first run is posted with no delay and decrements before
	 * it displays, so the timer first shows 00:15 with progress 0; every stop resets it to 16.
	 */
	int remainingSeconds = 16;
	int width;
	VideoPlayerView videoPlayerView;
	
	/**
	 * Plays the recorded clip in videoPlayerView; its item-change listener does nothing.
	 */
	private VideoPlayerManager<MetaData> mVideoPlayerManager = new SingleVideoPlayerManager(new PlayerItemChangeListener() {

			@Override
			public void onPlayerItemChanged(MetaData metaData) {

			}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_screen);

		// Create an instance of Camera
		mCamera = getBackCameraInstance();
		// Create our Preview view and add it to the preview frame.
		mPreview = new CameraPreview(this, mCamera);
		videoPlayerView = (VideoPlayerView) findViewById(R.id.video_player);
		videoPlayerView.setVisibility(View.GONE);
		preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);
		// Width and height are both set to the screen width, giving a square preview.
		width = getResources().getDisplayMetrics().widthPixels;
		preview.getLayoutParams().width = width;
		preview.getLayoutParams().height = width;
		next = (TextView) findViewById(R.id.tv_next);
		next.setOnClickListener(this);
		ImageView cancel = (ImageView) findViewById(R.id.iv_cancel);
		cancel.setOnClickListener(this);
		ImageView swap = (ImageView) findViewById(R.id.iv_swap);
		swap.setOnClickListener(this);
		timer = (TextView) findViewById(R.id.tv_timer);
		timer.setVisibility(View.GONE);
		captureButton = (ImageView) findViewById(R.id.iv_capture);
		captureButton.setOnClickListener(this);
		recordProgress = (ProgressBar) findViewById(R.id.pb_video);
		// Fifteen ticks after the first run take remainingSeconds from 15 to 0, so progress runs 0
		// to 15.
		recordProgress.setMax(15);
		handler = new Handler();
		// Each run lowers the count, updates the timer text and progress, then either reposts
		// itself one second later or, at zero, stops recording exactly as a manual stop does.
		countdown = new Runnable() {
			@Override
			public void run() {
				remainingSeconds--;
				// Values below 10 get a padding zero, so 9 shows as 00:09 rather than 00:9.
				if (remainingSeconds >= 10) {
					timer.setText("00:" + remainingSeconds);
					recordProgress.setProgress((15 - remainingSeconds));
				} else {
					timer.setText("00:0" + remainingSeconds);
					recordProgress.setProgress((15 - remainingSeconds));
				}
				if (remainingSeconds > 0) {
					handler.postDelayed(countdown, 1000);
				} else {
					if (mMediaRecorder != null) {
						mMediaRecorder.stop();
					}
					releaseMediaRecorder();
					if (mCamera != null) {
						mCamera.lock();
					}
					captureButton.setImageResource(R.drawable.video_play);
					isRecording = false;
					handler.removeCallbacks(countdown);
					timer.setVisibility(View.GONE);
					remainingSeconds = 16;
					recordProgress.setProgress(0);
					Toast.makeText(CameraActivity.this, "You have reached maximum time limitation. Recording stopped!", Toast.LENGTH_SHORT).show();
					// Result code 110 is set only on paths where a clip was recorded.
					AppData.videoPath = mediaFile.getAbsolutePath();
					setResult(110);
					startVideoPlay();
				}
			}
		};
	}

	/** Opens the front camera if there is more than one camera, otherwise the default camera. */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			if (Camera.getNumberOfCameras() > 1) {
				for (int camNo = 0; camNo < Camera.getNumberOfCameras(); camNo++) {
					Camera.CameraInfo camInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(camNo, camInfo);

					if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						c = Camera.open(camNo);
					}
				}
			} else {
				c = Camera.open();
			}
		} catch (Exception e) {
		}
		return c;
	}
	
	/** A safe way to get an instance of THE BACK CAMERA object. */
	public static Camera getBackCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Sets up the recorder in the order MediaRecorder requires: camera, then sources, then
	 * profile, output file and preview, then prepare. On a failed prepare it releases the recorder
	 * and returns false; on success the caller must call start.
	 */
	private boolean prepareVideoRecorder() {

		mMediaRecorder = new MediaRecorder();

		// Step 1: Unlock and set camera to MediaRecorder
		if (mCamera != null) {
			// Unlocking lets the recorder use the camera; it must happen before setCamera.
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
		}

		// Step 2: Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: Set a CamcorderProfile
		mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
		// Step 4: Set output file
		mMediaRecorder.setOutputFile(getOutputMediaFile(MEDIA_TYPE_VIDEO).toString());

		// Step 5: Set the preview output
		mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		
		
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		// A new CameraInfo reads as back-facing; cam_flag is 1 while the front camera is open.
		if (cam_flag == 1) Camera.getCameraInfo(getFrontCameraId(), camInfo);
		// The hint is a rotation stored with the clip for players to apply: 90 degrees for the
		// back camera, 180 for the front.
		if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			mMediaRecorder.setOrientationHint(90);			
		}
		else{
			mMediaRecorder.setOrientationHint(180);	
		}
		

		// Step 6: Prepare configured MediaRecorder
		try {
			// releaseMediaRecorder on failure also locks the camera again, leaving it usable for
			// preview.
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d("RAVEN", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Log.d("RAVEN", "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseMediaRecorder(); // if you are using MediaRecorder, release it first
		releaseCamera(); // release the camera immediately on pause event
		// A recording in progress ends with its recorder, so its countdown stops too.
		if (isRecording) {
			handler.removeCallbacks(countdown);
			isRecording = false;
			captureButton.setImageResource(R.drawable.video_play);
			timer.setVisibility(View.GONE);
			remainingSeconds = 16;
			recordProgress.setProgress(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera released on pause is opened again, unless the recorded clip is playing.
		if (mCamera == null && preview.getVisibility() == View.VISIBLE) {
			mCamera = cam_flag == 1 ? getCameraInstance() : getBackCameraInstance();
			mPreview = new CameraPreview(this, mCamera);
			preview.removeAllViews();
			preview.addView(mPreview);
		}
	}

	/**
	 * Resets, then releases, then nulls the recorder, and locks the camera back to this process; a
	 * second call does nothing because the field is already null.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			if (mCamera != null) {
				mCamera.lock(); // lock camera for later use
			}
		}
	}

	/**
	 * Nulling the field lets onResume detect that a camera must be opened again.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	private static Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * For MEDIA_TYPE_VIDEO it points mediaFile at the fixed video file; for MEDIA_TYPE_IMAGE it
	 * returns mediaFile unchanged, and for any other type it returns null.
	 */
	private static File getOutputMediaFile(int type) {
		switch (type) {
			case MEDIA_TYPE_IMAGE:
				break;
			case MEDIA_TYPE_VIDEO:
				mediaFile = new File(Environment.getExternalStorageDirectory(), "csoulz_temp_video.mp4");
				System.out.println("Media file: " + mediaFile);	
				break;

			default:
				return null;
		}
		return mediaFile;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_cancel:
				if (isRecording) {
					// Keep only closes the dialog, so recording and the countdown go on; Discard
					// clears the path, stops and releases the recorder, halts the countdown and
					// closes the activity.
					new AlertDialog.Builder(this).setMessage("If you close the camera now, your video will be discarded.").setPositiveButton("Keep", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					}).setNegativeButton("Discard", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							AppData.videoPath = null;
							if (mMediaRecorder != null) {
								try {
									// stop throws when nothing was recorded yet, hence the catch.
									mMediaRecorder.stop();
								} catch (RuntimeException e) {
									// stop throws when nothing was recorded yet; the clip is discarded anyway
								}
							}
							releaseMediaRecorder();
							if (mCamera != null) {
								mCamera.lock();
							}
							handler.removeCallbacks(countdown);
							remainingSeconds = 16;
							finish();
						}
					}).show();
				} else {
					// With no recording running, cancel clears the path even if a clip was
					// recorded earlier.
					AppData.videoPath = null;
					finish();
				}
				break;
			case R.id.tv_next:
				if (isRecording) {
					Toast.makeText(CameraActivity.this, "Recording going on!\nFirst stop recording to proceed.", Toast.LENGTH_SHORT).show();
				} else {
					// The player is reset before leaving; since mediaFile is static it may still
					// hold the file from an earlier instance.
					mVideoPlayerManager.resetMediaPlayer();
					if(mediaFile != null){
					AppData.videoPath = mediaFile.getAbsolutePath();
					}
					finish();
				}
				break;
			case R.id.iv_swap:
				if (!isRecording) {
					// Swapping needs a front camera; without one only a toast is shown.
					if (getFrontCameraId() != -1) {
						if (cam_flag == 0) {
							if (mCamera != null) {
								// The running preview is stopped and its callback cleared before
								// the camera is released, then a CameraPreview for the newly
								// opened camera replaces the frame's child view.
								mCamera.stopPreview();
								mCamera.setPreviewCallback(null);
							}
							mPreview = new CameraPreview(CameraActivity.this, mCamera, "destroy");
							releaseCamera();
							mCamera = getCameraInstance();
							mPreview = new CameraPreview(CameraActivity.this, mCamera);
							preview.removeAllViews();
							preview.addView(mPreview);
							cam_flag = 1;
						} else if (cam_flag == 1) {
							if (mCamera != null) {
								mCamera.stopPreview();
								mCamera.setPreviewCallback(null);
							}
							mPreview = new CameraPreview(CameraActivity.this, mCamera, "destroy");
							releaseCamera();
							mCamera = getBackCameraInstance();
							mPreview = new CameraPreview(CameraActivity.this, mCamera);
							preview.removeAllViews();
							preview.addView(mPreview);
							cam_flag = 0;
						}
					} else {
						Toast.makeText(CameraActivity.this, "No other camera found!", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(CameraActivity.this, "Recording going on!\nYou cannot change camera now.", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_capture:
				if (isRecording) {
					// stop recording and release the recorder
					boolean recorded = true;
					if (mMediaRecorder != null) {
						try {
							mMediaRecorder.stop(); // stop the recording
						} catch (RuntimeException e) {
							// stop throws when nothing was recorded yet, so there is no clip to play or return
							recorded = false;
						}
					}
					releaseMediaRecorder(); // release the MediaRecorder object
					if (mCamera != null) {
						mCamera.lock();
					}
					captureButton.setImageResource(R.drawable.video_play);
					isRecording = false;
					handler.removeCallbacks(countdown);
					timer.setVisibility(View.GONE);
					remainingSeconds = 16;
					recordProgress.setProgress(0);
					if (recorded) {
						setResult(110);
						startVideoPlay();
					}
				} else {
					// initialize video camera
					if (prepareVideoRecorder()) {
						// Camera is available and unlocked, MediaRecorder is prepared,
						// now you can start recording
						mMediaRecorder.start();
						captureButton.setImageResource(R.drawable.video_stop);
						// inform the user that recording has started
						isRecording = true;
						handler.post(countdown);
						timer.setVisibility(View.VISIBLE);
					} else {
						// prepare didn't work, release the recorder
						releaseMediaRecorder();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the index of the first front-facing camera, or -1; one CameraInfo is reused for each
	 * index.
	 */
	int getFrontCameraId() {
		Camera.CameraInfo ci = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, ci);
			if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				return i;
		}
		return -1; // No front-facing camera found
	}

	/**
	 * Releases the camera and hides the preview frame, which also stops onResume from reopening
	 * the camera, then plays mediaFile in a square player sized to the screen width.
	 */
	private void startVideoPlay() {
		mPreview = new CameraPreview(this, mCamera, "destroy");
		releaseCamera();
		preview.setVisibility(View.GONE);
		preview.removeAllViews();
		int width = getResources().getDisplayMetrics().widthPixels;
		videoPlayerView.setVisibility(View.VISIBLE);
		videoPlayerView.getLayoutParams().width = width;
		videoPlayerView.getLayoutParams().height = width;
		mVideoPlayerManager.playNewVideo(null, videoPlayerView, mediaFile.toString());
		videoPlayerView.addMediaPlayerListener(new MediaPlayerWrapper.MainThreadMediaPlayerListener() {

			@Override
			public void onVideoSizeChangedMainThread(int width, int height) {

			}

			@Override
			public void onVideoPreparedMainThread() {

			}

			@Override
			public void onVideoCompletionMainThread() {
				// On completion the same file is played again, so the clip loops.
				mVideoPlayerManager.playNewVideo(null, videoPlayerView, mediaFile.toString());
			}

			@Override
			public void onErrorMainThread(int what, int extra) {

			}

			@Override
			public void onBufferingUpdateMainThread(int percent) {

			}

			@Override
			public void onVideoStoppedMainThread() {

			}
		});
	}
}
