/*
 * Fetches a push token on IntentService's worker thread, where the blocking InstanceID call is
 * allowed, and hands the outcome to the rest of the app through two preference stores and a local
 * broadcast. The token lands in the same "Preferences" file and key that ConfirmActivity reads as
 * notificationToken when it books a trip.
 */
package com.alnorio.cabs9211.Notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alnorio.cabs9211.Utils.Constants;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the GCM token that trip-status pushes are sent to and stores it as notificationToken in
 * "Preferences". Whether it succeeded goes to sentTokenToServer in the default preferences, and
 * "registrationComplete" is broadcast either way.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        // The name passed up labels IntentService's worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(new Constants().GCMNotificationSenderID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token received");

            SharedPreferences.Editor editor = getSharedPreferences("Preferences", MODE_PRIVATE).edit();
            editor.putString("notificationToken", token);
            editor.apply();
            defaultPreferences.edit().putBoolean(Constants.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            // Any exception from getToken ends here, and the token saved in "Preferences" by an
            // earlier run, if any, is left as it was.
            Log.d(TAG, "Failed to complete token refresh", e);
            defaultPreferences.edit().putBoolean(Constants.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // The broadcast alone doesn't tell success from failure, so listeners must read the flag
        // set just above.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.REGISTRATION_COMPLETE));
    }
}
