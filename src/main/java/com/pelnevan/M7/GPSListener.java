/*
 * Copies each location fix into static fields of PapagoJNI and passes on provider status. Latitude
 * and longitude become integer millionths of a degree, with the correction and random shift
 * offsets added. For example, 25.5 degrees becomes 25500000 plus the offsets. Speed in m/s is
 * multiplied by 3.6, so 10 m/s becomes 36 km/h. Bearing, altitude, speed and accuracy are written
 * only when the fix has them, so otherwise the previous values stay.
 */
package com.pelnevan.M7;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.pelnevan.M7.M8General.Papago;

public class GPSListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		PapagoJNI.location = location;
		// GPS 의 값을 넣어줌
		PapagoJNI.latitude = (int) (location.getLatitude() * 1e6)
				+ Papago.m_nCorrectLat
				+ Papago.m_nGPSRandomShift;
		PapagoJNI.longitude = (int) (location.getLongitude() * 1e6)
				+ Papago.m_nCorrectLon
				+ Papago.m_nGPSRandomShift;
		PapagoJNI.utctime = location.getTime();

		if (location.hasBearing()) {
			PapagoJNI.angle = (int) location.getBearing();
		}
		if (location.hasAltitude()) {
			PapagoJNI.altitude = (int) location.getAltitude();
		}
		if (location.hasSpeed()) {
			PapagoJNI.speedkm = (int) (location.getSpeed() * 3.6);
		}
		if (location.hasAccuracy()) {
			PapagoJNI.accuracy = (int) location.getAccuracy();
		}

		PapagoJNI.UpdateGPSStatus(LocationProvider.AVAILABLE);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		PapagoJNI.UpdateGPSStatus(status);
	}

}
