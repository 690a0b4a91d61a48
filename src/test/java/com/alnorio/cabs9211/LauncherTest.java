/*
 * Finds the app's launcher activity through the package manager instead of naming a class, starts
 * it under Robolectric, and checks that it shows the email field, the password field and a button
 * labelled Login.
 */
package com.alnorio.cabs9211;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so this test keeps working
        // if a different activity is declared there, as long as that activity shows the login
        // form.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup runs create, start, resume and the visible step, so the layout is inflated before
        // the views are looked up.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertNotNull(activity.findViewById(R.id.emailId));
        assertNotNull((EditText) activity.findViewById(R.id.password));
        assertEquals("Login", ((Button) activity.findViewById(R.id.LoginButton)).getText().toString());
    }
}
