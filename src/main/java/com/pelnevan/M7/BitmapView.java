/*
 * A custom View that shows a map image and can lay a video frame on top of it. On each draw it has
 * PapagoJNI.updateMap() refresh a shared pixel buffer, copies that buffer into an ARGB bitmap and
 * draws it flipped top to bottom. If an MJPEG stream is open, it then draws the latest frame from
 * that stream, scaled to a set box, over the map. Resume starts a redraw loop: each pass
 * invalidates the view and posts itself again to the Handler, until Stop sets the flag.
 * initBitmapBody must run first, because onDraw draws nothing while the bitmap is null.
 */
package com.pelnevan.M7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.pelnevan.M7.M8General.Papago;

import java.io.IOException;

public class BitmapView extends View
{
	/**
	 * Placeholder size until initBitmapBody replaces it; SCREEN_H is also the shift used to flip
	 * the map vertically.
	 */
	private int SCREEN_W = 320;
	private int SCREEN_H = 480;
	private String m_URL = "http://cif.nfreeway.gov.tw/live-view/mjpg/video.cgi?camera=108";
	/**
	 * Starts true, so the redraw loop stays idle until Resume clears it.
	 */
	private boolean b_is_stopping = true;
	private static final int DELAY_TIME = 0;
	private static final int TEXT_SIZE = 24;
	private MjpegInputStream mIn = null;
	long lastTime = 0;
	
	private int nCCTVMode = 1;
	private boolean bCCTVUpdateScreen = true;
	/**
	 * Volatile because the reader thread writes it while onDraw reads it on the UI thread.
	 */
	private volatile Bitmap m_CctvBmp = null;
	private Thread mCctvReader = null;
	private int m_nCctvPosX = 0;
	private int m_nCctvPosY = 0;
	private int m_nCctvScreenW = 200;
	private int m_nCctvScreenH = 200;
	
	int fps = 0;
	long cur = System.currentTimeMillis();
	
	/**
	 * A target of 16 frames per second gives a budget of 1/16 = 0.0625 s per frame.
	 */
	private FPSTimer fps_timer = new FPSTimer(16);
	
	private final Paint paint = new Paint();
	private final Handler handler = new Handler();
	/**
	 * The flag is checked on every posted pass, so after Stop the next pass ends the chain.
	 */
	private final Runnable updateScreen = new Runnable(){
		public void run(){
			if(!b_is_stopping)
				update();
		}
	};

	private Bitmap bmp = null;
	Matrix m_matrix = new Matrix();
	
	public BitmapView(Context context)
	{
		super(context);
		// Flip: y' = -y + height, so with a height of 480 row 0 lands at 480 and row 479 at 1.
		m_matrix.setScale(1, -1);
		m_matrix.postTranslate(0, Papago.dsp.heightPixels);
		
		paint.setDither(true);
	}
	
	/**
	 * The shared buffer must hold at least width*height*4 bytes, or copyPixelsFromBuffer in onDraw
	 * throws.
	 */
	public void initBitmapBody(int width, int height)
	{
		SCREEN_W = width;
		SCREEN_H = height;
		m_matrix.setScale(1, -1);
		m_matrix.postTranslate(0, height);
		bmp = Bitmap.createBitmap(SCREEN_W, SCREEN_H, Bitmap.Config.ARGB_8888);
	}
	
	public void SetCCTVPos(int pos_x, int pos_y)
	{
		m_nCctvPosX = pos_x;
		m_nCctvPosY = pos_y;
	}
	
	public void SetCCTVScreen(int screen_w, int screen_h)
	{
		m_nCctvScreenW = screen_w;
		m_nCctvScreenH = screen_h;
	}
	
	/**
	 * Any open stream is closed first. A null URI reuses the last URL, which starts as the
	 * default. On failure no frames are read until a later call succeeds.
	 */
	public boolean OpenCCTV(String strURI)
	{
		boolean bResult = false;
		
		CloseCCTV();
		
		if (strURI != null) {
			m_URL = strURI;
		}
		mIn = MjpegInputStream.read(m_URL);
		if (mIn != null)
		{
			bCCTVUpdateScreen = true;
			bResult = true;
		}
		else
		{
			bCCTVUpdateScreen = false;
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Close errors are ignored. With mIn null, onDraw neither starts readers nor draws the last
	 * frame.
	 */
	public void CloseCCTV() {
		if (mIn != null) {
			try {
				mIn.close();
			} catch (IOException e) {
			}
		}
		mIn = null;
	}
	
	/**
	 * Any value other than 1 selects 0, single-frame mode.
	 */
	public void SetCCTVMode(int mode) {
		if (mode != 1)
			nCCTVMode = 0;
		else
			nCCTVMode = 1;
	}
	
	/**
	 * invalidate only queues a draw, and posting updateScreen runs this again on a later looper
	 * pass. fps_timer.elapsed() may sleep on this thread to hold the frame rate.
	 */
	private void update()
	{
		invalidate();
		handler.post(updateScreen);
		
		fps ++;
		fps_timer.elapsed();
		
		if(System.currentTimeMillis() - cur > 1000)
		{
			fps = 0;
			cur = System.currentTimeMillis();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if (null == bmp) return;
		
		PapagoJNI.updateMap();
		
		bmp.copyPixelsFromBuffer(PapagoJNI.bmp_buffer);
		
		// The matrix is reset on every draw because the video overlay below overwrites it with its
		// own scale.
		m_matrix.setScale(1, -1);
		m_matrix.postTranslate(0, SCREEN_H);
		canvas.drawBitmap(bmp,  m_matrix, paint);
		if (null != mIn)
		{
			// A new reader is started only after the previous one has ended, so at most one frame
			// read runs at a time.
			if (bCCTVUpdateScreen && (mCctvReader == null || !mCctvReader.isAlive())) {
				// The frame is read on its own thread, not the UI thread; until it is in, the
				// previous frame is drawn.
				final MjpegInputStream in = mIn;
				mCctvReader = new Thread(new Runnable() {
					public void run() {
						try {
							m_CctvBmp = in.readMjpegFrame();
						} catch (IOException e) {
							
						}
					}
				});
				mCctvReader.start();
				
				// in single-frame mode only one frame is read
				if (nCCTVMode == 0)
					bCCTVUpdateScreen = false;
			}
			
			if (m_CctvBmp != null)
			{
				float Sw;
				float Sh;
				float Bw;
				float Bh;
				Bh = m_CctvBmp.getHeight();
				Bw = m_CctvBmp.getWidth();
				// Int divided by float gives a float, e.g. a 640x480 frame in a 200x200 box scales
				// by Sw = 0.3125 and Sh ≈ 0.4167.
				Sh = m_nCctvScreenH / Bh;
				Sw = m_nCctvScreenW / Bw;
				
				m_matrix.setScale(Sw, Sh);
				m_matrix.postTranslate(m_nCctvPosX, m_nCctvPosY);
				canvas.drawBitmap(m_CctvBmp,  m_matrix, paint);
			}
		}
		if(Papago.m_nDemoMode == 1)
		{
			paint.setColor(Color.RED);
			paint.setTextSize(64.0f);
			// The text sits left of and above the centre, at (SCREEN_W/2 - 86, SCREEN_H/2 - 50).
			canvas.drawText("DEMO", SCREEN_W / 2 - 86, SCREEN_H / 2 - 50, paint);
		}
	}
	
	public void Stop()
	{
		b_is_stopping = true;
	}
	
	/**
	 * The loop starts only when it is stopped, so calling Resume twice does not start a second
	 * chain of posts.
	 */
	public void Resume()
	{
		if(b_is_stopping )
		{
			b_is_stopping = false;
			
			update();
		}
	}
	
	class FPSTimer
	{
		private int mFPS;
		private double mSecPerFrame;
		private double mSecTiming;
		
		private long mCur;
		
		public FPSTimer(int fps)
		{
			mFPS = fps;
			reset();
		}
		
		public void reset()
		{
			mSecPerFrame = 1.0 / mFPS;
			mCur = System.currentTimeMillis();
			mSecTiming = 0.0;
		}
		
		// sleeps out the rest of the frame time if ahead of schedule
		public boolean elapsed()
		{
			long next = System.currentTimeMillis();
			long passage_time = next - mCur;
			mCur = next;
			
			// mSecTiming holds real time minus the frame budget. Example: 20 ms after the last
			// call, 0.02 - 0.0625 = -0.0425, so the code sleeps 42 ms. If it runs behind by more
			// than one frame, the debt is dropped by reset().
			mSecTiming += passage_time / 1000.0;
			mSecTiming -= mSecPerFrame;
			if(mSecTiming > 0)
			{
				if(mSecTiming > mSecPerFrame)
				{
					reset();
					return true;
				}
				else
					return false;
			}
			else
			{
				try
				{
					Thread.sleep((long)(-mSecTiming*1000));
				} catch (InterruptedException e)
				{
				}
				
				return true;
			}
		}
	}
}
