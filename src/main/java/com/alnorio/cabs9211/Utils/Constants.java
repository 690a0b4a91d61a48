/*
 * Holds app-wide settings: the server endpoint and push sender id, the local broadcast action
 * names, UI and location tuning numbers, the trip status codes and the user-facing status and
 * error messages. URL and GCMNotificationSenderID are instance fields, so readers create an
 * instance (NetworkCommunicator does new Constants()), while everything else is static.
 * currentLocation is the only field holding runtime state, shared through the class rather than an
 * instance.
 */
package com.alnorio.cabs9211.Utils;

import android.graphics.Color;
import android.location.Location;

public class Constants {
    // server URL configuration
     public String URL = "https://www.taxi-booking.example/app_function/user_app.php";
     public String GCMNotificationSenderID = "";

    // Current location and broadcast action names
    public static Location currentLocation=null;
    /**
     * Action strings for Intents; BOOKING_CONFIRMED is the action of every trip update broadcast
     * by MyGcmListenerService.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String BOOKING_CONFIRMED = "bookingConfirmed";
    public static final String GOT_LOCATION = "gotLocation";

    // Number of rides to display
    public static final int DISPLAY_RIDES_LIMIT = 5;

    // Google Places
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;

    // Constants  related to locations
    public static final long SCROLL_TIME = 100;
    /**
     * Color.BLUE is an ARGB int, used as-is for the route line colour.
     */
    public static final int routeLineColor = Color.BLUE;
    public static final int routeLineWidth = 7;
    public static final int SUBSCRIBER_HISTORY_LIMIT = 5;
    public static final int LOCATION_INTERVAL = 100;
    public static final float LOCATION_DISTANCE = 5;

    // Status - 1- Accept, 2- Start , 3 - End , 4 - Reject, 5 - Cancel , 6 - Unavailable
    public static String rideAccept = "1";
    /**
     * Status codes are strings because MyGcmListenerService compares them case-insensitively with
     * the tripStatus text in the push JSON; there only codes 1 to 4 get their own branch.
     */
    public static String rideStart = "2";
    public static String rideEnd = "3";
    public static String rideReject = "4";
    public static String rideCancelled = "5";
    public static String rideUnavailable = "6";

    /**
     * User-facing texts that pair with the status codes above, one message per code.
     */
    public static String rideAcceptMessage = "Booking Confirmed !" ;
    public static String rideRejectMessage = "Sorry, trip was rejected By Driver, Please book again.";
    public static String rideStartMessage = "Your trip has started";
    public static String rideEndMessage = "Your trip has ended";
    public static String rideCancelledMessage = "Trip is successfully cancelled.";
    public static String rideUnavailableMessage = "No Cabs Available";

    public static String rideUnavailableMessageKalipili = "All the Kali Pili are serving other Passengers, please try Cool Cab for your trip";
    public static String rideUnavailableMessageCoolcab = "All the CoolCab are serving other Passengers, please try kali pili for your trip";
    /**
     * Integer tags for the destination (2) and origin (1) buttons; the two values must stay
     * distinct to be told apart.
     */
    public static int destinationButton = 2;
    public static int originButton = 1;

    public static String connectionErrorMsg = "Unable to connect with the server.Check your internet connection and try again.";
    public static String connectionErrorTitle = "Connection Error";
}
