/*
 * Runs the two notification services under Robolectric and records what they broadcast locally.
 * The registration service must store a non-empty token, set the sent-to-server flag in the
 * default preferences and announce completion once. The push listener gets one message per trip
 * status, each carrying every trip field. Each broadcast must hold only the extras that status
 * reads, plus the status, token and trip id.
 */
package com.alnorio.cabs9211.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.alnorio.cabs9211.AppTest;
import com.alnorio.cabs9211.Utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotificationTest extends AppTest {

    /**
     * Shared by every receiver that listen registers; push clears it before each message, so one
     * test can send several.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * Registers with LocalBroadcastManager, so only local broadcasts matching the action are
     * recorded.
     */
    private void listen(String action) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
    }

    @Test
    public void registrationStoresTheTokenAndAnnouncesIt() {
        listen(Constants.REGISTRATION_COMPLETE);
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).handleIntent();
        // Local broadcasts are delivered through the main looper, so idle must run before the
        // asserts count them.
        idle();

        assertFalse(preferences().getString("notificationToken", "").isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.SENT_TOKEN_TO_SERVER, false));
        assertEquals(1, received.size());
    }

    private Intent push(String message) {
        received.clear();
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "gcm").putExtra("message", message);
        // startCommand with flags 0 and start id 1 delivers the intent as if the system had
        // started the service.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        idle();
        // Each message must produce exactly one broadcast; a missing or extra one fails here.
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void eachTripStatusPutsTheExtrasItReads() {
        listen(Constants.BOOKING_CONFIRMED);
        String all = "\"tokenId\":\"tok3\",\"tripId\":\"7\",\"driverName\":\"Ravi\",\"taxiType\":\"kalipili\",\"taxiNumber\":\"MH01\","
                + "\"driverMobile\":\"982\",\"tripTime\":\"25\",\"tripDistance\":\"8.4\",\"dropLocationLat\":\"18.9\","
                + "\"dropLocationLong\":\"72.8\",\"tripRejectReason\":\"Too far\",\"tripRejectComment\":\"Sorry\"}";
        String[][] extras = {
                {"1", "driverName:Ravi", "taxiType:kalipili", "taxiNumber:MH01", "driverMobile:982"},
                {"2"},
                {"3", "tripTime:25", "tripDistance:8.4", "dropLocationLat:18.9", "dropLocationLong:72.8"},
                {"4", "tripRejectReason:Too far", "tripRejectComment:Sorry"},
                {"5"},
                {"6"}};
        for (String[] expected : extras) {
            Intent broadcast = push("{\"tripStatus\":\"" + expected[0] + "\"," + all);
            assertEquals(expected[0], broadcast.getStringExtra("tripStatus"));
            assertEquals("tok3", broadcast.getStringExtra("tokenIdStr"));
            assertEquals("7", broadcast.getStringExtra("tripId"));
            // The count is the status-specific fields (length minus one) plus tripStatus,
            // tokenIdStr and tripId. For status 1 that is 4 + 3 = 7 = 5 + 2. Statuses 2, 5 and 6
            // carry only the three common extras.
            assertEquals(expected.length + 2, broadcast.getExtras().size());
            for (int i = 1; i < expected.length; i++) {
                String[] extra = expected[i].split(":");
                assertEquals(extra[1], broadcast.getStringExtra(extra[0]));
            }
        }
    }
}
