/*
 * Drives LoginActivity through Robolectric against the replies queued in the inherited answers
 * map. It then checks the request fields recorded in sent, the shared preferences and the next
 * started activity. Each test builds a fresh activity, and signIn gives the common path: type both
 * fields, click the login button and idle before any assert. The tests cover a successful sign-in,
 * a refused one and an unanswered one. They also cover the two ways a signed-in user is forwarded
 * to booking, a location grant while the fields are still empty, and logout.
 */
package com.alnorio.cabs9211.Views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.alnorio.cabs9211.AppTest;
import com.alnorio.cabs9211.DataBase.Database9211;
import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    /**
     * A reply with error "false" and the profile fields. The tests expect the user id 42, the
     * token tok1, the first name and the phone to end up in preferences under the matching ...Str
     * keys.
     */
    private static final String SIGNED_IN = "{\"error\":\"false\",\"phoneNo\":\"9820000000\",\"gender\":\"Female\","
            + "\"firstName\":\"Asha\",\"lastName\":\"Rao\",\"tokenId\":\"tok1\",\"userId\":\"42\",\"dob\":\"1990-01-01\"}";

    private LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.emailId, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.LoginButton).performClick();
        // Every click in these tests is followed by idle before anything about its outcome is
        // asserted.
        idle();
        return login;
    }

    @Test
    public void signInStoresTheProfileAndOpensBooking() {
        answers.put("signInV2", SIGNED_IN);
        LoginActivity login = signIn("asha@example.com", "secret");

        assertEquals("asha@example.com", sent.get("signInV2").get("emailId"));
        assertEquals("secret", sent.get("signInV2").get("password"));
        assertEquals("42", preferences().getString("userIdStr", ""));
        assertEquals("tok1", preferences().getString("tokenIdStr", ""));
        assertEquals("Asha", preferences().getString("firstNameStr", ""));
        assertEquals("9820000000", preferences().getString("phoneNoStr", ""));
        // Only the profile is expected in preferences, and the typed password must not be kept
        // after a successful sign-in.
        assertFalse(preferences().contains("passwordStr"));
        assertEquals("true", preferences().getString("userStatus", ""));
        assertEquals(BookingActivity.class.getName(), nextStartedActivity());
        // Once booking opens, the login screen is expected to finish itself.
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordMarksBothFieldsAndAnEmptyAnswerIsAConnectionError() {
        answers.put("signInV2", "{\"error\":\"true\"}");
        LoginActivity login = signIn("asha@example.com", "wrong");
        assertEquals("Login Failed", latestToast());
        assertNotNull(((TextView) login.findViewById(R.id.emailId)).getError());
        assertNotNull(((TextView) login.findViewById(R.id.password)).getError());
        assertNull(nextStartedActivity());

        // With the signInV2 answer removed, the same click gets no reply. The test expects that to
        // show the connection-error dialog rather than the Login Failed toast.
        answers.remove("signInV2");
        login.findViewById(R.id.LoginButton).performClick();
        idle();
        assertEquals(Constants.connectionErrorTitle, latestDialogTitle());
        assertNull(nextStartedActivity());
    }

    @Test
    public void staysSignedInByUserStatusOrByStoredCredentials() {
        // First path: signedIn() prepares a signed-in user, so opening the login screen must
        // forward to booking with nothing posted.
        signedIn();
        Robolectric.setupActivity(LoginActivity.class);
        assertEquals(BookingActivity.class.getName(), nextStartedActivity());
        assertTrue(posted.isEmpty());

        // Second path: only a stored email and password, with no userStatus. The screen is
        // expected to sign in again with them and then open booking.
        preferences().edit().clear().putString("emailIdStr", "asha@example.com").putString("passwordStr", "secret").commit();
        answers.put("signInV2", SIGNED_IN);
        Robolectric.setupActivity(LoginActivity.class);
        assertEquals("asha@example.com", sent.get("signInV2").get("emailId"));
        assertEquals("secret", sent.get("signInV2").get("password"));
        assertEquals(BookingActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void grantingLocationBeforeAnythingIsTypedSendsNoLogin() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Grants fine location as if the user had answered the request. With both fields empty, no
        // sign-in request may be posted.
        login.onRequestPermissionsResult(LoginActivity.PERMISSION_ACCESS_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(posted.isEmpty());
    }

    @Test
    public void logoutClearsPreferencesAndTheTripStore() {
        signedIn();
        new Database9211(app).insertTrip("7", "3", "Ravi", "9821111111", "MH01AB1234", "kalipili", "Gateway of India",
                "19.07", "72.87", "Colaba", "18.9", "72.8", "16 Dec 2026", "", "", "");
        // The logout extra is the string "true", not a boolean, which is also what the drawer's
        // logout row puts on its intent in ProfileTest.
        Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("logout", "true")).setup();

        // Logout is expected to wipe every preference and the trip inserted above, and to open no
        // other screen.
        assertTrue(preferences().getAll().isEmpty());
        assertEquals(0, new Database9211(app).getSize());
        assertNull(nextStartedActivity());
    }
}
