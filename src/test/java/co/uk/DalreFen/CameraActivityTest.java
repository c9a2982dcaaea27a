/*
 * Drives CameraActivity under Robolectric with a shadowed back and front camera, a 720p camcorder
 * profile and a media player that knows the clip's length, then clicks its views and runs the main
 * looper's clock to check the countdown, the 15-second cut-off, camera swapping, playback, and the
 * Next and Cancel paths. setUp registers this fake hardware and clears AppData.videoPath before
 * building the activity, because that static field outlives a test and later tests read it. Tests
 * marked with DeviceRecorder swap in a recorder shadow that fails a too-early stop and keeps the
 * orientation hint. Each click goes through click, which idles the looper so posted work settles
 * before the asserts.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import co.uk.DalreFen.camera.CameraActivity;

import com.cynoro.dalrefen.util.AppData;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J32: CameraActivity records up to 15 s, switches camera, plays the clip back, and Next returns it (110). */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	/**
	 * Every MediaPlayer the activity creates, in creation order, filled by the create listener
	 * from setUp; the last one is taken as the playback player.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<CameraActivity> controller;
	private CameraActivity camera;
	private File clip;

	/**
	 * The fake hardware is registered before setup() so it is already there when the activity is
	 * created and resumed.
	 */
	@Before
	public void setUp() {
		// a phone with a back (0) and a front (1) camera, recording 720p
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Ids 0 and 1 are what the swap tests check: after one swap the last opened camera id is
		// 1.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// The profile sits on camera 0 at QUALITY_720P with a 1280x720 frame.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
				ShadowCamcorderProfile.createProfile(15, CamcorderProfile.QUALITY_720P, 2, 2, 1000000, 30, 1280, 720, 3, 96000, 44100, 1));
		clip = new File(Environment.getExternalStorageDirectory(), "csoulz_temp_video.mp4");
		// Media info for the clip's path, 15000 ms long, so the shadow player can take that file
		// as a data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.toString()), new ShadowMediaPlayer.MediaInfo(15000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Reset so the null checks after a discard and the path check after Next see only this
		// test's value.
		AppData.videoPath = null;
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		camera = controller.get();
	}

	@Test
	public void recordingStopsAt15SecondsPlaysBackAndNextReturnsTheClip() {
		// The swap happens before capture, so the front camera (id 1) is open when recording
		// starts.
		click(R.id.iv_swap);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		click(R.id.iv_capture);
		TextView timer = (TextView) camera.findViewById(R.id.tv_timer);
		// The countdown starts at 00:15. After 14.5 s of looper time, half a second is left and it
		// still shows 00:01; one more second passes the 15 s mark and recording stops on its own.
		assertEquals("00:15", timer.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14500));
		assertEquals("00:01", timer.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("You have reached maximum time limitation. Recording stopped!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, timer.getVisibility());
		// The automatic stop already sets result code 110, before Next is pressed.
		assertEquals(110, shadowOf(camera).getResultCode());

		MediaPlayer playback = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(clip.toString()), shadowOf(playback).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playback).getState());

		// Next finishes the activity and publishes the clip's absolute path through
		// AppData.videoPath.
		click(R.id.tv_next);
		assertTrue(camera.isFinishing());
		assertEquals(clip.getAbsolutePath(), AppData.videoPath);
	}

	@Test
	public void whileRecordingNextWaitsAndCancelDiscardsTheClip() {
		click(R.id.iv_capture);
		// While recording, Next only shows a toast and the activity stays open.
		click(R.id.tv_next);
		assertEquals("Recording going on!\nFirst stop recording to proceed.", ShadowToast.getTextOfLatestToast());
		assertFalse(camera.isFinishing());

		click(R.id.iv_cancel);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button of the cancel dialog is the one that discards; idling lets the
		// dismissal and finish run.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(camera.isFinishing());
		assertNull(AppData.videoPath);
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void theFrontCameraRecordsWithTheFrontHint() {
		click(R.id.iv_swap);
		click(R.id.iv_capture);
		// The front camera records with a hint of 180 degrees.
		assertEquals(180, DeviceRecorder.last.hint);
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void stopOrDiscardRightAfterStartLeavesNoClip() {
		// No looper time passes between the two clicks, so stop comes under 500 ms after start and
		// DeviceRecorder.stop throws; the activity must then set no result and hide the timer.
		click(R.id.iv_capture);
		click(R.id.iv_capture);
		assertNotEquals(110, shadowOf(camera).getResultCode());
		assertEquals(View.GONE, camera.findViewById(R.id.tv_timer).getVisibility());

		click(R.id.iv_capture);
		click(R.id.iv_cancel);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(camera.isFinishing());
		assertNull(AppData.videoPath);
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void afterAPauseAndAfterPlaybackTheCameraIsThereAndSwaps() {
		// Pause and resume first, so recording runs on the camera reopened by resume; a non-null
		// getCamera shows a camera was attached.
		controller.pause().resume();
		click(R.id.iv_capture);
		assertNotNull(DeviceRecorder.last.getCamera());
		// Two seconds clear the 500 ms guard, so this stop succeeds and sets 110.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		click(R.id.iv_capture);
		assertEquals(110, shadowOf(camera).getResultCode());

		click(R.id.iv_swap);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void pausingWhileRecordingEndsItAndTheNextRecordingCountsFrom15() {
		// Paused 3 s into recording, then 15 s more pass, beyond the limit, yet no 110 appears:
		// the pause ended the recording and its countdown.
		click(R.id.iv_capture);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertNotEquals(110, shadowOf(camera).getResultCode());

		controller.resume();
		click(R.id.iv_capture);
		assertEquals("00:15", ((TextView) camera.findViewById(R.id.tv_timer)).getText().toString());
	}

	/** MediaRecorder as on a device: stop() throws when nothing was recorded yet (within half a second); keeps its orientation hint. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * The recorder that started most recently, static so tests reach it after the activity
		 * made it; never reset between tests.
		 */
		static DeviceRecorder last;
		int hint;
		/**
		 * Under Robolectric's paused looper this clock only moves when the test idles for a time,
		 * so clicks with no idleFor between them are 0 ms apart.
		 */
		private long started;

		@Implementation
		protected void setOrientationHint(int degrees) {
			hint = degrees;
		}

		@Implementation
		@Override
		protected void start() {
			super.start();
			started = SystemClock.uptimeMillis();
			last = this;
		}

		@Implementation
		@Override
		protected void stop() {
			if (SystemClock.uptimeMillis() - started < 500) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	/**
	 * Idling after the click runs whatever the click posted to the main looper before the caller
	 * asserts.
	 */
	private void click(int id) {
		camera.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
