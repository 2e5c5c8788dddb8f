/*
 * Wraps the connection in a buffer because readMjpegFrame reads one byte at a time. Each call
 * consumes bytes up to and including a frame's end marker, so the next call starts scanning from
 * the following part header.
 */
package com.pelnevan.M7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the JPEG frames of a multipart MJPEG stream, such as a live traffic camera's, one at a
 * time. A frame runs from the JPEG start marker (FF D8) to its end marker (FF D9); the part
 * headers and boundaries between frames are skipped.
 */
public class MjpegInputStream extends DataInputStream
{
	private MjpegInputStream(InputStream in)
	{
		super(new BufferedInputStream(in));
	}

	/**
	 * Opens the URL and returns its stream, or null when it can't be opened.
	 */
	public static MjpegInputStream read(String url)
	{
		try {
			// Opening connects at once and may block, so callers should not make this call on the
			// UI thread.
			return new MjpegInputStream(new URL(url).openStream());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the next frame, decoded, or null when its bytes are not an image. Throws
	 * IOException when the stream fails or ends.
	 */
	public Bitmap readMjpegFrame() throws IOException
	{
		// Keeps the last two bytes read; the loop ends with prev = 0xFF and cur = 0xD8. For
		// example, the input 0D 0A FF D8 stops after the fourth byte.
		int prev = readUnsignedByte();
		int cur = readUnsignedByte();
		while (prev != 0xFF || cur != 0xD8) {
			prev = cur;
			cur = readUnsignedByte();
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xFF);
		frame.write(0xD8);
		// The loop starts with the start marker still in prev and cur, so it reads at least once.
		// Each byte is appended before the test, so the FF D9 end marker ends up inside the frame.
		while (prev != 0xFF || cur != 0xD9) {
			prev = cur;
			cur = readUnsignedByte();
			frame.write(cur);
		}
		byte[] data = frame.toByteArray();
		// decodeByteArray gives null for bytes it can't decode, and that null is what the caller
		// receives.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
