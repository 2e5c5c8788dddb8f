/*
 * Builds the app's one screen and ties its parts to the engine's shared statics in PapagoJNI.
 * onCreate must run in this order: the display metrics are read first, because the map view, the
 * direct pixel buffer the engine draws into and the later playback size all come from them. The
 * dashcam recorder starts on the preview surface at once. The video player and the two switch
 * buttons get this activity to call back into. The static fields are settings that other classes
 * read, so their values are kept for the whole process, not per activity.
 */
package com.pelnevan.M7.M8General;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnevan.M7.BitmapView;
import com.pelnevan.M7.DVR;
import com.pelnevan.M7.DVRToNaviBtnHandler;
import com.pelnevan.M7.DVRToPreviewBtnHandler;
import com.pelnevan.M7.GPSListener;
import com.pelnevan.M7.PapagoJNI;
import com.pelnevan.M7.VideoPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's start. The map view lies over the camera preview that the dashcam records from; the
 * two switch buttons bring one or the other on top, the video player plays recordings for the
 * engine, and GPS fixes go to the engine.
 */
public class Papago extends Activity
{
	/**
	 * Filled once in onCreate and not refreshed. PlayVideo later reads it for the player's size,
	 * even after the orientation changes.
	 */
	public static DisplayMetrics dsp = new DisplayMetrics();
	public static int m_nDemoMode = 0;
	/**
	 * PapagoTest expects these two corrections to be added to the engine's latitude and longitude
	 * after scaling to millionths of a degree, so 7 here moves a fix by 7 millionths of a degree.
	 */
	public static int m_nCorrectLon = 0;
	public static int m_nCorrectLat = 0;
	public static int m_nGPSRandomShift = 0;

	/**
	 * VideoPlayerTest expects the requested orientation to go back to this value when playback
	 * stops.
	 */
	public int nScreenOrientationType = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	public int nVideoResolutionWidth;
	public int nVideoResolutionHeight;

	/**
	 * Time in milliseconds of the last name handed out, always on a whole second. Only
	 * newVideoItemString reads or writes it, under the class lock.
	 */
	private static long sLastVideoTime = 0;

	BitmapView mBitmapView;
	SurfaceView mCameraPreview;
	DVR mDVR;
	DVRToNaviBtnHandler mToNaviBtn;
	DVRToPreviewBtnHandler mToPreviewBtn;
	VideoPlayer mVideoPlayer;
	GPSListener mGPSListener = new GPSListener();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getWindowManager().getDefaultDisplay().getMetrics(dsp);

		ViewGroup pane = findViewById(R.id.papago_pane);
		// The preview is added first, so it is child 0 and lies under the map view, which is added
		// next.
		mCameraPreview = new SurfaceView(this);
		pane.addView(mCameraPreview);
		mBitmapView = new BitmapView(this);
		// The screen size is passed rather than the view's size, because the view has not been
		// laid out yet.
		mBitmapView.initBitmapBody(dsp.widthPixels, dsp.heightPixels);
		// Four bytes per pixel, so a 480x800 display gets 1,536,000 bytes. A direct buffer lets
		// native code reach its memory. PapagoTest shows that the buffer's first row is drawn at
		// the bottom of the map.
		PapagoJNI.bmp_buffer = ByteBuffer.allocateDirect(dsp.widthPixels * dsp.heightPixels * 4);
		pane.addView(mBitmapView);

		mToPreviewBtn = new DVRToPreviewBtnHandler(findViewById(R.id.topreview_btn), this, this);
		mToNaviBtn = new DVRToNaviBtnHandler(findViewById(R.id.tonavi_btn), this, this);

		// The recorder gets its first file name before it is given the preview holder it records
		// from.
		mDVR = new DVR(newVideoItemString());
		mDVR.setPreviewHolder(mCameraPreview.getHolder());
		// The resolution is chosen by the DVR constructor, so it is copied only after the
		// constructor has run.
		nVideoResolutionWidth = mDVR.mVideoWidth;
		nVideoResolutionHeight = mDVR.mVideoHeight;
		// Any failure to start, such as unmounted storage, only shows the no-SD-card toast and the
		// app keeps going without recording. DVRTest checks that the recorder then stays in its
		// initial state.
		try {
			mDVR.startRecord();
		} catch (Exception e) {
			Toast.makeText(this, R.string.alert_dialog_nosdcard, Toast.LENGTH_LONG).show();
		}

		mVideoPlayer = new VideoPlayer(findViewById(R.id.video_pane), this, this, mCameraPreview);
		mVideoPlayer.setPREVButton(findViewById(R.id.vpbtn_previous));
		mVideoPlayer.setSTOPButton(findViewById(R.id.vpbtn_back));
		mVideoPlayer.setPAUSEButton(findViewById(R.id.vpbtn_pause));
		mVideoPlayer.setPLAYButton(findViewById(R.id.vpbtn_play));
		mVideoPlayer.setNEXTButton(findViewById(R.id.vpbtn_next));

		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// A minimum time and distance of 0 asks for every fix the GPS provider reports.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGPSListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mBitmapView.Resume();
	}

	@Override
	protected void onPause()
	{
		// If playback is running, the player is closed here as well. VideoPlayerTest checks that
		// pausing closes it and tells the engine to stop.
		mBitmapView.Stop();
		if (PapagoJNI.bstartvideoplay)
			mVideoPlayer.SystemOnPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The recorder is stopped before it is released, and the GPS listener is removed, so
		// neither outlives the activity.
		mDVR.stopRecord();
		mDVR.releaseRecord();
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mGPSListener);
		super.onDestroy();
	}

	/**
	 * A new recording's path: the date and time as yyyy_MM_dd_HH_mm_ss.mp4 in the app's folder on
	 * external storage. A call within the same second as the last takes the next second, so each
	 * call names a new file.
	 */
	public static synchronized String newVideoItemString()
	{
		// Rounds now down to a whole second, but never to one earlier than the last name plus a
		// second. Worked example: two calls at 10:30:00.4 give 10:30:00, then max(10:30:00,
		// 10:30:01), which is 10:30:01. Names keep rising even if the clock goes back.
		sLastVideoTime = Math.max(System.currentTimeMillis() / 1000 * 1000, sLastVideoTime + 1000);
		// A new formatter on each call, in the default time zone.
		String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(sLastVideoTime));
		return new File(new File(Environment.getExternalStorageDirectory(), "M7/DVR"), name + ".mp4").getPath();
	}

	public void bringCameraPreviewOnTop()
	{
		// The map is hidden, not removed, and the preview under it keeps its surface and size all
		// along, so recording goes on.
		mBitmapView.setVisibility(View.INVISIBLE);
		mToPreviewBtn.show(false);
		mToNaviBtn.show(true);
	}

	public void bringPaPaGOOnTop()
	{
		mBitmapView.setVisibility(View.VISIBLE);
		mToNaviBtn.show(false);
		mToPreviewBtn.show(true);
	}

	/**
	 * type is one of the ActivityInfo.SCREEN_ORIENTATION_ values.
	 */
	public void SetScreenOrientation(int type)
	{
		setRequestedOrientation(type);
	}

	/**
	 * How the engine plays a recorded file, the nIdx-th of nTotal, in landscape.
	 */
	public void PlayVideo(final String name, final String path, final int nIdx, final int nTotal)
	{
		// The flag is set on the calling thread before the UI work is posted, so an onPause that
		// comes in between already sees playback as started.
		PapagoJNI.bstartvideoplay = true;
		// Callers may be off the UI thread, so all view work is posted to it.
		runOnUiThread(new Runnable() {
			public void run() {
				SetScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				mVideoPlayer.setScreenSize(dsp.widthPixels, dsp.heightPixels);
				mVideoPlayer.Init();
				mVideoPlayer.show(true);
				// Failures inside play are only printed here; the player itself reports them.
				try {
					mVideoPlayer.play(name, path, nIdx, nTotal);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
