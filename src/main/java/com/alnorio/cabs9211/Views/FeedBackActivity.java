/*
 * Shows the most recent trip from the local database and sends the user's star rating and comment
 * for it to the server. onCreate reads the last trip row and the user and token ids from the
 * "Preferences" shared preferences, fills the labels and wires the submit button. A press checks
 * connectivity with isNetworkAvailable, then hands an eight-string request to NetworkCommunicator,
 * whose processFinish callback parses the JSON reply and opens BookingActivity. When offline,
 * showAlertDialogBox shows the connection error and nothing is sent.
 */
package com.alnorio.cabs9211.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorio.cabs9211.DataBase.Database9211;
import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;
import com.alnorio.cabs9211.Utils.NetworkCommunicator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends AppCompatActivity {

    String TAG = "FeedBackActivity";
    /**
     * Opened in onCreate only to read the last trip; nothing else in this class uses it.
     */
    Database9211 database9211;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);

        TextView textViewTime = (TextView) findViewById(R.id.textViewTime);
        final TextView textViewDriverName = (TextView) findViewById(R.id.textViewDriverName);
        final TextView textViewTaxiNumber = (TextView) findViewById(R.id.textViewTaxiNumber);
        database9211 = new Database9211(FeedBackActivity.this);

        // selectLast gives the last trip as a string map. The keys read below (tripId,
        // pickUpDriverName, taxiNumber, tripDate) must match the ones it puts in, and a missing
        // key yields null.
        final HashMap<String, String> tripDetails = database9211.selectLast();

        // Final so the click listener can capture it; it ties the submitted feedback to this trip.
        final String strTripId = tripDetails.get("tripId");
        final String strDriverName = tripDetails.get("pickUpDriverName");
        final String strTaxiNumber = tripDetails.get("taxiNumber");
        String strTripDate = tripDetails.get("tripDate");
        Log.e(TAG,"Got tripDate :- " + strTripDate);

        SharedPreferences sharedPreferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        // LoginActivity writes both keys after a successful sign-in. Without a sign-in both fall
        // back to "" and are sent as empty strings.
        final String userIdStr = sharedPreferences.getString("userIdStr", "");
        final String tokenIdStr = sharedPreferences.getString("tokenIdStr", "");

        textViewTime.setText(strTripDate);
        textViewDriverName.setText(strDriverName);
        textViewTaxiNumber.setText(strTaxiNumber);

        final EditText editTextComment = (EditText) findViewById(R.id.editTextComment);
        final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBarDriver);

        Button submit = (Button) findViewById(R.id.feedBackButton);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isNetworkAvailable()) {

                    // getRating returns a float, so concatenation gives "4.5" for four and a half
                    // stars and "3.0" for three.
                    String ratingStr = ratingBar.getRating() + "";
                    String editTextCommentStr = editTextComment.getText().toString();

                    // The order is token, action name "feedback", user id, rating, trip id and
                    // comment, then two empty strings. That makes eight entries, the same length
                    // as LoginActivity's sign-in request.
                    String[] submit = new String[]{tokenIdStr, "feedback", userIdStr, ratingStr, strTripId, editTextCommentStr, "", ""};

                    NetworkCommunicator asyncTask = new NetworkCommunicator(new NetworkCommunicator.AsyncResponse() {
                        public void processFinish(String output) {
                            Log.d("Response :", " ----- " + output);
                            // An empty reply is ignored, with no navigation and no message, so the
                            // user stays here and can press submit again.
                            if (!output.equals("")) {
                                try {
                                    JSONObject jsonObj = new JSONObject(output);
                                    // getString throws JSONException when a key is absent, so the
                                    // reply must carry both error and sessionId even on success.
                                    // Otherwise the catch below only prints the trace and the
                                    // screen does not change.
                                    String errorStr = jsonObj.getString("error");
                                    String sessionIdStr = jsonObj.getString("sessionId");

                                    // On success, BookingActivity opens and finish drops this
                                    // form, so back does not return to it.
                                    if (errorStr.equals("false")) {
                                        Intent intent = new Intent(FeedBackActivity.this, BookingActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // sessionId "false" is treated as a failed session.
                                        // BookingActivity opens with a "Session Failed" toast, and
                                        // this screen is not finished.
                                        if (sessionIdStr.equals("false")) {

                                            Intent intent = new Intent(FeedBackActivity.this, BookingActivity.class);
                                            startActivity(intent);

                                            Toast.makeText(FeedBackActivity.this, "Session Failed", Toast.LENGTH_LONG).show();

                                        } else {
                                            Intent intent = new Intent(FeedBackActivity.this, BookingActivity.class);
                                            // For any other error, CLEAR_TOP removes activities
                                            // above an existing BookingActivity in the task before
                                            // it is shown, and an "Error" toast follows.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            Toast.makeText(FeedBackActivity.this, "Error", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // The eight strings go in as the task's parameters, and the reply comes back
                    // through processFinish above.
                    asyncTask.execute(submit);
                } else {
                    // Nothing is sent while offline, and the rating and comment stay in their
                    // fields for another try.
                    showAlertDialogBox(FeedBackActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });
    }

    /**
     * Shows a one-button alert with the given title and message. runOnUiThread lets a caller on
     * any thread use it. The isFinishing check skips the dialog once the activity is closing. The
     * OK listener is empty because pressing the button closes the dialog by itself.
     */
    public void showAlertDialogBox(final Context context, final String messageStr, final String titleStr) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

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
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which the first test
        // covers. A true result only means a connection exists, not that the server answers.
        return networkInfo != null && networkInfo.isConnected();
    }
}
