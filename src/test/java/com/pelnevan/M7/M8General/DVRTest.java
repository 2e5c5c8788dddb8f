/*
 * Drives the recorder through the running app. The preview surface's callbacks are fired by hand
 * on the main thread, the max-duration event is sent through the info listener, and the recorder's
 * state and output path are read through Robolectric's shadow. Timing bounds check that preparing
 * waits about a second after launch and that starting follows preparing by 100 to 1000 ms.
 */
package com.pelnevan.M7.M8General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;

import com.pelnevan.M7.DVR;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The dashcam recorder as the running app drives it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DVRTest
{
	/**
	 * Copies of the values the tests expect in DVR.mState.
	 */
	static final int S_INITIAL = 0, S_DATASRCREADY = 1, S_RECORDING = 2, S_PAUSE = 4;

	DVR dvr;

	/** A recorder whose camera can fail, as a busy or lost camera does. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder
	{
		/**
		 * Static because Robolectric creates the shadow instances itself, and volatile because the
		 * recorder's own thread reads the flags. tearDown clears them so later tests are not
		 * affected.
		 */
		static volatile boolean failStart, failStop;

		@Implementation
		protected void start()
		{
			if (failStart)
				throw new IllegalStateException("camera busy");
			super.start();
		}

		@Implementation
		protected void stop()
		{
			if (failStop)
				throw new RuntimeException("stop failed");
			super.stop();
		}
	}

	@After
	public void tearDown()
	{
		Start.close();
		FailingRecorder.failStart = FailingRecorder.failStop = false;
	}

	private ShadowMediaRecorder recorder()
	{
		// Read afresh on each call because DVR replaces its recorder after each break.
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(dvr, "mRecorder"));
	}

	/** Waits for the recorder to prepare and start, and returns the file it records into. */
	private String recording() throws InterruptedException
	{
		Start.waitFor(() -> dvr.mState == S_DATASRCREADY, 3000);
		assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder().getState());
		long started = Start.waitFor(() -> dvr.mState == S_RECORDING, 3000);
		assertTrue("started " + started + " ms after prepare", started > 100 && started < 1000);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
		return recorder().getOutputPath();
	}

	@Test
	public void recordsIntoANewDatedFileAfterStartAndAfterEachBreak() throws Exception
	{
		long start = System.currentTimeMillis();
		dvr = Start.launch().mDVR;
		Start.waitFor(() -> dvr.mState == S_DATASRCREADY, 3000);
		long prepared = System.currentTimeMillis() - start;
		// Preparing is expected to wait more than 700 ms after launch.
		assertTrue("prepared " + prepared + " ms after start", prepared > 700 && prepared < 3000);
		String first = recording();
		File folder = new File(Environment.getExternalStorageDirectory(), "M7/DVR");
		assertEquals(folder, new File(first).getParentFile());
		assertTrue(folder.isDirectory());
		// Four digits, then five groups of an underscore and two digits, then .mp4, as
		// newVideoItemString writes.
		assertTrue(first, new File(first).getName().matches("\\d{4}(_\\d\\d){5}\\.mp4"));
		// Each file is capped at 120000 ms, which is two minutes.
		assertEquals(120000, recorder().getMaxDuration());

		// The preview surface goes and comes back: the recorder is released, then a new one
		// records into a new file.
		ShadowMediaRecorder old = recorder();
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf(Start.controller.get().mCameraPreview).getFakeSurfaceHolder();
		// Fires the destroy callbacks the way the platform would, on the main thread.
		Start.onMain(() -> holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder)));
		Start.waitFor(() -> dvr.mState == S_PAUSE, 1000);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, old.getState());
		Start.onMain(() -> holder.getCallbacks().forEach(c -> c.surfaceCreated(holder)));
		// A new recorder object exists as soon as the surface is back.
		assertNotSame(old, recorder());
		String second = recording();
		// The names differ even within one second, because newVideoItemString moves on to the next
		// second.
		assertNotEquals(first, second);

		// The maximum duration is reached: recording goes on in a new file.
		MediaRecorder current = ReflectionHelpers.getField(dvr, "mRecorder");
		Start.onMain(() -> recorder().getInfoListener().onInfo(current,
				MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0));
		String third = recording();
		assertNotEquals(second, third);
		assertEquals(folder, new File(third).getParentFile());

		Start.close();
		// Closing the app releases the recorder that was current.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder().getState());
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void failingCameraFreesTheRecorderAndTheLoopGoesOn() throws Exception
	{
		dvr = Start.launch().mDVR;
		recording();
		ShadowMediaRecorder old = recorder();
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf(Start.controller.get().mCameraPreview).getFakeSurfaceHolder();
		// Stop throws, yet the old recorder must still be released and the state must reach
		// S_PAUSE.
		FailingRecorder.failStop = true;
		Start.onMain(() -> holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder)));
		Start.waitFor(() -> dvr.mState == S_PAUSE, 1000);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, old.getState());

		// When start throws, the state must fall back to S_INITIAL, with the new recorder left
		// unstarted.
		FailingRecorder.failStart = true;
		Start.onMain(() -> holder.getCallbacks().forEach(c -> c.surfaceCreated(holder)));
		Start.waitFor(() -> dvr.mState == S_INITIAL, 3000);
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
	}

	@Test
	public void unmountedStorageToldAndNothingRecorded() throws Exception
	{
		Papago papago = Start.launch(Environment.MEDIA_REMOVED);
		dvr = papago.mDVR;
		assertEquals(papago.getString(R.string.alert_dialog_nosdcard), ShadowToast.getTextOfLatestToast());
		// 1500 ms is longer than the delay before preparing, so nothing was set to start later.
		Thread.sleep(1500);
		assertEquals(S_INITIAL, dvr.mState);
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
	}
}
