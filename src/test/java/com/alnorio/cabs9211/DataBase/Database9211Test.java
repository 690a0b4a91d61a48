/*
 * Checks Database9211 on the Robolectric application. The store trims itself to the newest trips,
 * each update touches only its own row, fetchNextTrips pages by offset, and a dropped table is
 * recreated on read.
 */
package com.alnorio.cabs9211.DataBase;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Database9211Test {

    private Database9211 trips;

    @Before
    public void setUp() {
        trips = new Database9211(RuntimeEnvironment.getApplication());
    }

    private void insert(String tripId) {
        // Every field derived from tripId differs per trip, so rows can be told apart, while the
        // rest are fixed.
        trips.insertTrip(tripId, "1", "Driver " + tripId, "982", "MH01", "kalipili", "Pickup " + tripId,
                "19.07", "72.87", "Drop " + tripId, "18.9", "72.8", "Date " + tripId, "", "", "");
    }

    @Test
    public void insertKeepsOnlyTheNewestTrips() {
        for (int i = 1; i <= 6; i++) {
            insert("t" + i);
        }
        assertEquals(6, trips.getSize());
        insert("t7");
        // Six rows stay as inserted, but the seventh insert trims the table to the five newest,
        // dropping t1 and t2.
        assertEquals(Arrays.asList("t3", "t4", "t5", "t6", "t7"), trips.selectAll());
        assertEquals(5, trips.getSize());
        assertEquals("t7", trips.selectLast().get("tripId"));
    }

    @Test
    public void updatesChangeOnlyTheirTrip() {
        insert("t1");
        insert("t2");
        // Per the asserts below, these land in columns 11 and 12 for the drop point, 16 for time
        // 25, 15 for distance 8.4 and 17 for fare 120.
        trips.tripEnd("t1", "3", "18.95", "72.81", "25", "8.4", "120");
        trips.tripRejected("t2", "4", "Too far");

        HashMap<String, String> last = trips.selectLast();
        assertEquals("4", last.get("tripStatus"));
        // t2 keeps its inserted drop latitude and date, since a rejection changes only status and
        // reason.
        assertEquals("18.9", last.get("dropLocationLat"));
        assertEquals("Date t2", last.get("tripDate"));
        // The cursor comes back on its first row, t1, so getString works without moving it first.
        Cursor first = trips.fetchNextTrips(0);
        assertEquals("3", first.getString(2));
        assertEquals("18.95", first.getString(11));
        assertEquals("72.81", first.getString(12));
        assertEquals("25", first.getString(16));
        assertEquals("8.4", first.getString(15));
        assertEquals("120", first.getString(17));
        first.moveToNext();
        assertEquals("Too far", first.getString(13));
        first.close();

        trips.tripStarted("t1", "2");
        assertEquals("4", trips.selectLast().get("tripStatus"));
    }

    @Test
    public void fetchNextTripsPagesByRowOffset() {
        for (int i = 1; i <= 5; i++) {
            insert("t" + i);
        }
        Cursor page = trips.fetchNextTrips(2);
        // Offset 2 of five rows gives the last three, starting at t3, whose id sits in column 1.
        assertEquals(3, page.getCount());
        assertEquals("t3", page.getString(1));
        page.close();
    }

    @Test
    public void getAllTripsRecreatesAMissingTableAndPurgeEmptiesIt() {
        insert("t1");
        // The table is dropped behind the helper's back, yet getAllTrips still answers with no
        // rows and later inserts succeed.
        trips.getWritableDatabase().execSQL("DROP TABLE tripDetails");
        Cursor none = trips.getAllTrips();
        assertEquals(0, none.getCount());
        none.close();
        insert("t2");
        assertEquals("t2", trips.selectLast().get("tripId"));

        trips.purgeDB();
        assertEquals(0, trips.getSize());
        assertTrue(trips.selectLast().isEmpty());
    }
}
