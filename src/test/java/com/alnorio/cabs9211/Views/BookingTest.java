/*
 * Tests BookingActivity under Robolectric with a simulated GPS provider, a bound location service
 * and the base class's stubbed endpoints. Each test starts signed in, with a canned geocode reply
 * and a fetchMap reply that places two drivers. Most tests send a location fix first, since the
 * first fetchMap and the origin text follow it. The asserts read the origin button text, the
 * camera target, the fields posted to fetchMap, the marker views on the map and the intents
 * started for place picking and for confirmation.
 */
package com.alnorio.cabs9211.Views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alnorio.cabs9211.AppTest;
import com.alnorio.cabs9211.Location.FetchLocationService;
import com.alnorio.cabs9211.Notification.RegistrationIntentService;
import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = BookingTest.NoResultGeocoder.class)
public class BookingTest extends AppTest {

    /**
     * Robolectric's host has no geocoding service, and its Geocoder waits for one by name. Here the
     * platform geocoder finds nothing, so BookingActivity falls back to the web geocoder.
     */
    @Implements(Geocoder.class)
    public static class NoResultGeocoder {
        /**
         * Both lookups return a fresh empty list, so reverse and forward lookups alike are
         * answered by the GEOCODE reply.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<>();
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return new ArrayList<>();
        }
    }

    /**
     * A single result at 18.92, 72.83. A picked place carries only a name, so any picked origin or
     * destination geocodes to 18.92.
     */
    private static final String GEOCODE = "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Gateway of India\","
            + "\"geometry\":{\"location\":{\"lat\":18.92,\"lng\":72.83}}}]}";

    private ShadowLocationManager locationManager;
    private BookingActivity booking;

    @Before
    public void openBooking() {
        signedIn();
        answers.put("geocode", GEOCODE);
        // The token tok2 is stored as tokenIdStr and sent on the next fetchMap. The two
        // driverLat/driverLong pairs become two Taxi markers.
        answers.put("fetchMap", "{\"error\":\"false\",\"sessionId\":\"s1\",\"tokenId\":\"tok2\",\"driverCount\":\"2\","
                + "\"driverLat0\":\"19.071\",\"driverLong0\":\"72.871\",\"driverLat1\":\"19.069\",\"driverLong1\":\"72.869\"}");
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled before the activity starts; with every provider off, the activity opens
        // the Enable Location dialog instead, as the last test shows.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FetchLocationService service = Robolectric.buildService(FetchLocationService.class).create().get();
        // The service is created here and its binder is registered for that component, so the
        // activity's bindService connects to a real FetchLocationService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FetchLocationService.class), service.onBind(null));
        booking = Robolectric.setupActivity(BookingActivity.class);
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The looper runs 200 ms of pending work first, and the fix is then stamped with the
        // current wall and elapsed times, so each simulated fix is newer than the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        idle();
    }

    /**
     * Counts markers by content description among the children of the map view's first child. The
     * titles checked are Taxi and Destination.
     */
    private int markers(String title) {
        ViewGroup surface = (ViewGroup) ((ViewGroup) mapView()).getChildAt(0);
        int count = 0;
        for (int i = 0; i < surface.getChildCount(); i++) {
            if (title.equals(surface.getChildAt(i).getContentDescription())) {
                count++;
            }
        }
        return count;
    }

    private View mapView() {
        return booking.getSupportFragmentManager().findFragmentById(R.id.bookingMap).getView();
    }

    private LatLng camera() {
        return booking.mMap.getCameraPosition().target;
    }

    private String text(int id) {
        return ((Button) booking.findViewById(id)).getText().toString();
    }

    /**
     * Drains every started-service intent recorded so far, so a later call counts only the starts
     * made after this one.
     */
    private int registrationStarts() {
        int count = 0;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clicks a location button, checks that it opened the place picker for a result, and replies
     * RESULT_OK with only a place name, which the activity then geocodes.
     */
    private void pickPlace(int button, String name) {
        booking.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(booking).getNextStartedActivityForResult();
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, picker.intent.getAction());
        shadowOf(booking).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME, name));
        idle();
    }

    @Test
    public void firstFixFillsOriginMovesCameraRegistersOnceAndDrawsDrivers() {
        fix(19.07, 72.87);

        assertEquals("Gateway of India", text(R.id.fromLocationButtonBooking));
        // The first fix centres the camera on the device at 19.07, not on the geocoded 18.92.
        assertEquals(19.07, camera().latitude, 1e-9);
        // userId 42 comes from signedIn, and kalipili is the cab type sent when no type has been
        // clicked.
        assertEquals("42", sent.get("fetchMap").get("userId"));
        assertEquals("19.07", sent.get("fetchMap").get("userLat"));
        assertEquals("72.87", sent.get("fetchMap").get("userLong"));
        assertEquals("kalipili", sent.get("fetchMap").get("taxiType"));
        assertEquals("tok2", preferences().getString("tokenIdStr", ""));
        assertEquals(2, markers("Taxi"));

        fix(19.08, 72.88);
        assertEquals(19.08, camera().latitude, 1e-9);
        // The second fetchMap sends back tok2 from the first reply. The Taxi count stays at 2
        // rather than 4, so the old markers are replaced.
        assertEquals("tok2", sent.get("fetchMap").get("tokenId"));
        assertEquals(2, markers("Taxi"));
        assertEquals(1, registrationStarts());
    }

    @Test
    public void aFixBeforeTheMapIsReadyStillFillsTheOrigin() {
        // The controller is built by hand and the receiver is called directly, to cover a fix that
        // arrives before the map is ready.
        ActivityController<BookingActivity> early = Robolectric.buildActivity(BookingActivity.class).create().start().resume();
        booking = early.get();
        // The receiver reads the fix from the static Constants.currentLocation, so that value is
        // set first. Its 0, 0 point does not matter, because the geocoder stub answers the same
        // way for any point.
        Constants.currentLocation = new Location(LocationManager.GPS_PROVIDER);
        booking.mGotLocationBroadcastReceiver.onReceive(booking, new Intent().putExtra("locationType", "gps"));
        idle();
        assertEquals("Gateway of India", text(R.id.fromLocationButtonBooking));
        early.pause();
    }

    @Test
    public void chosenCabTypeIsShownAndReachesFetchMap() {
        booking.findViewById(R.id.imageButtonCoolCab).performClick();
        // The chosen type shows its plain drawable and the other type shows its _normal drawable.
        assertEquals(R.drawable.coolcab, shadowOf(booking.findViewById(R.id.imageButtonCoolCab).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.kalipili_normal, shadowOf(booking.findViewById(R.id.imageButtonKaliPili).getBackground()).getCreatedFromResId());
        fix(19.07, 72.87);
        // The choice is sent on the next fetchMap; clicking KaliPili switches both the images and
        // the value sent.
        assertEquals("coolcab", sent.get("fetchMap").get("taxiType"));

        booking.findViewById(R.id.imageButtonKaliPili).performClick();
        assertEquals(R.drawable.kalipili, shadowOf(booking.findViewById(R.id.imageButtonKaliPili).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.coolcab_normal, shadowOf(booking.findViewById(R.id.imageButtonCoolCab).getBackground()).getCreatedFromResId());
        fix(19.08, 72.88);
        assertEquals("kalipili", sent.get("fetchMap").get("taxiType"));
    }

    @Test
    public void pickedOriginMovesTheCameraAndPickedDestinationGetsADropMarker() {
        fix(19.07, 72.87);
        pickPlace(R.id.fromLocationButtonBooking, "Bandra");
        assertEquals("Bandra", text(R.id.fromLocationButtonBooking));
        // A picked origin moves the camera to the geocoded 18.92, and it remains the pickup when
        // later fixes arrive.
        assertEquals(18.92, camera().latitude, 1e-9);

        pickPlace(R.id.destLocationButtonBooking, "Colaba");
        assertEquals("Colaba", text(R.id.destLocationButtonBooking));
        // The Destination marker is drawn on the next fix, not when the destination is picked.
        assertEquals(0, markers("Destination"));
        fix(19.08, 72.88);
        assertEquals("the picked origin stays the pickup", "18.92", sent.get("fetchMap").get("userLat"));
        assertEquals(1, markers("Destination"));
        assertEquals(2, markers("Taxi"));
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (10, 10), sent to the map fragment's view.
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void heldTouchSetsTheOriginFromTheCameraAndATapDoesNot() {
        fix(19.07, 72.87);
        View taxiList = booking.findViewById(R.id.linearLayoutTaxiType);
        // The camera is moved to 19.1, 72.9, so a held touch has a target that differs from the
        // fix.
        booking.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(19.1, 72.9), 17, 0, 0)));

        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // Down followed at once by up counts as a tap, so the last fetchMap still shows the fix's
        // 19.07.
        assertEquals("a tap fetches nothing", "19.07", sent.get("fetchMap").get("userLat"));

        touch(MotionEvent.ACTION_DOWN);
        // After 150 ms the touch counts as held and the taxi type row slides down by its own
        // height. Lifting the touch slides it back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(taxiList.getHeight(), taxiList.getTranslationY(), 0.1);
        assertTrue(taxiList.getHeight() > 0);
        touch(MotionEvent.ACTION_UP);
        idle();
        // Releasing a held touch makes the camera target the origin and fetches with 19.1, 72.9.
        assertEquals("19.1", sent.get("fetchMap").get("userLat"));
        assertEquals("72.9", sent.get("fetchMap").get("userLong"));
        assertEquals(0, taxiList.getTranslationY(), 0.1);

        fix(19.08, 72.88);
        assertEquals("later fixes leave the dragged origin", "19.1", sent.get("fetchMap").get("userLat"));
    }

    @Test
    public void centreButtonHandsTheOriginBackToTheFix() {
        fix(19.07, 72.87);
        pickPlace(R.id.fromLocationButtonBooking, "Bandra");

        // The centre button undoes a picked origin: the camera and fetchMap return to the fix, and
        // the origin text is the reverse-geocoded address again.
        booking.findViewById(R.id.mapCenterBooking).performClick();
        idle();
        assertEquals(19.07, camera().latitude, 1e-9);
        assertEquals("19.07", sent.get("fetchMap").get("userLat"));
        assertTrue(text(R.id.fromLocationButtonBooking).startsWith("Gateway of India"));

        fix(19.08, 72.88);
        assertEquals(19.08, camera().latitude, 1e-9);
        assertEquals("19.08", sent.get("fetchMap").get("userLat"));
    }

    @Test
    public void bookShowsAfterRegistrationAndOpensConfirmWithTheTrip() {
        booking.findViewById(R.id.bookButton).performClick();
        // Before any fix, pressing book only shows this toast.
        assertEquals("Please wait for Location.", latestToast());

        fix(19.07, 72.87);
        // After a fix, the book button stays hidden until registration runs, which the test
        // triggers directly.
        assertEquals(View.GONE, booking.findViewById(R.id.bookButton).getVisibility());
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).handleIntent();
        idle();
        assertEquals(View.VISIBLE, booking.findViewById(R.id.bookButton).getVisibility());

        booking.findViewById(R.id.imageButtonCoolCab).performClick();
        booking.findViewById(R.id.bookButton).performClick();
        // Without a destination, destinationAvailable is the string false.
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(19.07, confirm.getDoubleExtra("fromLatitude", 0), 1e-9);
        assertEquals(72.87, confirm.getDoubleExtra("fromLongitude", 0), 1e-9);
        assertTrue(confirm.getStringExtra("fromAdd").startsWith("Gateway of India"));
        assertEquals("false", confirm.getStringExtra("destinationAvailable"));
        assertEquals("coolcab", confirm.getStringExtra("taxiType"));

        pickPlace(R.id.destLocationButtonBooking, "Colaba");
        booking.findViewById(R.id.bookButton).performClick();
        confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("true", confirm.getStringExtra("destinationAvailable"));
        assertEquals("Colaba", confirm.getStringExtra("destinationAdd"));
        assertEquals(18.92, confirm.getDoubleExtra("destinationLat", 0), 1e-9);
    }

    @Test
    public void backAsksBeforeQuittingAndLocationOffAsksToEnableIt() {
        booking.onBackPressed();
        assertEquals("Are you sure you want to quit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Both providers are turned off, so a new activity has no location source and asks the
        // user to enable one.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.setupActivity(BookingActivity.class);
        assertEquals("Enable Location", latestDialogTitle());
    }
}
