package com.pelnevan.M7;

import android.location.Location;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native navigation engine, whose library can't be had here. It holds the fields
 * that the Java side writes for the engine, draws no map and keeps the GPS status it is given.
 */
public class PapagoJNI
{
	public static ByteBuffer bmp_buffer;

	public static Location location;
	public static int latitude;
	public static int longitude;
	public static long utctime;
	public static int angle;
	public static int altitude;
	public static int speedkm;
	public static int accuracy;
	public static int gpsstatus;

	public static int playpreviousvideo;
	public static int playnextvideo;
	public static int stopplayvideo;
	public static boolean bstartvideoplay;

	/** Draws no map; rewinds the buffer so the next copyPixelsFromBuffer reads it from its start. */
	public static void updateMap()
	{
		bmp_buffer.rewind();
	}

	public static void UpdateGPSStatus(int status)
	{
		gpsstatus = status;
	}
}
