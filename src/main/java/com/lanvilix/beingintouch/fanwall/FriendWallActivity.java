/*
 * Shows the user's position on a map along with nearby fans. When the map is ready and a location
 * permission is held, a Google API client connects and requests updates. The first non-null fix
 * centres the camera and posts the user id and coordinates to fanWallList. onResponse then turns
 * the reply into pin markers plus a 25 km radius overlay whose opacity grows with the fan count.
 * The list is kept in the static fans field, which FanListActivity reads, and friendByMarker links
 * each pin to its entry for MarkerInfoAdapter.
 */
package com.lanvilix.beingintouch.fanwall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.model.fan.Fan;
import com.lanvilix.beingintouch.model.location.Location2;
import com.lanvilix.beingintouch.image.ImageUrls;
import com.lanvilix.beingintouch.model.location.LocationResponse;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.CircleTransform;
import com.lanvilix.beingintouch.utils.Logger;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendWallActivity extends BaseActivity implements OnMapReadyCallback, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ApiCodeResponseListener {

    private GoogleMap googleMap;
    private LatLng userLatLng;
    private LocationRequest locationRequest;
    private SupportMapFragment mapFragment;
    private Marker userMarker;
    private GoogleApiClient apiClient;
    private Context context;
    /**
     * Request code sent with the fan list call. onResponse receives it but handles every reply the
     * same way.
     */
    private final int requestCode = 1;
    /**
     * True until the first non-null fix and never set back afterwards, so at most one fan list
     * request is made per activity instance.
     */
    private boolean isApiCall = true;
    private ArrayList<Location2> friendPositions = new ArrayList<>();
    /**
     * Created fresh in onResponse before any pins are added, and null until then. getInfoContents
     * looks tapped markers up in it.
     */
    private HashMap<Marker, Location2> friendByMarker;
    /**
     * Static, so it outlives this activity and is shared with FanListActivity. It holds the list
     * from the last successful reply.
     */
    public static List<Fan> fans;

    // More fans nearby give a more opaque radius overlay
    private int alphaForCount(int count) {
        float alpha = 0;

        // Bands are checked from the bottom up and are half-open. For example, 19 gives 0.5, 20
        // gives 0.6, 999 gives 0.9, and 1000 or more gives 1.
        if (count < 20) alpha = 0.5f;
        else if (count < 50) alpha = 0.6f;
        else if (count < 100) alpha = 0.7f;
        else if (count < 200) alpha = 0.75f;
        else if (count < 400) alpha = 0.8f;
        else if (count < 1000) alpha = 0.9f;
        else alpha = 1f;

        // Scales to the 0 to 255 range that setAlpha takes, truncating the fraction. So 0.7 gives
        // 178 (from 178.5), 0.5 gives 127 and 1 gives 255.
        return (int) (alpha * 255);
    }

    /**
     * A ground overlay takes a BitmapDescriptor, not a Drawable. The drawable is therefore
     * rasterised into a fixed 200 by 200 ARGB bitmap whatever its own size, and the alpha set on
     * it is baked into the pixels.
     */
    private BitmapDescriptor toBitmapDescriptor(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, 200, 200);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void addRadiusOverlay(LatLng center, int total) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.radius);
        drawable.setAlpha(alphaForCount(total));
        BitmapDescriptor image = toBitmapDescriptor(drawable);
        // position(center, width, height) sizes the overlay in metres, so the image always spans
        // 25 km by 25 km around the user at any zoom level.
        googleMap.addGroundOverlay(new GroundOverlayOptions()
                .image(image)
                .position(center, 25000f, 25000f));
    }

    private void addFriendMarkers(ArrayList<Location2> friendsList) {
        // An empty list adds nothing.
        if (friendsList.size() > 0) {
            for (Location2 friend : friendsList) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(friend.getLatitude(), friend.getLongitude()));
                // Every fan gets the same user_pin icon, while the user's own pin uses grey_pin,
                // which keeps the two apart.
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin));
                Marker marker = googleMap.addMarker(markerOptions);
                // Lets getInfoContents map a tapped marker back to its fan. friendByMarker must
                // already exist here, and onResponse creates it before scheduling this call.
                friendByMarker.put(marker, friend);

                googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());

            }
        }
    }

    /**
     * Only the location services API is added. connect() must still be called, and onConnected
     * runs once the connection is up.
     */
    private synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * getInfoWindow returns null, so the map keeps its default window frame and only the contents
     * come from getInfoContents.
     */
    public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            View markerView = getLayoutInflater().inflate(R.layout.infowindow_layout, null);
            // Any marker not in the map, such as the user's own pin, gets null from this method,
            // and the map then falls back to its default contents showing the marker title.
            final Location2 friend = friendByMarker.get(marker);

            final ImageView markerIcon = (ImageView) markerView.findViewById(R.id.marker_icon);
            if (friend != null) {

                // If filling the view fails, the error is logged and the partly filled view is
                // still returned.
                try {
                    TextView markerLabel = (TextView) markerView.findViewById(R.id.marker_label);
                    markerLabel.setText(friend.getName());

                    // onResponse stores "" for a fan without an image. An empty or blank value
                    // therefore skips loading and leaves markerIcon as the layout defines it.
                    if (friend.getAddress() != null && friend.getAddress().trim().length() > 0) {

                        // selected is set only by the success callback below. When the window is
                        // shown again it takes this branch, which has no callback, so
                        // showInfoWindow does not loop.
                        if (friend.getSelected()) {

                            Picasso.with(FriendWallActivity.this)
                                    .load(friend.getAddress())
                                    .placeholder(R.drawable.default_user)
                                    .error(R.drawable.default_user)
                                    .transform(new CircleTransform())
                                    .into(markerIcon);
                        } else {
                            // Once the image has loaded, the info window is shown again so it picks it up
                            Picasso.with(FriendWallActivity.this)
                                    .load(friend.getAddress())
                                    .placeholder(R.drawable.default_user)
                                    .transform(new CircleTransform())
                                    .into(markerIcon, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            markerIcon.setVisibility(View.VISIBLE);
                                            friend.setSelected(true);
                                            friendByMarker.put(marker, friend);
                                            // The guard stops a load that finishes after the
                                            // window was closed from reopening it.
                                            if (marker.isInfoWindowShown()) {
                                                marker.showInfoWindow();
                                            }
                                        }

                                        @Override
                                        public void onError() {

                                        }
                                    });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
            return markerView;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onError(VolleyError volleyError) {

    }

    @Override
    public void onResponse(String response, int requestCode) {

        try {
            // A null reply shows the generic server error toast.
            if (response != null) {
                LocationResponse locationResponse = new Gson().
                        fromJson(response, LocationResponse.class);
                // Status 1 builds the map markers. Any of -10, -11 or -12 opens the logout dialog
                // with the server message, and any other status shows that message as a toast.
                if (locationResponse.getResponse().getStatus() == 1) {
                    fans = locationResponse.getResponse().getData();
                    friendByMarker = new HashMap<Marker, Location2>();
                    for (int i = 0; i < fans.size(); i++) {
                        Fan fan = fans.get(i);
                        // Joins first and last name with a space. A null part is printed as the
                        // text "null".
                        String name = fan.getFirstName() + " " + fan.getLastName();
                        ImageUrls fanImage = fan.getImage();
                        String imageURL = "";
                        if (fanImage != null) {
                            imageURL = fanImage.getImageUrl();
                        }
                        // Double.parseDouble throws on a null or non-numeric coordinate. In that
                        // case the outer catch shows the server error toast and no pins or overlay
                        // appear, even though fans has already been replaced. The index i ties
                        // each entry to its position in fans.
                        friendPositions.add(new Location2
                                (name, imageURL,
                                        Double.parseDouble(fan.getLatitude()), Double.parseDouble(fan.getLongitude()), i));
                    }

                    // The adapter is installed before any pin exists, so the first tap on a fan
                    // pin already uses it.
                    googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());
                    // Pins are added 500 ms later through a Handler bound to the looper of the
                    // thread running onResponse. By then the radius overlay below has already been
                    // drawn.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addFriendMarkers(friendPositions);
                        }
                    }, 500);

                    // userLatLng is set before fetchFriends runs, so it is non-null here. The
                    // overlay uses the full count, so 75 fans gives alpha 178.
                    addRadiusOverlay(userLatLng, fans.size());

                } else if (locationResponse.getResponse().getStatus() == -10 ||
                        locationResponse.getResponse().getStatus() == -11 || locationResponse.getResponse().getStatus() == -12) {
                    AppUtils.showLogoutDialog(FriendWallActivity.this,
                            locationResponse.getResponse().getMessage());
                } else {
                    Toast.makeText(context, locationResponse.getResponse().getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.server_error_msg),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (final Exception e) {
            // Gson parse errors, a missing response object and bad coordinates all end in the same
            // server error toast.
            e.printStackTrace();
            Toast.makeText(context, getResources().getString(R.string.server_error_msg),
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Either fine or coarse permission is enough. Without both, nothing happens: no pin is
            // placed and no updates are requested.
            if (ActivityCompat.checkSelfPermission(FriendWallActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(FriendWallActivity.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(FriendWallActivity.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(FriendWallActivity.this,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    // Can be null when no fix is cached. Then no pin is placed yet, and the update
                    // request below is the only way a position arrives.
                    Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

                    if (lastLocation != null) {
                        userLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(userLatLng);
                        markerOptions.title("Current Position");
                        userMarker = googleMap.addMarker(markerOptions.
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.grey_pin)));
                        // Turns off the blue location dot that onMapReady enabled, leaving the
                        // grey pin as the only mark of the user.
                        googleMap.setMyLocationEnabled(false);
                    }
                    locationRequest = new LocationRequest();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    // Updates go to onLocationChanged, which removes them again at the end of its
                    // first call.
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fan_wall_layout);
        context = this;
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady. The location client is only built there, so
        // googleMap is set before any location callback uses it.
        mapFragment.getMapAsync(this);

        findViewById(R.id.list_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fans is static and null until a reply succeeds, so the list screen only opens
                // once data exists. It can also still hold a list left by an earlier instance of
                // this activity.
                if (fans != null && !fans.isEmpty()) {
                    app.trackEvent(getString(R.string.categoryGA),
                            getString(R.string.eventSeeFanList), getString(R.string.labelSeeFanList));
                    Intent intent = new Intent(FriendWallActivity.this, FanListActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(context, getString(R.string.no_friends), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.back_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.logError("onLocationChanged", "onLocationChanged");
        try {
            Logger.logError("isApiCall:", "" + isApiCall);
            if (isApiCall) {
                // A null location triggers another connect() instead of a fetch, and isApiCall
                // stays true.
                if (location == null) {
                    apiClient.connect();
                } else {
                    isApiCall = false;
                    // Removes the pin placed from the last known location in onConnected, so only
                    // one user pin remains.
                    if (userMarker != null)
                        userMarker.remove();
                    userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(userLatLng);
                    userMarker = googleMap.addMarker(markerOptions.
                            icon(BitmapDescriptorFactory.fromResource(R.drawable.grey_pin)));

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), 12.8f));

                    // Runs after userLatLng is updated, so the request carries the fresh
                    // coordinates.
                    fetchFriends();
                }
            } else {
                isApiCall = false;
            }

            // Runs after either branch, so updates stop after the first callback whether or not it
            // carried a location.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void fetchFriends(){
        HashMap<String, String> params = new HashMap<>();
        // Falls back to "0" when no user id is stored, and the request is still sent with that
        // value.
        String userId = PrefsUtils.readString(getString(R.string.pref_user_id), "0");
        params.put("user_id", userId);
        params.put("user_latitude", String.valueOf(userLatLng.latitude));
        params.put("user_longitude", String.valueOf(userLatLng.longitude));

        // With no network only a toast appears. isApiCall is already false, so nothing retries the
        // fetch while this activity lives.
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient.create().postWithCode(FriendWallActivity.this, "fanWallList", params, requestCode);
        } else {
            Toast.makeText(context, getResources().getString(R.string.msg_internet_not_available),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.logError("onMapReady", "onMapReady");
        // Stored before the client is built, so onConnected and onLocationChanged always find the
        // map set.
        this.googleMap = googleMap;
        if (ActivityCompat.checkSelfPermission(FriendWallActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(FriendWallActivity.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(FriendWallActivity.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(FriendWallActivity.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                // Without a location permission the client is never built, so neither a position
                // nor a fan list is fetched. Nothing here asks for the permission.
                googleMap.setMyLocationEnabled(true);
                buildApiClient();
                apiClient.connect();
            }
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
        app.trackScreen(getString(R.string.screenFanWall));
    }

    /**
     * Leaving before the first fix must not keep the location updates and the client running.
     */
    @Override
    protected void onDestroy() {
        if (apiClient != null) {
            try {
                // The client may not be connected yet, in which case this call can throw. The
                // catch lets disconnect still run.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            apiClient.disconnect();
        }
        super.onDestroy();
    }


}
