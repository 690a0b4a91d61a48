/*
 * Shows a map screen for booking a cab. It tracks the device's position and lets the user set a
 * pickup point by dragging the map or picking a place, plus an optional destination and a cab
 * type, then passes them to ConfirmActivity. A started and bound FetchLocationService sends local
 * "gotLocation" broadcasts. While connected, each broadcast reads Constants.currentLocation,
 * reverse-geocodes it into the origin button unless the user has moved the pickup, and calls
 * fetchMap. fetchMap posts the session token, user id, pickup and cab type through
 * NetworkCommunicator and redraws driver markers from the reply. Pickup, destination and their
 * flags are fields shared by UI callbacks and AsyncTask worker code; receivers follow
 * onResume/onPause and the service binding follows onStart/onStop.
 */
package com.alnorio.cabs9211.Views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnorio.cabs9211.DataBase.Database9211;
import com.alnorio.cabs9211.Location.FetchLocationService;
import com.alnorio.cabs9211.Location.HttpConnection;
import com.alnorio.cabs9211.Notification.RegistrationIntentService;
import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;
import com.alnorio.cabs9211.Utils.NavigationBar;
import com.alnorio.cabs9211.Utils.NetworkCommunicator;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three TouchableWrapper callbacks, which drive pickup changes and the taxi list
 * slide, and OnMapReadyCallback for the getMapAsync call in onCreate.
 */
public class BookingActivity extends FragmentActivity implements TouchableWrapper.UpdateMapAfterScroll, TouchableWrapper.UpdateMapAfterActionDown, TouchableWrapper.UpdateMapAfterActionUp, OnMapReadyCallback {

    /**
     * Null until onMapReady runs; moveCamera checks it directly, while the other map users check
     * mapReady.
     */
    public GoogleMap mMap;
    /**
     * True while mGotLocationBroadcastReceiver is registered; startLocation and stopLocation use
     * it so the receiver is registered at most once.
     */
    public boolean locationService = false;
    /**
     * tokenIdStr starts from preferences and is replaced by every parseable fetchMap reply; the
     * token and user id go into each fetchMap request.
     */
    String TAG = "BookingActivity",tokenIdStr, userIdStr, notificationToken;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Geocoder geocoder;
    /**
     * gotLocation becomes true on the first handled location broadcast and never goes back;
     * locationChanged is true while the pickup is a user choice (scroll or picker) rather than the
     * device fix; gotDestination is true once a destination name has been geocoded.
     */
    Boolean gotLocation = false, locationChanged = false, gotDestination = false;
    /**
     * changedLatLng is the user-chosen pickup, currentLocationLatLng the last device fix,
     * destinationLatLng the geocoded destination; locationChanged decides which of the first two
     * is the pickup in fetchMap and the booking click.
     */
    LatLng changedLatLng = null, destinationLatLng = null, currentLocationLatLng = null;
    FetchLocationService mBoundService;
    boolean mServiceBound = false;
    /**
     * True while taxiList is slid down out of view during a touch on the map.
     */
    Boolean layoutDown = false;
    /**
     * Sent to the server in fetchMap and to ConfirmActivity; switched between "kalipili" and
     * "coolcab" by the two image buttons.
     */
    String taxiType = "kalipili";
    /**
     * Records which picker was opened last, 0 until one is clicked; onActivityResult reads it to
     * route the chosen place.
     */
    int buttonType = 0;
    /**
     * Set only in onMapReady when a location permission is held; while false, scroll updates, the
     * centre button, clearMap and addMarkers do nothing.
     */
    boolean mapReady = false;
    Button bookingButton, fromLocationButtonBooking, destLocationButtonBooking;
    ImageButton mapCenterBooking,kalipiliButton,coolCabButton;
    LinearLayout taxiList;
    ImageView pickPin;
    CircularProgressBar circularProgressBar;
    Database9211 database9211;
    NavigationBar navigationBar;
    BroadcastReceiver mGotLocationBroadcastReceiver;
    LocationManager locationManager;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost, not on a normal unbind; onStop
            // clears the flag for that case.
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FetchLocationService.MyBinder myBinder = (FetchLocationService.MyBinder) service;
            // The binder exposes getService, giving a direct reference to the running service.
            mBoundService = myBinder.getService();
            mServiceBound = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        circularProgressBar = (CircularProgressBar) findViewById(R.id.smoothProgressCircleBooking);
        pickPin = (ImageView) findViewById(R.id.pickPinBooking);

        navigationBar = new NavigationBar();
        navigationBar.addNavigationBar(this);

        database9211 = new Database9211(BookingActivity.this);
        // App values here come from the private "Preferences" file; only the sent-token flag in
        // the registration receiver is read from the default preferences.
        sharedPreferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Empty strings when nothing is stored; they are still sent to the server as they are.
        tokenIdStr = sharedPreferences.getString("tokenIdStr", "");
        userIdStr = sharedPreferences.getString("userIdStr", "");

        bookingButton = (Button) findViewById(R.id.bookButton);
        mapCenterBooking = (ImageButton) findViewById(R.id.mapCenterBooking);
        fromLocationButtonBooking = (Button) findViewById(R.id.fromLocationButtonBooking);
        destLocationButtonBooking = (Button) findViewById(R.id.destLocationButtonBooking);
        kalipiliButton = (ImageButton) findViewById(R.id.imageButtonKaliPili);
        coolCabButton = (ImageButton) findViewById(R.id.imageButtonCoolCab);
        taxiList = (LinearLayout) findViewById(R.id.linearLayoutTaxiType);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bookingMap);
        // onMapReady runs later on the main thread; until then mMap is null and mapReady is false.
        mapFragment.getMapAsync(this);

        /************** Location Manager *******************/
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Only prompts; the screen keeps running if the user cancels.
        if (!isLocationEnabled()) {
            showAlert();
        }

        // Registered for local "gotLocation" broadcasts by startLocation. Apart from logging
        // "locationType", it ignores the intent's data and reads the shared
        // Constants.currentLocation.
        mGotLocationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without a connection the broadcast only raises the dialog, so gotLocation and
                // the stored fix stay unchanged.
                if (isNetworkAvailable()) {
                    String locationType = intent.getExtras().getString("locationType");
                    Log.e(TAG, "Got Location From :- " + locationType);
                    Log.e(TAG, "Location, latitude :- " + Constants.currentLocation.getLatitude() + ", longitude :-" + Constants.currentLocation.getLongitude());

                    LatLng bufferLatLng = new LatLng(Constants.currentLocation.getLatitude(), Constants.currentLocation.getLongitude());
                    // First fix: always geocode and centre. Later fixes update
                    // currentLocationLatLng but skip the address and camera while locationChanged
                    // is true, so a pickup set by the user is not overwritten by the device
                    // position.
                    if (currentLocationLatLng != null) {
                        if (bufferLatLng != currentLocationLatLng) {
                            currentLocationLatLng = bufferLatLng;
                            if (!locationChanged) {
                                fetchAddressFromLatLng(currentLocationLatLng, Constants.originButton);
                                moveCamera(currentLocationLatLng);
                            }
                        }
                    } else {
                        currentLocationLatLng = bufferLatLng;
                        fetchAddressFromLatLng(currentLocationLatLng, Constants.originButton);
                        moveCamera(currentLocationLatLng);
                    }
                    // Starts the notification registration service on the first handled fix; its
                    // completion arrives through mRegistrationBroadcastReceiver.
                    if (!gotLocation) {
                        Log.e("MapsActivity - ", " Sending Intent to GCM Registration ");
                            /* Start the GCM registration service */
                        Intent gcmIntent = new Intent(BookingActivity.this, RegistrationIntentService.class);
                        startService(gcmIntent);
                    }
                    gotLocation = true;
                    // Refreshes drivers on every fix, around whichever pickup locationChanged
                    // selects.
                    fetchMap();
                } else {
                    showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        };

        // Listens for local "registrationComplete"; the booking button is made visible only when
        // default preferences mark the token as sent, otherwise only a log line is written.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
                notificationToken = sharedPreferences.getString("notificationToken", "");
                if (sentToken) {
                    bookingButton.setVisibility(View.VISIBLE);
                    Log.e("BroadCastReceiver -- ", "Registration Sent");
                } else {
                    Log.e("BroadCastReceiver -- ", "Registration Error");
                }
            }
        };

        /************** Listeners ***************/
        bookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    try {
                        // Booking needs either a device fix or some origin text. If the selected
                        // pickup coordinates are still null, the NullPointerException is caught
                        // and shown as the same wait message; for example, picking an origin
                        // before any fix, with its name geocoding unfinished, leaves
                        // locationChanged false and currentLocationLatLng null.
                        if (gotLocation || !(fromLocationButtonBooking.getText().toString().equals(""))) {
                            Intent intent = new Intent(BookingActivity.this, ConfirmActivity.class);
                            // Three destination cases: coordinates plus text when geocoded,
                            // "false" when the text is empty, and text only when a name is shown
                            // but no coordinates are known. destinationAvailable travels as a
                            // string, not a boolean.
                            if (destinationLatLng != null) {
                                Log.e(TAG, "Enabling destinationMarker");
                                intent.putExtra("destinationAvailable", "true");
                                intent.putExtra("destinationLat", destinationLatLng.latitude);
                                intent.putExtra("destinationLong", destinationLatLng.longitude);
                                intent.putExtra("destinationAdd", destLocationButtonBooking.getText().toString());
                            } else if (destLocationButtonBooking.getText().toString().equals("")) {
                                intent.putExtra("destinationAvailable", "false");
                            } else {
                                Log.e(TAG, "Enabling destinationMarker");
                                intent.putExtra("destinationAvailable", "true");
                                intent.putExtra("destinationAdd", destLocationButtonBooking.getText().toString());
                            }
                            if (locationChanged) {
                                intent.putExtra("fromLatitude", changedLatLng.latitude);
                                intent.putExtra("fromLongitude", changedLatLng.longitude);
                                intent.putExtra("fromAdd", fromLocationButtonBooking.getText().toString());
                            } else {
                                intent.putExtra("fromLatitude", currentLocationLatLng.latitude);
                                intent.putExtra("fromLongitude", currentLocationLatLng.longitude);
                                intent.putExtra("fromAdd", fromLocationButtonBooking.getText().toString());
                            }
                            // The cab type last chosen with the image buttons, "kalipili" by
                            // default.
                            intent.putExtra("taxiType", taxiType);
                            startActivity(intent);
                        } else {
                            Toast.makeText(BookingActivity.this, "Please wait for Location.", Toast.LENGTH_LONG).show();
                        }
                    } catch (NullPointerException ne) {
                        Toast.makeText(BookingActivity.this, "Please wait for Location.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });

        mapCenterBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "Center Map Request.");
                if (isNetworkAvailable()) {
                    // Recentring needs both a fix and a ready map; otherwise the click is silently
                    // ignored.
                    if (gotLocation && mapReady) {
                        Log.e(TAG, "Map Ready and GotLocation");
                        currentLocationLatLng = new LatLng(Constants.currentLocation.getLatitude(), Constants.currentLocation.getLongitude());
                        moveCamera(currentLocationLatLng);
                        fetchAddressFromLatLng(currentLocationLatLng, Constants.originButton);
                        // Clearing locationChanged makes the pickup follow the device again and
                        // lets later broadcasts move the camera; startLocation re-registers the
                        // receiver if it was dropped.
                        locationChanged = false;
                        startLocation();
                        fetchMap();
                    }
                } else {
                    showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });
        kalipiliButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the highlight and taxiType change; driver markers keep the old type until
                // the next fetchMap.
                taxiType = "kalipili";
                kalipiliButton.setBackgroundResource(R.drawable.kalipili);
                coolCabButton.setBackgroundResource(R.drawable.coolcab_normal);
            }
        });

        coolCabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taxiType = "coolcab";
                coolCabButton.setBackgroundResource(R.drawable.coolcab);
                kalipiliButton.setBackgroundResource(R.drawable.kalipili_normal);
            }
        });

        destLocationButtonBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pickers share one request code, and onActivityResult routes the result by
                // buttonType alone.
                buttonType = Constants.destinationButton;
                if (isNetworkAvailable()) {
                    try {
                        // A fixed rectangle passed as a bounds bias, so the picker prefers places
                        // inside it without excluding others.
                        LatLng northEast = new LatLng(19.329279, 73.164047);
                        LatLng southWest = new LatLng(18.892637, 72.797378);
                        LatLngBounds bounds = new LatLngBounds(southWest, northEast);

                        Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).setBoundsBias(bounds).build(BookingActivity.this);
                        startActivityForResult(intent, Constants.PLACE_AUTOCOMPLETE_REQUEST_CODE);
                    } catch (GooglePlayServicesRepairableException e) {
                        // TODO: Handle the error.
                    } catch (GooglePlayServicesNotAvailableException e) {
                        // TODO: Handle the error.
                    }
                } else {
                    showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });

        fromLocationButtonBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker setup as the destination button; only buttonType differs.
                buttonType = Constants.originButton;
                if (isNetworkAvailable()) {
                    try {
                        LatLng northEast = new LatLng(19.329279, 73.164047);
                        LatLng southWest = new LatLng(18.892637, 72.797378);
                        LatLngBounds bounds = new LatLngBounds(southWest, northEast);
                        Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).setBoundsBias(bounds).build(BookingActivity.this);
                        startActivityForResult(intent, Constants.PLACE_AUTOCOMPLETE_REQUEST_CODE);
                    } catch (GooglePlayServicesRepairableException e) {
                        // TODO: Handle the error.
                    } catch (GooglePlayServicesNotAvailableException e) {
                        // TODO: Handle the error.
                    }
                } else {
                    showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setTrafficEnabled(true);

        // Either fine or coarse permission enables the my-location dot; the map's own my-location
        // button is hidden because mapCenterBooking recentres instead. Without either permission
        // mapReady stays false and no markers are drawn.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            geocoder = new Geocoder(this, Locale.ENGLISH);
            mapReady = true;
        }
    }

    // Get Address From LATLNG
    private void fetchAddressFromLatLng(LatLng latLng, final int button) {

        // Runs the lookup off the main thread: the platform Geocoder first, then the web geocoding
        // JSON endpoint when it returns nothing or throws. The resulting Address, or null, goes to
        // onPostExecute, which writes text into the button chosen by button.
        AsyncTask<Void, Void, Address> fetchAddressFromLatLngAsync = new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... voids) {

                // Dialog and progress calls from this worker thread go through runOnUiThread in
                // their helpers.
                if (isNetworkAvailable()) {
                    Geocoder geocoder = new Geocoder(BookingActivity.this, Locale.getDefault());
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    } catch (IOException ioException) {
                        String errorMessage = "GeoCode Service Not Available";
                        Log.e(TAG, errorMessage, ioException);
                    } catch (IllegalArgumentException illegalArgumentException) {
                        String errorMessage = "Invalid Latitude or Longitude Used";
                        Log.e(TAG, errorMessage + ". Latitude = " + latLng.latitude + ", Longitude = " + latLng.longitude, illegalArgumentException);
                    }
                    // Only the first result is used; the platform call asks for at most one.
                    if (addresses != null && addresses.size() > 0) {
                        return addresses.get(0);
                    } else {
                        // Fall back to the web geocoding service
                        if (addresses == null) {
                            addresses = new ArrayList<>();
                        }
                        try {
                            String addressStr = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latLng.latitude + "," + latLng.longitude + "&sensor=true";
                            HttpConnection httpConnection = new HttpConnection();
                            String strBuffer = httpConnection.readUrl(addressStr);
                            JSONObject jsonObject = new JSONObject(strBuffer);
                            // Each formatted_address becomes a one-line Address with no locality.
                            // When status is not "OK" the list stays empty and get(0) throws
                            // IndexOutOfBoundsException, caught below, so the task ends with null.
                            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                                JSONArray results = jsonObject.getJSONArray("results");
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject result = results.getJSONObject(i);
                                    String formattedAddress = result.getString("formatted_address");
                                    Address addr = new Address(Locale.getDefault());
                                    addr.setAddressLine(0, formattedAddress);
                                    addresses.add(addr);
                                }
                            }
                            return addresses.get(0);
                        } catch (JSONException e) {
                            String errorMessage = "Unable to fetch from Google Server";
                            Log.e(TAG, errorMessage, e);
                        } catch (IOException e) {
                            String errorMessage = "Unable to fetch from Google Server";
                            showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                            Log.e(TAG, errorMessage, e);
                        } catch (IndexOutOfBoundsException e) {
                            String errorMessage = "Unable to fetch from Google Server";
                            Log.e(TAG, errorMessage, e);
                        } catch (Exception e) {
                            String errorMessage = "Unable to fetch from Google Server";
                            Log.e(TAG, errorMessage, e);
                        }
                    }
                    // Reached only when both lookups failed; the success paths return earlier and
                    // leave the progress state unchanged.
                    progressStop();
                } else {
                    showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Address address) {
                try {
                    if (address != null) {
                        if (button == Constants.originButton) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                // Origin text joins every line from 0 to getMaxAddressLineIndex(),
                                // skipping lines that read "null", then appends the locality where
                                // there is one (the web fallback's addresses have none).
                                if (!address.getAddressLine(i).equalsIgnoreCase("null")) {
                                    sb.append(address.getAddressLine(i)).append(", ");
                                }
                            }
                            if (address.getLocality() != null) {
                                sb.append(address.getLocality());
                            } else if (sb.length() > 0) {
                                // Drops the trailing ", " when no locality follows, e.g. "12 Main
                                // Rd, " becomes "12 Main Rd"; the length check keeps an address
                                // with no usable lines from going negative.
                                sb.setLength(sb.length() - 2);
                            }
                            fromLocationButtonBooking.setText(sb.toString());
                        } else if (button == Constants.destinationButton) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                                sb.append(address.getAddressLine(i)).append(", ");
                            }
                            sb.append(address.getLocality());
                            destLocationButtonBooking.setText(sb.toString());
                        }
                    } else {
                        // On failure only the hint changes; any text already in the button stays.
                        if (button == Constants.originButton) {
                            fromLocationButtonBooking.setHint("Couldn't fetch name!");
                        } else if (button == Constants.destinationButton) {
                            destLocationButtonBooking.setHint("Couldn't fetch name!");
                        }
                    }
                } catch (Exception e) {
                    showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                    Log.e(TAG, "Got Exception - onPostExecute - fetchAddressFromLatLng");
                }
            }
        };
        fetchAddressFromLatLngAsync.execute();
    }

    // Get LatLng From Address
    private void fetchLocationFromAddress(final String strAddress, final int button) {

        // Looks up coordinates for a place name: the platform Geocoder first, else the first
        // result geometry from the web geocoding endpoint. Results are written straight into the
        // shared pickup or destination fields from the worker thread.
        AsyncTask<Void, Void, LatLng> fetchLocationFromAddressAsync = new AsyncTask<Void, Void, LatLng>() {
            @Override
            protected LatLng doInBackground(Void... voids) {
                if (isNetworkAvailable()) {
                    // Shows the spinner in place of the pick pin until progressStop.
                    progressStart();
                    Geocoder geocoder = new Geocoder(BookingActivity.this, Locale.getDefault());
                    try {
                        List<Address> addresses = geocoder.getFromLocationName(strAddress, 1);
                        if (addresses != null && addresses.size() > 0) {
                            // A pickup returns its coordinates so onPostExecute recentres the map;
                            // a destination only sets the fields and falls through to return null,
                            // so the camera stays put.
                            if (button == Constants.originButton) {
                                changedLatLng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                                locationChanged = true;
                                return changedLatLng;
                            } else if (button == Constants.destinationButton) {
                                destinationLatLng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                                gotDestination = true;
                            }
                        } else {
                            HttpConnection httpConnection = new HttpConnection();
                            // The name is URL-encoded as UTF-8; an empty results array makes
                            // getJSONObject(0) throw JSONException, caught below.
                            String strBuffer = httpConnection.readUrl("http://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(strAddress, "UTF-8") + "&ka" + "&sensor=false");
                            JSONObject jsonObject = new JSONObject(strBuffer);
                            double lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                            double lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                            if (button == Constants.originButton) {
                                changedLatLng = new LatLng(lat, lng);
                                locationChanged = true;
                                return changedLatLng;
                            } else if (button == Constants.destinationButton) {
                                destinationLatLng = new LatLng(lat, lng);
                                gotDestination = true;
                            }
                        }
                    } catch (IOException e) {
                        showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                        String errorMessage = "GeoCoder Service not available";
                        Log.e(TAG, errorMessage, e);
                    } catch (IndexOutOfBoundsException e) {
                        String errorMessage = "GeoCoder Service not available";
                        Log.e(TAG, errorMessage, e);
                    } catch (JSONException e) {
                        String errorMessage = "Unable to fetch from Google Server";
                        Log.e(TAG, errorMessage, e);
                    } catch (Exception e) {
                        String errorMessage = "Unable to fetch from Google Server";
                        Log.e(TAG, errorMessage, e);
                    }
                    // The pickup path returns before this line, so its spinner is stopped by
                    // onPostExecute instead.
                    progressStop();
                } else {
                    showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
                return null;
            }

            @Override
            protected void onPostExecute(LatLng latLng) {
                progressStop();
                if (latLng != null) {
                    moveCamera(latLng);
                }
            }
        };
        fetchLocationFromAddressAsync.execute();
    }


    /**
     * Requests nearby drivers for the current pickup. Every shown caller sets the chosen pickup
     * (changedLatLng when locationChanged, else currentLocationLatLng) before calling.
     */
    private void fetchMap() {
        if (isNetworkAvailable()) {
            LatLng locationToSend;
            if (locationChanged) {
                locationToSend = changedLatLng;
            } else {
                locationToSend = currentLocationLatLng;
            }
            // Request fields in order: token, the action name "fetchMap", user id, pickup
            // latitude, pickup longitude, taxi type, then two empty strings.
            String[] submit = {tokenIdStr, "fetchMap", userIdStr, "" + locationToSend.latitude, "" + locationToSend.longitude, taxiType, "", ""};

            NetworkCommunicator asyncTask = new NetworkCommunicator(new NetworkCommunicator.AsyncResponse() {

                @Override
                public void processFinish(String output) {
                    Log.d("Response :", " ----- " + output);
                    // An empty reply is treated as a connection failure.
                    if (!output.equals("")) {

                        try {
                            JSONObject jsonObj = new JSONObject(output);
                            String errorStr = jsonObj.getString("error");
                            String sessionIdStr = jsonObj.getString("sessionId");
                            tokenIdStr = jsonObj.getString("tokenId");
                            // The token from every parseable response is kept and stored before the
                            // error flag is checked, so error replies also replace the saved token.
                            editor.putString("tokenIdStr", tokenIdStr);
                            editor.apply();

                            // error is compared as the string "false". On success the map is
                            // cleared and markers are built from keys driverLat0/driverLong0 up to
                            // index count-1; e.g. driverCount 2 reads indices 0 and 1. Coordinates
                            // arrive as strings and are parsed as doubles; a missing key throws
                            // after the map is already cleared, leaving it without markers.
                            if (errorStr.equals("false")) {
                                int count = jsonObj.getInt("driverCount");
                                clearMap();
                                LatLng[] driverLatLng = new LatLng[count];
                                for (int i = 0; i <= count - 1; i++) {
                                    double driverLat = Double.parseDouble(jsonObj.getString("driverLat" + i));
                                    double driverLong = Double.parseDouble(jsonObj.getString("driverLong" + i));
                                    driverLatLng[i] = new LatLng(driverLat, driverLong);
                                }
                                addMarkers(driverLatLng, count);
                            } else if (sessionIdStr.equals("false")) {
                                Intent intent = new Intent(BookingActivity.this, BookingActivity.class);
                                startActivity(intent);
                                Toast.makeText(BookingActivity.this, "Session Failed", Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(BookingActivity.this, BookingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                Toast.makeText(BookingActivity.this, "Error", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                    }
                }
            });
            asyncTask.execute(submit);

        } else {
            showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
        }
    }

    @Override
    public void onUpdateMapAfterScroll() {
        Log.e(TAG, "Values :- mapReady :- " + mapReady + ", changedLatLng :- " + changedLatLng + ", gotLocation :- " + gotLocation);
        if (mapReady) {
            // After each scroll the pickup becomes the camera target at the map centre.
            changedLatLng = mMap.getCameraPosition().target;
        }
        if (isNetworkAvailable()) {
            // Scroll changes are ignored until the first fix; after one, the pickup is geocoded
            // into the origin button and drivers are refetched around it.
            if (changedLatLng != null && gotLocation && mapReady) {
                fetchAddressFromLatLng(changedLatLng, Constants.originButton);
                locationChanged = true;
                fetchMap();
            }
        } else {
            showAlertDialogBox(BookingActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
        }
    }

    @Override
    public void onUpdateMapAfterActionDown() {
        // Slides the taxi list down by its own height while a finger is on the map; the flag keeps
        // repeated down events from restarting the animation.
        if (!layoutDown) {
            taxiList.animate().translationY(taxiList.getHeight());
            layoutDown = true;
        }
    }

    @Override
    public void onUpdateMapAfterActionUp() {
        // Brings the list back when the finger lifts.
        if (layoutDown) {
            taxiList.animate().translationY(0);
            layoutDown = false;
        }
    }

    /**
     * Removes every marker, the destination one included, so addMarkers redraws the destination on
     * each refresh.
     */
    private void clearMap() {
        if (mapReady) {
            mMap.clear();
        }
    }

    private void moveCamera(LatLng latLng) {
        // Fixed framing: zoom 17, tilt 25, north up. Until onMapReady sets mMap there is no camera
        // to move, and the next fix moves it.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).bearing(0).tilt(25).build();
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Draws the destination pin when a destination name is shown and geocoded, then one taxi
     * marker for each non-null entry of driverLatLng below count.
     */
    private void addMarkers(LatLng[] driverLatLng, int count) {
        Log.e(TAG, "Adding Markers :- " + count + " Location Changed :- " + locationChanged);
        if (mapReady) {
            try {

                if (mMap != null && !destLocationButtonBooking.getText().toString().equals("") && gotDestination) {
                    Log.e(TAG, "Enabling Destination Marker.");
                    MarkerOptions destinationMarker = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.droppin));
                    destinationMarker.position(destinationLatLng);
                    destinationMarker.title("Destination");
                    mMap.addMarker(destinationMarker);
                }
                // Adding Driver Marker
                for (int i = 0; i < count; i++) {
                    if (mMap != null && driverLatLng[i] != null) {
                        MarkerOptions driverMarker = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                        driverMarker.position(driverLatLng[i]);
                        driverMarker.title("Taxi");
                        mMap.addMarker(driverMarker);
                    }
                }
            } catch (NullPointerException e1) {
                Log.e("GoOnline", "Got NullPointer Exception - updateUI " + e1);
            }
        }
    }

    /**
     * Paired with stopGCM in onPause and onDestroy; unlike startLocation there is no flag, so each
     * onResume registers and each onPause unregisters.
     */
    public void startGCM() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
    }

    public void stopGCM() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    public void stopLocation() {
        if (locationService) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGotLocationBroadcastReceiver);
        }
        locationService = false;
    }

    /**
     * Guarded by locationService, so calling it from the centre button while already registered
     * adds no second registration.
     */
    public void startLocation() {
        if (!locationService) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mGotLocationBroadcastReceiver, new IntentFilter("gotLocation"));
        }
        locationService = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        startGCM();
        startLocation();
        // Removing before adding rebuilds the navigation bar each time the screen returns.
        navigationBar.removeNavigationBar();
        navigationBar.addNavigationBar(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopGCM();
        stopLocation();
    }

    /**
     * onPause has already unregistered both receivers; the second stopLocation does nothing
     * because of its flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopGCM();
        stopLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting as well as binding keeps the service running after onStop unbinds; the binding
        // supplies mBoundService.
        Intent intent = new Intent(BookingActivity.this, FetchLocationService.class);
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The binding made in onStart is released whether or not the service has connected yet.
        unbindService(mServiceConnection);
        mServiceBound = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An empty place name clears the matching flag instead of updating text; a non-empty name
        // is written to the button and then geocoded by name, not from the place's own
        // coordinates.
        if (requestCode == Constants.PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                Log.e(TAG, "Place: " + place.getName());
                try {
                    if (buttonType == Constants.destinationButton) {
                        if (place.getName().equals("")) {
                            gotDestination = false;
                        } else {
                            destLocationButtonBooking.setText(place.getName());
                            fetchLocationFromAddress(destLocationButtonBooking.getText().toString(), Constants.destinationButton);
                        }
                    } else if (buttonType == Constants.originButton) {
                        if (place.getName().equals("")) {
                            locationChanged = false;
                        } else {
                            fromLocationButtonBooking.setText(place.getName());
                            fetchLocationFromAddress(fromLocationButtonBooking.getText().toString(), Constants.originButton);
                        }
                    }
                }
                catch (Exception e1){
                    Log.e(TAG,"Exception :- "+e1);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.i(TAG, status.getStatusMessage());
            }
        }
    }
    /**
     * True when either the GPS or the network location provider is enabled.
     */
    public boolean isLocationEnabled() {
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) || (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Called from worker threads, so view changes are posted to the main thread; the spinner
     * replaces the pick pin.
     */
    public void progressStart() {
        Log.e(TAG, "Starting ProgressBar");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                circularProgressBar.setVisibility(View.VISIBLE);
                pickPin.setVisibility(View.GONE);
            }
        });
    }

    public void progressStop() {
        Log.e(TAG, "Stopping ProgressBar");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                circularProgressBar.setVisibility(View.GONE);
                pickPin.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posts to the main thread so background tasks can call it, and shows nothing while the
     * activity is finishing; OK only dismisses.
     */
    public void showAlertDialogBox( final Context context, final String messageStr, final String titleStr){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    builder.setMessage(messageStr);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(titleStr);
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * The positive button opens the system location settings; cancel leaves the screen running
     * without a provider.
     */
    private void showAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enable Location")
                .setMessage("Your Locations Settings is set to 'Off'.\nPlease Enable Location to use this app")
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    }
                });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation and finishes only on OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setMessage("Are you sure you want to quit?");
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle("Exit");
        alertDialog.show();
    }

    /**
     * True only when an active network reports isConnected; the server itself is not contacted.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

}
