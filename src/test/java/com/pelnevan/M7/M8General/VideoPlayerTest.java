/*
 * Starts playback through Papago.PlayVideo as the engine would, with media durations registered on
 * ShadowMediaPlayer, then drives the player through its buttons and listeners. The engine's
 * PapagoJNI flags are the results checked: stopplayvideo, playnextvideo and playpreviousvideo are
 * each set to 1, and bstartvideoplay is cleared. Some private fields of VideoPlayer are read by
 * reflection to time a stop against the start of playback.
 */
package com.pelnevan.M7.M8General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.pelnevan.M7.MyAbsoluteLayout;
import com.pelnevan.M7.PapagoJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playing back recordings, started as the engine starts it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class VideoPlayerTest
{
	/**
	 * A name in the recorder's date pattern; for such names the tests expect a running clock
	 * instead of a countdown.
	 */
	static final String DATED = "2026_12_15_10_30_00.mp4";

	Papago papago;
	MyAbsoluteLayout pane;

	@Before
	public void setUp()
	{
		// These engine flags are statics, so they are cleared before each launch.
		PapagoJNI.playnextvideo = PapagoJNI.playpreviousvideo = PapagoJNI.stopplayvideo = 0;
		papago = Start.launch();
		pane = papago.findViewById(R.id.video_pane);
	}

	@After
	public void tearDown()
	{
		Start.close();
	}

	/** Plays a file of that duration as the engine does, and returns its player once prepared. */
	private MediaPlayer prepared(String name, int duration, int index, int total) throws Exception
	{
		String path = "/sdcard/M7/DVR/" + name;
		// The shadow player can prepare only paths with registered media info. Without it, opening
		// fails, which unplayableFilesToldAndClosedByThemselves relies on.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
		papago.PlayVideo(name, path, index, total);
		// Runs the UI work that PlayVideo posted.
		Start.onMain(() -> { });
		MediaPlayer player = ReflectionHelpers.getField(papago.mVideoPlayer, "mPlayer");
		Start.waitFor(() -> shadowOf(player).getState() == State.PREPARED, 2000);
		// The 320x240 video size is sent by the test itself so the layout can be checked.
		Start.onMain(() -> papago.mVideoPlayer.onVideoSizeChanged(player, 320, 240));
		return player;
	}

	/** As prepared, and brings it to the start of playback. */
	private MediaPlayer play(String name, int duration, int index, int total) throws Exception
	{
		MediaPlayer player = prepared(name, duration, index, total);
		Start.waitFor(() -> shadowOf(player).getState() == State.STARTED, 2000);
		Start.onMain(() -> { });
		return player;
	}

	private int field(String name)
	{
		return ReflectionHelpers.getField(papago.mVideoPlayer, name);
	}

	/** Waits for the player to close by itself. */
	private void closesByItself() throws Exception
	{
		// stopplayvideo becomes 1 when the player tells the engine to stop.
		Start.waitFor(() -> PapagoJNI.stopplayvideo == 1, 5000);
		Start.onMain(() -> { });
		assertStopped();
	}

	private View button(int id)
	{
		return papago.findViewById(id);
	}

	private void click(int id)
	{
		Start.onMain(() -> button(id).performClick());
	}

	private String text(int child)
	{
		return ((TextView) pane.getChildAt(child)).getText().toString();
	}

	/** The player is closed, the engine told to stop, and the orientation given back. */
	private void assertStopped()
	{
		assertEquals(1, PapagoJNI.stopplayvideo);
		assertFalse(PapagoJNI.bstartvideoplay);
		assertEquals(papago.nScreenOrientationType, papago.getRequestedOrientation());
		assertClosed();
	}

	private void assertClosed()
	{
		assertEquals(View.GONE, pane.getVisibility());
		assertEquals(0, pane.getChildCount());
		assertEquals(View.GONE, button(R.id.vpbtn_back).getVisibility());
		assertEquals(View.GONE, button(R.id.vpbtn_pause).getVisibility());
	}

	@Test
	public void datedRecordingPlaysLetterboxedWithItsClock() throws Exception
	{
		MediaPlayer player = play(DATED, 60000, 1, 5);
		assertTrue(PapagoJNI.bstartvideoplay);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, papago.getRequestedOrientation());
		assertEquals(View.VISIBLE, pane.getVisibility());
		// The 320x240 surface is expected at the left, centred in a pane 470 high: y = (470 - 240)
		// / 2 = 115.
		AbsoluteLayout.LayoutParams surface = (AbsoluteLayout.LayoutParams) pane.getChildAt(0).getLayoutParams();
		assertEquals(320, surface.width);
		assertEquals(240, surface.height);
		assertEquals(0, surface.x);
		assertEquals((470 - 240) / 2, surface.y);
		// Index 1 of 5 is shown counting from one, as 2/5.
		assertEquals("2/5", text(2));
		assertEquals("2026/12/15 10:30:00", text(1));
		// The clock advances by one second while playing.
		Start.waitFor(() -> text(1).equals("2026/12/15 10:30:01"), 2000);

		click(R.id.vpbtn_pause);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		assertEquals(View.GONE, button(R.id.vpbtn_pause).getVisibility());
		assertEquals(View.VISIBLE, button(R.id.vpbtn_play).getVisibility());
		click(R.id.vpbtn_play);
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertEquals(View.VISIBLE, button(R.id.vpbtn_pause).getVisibility());
		assertEquals(View.GONE, button(R.id.vpbtn_play).getVisibility());

		// Next only asks the engine for the next file and closes the player; stopplayvideo stays
		// unchecked.
		click(R.id.vpbtn_next);
		assertEquals(1, PapagoJNI.playnextvideo);
		assertClosed();

		play(DATED, 60000, 1, 5);
		click(R.id.vpbtn_previous);
		assertEquals(1, PapagoJNI.playpreviousvideo);
		assertClosed();
	}

	@Test
	public void undatedLastRecordingCountsDownThenStops() throws Exception
	{
		// Index 4 of 5 is the last file, so next is hidden. 90500 ms shows as 1:30, padded to six
		// characters, then counts down.
		MediaPlayer player = play("clip.mp4", 90500, 4, 5);
		assertEquals("5/5", text(2));
		assertEquals(View.VISIBLE, button(R.id.vpbtn_previous).getVisibility());
		assertEquals(View.GONE, button(R.id.vpbtn_next).getVisibility());
		assertEquals("  1:30", text(1));
		Start.waitFor(() -> text(1).equals("  1:29"), 2000);

		// Completing the last file stops playback without asking for a next one.
		Start.onMain(() -> shadowOf(player).invokeCompletionListener());
		assertEquals(0, PapagoJNI.playnextvideo);
		assertStopped();
	}

	@Test
	public void unplayableFilesToldAndClosedByThemselves() throws Exception
	{
		// The path has no registered media info, so opening fails with a toast.
		papago.PlayVideo(DATED, "/sdcard/M7/DVR/missing.mp4", 0, 1);
		Start.onMain(() -> { });
		assertEquals("Video play failed", ShadowToast.getTextOfLatestToast());
		closesByItself();

		// A file that opens but can't be prepared.
		PapagoJNI.stopplayvideo = 0;
		String path = "/sdcard/M7/DVR/broken.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		papago.PlayVideo(DATED, path, 0, 1);
		Start.onMain(() -> {
			ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(papago.mVideoPlayer, "mPlayer"));
			// In EMULATE mode a prepare in the ERROR state throws IllegalStateException, which
			// gives the toast checked below.
			player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			player.setState(State.ERROR);
		});
		closesByItself();
		assertEquals("!!! IllegalStateException rised at mPlayer.prepare()", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopJustBeforePlaybackStartsCloses() throws Exception
	{
		prepared(DATED, 60000, 0, 1);
		// The test expects phase 2 to count durPlayPhase down to 0 and then post the start of
		// playback.
		Start.waitFor(() -> field("phasePlay") == 2, 2000);
		Start.onMain(() -> {
			try {
				// The main thread is held until the start of playback is posted.
				Start.waitFor(() -> field("durPlayPhase") == 0, 1000);
				Thread.sleep(150);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			button(R.id.vpbtn_back).performClick();
		});
		Start.onMain(() -> { });
		assertStopped();
	}

	@Test
	public void pausingTheAppDuringPlaybackClosesThePlayer() throws Exception
	{
		play(DATED, 60000, 0, 2);
		// Pausing the activity runs onPause, which closes the player while it is playing.
		Start.onMain(() -> Start.controller.pause());
		assertEquals(1, PapagoJNI.stopplayvideo);
		assertFalse(PapagoJNI.bstartvideoplay);
		assertClosed();
		// Resumed so that close can pause, stop and destroy in order.
		Start.onMain(() -> Start.controller.resume());
	}
}
