/*
 * Plays one video file at a time with Android's MediaPlayer inside a SurfaceView in the given
 * MyAbsoluteLayout, with a clip index and time overlay and PREV/STOP/PAUSE/PLAY/NEXT buttons. A
 * java.util.Timer ticks every 100 ms on its own thread and posts work to a Handler, which runs
 * startup steps and the once-a-second overlay update. play() creates the player, then updatePlay
 * steps through prepare, surface sizing and start, paced by durPlayPhase and by
 * onVideoSizeChanged. Buttons, completion and errors end in exitPlay, which tears down the views
 * and sets PapagoJNI flags. All five buttons and the screen size must be set before Init().
 */
package com.pelnevan.M7;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.M7.M8General.Papago;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnCompletionListener {

	/**
	 * Holds the playback surface and both overlays; show() toggles its visibility as a whole.
	 */
	private MyAbsoluteLayout mPanelVideo = null;

	private TextView mShowTime = null;
	private TextView mShowIndex = null;

	private Button mBtnPREV = null;

	private Button mBtnSTOP = null;

	private Button mBtnPAUSE = null;

	private Button mBtnPLAY = null;

	private Button mBtnNEXT = null;

	private Context mContext = null;

	/**
	 * Its measured height (landscape) or width (portrait) becomes the full-span edge of the video
	 * rectangle in mylayout.
	 */
	private View mFullScreenViewRef;

	private SurfaceHolder mPlaybackSurfaceHolder = null;
	private SurfaceView mPlaybackSurface = null;

	private MediaPlayer mPlayer = null;

	/**
	 * inPlay lets the timer drive the startup steps; inVideo lets it drive the once-a-second
	 * overlay counter.
	 */
	public boolean inPlay = false;
	private boolean inVideo = false;

	private Papago mPapago;

	/**
	 * Set by setScreenSize; mylayout reads them, so they must be set before Init.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private int mVideoWidth;
	private int mVideoHeight;

	/**
	 * Video rectangle from mylayout, reused in updatePlay to place the overlays over the video.
	 */
	private int mVideoDisp_Left;
	private int mVideoDisp_Top;
	private int mVideoDisp_Right;
	private int mVideoDisp_Bottom;

	/**
	 * phasePlay selects the next startup step (0 prepare, 1 size surface, 2 start); durPlayPhase
	 * is ticks left before that step runs, with -1 meaning wait.
	 */
	private int phasePlay = 0;
	private int durPlayPhase = -1;
	/**
	 * True when the file name parsed as a start date-time, so the overlay shows wall-clock time
	 * instead of minutes:seconds.
	 */
	private boolean isValidDateTimeFmt = false;
	/**
	 * Nothing in this class changes it, so the minutes:seconds counter counts down from the clip
	 * length.
	 */
	private boolean isCountDown = true;
	private int countVideo = 0;

	private Timer timeTicker4Playback = null;
	private Handler timerHandler4Playback = new Handler();
	/**
	 * Lock shared by the timer thread and the click handlers around mIsPause and countTenths.
	 */
	private Object sync_seed = new Object();
	private boolean mIsPause = false;

	/**
	 * Milliseconds since the epoch, parsed from the file name and advanced 1000 per overlay
	 * update.
	 */
	private long mFileStartTime;

	private String dispMinutes = "0";
	private String dispSeconds = "00";

	/**
	 * Counts ticks 9 down to 0 so the overlay updates about once per second.
	 */
	private int countTenths = 9;

	/**
	 * Starts at 10, loses one per tick until -1; at 0, about one second after construction,
	 * playBackProc logs once.
	 */
	private int timeTickDown = 10;

	/**
	 * On error, updatePlay counts nCountDownToExitPlay down once per tick and exits playback at 0.
	 */
	private boolean bError = false;
	private int nCountDownToExitPlay = 0;

	/**
	 * Runs on the Timer thread, so playBackProc only changes counters and posts UI work to
	 * timerHandler4Playback.
	 */
	private TimerTask TimerTask4Playback = new TimerTask() {
		@Override
		public void run() {
			playBackProc();
		}
	};

	private final Runnable doUpdateVideoCounter = new Runnable() {
		public void run() {
			updateVideoCounter();
		}
	};

	/**
	 * Zero-based position of the current clip among mTotal; both become -1 after exitPlay.
	 */
	private int mNowIdx;

	private int mTotal;

	public VideoPlayer(MyAbsoluteLayout videopane, Papago papago, Context ctxt,
			View cameraView) {
		mPapago = papago;
		mPanelVideo = videopane;
		mContext = ctxt;
		mFullScreenViewRef = cameraView;

		inPlay = false;
		inVideo = false;

		timeTicker4Playback = new Timer("Playback_Ticker");

		timeTicker4Playback.scheduleAtFixedRate(TimerTask4Playback, 0, 100);
	}

	/**
	 * Needs every button set first, since it changes their visibility, and the screen size set,
	 * since mylayout uses it.
	 */
	public void Init() {
		mPlaybackSurface = new SurfaceView(mContext);
		mPlaybackSurfaceHolder = mPlaybackSurface.getHolder();
		// Push-buffer surfaces let MediaPlayer draw frames directly into the surface.
		mPlaybackSurfaceHolder.setType(
				SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mPanelVideo.addView(mPlaybackSurface);

		mShowTime = new TextView(mContext);
		mShowTime.setTextSize(20);
		mShowTime.setVisibility(View.INVISIBLE);
		mPanelVideo.addView(mShowTime);
		mShowTime.setText("XXXX/XX/XX XX:XX:XX");
		mShowTime.setGravity(Gravity.RIGHT);

		mShowIndex = new TextView(mContext);
		mShowIndex.setTextSize(28);
		mShowIndex.setVisibility(View.INVISIBLE);
		mPanelVideo.addView(mShowIndex);
		mShowIndex.setText("X/X");
		mShowIndex.setGravity(Gravity.RIGHT);

		mBtnPREV.setVisibility(View.VISIBLE);

		mBtnSTOP.setVisibility(View.VISIBLE);

		mBtnPAUSE.setVisibility(View.VISIBLE);

		mBtnPLAY.setVisibility(View.GONE);

		mBtnNEXT.setVisibility(View.VISIBLE);

		Log.d("PlayerTest", "Init Before.mylayout() called ");
		mylayout();
		Log.d("PlayerTest", "Init After.mylayout() called ");
	}

	/**
	 * Releases the player through onPause before removing the views it draws into, then hides all
	 * buttons.
	 */
	protected void DeInit() {
		Log.d("PlayerTest", "VideoPlayer.DeInit() called ");

		onPause();

		mPanelVideo.removeView(mShowIndex);
		mShowIndex = null;

		mPanelVideo.removeView(mShowTime);
		mShowTime = null;

		mPanelVideo.removeView(mPlaybackSurface);
		mPlaybackSurface = null;
		mPlaybackSurfaceHolder = null;

		Log.d("PlayerTest", "VideoPlayer.DeInit()(1) called ");

		mBtnPREV.setVisibility(View.GONE);

		mBtnSTOP.setVisibility(View.GONE);

		mBtnPAUSE.setVisibility(View.GONE);

		mBtnPLAY.setVisibility(View.GONE);

		mBtnNEXT.setVisibility(View.GONE);

		Log.d("PlayerTest", "VideoPlayer.DeInit()(2) called ");
	}

	public void setScreenSize(int nWidth, int nHeight) {
		mScreenWidth = nWidth;
		mScreenHeight = nHeight;
	}

	/**
	 * reset() then release() frees the native player; the null check makes repeat calls harmless.
	 */
	public void onPause() {
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Clearing inPlay and inVideo first stops the timer from posting more work for the clip being
	 * torn down.
	 */
	public void setPREVButton(Button btnPREV) {
		mBtnPREV = btnPREV;

		mBtnPREV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("PlayerTest", "PREV Button Clicked!");

				inPlay = false;
				inVideo = false;

				exitPlay();

				PapagoJNI.playpreviousvideo = 1;
			}
		});
	}

	public void setNEXTButton(Button btnNEXT) {
		mBtnNEXT = btnNEXT;

		mBtnNEXT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("PlayerTest", "NEXT Button Clicked!");

				inPlay = false;
				inVideo = false;

				exitPlay();

				PapagoJNI.playnextvideo = 1;
			}
		});
	}

	/**
	 * Stop also restores the app's screen orientation and clears bstartvideoplay.
	 */
	public void setSTOPButton(Button btnSTOP) {
		mBtnSTOP = btnSTOP;

		mBtnSTOP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("PlayerTest", "STOP Button Clicked!");

				inPlay = false;
				inVideo = false;

				exitPlay();

				PapagoJNI.stopplayvideo = 1;
				mPapago.SetScreenOrientation(mPapago.nScreenOrientationType);
				PapagoJNI.bstartvideoplay = false;
			}
		});
	}

	/**
	 * The flag is set under the lock the timer reads, so counter updates stop while paused.
	 */
	public void setPAUSEButton(Button btnPAUSE) {
		mBtnPAUSE = btnPAUSE;

		mBtnPAUSE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("PlayerTest", "PAUSE Button Clicked!");

				synchronized (sync_seed) {
					mIsPause = true;
				}

				mPlayer.pause();

				mBtnPAUSE.setVisibility(View.GONE);
				mBtnPLAY.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setPLAYButton(Button btnPLAY) {
		mBtnPLAY = btnPLAY;

		mBtnPLAY.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("PlayerTest", "PLAY Button Clicked!");

				synchronized (sync_seed) {
					mIsPause = false;
				}

				mPlayer.start();

				mBtnPAUSE.setVisibility(View.VISIBLE);
				mBtnPLAY.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Hides the panel, releases the player and views, and marks the index as none.
	 */
	private void exitPlay() {
		show(false);
		DeInit();

		mNowIdx = -1;
		mTotal = -1;
	}

	/**
	 * Each 100 ms tick: runs the startup countdown, paces the overlay counter while inVideo, and
	 * drives the playback steps while inPlay.
	 */
	private void playBackProc() {
		if (timeTickDown == 0) {
			Log.d("PlayerTest", "Invoke todo...");
		}

		if (timeTickDown >= 0) {
			timeTickDown--;
		}

		if (inVideo) {
			synchronized (sync_seed) {
				// With countTenths at 9, ten ticks pass per post, about one update per second.
				if (countTenths <= 0) {
					countTenths = 9;

					if (!mIsPause) {
						timerHandler4Playback.post(doUpdateVideoCounter);
					}
				} else {
					countTenths--;
				}
			}
		}

		if (inPlay) {
			// Until updatePlay runs and changes durPlayPhase, each tick may post again;
			// updatePlay's durPlayPhase check ignores the extra posts.
			if (durPlayPhase == 0) {
				timerHandler4Playback.post(doUpdatePlay);
			}

			if (durPlayPhase > 0) {
				durPlayPhase--;
			}
		}
	}
	
	/**
	 * Runs on the Handler thread; the null check covers an update posted before DeInit cleared
	 * mShowTime.
	 */
	private void updateVideoCounter() {
		if(mShowTime != null) {
			if (!isValidDateTimeFmt) {
				if (isCountDown) {
					countVideo--;
					if (countVideo < 0) {
						countVideo = 0;
					}
					
					makeMinutesSeconds(countVideo);
					mShowTime.setText(" " + dispMinutes + ":" + dispSeconds);
	
				} else {
					countVideo++;
					
					makeMinutesSeconds(countVideo);
	
					mShowTime.setText(" " + dispMinutes + ":" + dispSeconds);
				}
			} else {
				// Adds one second to the file's start time, so the overlay shows the recording
				// time of the current frame.
				mFileStartTime += 1000;
	
				makePlayInfo();
			}
		}
	}

	public void SystemOnPause() {
		inPlay = false;
		inVideo = false;

		exitPlay();

		PapagoJNI.stopplayvideo = 1;
		mPapago.SetScreenOrientation(mPapago.nScreenOrientationType);
		PapagoJNI.bstartvideoplay = false;
	}

	public void show(boolean bShow) {
		mPanelVideo.setVisibility(bShow ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Only sets the player up; preparing and starting happen later in updatePlay, paced by the
	 * timer.
	 */
	public void play(String videoName, String videoPath, int nNowIdx, int nTotal)
			throws Exception {
		Log.d("PlayerTest", "videoName => " + videoName);
		Log.d("PlayerTest", "videoPath => " + videoPath);

		mNowIdx = nNowIdx;
		mTotal = nTotal;

		// A name that fails the date pattern just switches the overlay to a minutes:seconds
		// counter.
		try {
			ParseDateTimeInfo(videoName);

			isValidDateTimeFmt = true;
		} catch (ParseException e) {
			isValidDateTimeFmt = false;
		}

		bError = false;

		try {
			if (mPlayer != null) {
				mPlayer.release();

				mPlayer = null;
			}

			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(videoPath);
			
			mPlayer.setDisplay(mPlaybackSurfaceHolder);
			mPlayer.setOnVideoSizeChangedListener(this);
			mPlayer.setOnCompletionListener(this);

			// 1 means one tick of delay, then the next tick posts the prepare step.
			durPlayPhase = 1;
			phasePlay = 0;

			inPlay = true;

			mIsPause = false;

			// PREV hides on the first clip and NEXT on the last; with mTotal 5, NEXT hides at
			// mNowIdx 4.
			mBtnPREV.setVisibility((mNowIdx == 0) ? View.GONE : View.VISIBLE);
			mBtnSTOP.setVisibility(View.VISIBLE);
			mBtnPLAY.setVisibility(View.GONE);
			mBtnPAUSE.setVisibility(View.VISIBLE);
			mBtnNEXT.setVisibility((mNowIdx == (mTotal - 1)) ? View.GONE
					: View.VISIBLE);
		} catch (Exception e) {
			makeToast("Video play failed");

			bError = true;
			// 30 ticks of 100 ms, so the error toast stays up about three seconds before playback
			// exits.
			nCountDownToExitPlay = 30;
			// Runs updatePlay, so the error countdown exits playback.
			durPlayPhase = 0;
			inPlay = true;
		}
	}

	/**
	 * Runs on the Handler thread; each call runs at most one startup step and then advances
	 * phasePlay.
	 */
	private void updatePlay() {
		if (bError) {
			nCountDownToExitPlay--;
			if (nCountDownToExitPlay == 0) {
				inPlay = false;
				inVideo = false;

				exitPlay();

				PapagoJNI.stopplayvideo = 1;
				mPapago.SetScreenOrientation(mPapago.nScreenOrientationType);
				PapagoJNI.bstartvideoplay = false;
			}
		} else if (inPlay && durPlayPhase == 0) {
			switch (phasePlay) {
			case 0: // Prepare
				Log.d("PlayerTest", "mPlayer.prepare()...");

				// -1 stops the timer from posting until onVideoSizeChanged sets durPlayPhase back
				// to 1 for the sizing step.
				durPlayPhase = -1;
				
				try {
					mPlayer.prepare();
				} catch (IOException e) {
					makeToast("!!! IOException rised at mPlayer.prepare()");
					e.printStackTrace();
					bError = true;
					nCountDownToExitPlay = 30;
					durPlayPhase = 0;
				} catch (IllegalStateException e) {
					makeToast("!!! IllegalStateException rised at mPlayer.prepare()");
					e.printStackTrace();
					bError = true;
					nCountDownToExitPlay = 30;
					durPlayPhase = 0;
				}
				break;

			case 1: // Set video size
				Log.d("PlayerTest", "SurfaceHolder.setFixedSize " + mVideoWidth
						+ "x" + mVideoHeight);

				// 2 lets two ticks pass before start, giving the resized surface time to apply.
				durPlayPhase = 2;

				// Match the surface buffer to the video size
				mPlaybackSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
				break;

			case 2: // Play start
				Log.d("PlayerTest", "mPlayer.start()...");

				durPlayPhase = -1;

				Log.d("PlayerTest", "mShowTime: " + mShowTime.getWidth() + "x"
						+ mShowTime.getHeight());
				// Index label spans the video rectangle's width at its top-left corner.
				mPanelVideo
						.updateViewLayout(
								mShowIndex,
								new MyAbsoluteLayout.LayoutParams(
										mVideoDisp_Right - mVideoDisp_Left,
										mShowIndex.getHeight(),
										mVideoDisp_Left, mVideoDisp_Top));

				// Shown one-based, so mNowIdx 2 of 5 reads "3/5".
				mShowIndex.setText("" + (mNowIdx + 1) + "/" + mTotal);

				mShowIndex.setVisibility(View.VISIBLE);

				// Time label sits at the bottom edge of the video rectangle, its top at
				// mVideoDisp_Bottom minus its height.
				mPanelVideo
						.updateViewLayout(
								mShowTime,
								new MyAbsoluteLayout.LayoutParams(
										mVideoDisp_Right - mVideoDisp_Left,
										mShowTime.getHeight(),
										mVideoDisp_Left,
										mVideoDisp_Bottom
												- mShowTime.getHeight()));

				if (!isValidDateTimeFmt) {
					if (isCountDown) {
						// getDuration is in milliseconds, so a 125000 ms clip starts the counter
						// at 125 seconds.
						countVideo = mPlayer.getDuration() / 1000;
					} else {
						countVideo = 0;
					}
					
					makeMinutesSeconds(countVideo);
					mShowTime.setText(" " + dispMinutes + ":" + dispSeconds);

				} else {
					makePlayInfo();
				}
				mShowTime.setVisibility(View.VISIBLE);

				inVideo = true;

				try {
					mPlayer.start();
				} catch (IllegalStateException e) {
					makeToast("!!! IllegalStateException rised at mPlayer.start()");
					e.printStackTrace();
				}
				break;

			default:
				makeToast("Bad phase in Play Timer: " + phasePlay);

				bError = true;
				nCountDownToExitPlay = 30;

				break;
			}

			// Moves to the next step even after a failed step; the bError branch then takes over.
			phasePlay++;
		}
	}

	final Runnable doUpdatePlay = new Runnable() {
		public void run() {
			updatePlay();
		}
	};

	/**
	 * Splits seconds into padded fields; 125 gives " 2" and "05", and 605 gives "10" and "05".
	 */
	private void makeMinutesSeconds(int seconds) {
		int temp = seconds / 60;
		if(temp >= 10) {
			dispMinutes = "" + temp;
		} else {
			dispMinutes = " " + temp;
		}
		
		temp = seconds % 60;
		if(temp >= 10) {
			dispSeconds = "" + temp;
		} else {
			dispSeconds = "0" + temp;
		}
	}
	
	public void makeToast(String t) {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(mContext, t, duration);
		toast.show();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d("PlayerTest",
				"VideoPlayer.onVideoSizeChanged() called width:"+width+" height:"+height);

		mVideoWidth = width;
		mVideoHeight = height;

		// Only before the start step does a size report schedule the sizing step.
		if (phasePlay < 2) {
			durPlayPhase = 1;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		inPlay = false;
		inVideo = false;

		// Requests the next clip unless this was the last, then stops and restores the
		// orientation.
		if(mNowIdx < (mTotal - 1))
		{
			PapagoJNI.playnextvideo = 1;
		} else {
			PapagoJNI.stopplayvideo = 1;
			mPapago.SetScreenOrientation(mPapago.nScreenOrientationType);
			PapagoJNI.bstartvideoplay = false;
		}

		Log.d("PlayerTest", "VideoPlayer.onCompletion() called" + " NextVideo:"
				+ PapagoJNI.playnextvideo + "StopVideo"
				+ PapagoJNI.stopplayvideo);

		exitPlay();
	}

	/**
	 * Fits the video's aspect ratio into the screen, centred, and sizes the surface to that
	 * rectangle.
	 */
	protected void mylayout() {
		int left;
		int right;
		int top;
		int bottom;
		
		if(mScreenWidth > mScreenHeight)
		{
			top = 0;
			bottom = mFullScreenViewRef.getHeight();

			// Landscape example: screen 1280x720 with video resolution 640x480 gives width
			// 720/480*640 = 960, left 160, right 1120.
			float fWidth = ((float)mScreenHeight / mPapago.nVideoResolutionHeight) * mPapago.nVideoResolutionWidth;
			left = (mScreenWidth - (int) fWidth) / 2;
			right = left + (int) fWidth;
		} else {
			left = 0;
			right = mFullScreenViewRef.getWidth();
			
			// Portrait example: screen 720x1280 with 640x480 gives height 720/640*480 = 540, top
			// 370, bottom 910.
			float fHeight = ((float)mScreenWidth / mPapago.nVideoResolutionWidth) * mPapago.nVideoResolutionHeight;
			top = (mScreenHeight - (int) fHeight) / 2;
			bottom = top + (int) fHeight;
		}

		int VideoDispWidth = right - left;
		int VideoDispHeight = bottom - top;

		mVideoDisp_Left = left;
		mVideoDisp_Top = top;
		mVideoDisp_Right = right;
		mVideoDisp_Bottom = bottom;

		Log.d("PlayerTest", "VideoPlayer.mylayout() called " + VideoDispWidth
				+ "x" + VideoDispHeight + " { " + left + ", " + top + ", "
				+ right + ", " + bottom + "}");

		mPanelVideo.updateViewLayout(mPlaybackSurface,
				new MyAbsoluteLayout.LayoutParams(VideoDispWidth,
						VideoDispHeight, left, top));
	}

	/**
	 * Drops the last three characters, such as an extension, so the rest must start with the
	 * underscore-separated date-time pattern ending in a dot.
	 */
	private void ParseDateTimeInfo(String name) throws ParseException {
		StringBuilder nameBuilder = new StringBuilder();
		nameBuilder.append(name.toCharArray(), 0, name.length() - 3);

		SimpleDateFormat f = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss.");

		Date date = f.parse(nameBuilder.toString());

		mFileStartTime = date.getTime();
	}

	/**
	 * Formats mFileStartTime as year/month/day hours:minutes:seconds in the default time zone.
	 */
	private void makePlayInfo() {
		Date date = new Date(mFileStartTime);
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		mShowTime.setText(f.format(date));
	}
}
