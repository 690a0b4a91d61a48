/*
 * Follows a booking from ConfirmActivity, through the driver's status pushes, to feedback and the
 * trip history. confirmed() queues replies for both requests the confirm button sends,
 * bookingConfirm and then sendMsgToDriver. push() replays a trip-status message as a start of
 * MyGcmListenerService, which is how status changes reach the confirm screen while it stays open.
 * Each reply and each push carries a new tokenId, and the tests check that the latest one is
 * stored in preferences and sent with the next request. Trip rows are read back through
 * Database9211.selectLast to check the status each event stores.
 */
package com.alnorio.cabs9211.Views;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alnorio.cabs9211.AppTest;
import com.alnorio.cabs9211.DataBase.Database9211;
import com.alnorio.cabs9211.Notification.MyGcmListenerService;
import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TripTest extends AppTest {

    /**
     * Status 1 push (accept). It carries the driver and taxi details that later appear in the
     * stored trip, and the token tok3 that SOS then sends.
     */
    private static final String ACCEPT = "{\"tokenId\":\"tok3\",\"tripStatus\":\"1\",\"tripId\":\"7\",\"driverName\":\"Ravi\","
            + "\"taxiType\":\"kalipili\",\"taxiNumber\":\"MH01AB1234\",\"driverMobile\":\"9821111111\"}";

    /**
     * The trip store is opened directly so the tests can check what the screens write to it.
     */
    private Database9211 trips;

    @Before
    public void setUp() {
        signedIn();
        // This token is expected to be sent as notificationToken in the bookingConfirm request.
        preferences().edit().putString("notificationToken", "gcm1").commit();
        trips = new Database9211(app);
    }

    private ConfirmActivity confirm(String taxiType) {
        // Coordinates go in as doubles but are expected as text in the request: for example, 19.07
        // is sent as "19.07". destinationAvailable is the string "true".
        Intent intent = new Intent(app, ConfirmActivity.class).putExtra("fromLatitude", 19.07).putExtra("fromLongitude", 72.87)
                .putExtra("fromAdd", "Gateway of India").putExtra("destinationAvailable", "true")
                .putExtra("destinationLat", 18.9).putExtra("destinationLong", 72.8).putExtra("destinationAdd", "Colaba")
                .putExtra("taxiType", taxiType);
        return Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
    }

    private ConfirmActivity confirmed(String taxiType) {
        // Two replies are queued because one click sends bookingConfirm and then sendMsgToDriver.
        // The second request carries the tripId 7 and the token tok2 from the first reply.
        answers.put("bookingConfirm", "{\"error\":\"false\",\"sessionId\":\"s1\",\"tokenId\":\"tok2\",\"tripId\":\"7\"}");
        answers.put("sendMsgToDriver", "{\"error\":\"false\",\"sessionId\":\"s1\",\"tokenId\":\"tok2b\",\"tripId\":\"7\"}");
        ConfirmActivity confirm = confirm(taxiType);
        confirm.findViewById(R.id.confirmButton).performClick();
        idle();
        return confirm;
    }

    /** A trip-status push, delivered as GCM delivers it: a start of MyGcmListenerService. */
    private void push(String message) {
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "gcm").putExtra("message", message);
        // startCommand with flags 0 and start id 1 runs onStartCommand, which passes the extras on
        // to onMessageReceived. idle then lets the outcome reach the screen.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private static String status(ConfirmActivity confirm) {
        return ((TextView) confirm.findViewById(R.id.textViewStatus)).getText().toString();
    }

    @Test
    public void confirmedTripIsFollowedThroughAcceptStartAndEndToFeedback() {
        ConfirmActivity confirm = confirmed("kalipili");
        assertEquals("tok1", sent.get("bookingConfirm").get("tokenId"));
        assertEquals("42", sent.get("bookingConfirm").get("userId"));
        assertEquals("19.07", sent.get("bookingConfirm").get("userLat"));
        assertEquals("72.87", sent.get("bookingConfirm").get("userLong"));
        assertEquals("Colaba", sent.get("bookingConfirm").get("toLocation"));
        assertEquals("gcm1", sent.get("bookingConfirm").get("notificationToken"));
        assertEquals("kalipili", sent.get("bookingConfirm").get("taxiType"));
        assertEquals("tok2", sent.get("sendMsgToDriver").get("tokenId"));
        assertEquals("42", sent.get("sendMsgToDriver").get("userId"));
        assertEquals("7", sent.get("sendMsgToDriver").get("tripId"));
        assertEquals("kalipili", sent.get("sendMsgToDriver").get("taxiType"));
        // tok2b, from the second reply, has replaced tok1 and tok2, so the newest token is the one
        // kept.
        assertEquals("tok2b", preferences().getString("tokenIdStr", ""));

        push(ACCEPT);
        assertEquals(Constants.rideAcceptMessage, status(confirm));
        assertTrue(((TextView) confirm.findViewById(R.id.textViewDriverDetails)).getText().toString().contains("Ravi"));
        // Every push also replaces the stored token; after the accept push it is tok3.
        assertEquals("tok3", preferences().getString("tokenIdStr", ""));
        push("{\"tokenId\":\"tok4\",\"tripStatus\":\"2\",\"tripId\":\"7\"}");
        assertEquals(Constants.rideStartMessage, status(confirm));
        // Status 2 (start) updates the last stored trip's status as well as the status text.
        assertEquals(Constants.rideStart, trips.selectLast().get("tripStatus"));
        // Status 3 (end) brings the time, distance and drop point. The screen then hands over to
        // feedback and finishes.
        push("{\"tokenId\":\"tok5\",\"tripStatus\":\"3\",\"tripId\":\"7\",\"tripTime\":\"25\",\"tripDistance\":\"8.4\","
                + "\"dropLocationLat\":\"18.9\",\"dropLocationLong\":\"72.8\"}");

        assertEquals(FeedBackActivity.class.getName(), nextStartedActivity());
        assertTrue(confirm.isFinishing());
        // The ended trip row combines three sources: the intent (pickup and drop names, pickup
        // latitude), the accept push (driver and taxi) and the end push (time and distance).
        HashMap<String, String> trip = trips.selectLast();
        assertEquals("7", trip.get("tripId"));
        assertEquals(Constants.rideEnd, trip.get("tripStatus"));
        assertEquals("Ravi", trip.get("pickUpDriverName"));
        assertEquals("9821111111", trip.get("pickUpDriverPhone"));
        assertEquals("MH01AB1234", trip.get("taxiNumber"));
        assertEquals("kalipili", trip.get("taxiType"));
        assertEquals("Gateway of India", trip.get("pickUpLocation"));
        assertEquals("19.07", trip.get("pickUpLat"));
        assertEquals("Colaba", trip.get("dropLocation"));
        assertEquals("18.9", trip.get("dropLocationLat"));
        assertEquals("72.8", trip.get("dropLocationLong"));
        assertEquals("25", trip.get("tripTime"));
        assertEquals("8.4", trip.get("tripDistance"));
    }

    @Test
    public void confirmShowsConnectionErrorAndSendsAFailedSessionBackToBooking() {
        ConfirmActivity confirm = confirm("kalipili");
        // No bookingConfirm answer is queued yet, so this first click is expected to show the
        // connection-error dialog and start nothing.
        confirm.findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals(Constants.connectionErrorTitle, latestDialogTitle());
        assertEquals(null, nextStartedActivity());

        // error "true" with sessionId "false" is expected to give a Session Failed toast and
        // return to booking.
        answers.put("bookingConfirm", "{\"error\":\"true\",\"sessionId\":\"false\"}");
        confirm.findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals("Session Failed", latestToast());
        assertEquals(BookingActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void rejectAndUnavailablePushesShowTheirMessages() {
        ConfirmActivity confirm = confirmed("kalipili");
        push(ACCEPT);
        // Status 4 (reject) arrives after an accept, with a reason and an empty comment in the
        // push.
        push("{\"tokenId\":\"tok4\",\"tripStatus\":\"4\",\"tripId\":\"7\",\"tripRejectReason\":\"Too far\",\"tripRejectComment\":\"\"}");
        assertEquals(Constants.rideRejectMessage, status(confirm));
        assertEquals(Constants.rideReject, trips.selectLast().get("tripStatus"));

        // Status 6 (unavailable) picks its message by taxi type; this screen was booked as
        // kalipili. The push's tripId 8 is not the booked 7, and the message is still expected to
        // show.
        push("{\"tokenId\":\"tok5\",\"tripStatus\":\"6\",\"tripId\":\"8\"}");
        assertEquals(Constants.rideUnavailableMessageKalipili, status(confirm));
        // A second confirm screen booked as coolcab, whose own unavailable push must show the
        // coolcab message.
        ConfirmActivity coolCab = confirmed("coolcab");
        push("{\"tokenId\":\"tok6\",\"tripStatus\":\"6\",\"tripId\":\"9\"}");
        assertEquals(Constants.rideUnavailableMessageCoolcab, status(coolCab));
    }

    @Test
    public void sosAndCancelSendTheTrip() {
        // The three SOS numbers are expected in the sosUser request as mobileNumber1 to
        // mobileNumber3.
        preferences().edit().putString("mobileNo1", "111").putString("mobileNo2", "222").putString("mobileNo3", "333").commit();
        ConfirmActivity confirm = confirmed("kalipili");
        push(ACCEPT);

        answers.put("sosUser", "{\"error\":\"false\",\"sessionId\":\"s1\"}");
        confirm.findViewById(R.id.sosButtonConfirm).performClick();
        idle();
        assertEquals("SOS Sent", latestToast());
        // SOS is sent with tok3, the token stored from the accept push, and with the booked trip
        // id.
        assertEquals("tok3", sent.get("sosUser").get("tokenId"));
        assertEquals("7", sent.get("sosUser").get("tripId"));
        assertEquals("111", sent.get("sosUser").get("mobileNumber1"));
        assertEquals("222", sent.get("sosUser").get("mobileNumber2"));
        assertEquals("333", sent.get("sosUser").get("mobileNumber3"));

        answers.put("tripCancel", "{\"error\":\"false\",\"sessionId\":\"s1\"}");
        // Cancel is expected to send the trip and user ids, store the cancelled status in the last
        // trip, show the cancelled toast and return to booking.
        confirm.findViewById(R.id.cancelButton).performClick();
        idle();
        assertEquals("7", sent.get("tripCancel").get("tripId"));
        assertEquals("42", sent.get("tripCancel").get("userId"));
        assertEquals(Constants.rideCancelledMessage, latestToast());
        assertEquals(Constants.rideCancelled, trips.selectLast().get("tripStatus"));
        assertEquals(BookingActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void feedbackShowsTheLastTripAndSendsRatingAndComment() {
        trips.insertTrip("7", "3", "Ravi", "9821111111", "MH01AB1234", "kalipili", "Gateway of India",
                "19.07", "72.87", "Colaba", "18.9", "72.8", "16 Dec 2026, 10:00 AM", "8.4", "25", "");
        answers.put("feedback", "{\"error\":\"false\",\"sessionId\":\"s1\"}");
        FeedBackActivity feedback = Robolectric.setupActivity(FeedBackActivity.class);
        // The stored time text, driver and taxi number are expected on the feedback screen exactly
        // as inserted.
        assertEquals("16 Dec 2026, 10:00 AM", ((TextView) feedback.findViewById(R.id.textViewTime)).getText().toString());
        assertEquals("Ravi", ((TextView) feedback.findViewById(R.id.textViewDriverName)).getText().toString());
        assertEquals("MH01AB1234", ((TextView) feedback.findViewById(R.id.textViewTaxiNumber)).getText().toString());

        ((RatingBar) feedback.findViewById(R.id.ratingBarDriver)).setRating(4);
        ((EditText) feedback.findViewById(R.id.editTextComment)).setText("Smooth ride");
        feedback.findViewById(R.id.feedBackButton).performClick();
        idle();
        // A rating of 4 is sent as "4.0", because RatingBar.getRating returns a float and a float
        // 4 prints as 4.0.
        assertEquals("4.0", sent.get("feedback").get("ratings"));
        assertEquals("7", sent.get("feedback").get("tripId"));
        assertEquals("Smooth ride", sent.get("feedback").get("comment"));
        assertEquals("42", sent.get("feedback").get("userId"));
        assertEquals(BookingActivity.class.getName(), nextStartedActivity());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void previousTripsListsEachTripWithItsStatusText() {
        // One row with status "3" (end) and one with "4" (reject). The list is expected to show
        // one group per trip, in insert order, headed by its time text.
        trips.insertTrip("7", "3", "Ravi", "9821111111", "MH01AB1234", "kalipili", "Gateway of India",
                "19.07", "72.87", "Colaba", "18.9", "72.8", "16 Dec 2026, 10:00 AM", "8.4", "25", "");
        trips.insertTrip("8", "4", "Sunil", "9822222222", "MH02CD5678", "coolcab", "Bandra",
                "19.05", "72.84", "Andheri", "19.11", "72.86", "16 Dec 2026, 11:00 AM", "", "", "");
        PreviousTrips previous = Robolectric.setupActivity(PreviousTrips.class);
        ExpandableListAdapter list = ((ExpandableListView) previous.findViewById(R.id.explist)).getExpandableListAdapter();

        assertEquals(2, list.getGroupCount());
        assertEquals("16 Dec 2026, 10:00 AM", list.getGroup(0));
        // The children of an ended trip, in order: status text, driver, pickup, drop, taxi number
        // and driver phone. Status 3 shows the ride-end message.
        String[] first = {Constants.rideEndMessage, "Ravi", "Gateway of India", "Colaba", "MH01AB1234", "9821111111"};
        assertEquals(first.length, list.getChildrenCount(0));
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], list.getChild(0, i));
        }
        // The second trip, stored with status 4, shows the reject text as its first child.
        assertEquals(Constants.rideRejectMessage, list.getChild(1, 0));
    }
}
