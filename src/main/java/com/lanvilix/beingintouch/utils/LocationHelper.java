/*
 * Reads a last known device location once, when constructed with an Activity, and records whether
 * any location provider is enabled. updateLocation tries the network provider first and asks GPS
 * only if that gave no location. Each provider needs both fine and coarse permission, and every
 * listener registration made in the call is removed before it returns. The latitude and longitude
 * fields hold the fix that was read, and promptEnableGps sends the user to the location settings.
 */
package com.lanvilix.beingintouch.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lanvilix.beingintouch.R;

@SuppressLint("Registered")
public class LocationHelper extends Service implements LocationListener {

	private final Activity activity;

	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;

	private Location lastLocation;

	private boolean locationAvailable = false;

	private double latitude; // latitude
	private double longitude; // longitude
	private LocationManager locationManager;

	public LocationHelper(Activity activity) {
		this.activity = activity;
		updateLocation();
	}

	/**
	 * Returns lastLocation, which stays null when no provider is enabled, a permission is missing
	 * or no fix is cached.
	 */
	private Location updateLocation() {

		try {

			locationManager = (LocationManager) activity
					.getSystemService(LOCATION_SERVICE);

			// getting GPS status
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!gpsEnabled && !networkEnabled) {
				// no network provider is enabled
			} else {
				// Set as soon as a provider is enabled, before permissions or a fix are checked,
				// so true does not imply that a location exists.
				this.locationAvailable = true;
				if (networkEnabled) {
					if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& ActivityCompat.checkSelfPermission(activity,
									Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						// Requests updates at most every 60000 ms (1000 * 60 * 1) and after 10 m
						// of movement.
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER,
								1000 * 60 * 1, 10, this);
						Logger.logInfo("Network", "Network");
						if (locationManager != null) {
							lastLocation = locationManager
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (lastLocation != null) {
								latitude = lastLocation.getLatitude();
								longitude = lastLocation.getLongitude();
							}
						}
					}
				}
				if (gpsEnabled) {
					// GPS is consulted only when the network provider yielded nothing.
					if (lastLocation == null) {
						if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								&& ActivityCompat.checkSelfPermission(activity,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							locationManager.requestLocationUpdates(
									LocationManager.GPS_PROVIDER,
									1000 * 60 * 1, 10, this);
							Log.d("GPS Enabled", "GPS Enabled");
							if (locationManager != null) {
								lastLocation = locationManager
										.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if (lastLocation != null) {
									latitude = lastLocation.getLatitude();
									longitude = lastLocation.getLongitude();
								}
							}
						}
					}
				}
				// The fix is read once, here; the listener is let go so the activity isn't held.
				locationManager.removeUpdates(this);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return lastLocation;
	}

	/**
	 * True means a provider was enabled at construction, not that a fix exists.
	 */
	public boolean isLocationAvailable() {

		return locationAvailable;

	}

	/**
	 * Non-cancelable dialog: Yes opens the system location settings and No just closes it;
	 * providers are not re-read afterwards.
	 */
	public void promptEnableGps() {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.gps_enable_msg));
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(intent);
					}
				});
		builder.setNegativeButton(activity.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported.
		return null;
	}

	/**
	 * Keeps only the location object; latitude and longitude are not updated from it.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
