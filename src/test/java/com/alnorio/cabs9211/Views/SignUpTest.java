/*
 * Tests the two-step sign-up. SignUpActivity posts signUpV2 with the typed email, password and
 * phone, and SignUpVerification posts the code together with the ids it receives as intent extras.
 * The signUp helper fills and submits a fresh form each time, so one test can try several inputs.
 * The checks cover field errors, a refused email, handing the phone number on to the verification
 * screen, and what a right code leaves in the trip store and in preferences.
 */
package com.alnorio.cabs9211.Views;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alnorio.cabs9211.AppTest;
import com.alnorio.cabs9211.DataBase.Database9211;
import com.alnorio.cabs9211.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTest {

    /**
     * getError gives null for a field that has no error, which lets the tests tell marked fields
     * from unmarked ones.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    private SignUpActivity signUp(String email, String password, String phone) {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        type(signUp, R.id.emailId, email);
        type(signUp, R.id.password, password);
        type(signUp, R.id.phoneNo, phone);
        signUp.findViewById(R.id.signupbutton).performClick();
        idle();
        return signUp;
    }

    @Test
    public void signUpOpensVerificationShowingThePhone() {
        answers.put("signUpV2", "{\"error\":\"false\",\"tokenId\":\"tok1\",\"sessionId\":\"s1\",\"userId\":\"42\"}");
        signUp("asha@example.com", "secret", "9820000000");

        assertEquals("asha@example.com", sent.get("signUpV2").get("emailId"));
        assertEquals("secret", sent.get("signUpV2").get("password"));
        assertEquals("9820000000", sent.get("signUpV2").get("phoneNo"));
        assertEquals("42", preferences().getString("userIdStr", ""));
        // As on login, sign-up keeps the user id but not the password.
        assertFalse(preferences().contains("passwordStr"));
        Intent verification = shadowOf(app).getNextStartedActivity();
        assertEquals(SignUpVerification.class.getName(), verification.getComponent().getClassName());
        // The captured intent is replayed into a new verification screen, to check that the screen
        // shows the phone number it was given.
        Activity shown = Robolectric.buildActivity(SignUpVerification.class, verification).setup().get();
        assertEquals("9820000000", ((TextView) shown.findViewById(R.id.textViewMobile)).getText().toString());
    }

    @Test
    public void badEmailAndEmptyFieldsAreMarkedAndATakenEmailIsRefused() {
        // This address is expected to be refused as invalid and the empty phone to be marked. The
        // filled password carries no error, and nothing is posted.
        SignUpActivity signUp = signUp("asha@example", "secret", "");
        assertEquals("Invalid Email", error(signUp, R.id.emailId).toString());
        assertNotNull(error(signUp, R.id.phoneNo));
        assertNull(error(signUp, R.id.password));
        assertTrue(posted.isEmpty());

        answers.put("signUpV2", "{\"error\":\"true\"}");
        signUp = signUp("asha@example.com", "secret", "9820000000");
        // A signUpV2 reply of error "true" is shown as an already-registered message on the email
        // field, and no screen opens.
        assertEquals("Email ID is already registered !", error(signUp, R.id.emailId).toString());
        assertNull(nextStartedActivity());
    }

    @Test
    public void verificationCodeIsCheckedAndTheRightOnePurgesTripsAndOpensBooking() {
        // A trip is stored first so the test can show that a right code empties the trip store.
        new Database9211(app).insertTrip("7", "3", "Ravi", "9821111111", "MH01AB1234", "kalipili", "Gateway of India",
                "19.07", "72.87", "Colaba", "18.9", "72.8", "16 Dec 2026", "", "", "");
        Intent intent = new Intent(app, SignUpVerification.class).putExtra("userIdStr", "42")
                .putExtra("tokenIdStr", "tok1").putExtra("phoneNoStr", "9820000000");
        SignUpVerification verification = Robolectric.buildActivity(SignUpVerification.class, intent).setup().get();
        type(verification, R.id.editTextVerificationCode, "1234");

        // First the wrong-code reply, which gives a toast and no new screen. The same screen is
        // then reused with the right-code reply.
        answers.put("signUpVerificationV2", "{\"error\":\"true\"}");
        verification.findViewById(R.id.verifyButton).performClick();
        idle();
        assertEquals("Invalid Verification Code", latestToast());
        assertNull(nextStartedActivity());

        answers.put("signUpVerificationV2", "{\"error\":\"false\"}");
        verification.findViewById(R.id.verifyButton).performClick();
        idle();
        assertEquals("42", sent.get("signUpVerificationV2").get("userId"));
        assertEquals("1234", sent.get("signUpVerificationV2").get("verificationCode"));
        assertEquals("tok1", sent.get("signUpVerificationV2").get("tokenId"));
        // Zero rows after verification means the trip inserted at the start was purged.
        assertEquals(0, new Database9211(app).getSize());
        assertEquals("stays signed in", "true", preferences().getString("userStatus", ""));
        assertEquals(BookingActivity.class.getName(), nextStartedActivity());
        assertTrue(verification.isFinishing());
    }
}
