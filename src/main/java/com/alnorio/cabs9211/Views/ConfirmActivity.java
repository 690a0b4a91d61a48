/*
 * Drives one trip from booking to its end. onCreate reads the session from "Preferences" and the
 * pickup and destination from the launching intent. The confirm button posts the booking, and its
 * answer supplies tripId before sendMsgToDriver runs. After that, status pushes arrive as local
 * BOOKING_CONFIRMED broadcasts, only while the screen is resumed, and each one writes the trip
 * into Database9211 and updates the status text. storeToken rotates tokenIdStr on every answer and
 * push. tripId is shared by SOS, cancel and the receiver, and it stays an empty string until a
 * confirm answer or a push fills it.
 */
package com.alnorio.cabs9211.Views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorio.cabs9211.DataBase.Database9211;
import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;
import com.alnorio.cabs9211.Utils.NetworkCommunicator;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the booking that BookingActivity hands over, then follows the trip through the status
 * pushes that MyGcmListenerService broadcasts, until the trip ends and FeedBackActivity opens.
 */
public class ConfirmActivity extends AppCompatActivity {

    String TAG = "ConfirmActivity";
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * tokenIdStr starts from Preferences and is replaced by storeToken after each answer or push,
     * so every request carries the newest session token.
     */
    String tokenIdStr, userIdStr, notificationToken;
    String fromAdd, taxiType;
    /**
     * These stay empty strings when the booking has no destination, so the request and the trip
     * row get "" rather than null.
     */
    String destinationAdd = "", destinationLatStr = "", destinationLongStr = "";
    double fromLatitude, fromLongitude;
    /**
     * Empty until the confirm answer arrives; a push overwrites it with the trip id it carries.
     */
    String tripId = "";
    TextView textViewStatus, textViewDriverDetails;
    Button confirmButton, sosButton, cancelButton;
    CircularProgressBar circularProgressBar;
    Database9211 database9211;
    BroadcastReceiver mBookingBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        circularProgressBar = (CircularProgressBar) findViewById(R.id.smoothProgressCircleConfirm);
        TextView textViewPickUp = (TextView) findViewById(R.id.textViewPickUp);
        TextView textViewDestination = (TextView) findViewById(R.id.textViewDestination);
        textViewStatus = (TextView) findViewById(R.id.textViewStatus);
        textViewDriverDetails = (TextView) findViewById(R.id.textViewDriverDetails);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        sosButton = (Button) findViewById(R.id.sosButtonConfirm);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        database9211 = new Database9211(ConfirmActivity.this);
        sharedPreferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        tokenIdStr = sharedPreferences.getString("tokenIdStr", "");
        userIdStr = sharedPreferences.getString("userIdStr", "");
        notificationToken = sharedPreferences.getString("notificationToken", "");

        Intent intent = getIntent();
        // A missing coordinate reads as 0.
        fromLatitude = intent.getDoubleExtra("fromLatitude", 0);
        fromLongitude = intent.getDoubleExtra("fromLongitude", 0);
        fromAdd = intent.getStringExtra("fromAdd");
        taxiType = intent.getStringExtra("taxiType");
        // destinationAvailable is the String "true" or "false". Coordinates come only when
        // BookingActivity could geocode the destination.
        if (intent.getStringExtra("destinationAvailable").equals("true")) {
            destinationAdd = intent.getStringExtra("destinationAdd");
            if (intent.hasExtra("destinationLat")) {
                // Concatenation gives Double.toString's text, so 19.07 becomes "19.07", the form
                // these coordinates are stored in.
                destinationLatStr = "" + intent.getDoubleExtra("destinationLat", 0);
                destinationLongStr = "" + intent.getDoubleExtra("destinationLong", 0);
            }
        }
        textViewPickUp.setText(fromAdd);
        textViewDestination.setText(destinationAdd);

        mBookingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each push brings a fresh session token, stored first so any request after this
                // one sends it.
                storeToken(intent.getStringExtra("tokenIdStr"));

                String tripStatus = intent.getStringExtra("tripStatus");
                tripId = intent.getStringExtra("tripId");
                Log.e(TAG, "Trip " + tripId + ", tripStatus :- " + tripStatus);

                // tripStatus is compared with the Constants statuses in turn, and a value matching
                // none of them changes nothing.
                if (tripStatus.equals(Constants.rideAccept)) {
                    String driverName = intent.getStringExtra("driverName");
                    String driverMobile = intent.getStringExtra("driverMobile");
                    String taxiNumber = intent.getStringExtra("taxiNumber");
                    // The trip date is the device's time when the accept arrives, formatted as
                    // day, short month, year and 12-hour time with AM/PM.
                    String tripDate = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date());
                    // The row is created only on accept, and the later statuses update it by
                    // tripId. The taxi type stored here is the one in the push, not this
                    // activity's taxiType.
                    database9211.insertTrip(tripId, tripStatus, driverName, driverMobile, taxiNumber,
                            intent.getStringExtra("taxiType"), fromAdd, "" + fromLatitude, "" + fromLongitude,
                            destinationAdd, destinationLatStr, destinationLongStr, tripDate, "", "", "");
                    textViewStatus.setText(Constants.rideAcceptMessage);
                    textViewDriverDetails.setText(driverName + "\n" + driverMobile + "\n" + taxiNumber);
                } else if (tripStatus.equals(Constants.rideStart)) {
                    database9211.tripStarted(tripId, tripStatus);
                    textViewStatus.setText(Constants.rideStartMessage);
                } else if (tripStatus.equals(Constants.rideEnd)) {
                    // No fare arrives with the push, so fareTotal stays empty.
                    database9211.tripEnd(tripId, tripStatus, intent.getStringExtra("dropLocationLat"),
                            intent.getStringExtra("dropLocationLong"), intent.getStringExtra("tripTime"),
                            intent.getStringExtra("tripDistance"), "");
                    // Finishing removes this screen, so Back from feedback doesn't return to a
                    // finished trip.
                    startActivity(new Intent(ConfirmActivity.this, FeedBackActivity.class));
                    finish();
                } else if (tripStatus.equals(Constants.rideReject)) {
                    database9211.tripRejected(tripId, tripStatus, intent.getStringExtra("tripRejectReason"));
                    textViewStatus.setText(Constants.rideRejectMessage);
                } else if (tripStatus.equals(Constants.rideCancelled)) {
                    // A cancel push stores its status through the same call as a start.
                    database9211.tripStarted(tripId, tripStatus);
                    textViewStatus.setText(Constants.rideCancelledMessage);
                } else if (tripStatus.equals(Constants.rideUnavailable)) {
                    if (taxiType.equals("kalipili")) {
                        textViewStatus.setText(Constants.rideUnavailableMessageKalipili);
                    } else {
                        textViewStatus.setText(Constants.rideUnavailableMessageCoolcab);
                    }
                }
            }
        };

        // The three buttons need the network alike; each sends its own request.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes first, so no request is sent offline and all three
                // buttons share the one dialog.
                if (!isNetworkAvailable()) {
                    showAlertDialogBox(ConfirmActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                } else if (v == confirmButton) {
                    bookingConfirm();
                } else if (v == sosButton) {
                    sendSos();
                } else {
                    // Any other view reaching this branch is cancelButton, the only other view
                    // given this listener.
                    cancelTrip();
                }
            }
        };
        confirmButton.setOnClickListener(onClickListener);
        sosButton.setOnClickListener(onClickListener);
        cancelButton.setOnClickListener(onClickListener);
    }

    public void bookingConfirm() {
        // Every request is eight strings in a fixed order, the second naming the request; slots a
        // request doesn't use are empty strings.
        String[] submit = {tokenIdStr, "bookingConfirm", userIdStr, "" + fromLatitude, "" + fromLongitude,
                destinationAdd, notificationToken, taxiType};
        send(submit, new Answer() {
            @Override
            public void ok(JSONObject jsonObj) throws JSONException {
                storeToken(jsonObj.getString("tokenId"));
                // This tripId is what sendMsgToDriver, SOS and cancel send.
                tripId = jsonObj.getString("tripId");

                confirmButton.setVisibility(View.GONE);
                sosButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                textViewStatus.setText("Waiting for a driver to accept.");
                // Called only from this success path, after storeToken and tripId are set, since
                // the driver request needs both.
                sendMsgToDriver();
            }
        });
    }

    /**
     * Offers the booked trip to a driver. The screen then waits for the driver's push.
     */
    public void sendMsgToDriver() {
        String[] submit = {tokenIdStr, "sendMsgToDriver", userIdStr, tripId, taxiType, "", "", ""};
        send(submit, new Answer() {
            @Override
            public void ok(JSONObject jsonObj) throws JSONException {
                // Only the new token is kept from this answer; the driver's reply comes later as a
                // push.
                storeToken(jsonObj.getString("tokenId"));
            }
        });
    }

    public void sendSos() {
        // The three emergency numbers come from Preferences, each "" when not set.
        String[] submit = {tokenIdStr, "sosUser", userIdStr, tripId, sharedPreferences.getString("mobileNo1", ""),
                sharedPreferences.getString("mobileNo2", ""), sharedPreferences.getString("mobileNo3", ""), ""};

        // This request doesn't go through send, so there is no progress indicator and no redirect
        // on a server error; any failure only shows a toast.
        NetworkCommunicator asyncTask = new NetworkCommunicator(new NetworkCommunicator.AsyncResponse() {
            @Override
            public void processFinish(String output) {
                Log.d("Response :", " ----- " + output);
                boolean sent = false;
                try {
                    // An empty output short-circuits before parsing, and a body that isn't JSON or
                    // lacks "error" leaves sent false, so the toast says failed.
                    sent = !output.equals("") && new JSONObject(output).getString("error").equals("false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(ConfirmActivity.this, sent ? "SOS Sent" : "SOS Failed", Toast.LENGTH_LONG).show();
            }
        });
        asyncTask.execute(submit);
    }

    public void cancelTrip() {
        String[] submit = {tokenIdStr, "tripCancel", userIdStr, tripId, "", "", "", ""};
        send(submit, new Answer() {
            @Override
            public void ok(JSONObject jsonObj) {
                // The local row is marked cancelled only after the server accepts; then the user
                // goes back to booking and this screen finishes.
                database9211.tripStarted(tripId, Constants.rideCancelled);
                Toast.makeText(ConfirmActivity.this, Constants.rideCancelledMessage, Toast.LENGTH_LONG).show();
                startActivity(new Intent(ConfirmActivity.this, BookingActivity.class));
                finish();
            }
        });
    }

    /** What a request does with an answer whose error is "false". */
    private interface Answer {
        void ok(JSONObject jsonObj) throws JSONException;
    }

    /**
     * Sends one request with the progress shown. An answer with error "false" goes to the given
     * Answer, any other through showServerError, and no answer to the Connection Error dialog.
     */
    private void send(String[] submit, final Answer answer) {
        // progressStop runs first in the callback, so the indicator hides on every outcome,
        // including a parse failure.
        progressStart();
        NetworkCommunicator asyncTask = new NetworkCommunicator(new NetworkCommunicator.AsyncResponse() {
            @Override
            public void processFinish(String output) {
                Log.d("Response :", " ----- " + output);
                progressStop();
                // An empty string means no answer at all and opens the Connection Error dialog.
                if (!output.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(output);
                        if (jsonObj.getString("error").equals("false")) {
                            answer.ok(jsonObj);
                        } else {
                            // An error answer must carry sessionId; if it or another key is
                            // missing, the JSONException is only printed and nothing else is
                            // shown.
                            showServerError(jsonObj.getString("sessionId"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showAlertDialogBox(ConfirmActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });
        asyncTask.execute(submit);
    }

    /** Keeps the newest session token, for the next request and in Preferences. */
    private void storeToken(String tokenId) {
        tokenIdStr = tokenId;
        editor.putString("tokenIdStr", tokenIdStr);
        // apply writes to disk in the background, while tokenIdStr in memory is already current
        // for the next request.
        editor.apply();
    }

    /**
     * A failed session and any other server error both go back to booking, as in FeedBackActivity.
     */
    private void showServerError(String sessionIdStr) {
        Intent intent = new Intent(ConfirmActivity.this, BookingActivity.class);
        // Only the exact string "false" counts as a failed session. Any other value takes the
        // CLEAR_TOP path, which closes the screens above an existing BookingActivity in the task.
        if (sessionIdStr.equals("false")) {
            startActivity(intent);
            Toast.makeText(ConfirmActivity.this, "Session Failed", Toast.LENGTH_LONG).show();
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toast.makeText(ConfirmActivity.this, "Error", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a push that arrives while this screen is paused
        // reaches no receiver here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBookingBroadcastReceiver, new IntentFilter(Constants.BOOKING_CONFIRMED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBookingBroadcastReceiver);
    }

    public void progressStart() {
        circularProgressBar.setVisibility(View.VISIBLE);
    }

    public void progressStop() {
        circularProgressBar.setVisibility(View.GONE);
    }

    public void showAlertDialogBox(final Context context, final String messageStr, final String titleStr) {
        // runOnUiThread lets this be called from any thread, and the dialog is skipped once the
        // activity is finishing.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // The OK button only dismisses.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setMessage(messageStr);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(titleStr);
                    alertDialog.show();
                }
            }
        });
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no active network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
