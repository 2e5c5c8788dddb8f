/*
 * Records camera video with a MediaRecorder. Each phase runs on a 100 ms timer: a caller sets
 * mNextState and a count of ticks, and when that count reaches zero onTimer runs the exit action
 * of the old state and the entry action of the new one. startRecord only configures the recorder
 * and schedules DATASRCREADY. That state prepares and moves to RECORDING after 3 ticks. RECORDING
 * starts and moves to RELEASED after 1200 ticks, and RELEASED returns to INITIAL. Surface
 * callbacks pause recording when the preview goes away and start a new file when it returns, and
 * the info listener starts a new file each time the maximum duration is reached.
 */
package com.pelnevan.M7;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import com.pelnevan.M7.M8General.Papago;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DVR implements SurfaceHolder.Callback
{
	/**
	 * Used only on the branch for API levels below FROYO.
	 */
	public int mFramesPerSecond = 12;
	public int mVideoWidth = 320;
	public int mVideoHeight = 240;
	
	public DVR(String filepath)
	{
		// The timer runs every 100 ms from construction until releaseRecord cancels it. While
		// mState equals mNextState, a tick does nothing.
		mTimer1.scheduleAtFixedRate(mTimer1tsk, 0, 100);
		mFilePath = filepath;
		mRecorder = new MediaRecorder();
		mRecorder.setOnInfoListener(new RecorderListener());
	}
	
	/**
	 * Static, so setRecordPath and every new file path apply to all instances.
	 */
	static String mFilePath;
	MediaRecorder mRecorder = null;
	
	SurfaceHolder mPreviewSurfaceHolder = null;

	static void setRecordPath(String filepath)
	{
		mFilePath = filepath;
	}
	

	
	public int mState = S_INITIAL;
	
	static final int S_ERROR=-1;
	static final int S_INITIAL=0;
	static final int S_DATASRCREADY=1;
	static final int S_RECORDING=2;
	static final int S_RELEASED=3;
	static final int S_PAUSE=4;
	
	private int mNextState = S_INITIAL;
	/**
	 * Counts timer ticks of 100 ms; the transition fires on the tick that brings it to zero.
	 */
	private int mChangeStateStepCountDown = 0;
	
	private int mTimer1StepCountDown = 10;
	private Timer mTimer1 = new Timer("dvr_loop");
	private TimerTask mTimer1tsk = 
		new TimerTask() {
        	public void run() {
        		onTimer();
        	}			
		};
	
	/**
	 * Register the holder before startRecord, which passes this surface to the recorder as its
	 * preview.
	 */
	public void setPreviewHolder( SurfaceHolder holder)
	{
		mPreviewSurfaceHolder = holder;
		mPreviewSurfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("DebugTest","SurfaceView.surfaceChanged was called" + format + width + height );
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("DebugTest","SurfaceView.surfaceCreated was called");
		
		// android요구 규칙 preview surface 생성이후 레코더 생성 구현
		if (mState == DVR.S_PAUSE) {
     	    mFilePath=Papago.newVideoItemString();
			try {
				mRecorder = new MediaRecorder();
            	mRecorder.setOnInfoListener(new RecorderListener());
				startRecord();
			} catch (IOException e) {
				Log.d("DebugTest","!!!C!!!");
				e.printStackTrace();
				Log.d("DebugTest", "Resume REC failed! " + e.toString());
			} catch(IllegalStateException e) {
				Log.d("DebugTest","!!!C1!!!");
				e.printStackTrace();
			} catch(IllegalArgumentException e) {
				Log.d("DebugTest","!!!C2!!!");
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("DebugTest","SurfaceView.surfaceDestroyed was called");
		if( mState == S_RECORDING )
		{
			mNextState = S_PAUSE;
			mChangeStateStepCountDown = 1;
			
		}
	}
	
    public void startRecord() throws IOException, IllegalStateException, IllegalArgumentException {
    	// Fails before touching the recorder when external storage is not mounted.
    	String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED))  {
            throw new IOException("SD card is not mounted. It is " + state + ".");
        }
        
        // make sure the directory we plan to store the recording in exists
        File directory = new File(mFilePath).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created.");
        }
        
        // MediaRecorder needs its sources set before setProfile, which fills in format, encoders,
        // size and rate.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	CamcorderProfile cpHigh = CamcorderProfile
                    .get(CamcorderProfile.QUALITY_HIGH);
        	
            mRecorder.setProfile(cpHigh);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
        	CamcorderProfile cpHigh = CamcorderProfile
                    .get(CamcorderProfile.QUALITY_HIGH);
        	
            mRecorder.setProfile(cpHigh);
        }
        else
        {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        	mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        	mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        	mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);

            mRecorder.setVideoSize(mVideoWidth, mVideoHeight); 
            mRecorder.setVideoFrameRate(mFramesPerSecond);
        }

        // 120000 ms is 2 minutes; reaching it calls RecorderListener.
        mRecorder.setMaxDuration(120000);
		if (mPreviewSurfaceHolder != null)
			mRecorder.setPreviewDisplay(mPreviewSurfaceHolder.getSurface());
		
    	mRecorder.setOutputFile(mFilePath);
    	// Nothing is prepared here: 10 ticks later, about 1 s, onTimer enters DATASRCREADY and
    	// calls prepare().
    	mNextState = S_DATASRCREADY;
    	mChangeStateStepCountDown = 10;
	}	
	
	public  void stopRecord() 
	{
		// Acts only while recording; a failed stop is logged, and the state still returns to
		// INITIAL on the next tick.
		if( mState == S_RECORDING )
		{
			Log.d("CameraTest", "stopRecord during recording");
			try {
				mRecorder.stop();
				Log.d("CameraTest","A mRecorder.stop()...");
			} catch (IllegalStateException e) {
				Log.d("CameraTest","!!!A mRecorder.stop() called before start() !!!");
				e.printStackTrace();
			} catch (RuntimeException e) {
				Log.d("CameraTest","!!!A");
				e.printStackTrace();
			}
			mNextState = S_INITIAL;
			mChangeStateStepCountDown = 1;
		}
	}
    
    /**
     * After this the timer is cancelled, so no further state changes happen.
     */
    public void releaseRecord() {
        if(mRecorder != null)
        	mRecorder.release();
        mTimer1.cancel();
    }
    
    public void restartRecord() 
    {
        if(mRecorder != null)
        	mRecorder.start();
    }
    
    public void resetRecordObject() {
        if (mRecorder != null) {
            mRecorder.reset();
        }
    }   
    
    // state machine driven by the 100 ms timer
    private synchronized void onTimer()
    {
    	boolean bStateJustChanged = false;
    	// Example: startRecord sets 10, so prepare runs about 1 s later; start follows 3 ticks
    	// after that, and RELEASED follows 1200 ticks (about 120 s) after start.
    	if( mState != mNextState )
    	{
    		mChangeStateStepCountDown--;
    		if( mChangeStateStepCountDown == 0 )
    		{
    			bStateJustChanged = true;
    		}
    	}
    	if( mTimer1StepCountDown >= 0 )
    		mTimer1StepCountDown--;
    	
    	if( bStateJustChanged )
    	{
    		// Exit actions for the state being left; leaving PAUSE for RECORDING starts the
    		// recorder.
    		switch( mState )
    		{
    			case S_RECORDING:
    				Log.d("CameraTest", "Stop REC");
    				break;
    			case S_PAUSE:
    				Log.d("CameraTest", "Resume REC");
    				if( mNextState == S_RECORDING )
    				{
    					mRecorder.start();
    				}
    				break;
    		}
	    	mState = mNextState;

			switch( mState )
	    	{
			case S_DATASRCREADY:
				// ready to start
				try {
					mRecorder.prepare();
					mNextState = S_RECORDING;
					mChangeStateStepCountDown = 3;
				} catch (IOException e) {
					e.printStackTrace();
					mRecorder.reset();
					mNextState = S_INITIAL;
					mChangeStateStepCountDown = 1;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

				break;
			case S_RECORDING:
				// now started
				Log.d("CameraTest", "Start REC");
				
				try {
					mRecorder.start();
					mNextState = S_RELEASED;
					mChangeStateStepCountDown = 1200;
				} catch (RuntimeException e) {
					e.printStackTrace();
					// If start fails, as prepare can, the recorder is reset and the state goes
					// back to S_INITIAL.
					mRecorder.reset();
					mNextState = S_INITIAL;
					mChangeStateStepCountDown = 1;
				}
				break;
			// No recorder call; the state just returns to INITIAL on the next tick.
			case S_RELEASED:
				mNextState = S_INITIAL;
				mChangeStateStepCountDown = 1;
				break;
			case S_PAUSE:
				// we have to release the object on preview surface destroyed.
				Log.d("CameraTest", "Pause REC");
				try {
					mRecorder.stop();
					Log.d("CameraTest","B mRecorder.stop()...");
				} catch (IllegalStateException e) {
					Log.d("CameraTest","!!!B mRecorder.stop() called before start() !!!");
					e.printStackTrace();
				} catch (RuntimeException e) {
					Log.d("CameraTest","!!!B");
					e.printStackTrace();
				} finally {
					// Released even when stop fails, so the old recorder lets go of the camera.
					resetRecordObject();
					mRecorder.release();
				}
		    	// Stays in PAUSE with no pending change; surfaceCreated takes over from here.
		    	mNextState = S_PAUSE;
		    	break;
				
			case S_ERROR:
				break;
	    	}
    	}
    	switch( mState )
    	{
    	case S_ERROR:
        	break;
    	}
    	
    }

	/**
	 * When the recorder reaches its maximum duration, recording goes on in a new file.
	 */
	class RecorderListener implements MediaRecorder.OnInfoListener
	{
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			// reset() returns the same recorder to its idle state, so startRecord can configure it
			// again for the new file and schedule the next prepare.
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
				Log.d("CameraTest", "Max duration, next file");
				resetRecordObject();
				mFilePath = Papago.newVideoItemString();
				try {
					startRecord();
				} catch (IOException e) {
					Log.d("DebugTest", "Next REC failed! " + e.toString());
				}
			}
		}
	}
}
