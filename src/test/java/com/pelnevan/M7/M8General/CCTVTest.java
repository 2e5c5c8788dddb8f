/*
 * Launches the app, puts the overlay box at (20, 30) with a size of 100x50, and serves a two-frame
 * MJPEG stream to a single client on a free local port. Each test opens that URL through the map
 * view and reads the drawn pixels. The server waits delay ms after the HTTP headers, so the camera
 * opens at once but its frames come late.
 */
package com.pelnevan.M7.M8General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelnevan.M7.BitmapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The live camera overlay, from an MJPEG stream served on 127.0.0.1: a red frame, then a blue. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CCTVTest
{
	BitmapView map;
	ServerSocket server;
	/**
	 * Set by a test after the server thread has started, and read by that thread after accept, so
	 * it must be volatile. It is 0 unless a test sets it.
	 */
	volatile long delay;

	@Before
	public void setUp() throws Exception
	{
		map = Start.launch().mBitmapView;
		Start.onMain(() -> {
			// The box then covers x from 20 to 119 and y from 30 to 79.
			map.SetCCTVPos(20, 30);
			map.SetCCTVScreen(100, 50);
		});
		byte[] red = jpeg(Color.RED), blue = jpeg(Color.BLUE);
		// Port 0 lets the system pick a free port; url() reads it back.
		server = new ServerSocket(0);
		Thread serve = new Thread(() -> {
			// Only one connection is accepted; a second open would get nothing.
			try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
				out.write(("HTTP/1.0 200 OK\r\n"
						+ "Content-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				Thread.sleep(delay);
				for (byte[] frame : new byte[][] { red, blue }) {
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length
							+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(frame);
					out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				}
			} catch (Exception e) {
				// the test sees what was served
			}
		});
		// A daemon thread, so a server left waiting in accept doesn't keep the JVM alive.
		serve.setDaemon(true);
		serve.start();
	}

	@After
	public void tearDown() throws Exception
	{
		// Closing the socket ends a pending accept with an exception, which the server thread
		// swallows.
		server.close();
		Start.close();
	}

	private static byte[] jpeg(int color)
	{
		Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private boolean open(String url)
	{
		// An array because a lambda can't assign a local. onMain returns only after the lambda has
		// run, so the value is set when read.
		boolean[] opened = new boolean[1];
		Start.onMain(() -> opened[0] = map.OpenCCTV(url));
		return opened[0];
	}

	private String url()
	{
		return "http://127.0.0.1:" + server.getLocalPort() + "/video.cgi";
	}

	/** The colour shown in the middle of the overlay box, and whether the box ends where set. */
	private int overlay()
	{
		Bitmap shown = Start.draw(map);
		// The box's corners match, and the pixels just left of it, right of it and below it are
		// transparent. The middle pixel is (20 + 50, 30 + 25) = (70, 55).
		assertEquals(shown.getPixel(20, 30), shown.getPixel(119, 79));
		assertEquals(Color.TRANSPARENT, shown.getPixel(19, 30));
		assertEquals(Color.TRANSPARENT, shown.getPixel(120, 79));
		assertEquals(Color.TRANSPARENT, shown.getPixel(20, 80));
		return shown.getPixel(70, 55);
	}

	private static boolean near(int expected, int actual)
	{
		// JPEG is lossy, so each channel may be off by less than 40.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	@Test
	public void continuousModeShowsEachNewFrameScaledIntoItsBox() throws Exception
	{
		// A slow camera holds no drawing up: its frames are read off the UI thread.
		delay = 1500;
		assertTrue(open(url()));
		long start = System.currentTimeMillis();
		Start.draw(map);
		assertTrue(System.currentTimeMillis() - start < 1000);
		// Blue is the second frame, so seeing it means both frames were read.
		Start.waitFor(() -> near(Color.BLUE, overlay()), 5000);
		// The stream has ended: the last frame stays.
		assertTrue(near(Color.BLUE, overlay()));

		Start.onMain(() -> map.CloseCCTV());
		assertEquals(Color.TRANSPARENT, Start.draw(map).getPixel(70, 55));
	}

	@Test
	public void singleFrameModeKeepsTheFirstFrame() throws Exception
	{
		// Mode 0 is the mode this test expects to keep the first frame.
		Start.onMain(() -> map.SetCCTVMode(0));
		assertTrue(open(url()));
		Start.waitFor(() -> near(Color.RED, overlay()), 3000);
		for (int i = 0; i < 3; i++)
			assertTrue(near(Color.RED, overlay()));
	}

	@Test
	public void unreachableCameraOpensNothing() throws Exception
	{
		String url = url();
		// With the port closed, the connection is refused, and OpenCCTV is expected to return
		// false and draw nothing.
		server.close();
		assertFalse(open(url));
		assertEquals(Color.TRANSPARENT, Start.draw(map).getPixel(70, 55));
	}
}
