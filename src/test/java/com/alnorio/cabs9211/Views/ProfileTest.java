/*
 * Covers the screens a signed-in user reaches: the profile form, the SOS contacts form and the
 * navigation drawer they share. setUp stores a full profile in preferences before each test, so
 * the profile screen opens already filled. The save request can then be checked field by field
 * against those stored values and the edits made. The drawer is checked by clicking its rows in
 * order and reading the activity each one starts.
 */
package com.alnorio.cabs9211.Views;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.alnorio.cabs9211.AppTest;
import com.alnorio.cabs9211.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    @Before
    public void setUp() {
        signedIn();
        // passwordStr is stored here because the save request is expected to carry it. The first
        // test then checks that it is gone once the save succeeds.
        preferences().edit().putString("firstNameStr", "Asha").putString("lastNameStr", "Rao")
                .putString("phoneNoStr", "9820000000").putString("passwordStr", "secret")
                .putString("dobStr", "1990-01-01").putString("genderStr", "Female").commit();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void profileIsFilledAndSaveSendsStoresAndHidesIt() {
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        assertEquals("Asha", field(profile, R.id.editTextFirstName).getText().toString());
        assertEquals("asha@example.com", field(profile, R.id.editTextEmailId).getText().toString());
        // The stored gender "Female" must leave the female radio button checked when the form
        // opens.
        assertTrue(((RadioButton) profile.findViewById(R.id.radioButtonFemale)).isChecked());

        field(profile, R.id.editTextLastName).setText("Iyer");
        field(profile, R.id.editTextPhone).setText("9820000099");
        profile.findViewById(R.id.radioButtonMale).performClick();
        answers.put("setProfile", "{\"error\":\"false\",\"sessionId\":\"s1\"}");
        profile.findViewById(R.id.save).performClick();
        idle();

        // Fields left unedited come from the preferences stored in setUp, and userId 42 is
        // expected from signedIn(). Only last name, phone and gender were changed above.
        assertEquals("42", sent.get("setProfile").get("userId"));
        assertEquals("Asha", sent.get("setProfile").get("firstName"));
        assertEquals("Iyer", sent.get("setProfile").get("lastName"));
        assertEquals("secret", sent.get("setProfile").get("password"));
        assertEquals("1990-01-01", sent.get("setProfile").get("dob"));
        assertEquals("Male", sent.get("setProfile").get("gender"));
        assertEquals("Iyer", preferences().getString("lastNameStr", ""));
        assertEquals("Male", preferences().getString("genderStr", ""));
        assertEquals("9820000099", preferences().getString("phoneNoStr", ""));
        assertFalse(preferences().contains("passwordStr"));
        // After a successful save the button is hidden; INVISIBLE still keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.save).getVisibility());
    }

    @Test
    public void anEmptyProfileFieldIsMarkedAndNothingIsSent() {
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        // Clearing any one field, here date of birth, must mark that field and block the
        // setProfile request.
        field(profile, R.id.editTextDOB).setText("");
        profile.findViewById(R.id.save).performClick();
        idle();
        assertNotNull(field(profile, R.id.editTextDOB).getError());
        assertTrue(posted.isEmpty());
    }

    @Test
    public void sosNumbersAreSaved() {
        SosActivity sos = Robolectric.setupActivity(SosActivity.class);
        field(sos, R.id.mobile1).setText("111");
        field(sos, R.id.mobile2).setText("222");
        field(sos, R.id.mobile3).setText("333");
        // No answer is queued because saving is local: the three numbers go straight to
        // preferences under mobileNo1 to mobileNo3, and the screen then finishes.
        sos.findViewById(R.id.sosButton).performClick();
        assertEquals("111", preferences().getString("mobileNo1", ""));
        assertEquals("222", preferences().getString("mobileNo2", ""));
        assertEquals("333", preferences().getString("mobileNo3", ""));
        assertTrue(sos.isFinishing());
    }

    private static void clickDrawerItem(Activity activity, int position) {
        // Rows are found through the Material Drawer library's recycler view id. The row must
        // already be laid out, because findViewHolderForAdapterPosition returns null for a
        // position that is not bound.
        RecyclerView items = (RecyclerView) activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void drawerOpensEachScreenAndLogoutReturnsToLogin() {
        SosActivity sos = Robolectric.setupActivity(SosActivity.class);
        // Positions 1 to 5 map to screens[position - 1]. Position 2 is expected to start no
        // activity, so its slot is null.
        String[] screens = {BookingActivity.class.getName(), null, PreviousTrips.class.getName(),
                SosActivity.class.getName(), ProfileActivity.class.getName()};
        for (int position = 1; position <= 5; position++) {
            clickDrawerItem(sos, position);
            assertEquals(screens[position - 1], nextStartedActivity());
        }

        // Position 6 is logout: it is expected to reopen login with the string extra logout=true,
        // set userStatus to "false" and finish the current screen.
        clickDrawerItem(sos, 6);
        // The intent is read from the shadow so its extras can be checked; nextStartedActivity is
        // only compared as a class name.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("true", login.getStringExtra("logout"));
        assertEquals("false", preferences().getString("userStatus", ""));
        assertTrue(sos.isFinishing());
    }
}
