/*
 * Launches the app before each test and checks the stacking of the map view and preview, the pixel
 * buffer's layout, the demo-mode marking, the switch buttons and how GPS fixes are scaled into
 * PapagoJNI. The settings are statics, so tearDown resets them before closing the activity.
 */
package com.pelnevan.M7.M8General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevan.M7.PapagoJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The app's start, the map view, the screen-switch buttons and the GPS feed. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PapagoTest
{
	Papago papago;

	@Before
	public void setUp()
	{
		papago = Start.launch();
	}

	@After
	public void tearDown()
	{
		// These statics outlive the activity, so they are reset to keep one test's settings from
		// reaching the next.
		Papago.m_nDemoMode = Papago.m_nCorrectLat = Papago.m_nCorrectLon = 0;
		Start.close();
	}

	@Test
	public void startsOnTheMapOverTheCameraPreview()
	{
		ViewGroup pane = papago.findViewById(R.id.papago_pane);
		// Child order is stacking order: the preview is under the map.
		assertSame(papago.mCameraPreview, pane.getChildAt(0));
		assertSame(papago.mBitmapView, pane.getChildAt(1));
		assertTrue(papago.mBitmapView.isShown());
		assertEquals(View.VISIBLE, papago.findViewById(R.id.topreview_btn).getVisibility());
		assertEquals(View.GONE, papago.findViewById(R.id.tonavi_btn).getVisibility());
		assertEquals(View.GONE, papago.findViewById(R.id.video_pane).getVisibility());
		assertEquals(View.GONE, papago.findViewById(R.id.vpbtn_pause).getVisibility());
	}

	@Test
	public void firstBufferRowShowsAtTheBottomOfTheMap()
	{
		int width = papago.mBitmapView.getWidth();
		int height = papago.mBitmapView.getHeight();
		// The view fills the display here, so its size gives the same capacity that onCreate
		// allocated.
		assertEquals(width * height * 4, PapagoJNI.bmp_buffer.capacity());
		// Sets the first row's width × 4 bytes to 0xFF, which is opaque white, and expects it
		// drawn on the bottom row only.
		for (int i = 0; i < width * 4; i++)
			PapagoJNI.bmp_buffer.put(i, (byte) 0xFF);
		Bitmap shown = Start.draw(papago.mBitmapView);
		assertEquals(Color.WHITE, shown.getPixel(5, height - 1));
		assertEquals(Color.TRANSPARENT, shown.getPixel(5, height - 2));
		assertEquals(Color.TRANSPARENT, shown.getPixel(5, 0));
	}

	@Test
	public void demoModeMarksTheMapInRed()
	{
		assertEquals(0, redPixels(Start.draw(papago.mBitmapView)));
		Papago.m_nDemoMode = 1;
		// More than 100 red pixels, where there were none before.
		assertTrue(redPixels(Start.draw(papago.mBitmapView)) > 100);
	}

	private static int redPixels(Bitmap bitmap)
	{
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == Color.RED)
					count++;
		return count;
	}

	@Test
	public void switchButtonsBringPreviewOrMapOnTop()
	{
		View toPreview = papago.findViewById(R.id.topreview_btn);
		View toNavi = papago.findViewById(R.id.tonavi_btn);
		Start.onMain(() -> toPreview.performClick());
		// The hidden map is not shown. The preview below it is shown in both states.
		assertFalse(papago.mBitmapView.isShown());
		assertTrue(papago.mCameraPreview.isShown());
		assertEquals(View.GONE, toPreview.getVisibility());
		assertEquals(View.VISIBLE, toNavi.getVisibility());

		Start.onMain(() -> toNavi.performClick());
		assertTrue(papago.mBitmapView.isShown());
		assertTrue(papago.mCameraPreview.isShown());
		assertEquals(View.VISIBLE, toPreview.getVisibility());
		assertEquals(View.GONE, toNavi.getVisibility());
	}

	@Test
	public void gpsFixesReachTheEngine()
	{
		Location first = new Location(LocationManager.GPS_PROVIDER);
		first.setLatitude(25.5);
		first.setLongitude(121.25);
		first.setTime(1000);
		first.setBearing(90);
		first.setAltitude(12);
		first.setSpeed(10);
		first.setAccuracy(5);
		fix(first);
		// Degrees are times 1,000,000, so 25.5 becomes 25500000. A speed of 10 m/s is 36 km/h (10
		// × 3.6).
		assertEquals(25500000, PapagoJNI.latitude);
		assertEquals(121250000, PapagoJNI.longitude);
		assertEquals(1000, PapagoJNI.utctime);
		assertEquals(90, PapagoJNI.angle);
		assertEquals(12, PapagoJNI.altitude);
		assertEquals(36, PapagoJNI.speedkm);
		assertEquals(5, PapagoJNI.accuracy);
		assertEquals(LocationProvider.AVAILABLE, PapagoJNI.gpsstatus);

		Location second = new Location(LocationManager.GPS_PROVIDER);
		second.setLatitude(-33.75);
		second.setLongitude(151.125);
		second.setTime(2000);
		// The corrections are added after scaling: -33.75 gives -33750000 + 7.
		Papago.m_nCorrectLat = 7;
		Papago.m_nCorrectLon = -3;
		fix(second);
		assertEquals(-33750000 + 7, PapagoJNI.latitude);
		assertEquals(151125000 - 3, PapagoJNI.longitude);
		// The second fix has no bearing, and the angle is expected to stay at the last one given.
		assertEquals(90, PapagoJNI.angle);
	}

	private void fix(Location location)
	{
		shadowOf(papago.getSystemService(LocationManager.class)).simulateLocation(location);
		// An empty task on the main thread waits until the posted listener calls have run.
		Start.onMain(() -> { });
	}
}
