// Stand-in for Google Maps (play-services-maps, a renderer that is not rebuilt): draws nothing, keeps the markers, overlays and camera it is given.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlayOptions> groundOverlays = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::infoWindow);
        markers.add(marker);
        return marker;
    }

    public void addGroundOverlay(GroundOverlayOptions options) {
        // Kept as given, with no check that the image and position are set, though the real map
        // rejects an overlay that lacks either.
        groundOverlays.add(options);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored. No location permission is checked and no dot is drawn, while the real map
        // throws SecurityException without the permission.
        myLocationEnabled = enabled;
    }

    /**
     * Moves at once; there is no animation to run.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
    }

    /**
     * Null until the first camera move.
     */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The markers on the map now, in the order they were added, so a run can see them.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * The ground overlays added, so a run can see them.
     */
    public List<GroundOverlayOptions> getGroundOverlays() {
        return Collections.unmodifiableList(groundOverlays);
    }

    /**
     * The view a marker's info window shows: the adapter's whole window, else its contents. Null
     * means the default window.
     */
    private View infoWindow(Marker marker) {
        if (infoWindowAdapter == null) {
            return null;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : infoWindowAdapter.getInfoContents(marker);
    }
}
