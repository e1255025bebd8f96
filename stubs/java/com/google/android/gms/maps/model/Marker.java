// Stand-in for Google Maps (play-services-maps, a renderer that is not rebuilt): a pin on a map that draws nothing.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;
import java.util.function.Function;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final List<Marker> map;
    private final Function<Marker, View> infoWindow;
    private boolean infoWindowShown;
    private View infoWindowView;

    /**
     * Made by GoogleMap.addMarker: map is the map's marker list, infoWindow asks the map's info
     * window adapter for this marker's view.
     */
    public Marker(MarkerOptions options, List<Marker> map, Function<Marker, View> infoWindow) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.map = map;
        this.infoWindow = infoWindow;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        map.remove(this);
        infoWindowShown = false;
    }

    /**
     * Asks the adapter for the window's view again, as the map does each time it shows it.
     */
    public void showInfoWindow() {
        infoWindowView = infoWindow.apply(this);
        // Other markers keep their shown flag, though the real map shows only one info window at a
        // time.
        infoWindowShown = true;
    }

    /**
     * The view the info window showed last (null: the default window), so a run can see it.
     */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
