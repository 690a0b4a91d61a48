/*
 * Signs the user in against the server and keeps the session in the "Preferences" shared
 * preferences, which FeedBackActivity also reads. onCreate asks for fine location permission, then
 * checkLogin picks one of three paths. A logout intent wipes preferences and calls purgeDB, a
 * stored active session skips straight to BookingActivity, and stored credentials refill the form
 * and call loginFunction. loginFunction shows the progress circle and sends email and password
 * through NetworkCommunicator. On a successful JSON reply it saves the profile and token, then
 * opens BookingActivity. The login button and the permission callback both reach loginFunction
 * after an isNetworkAvailable check.
 */
package com.alnorio.cabs9211.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alnorio.cabs9211.DataBase.Database9211;
import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;
import com.alnorio.cabs9211.Utils.NetworkCommunicator;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    String TAG = "LoginActivity";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code falls to the default branch and is ignored.
     */
    public static final int PERMISSION_ACCESS_FINE_LOCATION = 1;

    SharedPreferences sharedPreferences;
    /**
     * One editor is shared by loginFunction and checkLogin, and its changes reach the preferences
     * only on apply.
     */
    SharedPreferences.Editor editor;

    CircularProgressBar progressCircle;
    EditText emailIdEditText;
    EditText passwordEditText;
    Button submit;

    /**
     * Set from the "logout" intent extra. Only whether it is null matters: any value at all sends
     * checkLogin down its logout path.
     */
    String logOut;
    String userStatus;
    /**
     * Filled by checkLogin from preferences. loginFunction reads the server's user id into a local
     * of the same name and leaves this field as it was.
     */
    String userIdStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressCircle = (CircularProgressBar) findViewById(R.id.smoothProgressCircleLogin);
        emailIdEditText = (EditText) findViewById(R.id.emailId);
        passwordEditText = (EditText) findViewById(R.id.password);
        submit = (Button) findViewById(R.id.LoginButton);

        sharedPreferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Must be read before checkLogin runs below, which branches on it first.
        logOut = getIntent().getStringExtra("logout");

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous. onCreate goes on into checkLogin at once, and the
            // user's answer arrives later in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
        }

        // Runs before the button listeners are set, and may finish this activity at once when a
        // session is already stored.
        checkLogin();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isNetworkAvailable()) {
                    loginFunction();
                } else {
                    showAlertDialogBox(LoginActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });

        Button signUpButton = (Button) findViewById(R.id.signup);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so back from sign-up returns here.
                Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ACCESS_FINE_LOCATION:
                // An empty grantResults means the request was interrupted. That case, like a
                // denial, ends in the toast below.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Log in only once an email is filled in and no login is running yet.
                    if (emailIdEditText.getText().toString().equals("") || progressCircle.getVisibility() == View.VISIBLE) {
                        // checkLogin may already have started a login with stored credentials
                        // before this answer arrives, and the progress check keeps a second
                        // request from starting.
                        break;
                    }
                    if (isNetworkAvailable()) {
                        loginFunction();
                    } else {
                        showAlertDialogBox(LoginActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                    }
                } else {
                    // A denial does not block sign-in; the login button still works and only this
                    // toast is shown.
                    Toast.makeText(LoginActivity.this, "Need your location!", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    public void loginFunction() {
        progressStart();
        final String emailIdStr = emailIdEditText.getText().toString();
        final String passwordStr = passwordEditText.getText().toString();

        // No token exists before sign-in, so the literal "tokenId" fills the first slot. Then come
        // action "signInV2", email and password, followed by four empty strings.
        String[] submit = new String[]{"tokenId", "signInV2", emailIdStr, passwordStr, "", "", "", ""};

        NetworkCommunicator asyncTask = new NetworkCommunicator(new NetworkCommunicator.AsyncResponse() {
            public void processFinish(String output) {

                Log.d(TAG, "Response : ----- " + output);
                if (!output.equals("")) {
                    // Stopped before parsing, so the circle hides even when the JSON is malformed
                    // or reports an error.
                    progressStop();
                    try {
                        JSONObject jsonObj = new JSONObject(output);
                        String errorStr = jsonObj.getString("error");

                        if (errorStr.equals("false")) {

                            // Each getString throws JSONException if its key is missing. A success
                            // reply lacking any of these seven fields ends in the catch: nothing
                            // is saved, and the form stays with the circle already hidden.
                            String phoneNoStr = jsonObj.getString("phoneNo");
                            String genderStr = jsonObj.getString("gender");
                            String firstNameStr = jsonObj.getString("firstName");
                            String lastNameStr = jsonObj.getString("lastName");
                            String tokenIdStr = jsonObj.getString("tokenId");
                            String userIdStr = jsonObj.getString("userId");
                            String dobStr = jsonObj.getString("dob");

                            editor.putString("userIdStr", userIdStr);
                            if (firstNameStr.equals("") || firstNameStr == null) {
                                firstNameStr="";
                            }
                            editor.putString("firstNameStr", firstNameStr);

                            if (lastNameStr.equals("") || lastNameStr == null) {
                                lastNameStr="";
                            }
                            editor.putString("lastNameStr", lastNameStr);

                            editor.putString("emailIdStr", emailIdStr);
                            // The password is removed rather than stored, so after this sign-in
                            // checkLogin's stored-credential path finds no password.
                            editor.remove("passwordStr");
                            editor.putString("dobStr", dobStr);
                            editor.putString("phoneNoStr", phoneNoStr);
                            editor.putString("genderStr", genderStr);
                            // checkLogin tests for "true" here together with a non-empty userIdStr
                            // to skip this screen on the next launch.
                            editor.putString("userStatus", "true");
                            editor.putString("tokenIdStr", tokenIdStr);
                            // apply writes to disk in the background but updates the in-memory
                            // preferences at once, so any later read of these keys sees the new
                            // values.
                            editor.apply();

                            Log.e(TAG, " username - " + firstNameStr + " " + lastNameStr);
                            Log.e(TAG, " emailId - " + emailIdStr);
                            Log.e(TAG, " phoneNoStr - " + phoneNoStr);
                            Log.e(TAG, " gender - " + genderStr);

                            Toast.makeText(LoginActivity.this, "Login Success", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(LoginActivity.this, BookingActivity.class);
                            // The ids are passed as extras as well as saved under the keys above.
                            intent.putExtra("userIdStr", userIdStr);
                            intent.putExtra("tokenIdStr", tokenIdStr);
                            startActivity(intent);
                            // finish keeps back from returning to the login form.
                            finish();
                        } else {

                            // Both fields get the same message because the reply only says the
                            // pair failed.
                            emailIdEditText.setError("Email ID / Password is Invalid");
                            passwordEditText.setError("Email ID / Password is Invalid");

                            Toast.makeText(LoginActivity.this, "Login Failed", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    // An empty reply counts as a connection failure: the circle hides, the
                    // connection dialog shows and the form stays filled for a retry.
                    progressStop();
                    showAlertDialogBox(LoginActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });
        asyncTask.execute(submit);
    }

    /**
     * Decides at startup what the login screen does, in priority order. A logout request wins even
     * over a stored session, then an active session, then a stored email and password. With none
     * of these the form simply waits for input.
     */
    public void checkLogin() {
        try {
            userStatus = sharedPreferences.getString("userStatus", "");
            userIdStr = sharedPreferences.getString("userIdStr", "");
            Log.e(TAG, "UserID :- " + userIdStr + ", logOut :- " + logOut + ", userStatus :- " + userStatus);

            if (logOut != null) {

                // Clearing every key drops userStatus and the ids, so the next launch stays on
                // this screen. purgeDB is then called on the local database.
                editor.clear();
                editor.apply();
                Database9211 database9211 = new Database9211(LoginActivity.this);
                database9211.purgeDB();

            } else if (userStatus.equals("true") && !userIdStr.equals("")) {

                // A stored session skips the form, and finish removes this screen from the back
                // stack.
                Intent intent = new Intent(LoginActivity.this, BookingActivity.class);
                startActivity(intent);
                finish();

            } else {

                String passwordStr;
                String emailIdStr;

                passwordStr = sharedPreferences.getString("passwordStr", "");
                emailIdStr = sharedPreferences.getString("emailIdStr", "");

                // Stored credentials: fill the form and log in again automatically
                if (!passwordStr.equals("") && !emailIdStr.equals("")) {

                    emailIdEditText.setText(emailIdStr);
                    passwordEditText.setText(passwordStr);
                    // Preferences are wiped before the new attempt. A successful loginFunction
                    // writes a fresh set, and a failed one leaves them empty, so this automatic
                    // retry happens at most once.
                    editor.clear();
                    editor.apply();

                    if (isNetworkAvailable()) {
                        loginFunction();
                    } else {
                        showAlertDialogBox(LoginActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                    }
                }
            }
        } catch (NullPointerException e) {
            // Only a NullPointerException is caught here; it is logged and the screen stays on the
            // form.
            Log.e(TAG, "Caught NullPointerException :- " + e);
        }
    }

    public void progressStart() {
        Log.e(TAG, "Starting ProgressBar");
        // Visibility doubles as the in-progress flag that onRequestPermissionsResult checks before
        // starting its own login.
        progressCircle.setVisibility(View.VISIBLE);
    }

    public void progressStop() {
        Log.e(TAG, "Stopping ProgressBar");
        // GONE rather than INVISIBLE, so the circle also gives up its layout space.
        progressCircle.setVisibility(View.GONE);
    }

    /**
     * Posts through runOnUiThread so it works from any thread, and skips the dialog while the
     * activity is finishing. The empty OK listener just lets the button close it.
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
        // True only when an active network exists and reports itself connected;
        // getActiveNetworkInfo returns null when none is active.
        return networkInfo != null && networkInfo.isConnected();
    }
}
