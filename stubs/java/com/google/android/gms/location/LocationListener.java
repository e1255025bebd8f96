// Stand-in for Google Play services location (play-services-location, a host program that can't be had here): receives fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
