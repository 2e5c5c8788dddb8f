/*
 * Holds the helpers that every test shares. launch sets up the fake device and the activity,
 * onMain runs code on the main looper and waits for it, waitFor polls a condition, draw renders a
 * view, and close ends the lifecycle. controller is static and shared, so only one app runs at a
 * time, and close must run before the next launch.
 */
package com.pelnevan.M7.M8General;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric, its host here: mvn test -Dtest=Start. The host does the
 * device's part only (storage mounted, a back camera with a camcorder profile), runs the main
 * looper on its own thread as a device does, and saves the window after about a second. The
 * tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Start
{
	/**
	 * Set by launch and cleared by close. Tests reach the activity and its lifecycle through it.
	 */
	static ActivityController<Papago> controller;

	static Papago launch()
	{
		return launch(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Creates, starts and resumes Papago on the main thread, on a device with that storage and
	 * one back camera with its high-quality profile; returns once the window is laid out.
	 */
	static Papago launch(String storageState)
	{
		ShadowEnvironment.setExternalStorageState(storageState);
		// Camera 0, with the default CameraInfo, which faces back.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// The arguments are: a 120 s duration, MPEG-4 with H.264 at 2,000,000 bit/s and 30 fps,
		// 640x480 video, and AAC audio at 96,000 bit/s, 44,100 Hz and one channel.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(120, CamcorderProfile.QUALITY_HIGH,
						MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
						640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		// setup creates, starts, resumes and shows the activity.
		onMain(() -> controller = Robolectric.buildActivity(Papago.class).setup());
		try {
			// A nonzero height means the first layout has happened.
			waitFor(() -> controller.get().mBitmapView.getHeight() > 0, 5000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return controller.get();
	}

	/** Runs r on the main thread and waits for it, after all that was posted there before; fails if the main thread is stuck. */
	static void onMain(Runnable r)
	{
		// A FutureTask, so an exception thrown in r comes back from get, wrapped.
		FutureTask<Void> task = new FutureTask<>(r, null);
		new Handler(Looper.getMainLooper()).post(task);
		try {
			// Tasks run in the order they were posted, so everything posted earlier has run first.
			// A main thread stuck for 20 s ends in a TimeoutException, which is wrapped too.
			task.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to timeoutMs for the condition and returns the milliseconds it took. */
	static long waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			// An AssertionError, so a missed wait fails the test like an assert. Polling every 10
			// ms keeps the returned time accurate to about 10 ms.
			if (System.currentTimeMillis() - start > timeoutMs)
				throw new AssertionError("not reached in " + timeoutMs + " ms");
			Thread.sleep(10);
		}
		return System.currentTimeMillis() - start;
	}

	static void close()
	{
		// Pause, stop and destroy, in lifecycle order; destroy runs onDestroy, which releases the
		// recorder and the GPS listener.
		if (controller != null)
			onMain(() -> controller.pause().stop().destroy());
		controller = null;
	}

	/** What the view shows, drawn on the main thread. */
	static Bitmap draw(View view)
	{
		// Sized at the view's current size, so call it only after layout.
		Bitmap out = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		onMain(() -> view.draw(new Canvas(out)));
		return out;
	}

	@Test
	public void run() throws Exception
	{
		Papago papago = launch();
		// Gives the recorder time to prepare, which DVRTest shows takes over 700 ms.
		Thread.sleep(1000);
		Bitmap window = draw(papago.getWindow().getDecorView());
		File png = new File("target/papago.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			window.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window saved to " + png);
		close();
	}
}
