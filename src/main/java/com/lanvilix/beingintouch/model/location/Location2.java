/*
 * Holds one map pin, with its values set by the constructor; only the selected flag changes
 * afterwards. The coordinates are doubles, so Fan's string latitude and longitude must be parsed
 * before one is built.
 */
package com.lanvilix.beingintouch.model.location;

/**
 * A fan's pin on the map: the name, the avatar URL (kept as the address), the position, the
 * fan's index in the reply and whether its avatar has loaded.
 */
public class Location2 {

    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private int index;
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean selected;

    public Location2(String name, String address, double latitude, double longitude, int index) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
