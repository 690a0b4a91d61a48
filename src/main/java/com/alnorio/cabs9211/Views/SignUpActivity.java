/*
 * Registers a new account from an email, a password and a phone number. The submit handler checks
 * connectivity, clears all stored preferences, validates the three inputs, shows a progress
 * spinner and sends a "signUpV2" request through NetworkCommunicator. The callback hides the
 * spinner, stores the returned token and user id with the email and phone, and opens
 * SignUpVerification with the same values. A failed reply is reported on the email field.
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
import android.widget.Toast;

import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;
import com.alnorio.cabs9211.Utils.NetworkCommunicator;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {
    String TAG = "SignUpActivity";
    CircularProgressBar circularProgressBar;

    /**
     * These start empty and are refilled from the form on each submit click. The response callback
     * reads them when storing and forwarding, so they hold what was submitted.
     */
    String emailIdStr = "";
    String passwordStr = "";
    String phoneNoStr = "";

    EditText passwordEditText, phoneNoEditText, emailIdEditText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);


        circularProgressBar = (CircularProgressBar)findViewById(R.id.smoothProgressCircleSignUp);

        passwordEditText = (EditText) findViewById(R.id.password);
        phoneNoEditText = (EditText) findViewById(R.id.phoneNo);
        emailIdEditText = (EditText) findViewById(R.id.emailId);


        Button submit = (Button) findViewById(R.id.signupbutton);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isNetworkAvailable()){

                    SharedPreferences mPrefs = getSharedPreferences("Preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs.edit();

                    // Every stored key is cleared on each online submit, before validation, so
                    // earlier login and profile data are gone even when the form is then rejected.
                    editor.clear();
                    editor.apply();

                    passwordStr = passwordEditText.getText().toString();
                    phoneNoStr = phoneNoEditText.getText().toString();
                    emailIdStr = emailIdEditText.getText().toString();

                    // The email must be non-empty and pass isValidEmail; password and phone only
                    // need to be non-empty.
                    if ( !passwordStr.equals("") && !phoneNoStr.equals("") && !emailIdStr.equals("") && isValidEmail(emailIdStr) ) {

                        progressStart();

                        // Positional arguments for NetworkCommunicator: a literal placeholder in
                        // the token position, the action name, the three form values, then three
                        // empty strings.
                        String[] submit = new String[]{"tokenId", "signUpV2", emailIdStr, passwordStr, phoneNoStr, "", "", ""};

                        NetworkCommunicator asyncTask = new NetworkCommunicator(new NetworkCommunicator.AsyncResponse() {
                            @Override
                            public void processFinish(String output) {

                                Log.d("Response :", " ----- " + output);

                                // An empty reply shows the connection alert instead of being
                                // parsed.
                                if (!output.equals("")) {
                                    progressStop();
                                    try {
                                        JSONObject jsonObj = new JSONObject(output);
                                        String errorStr = jsonObj.getString("error");

                                        if (errorStr.equals("false")) {

                                            progressStop();

                                            String tokenIdStr = jsonObj.getString("tokenId");
                                            // The value is discarded, but getString still throws
                                            // if "sessionId" is missing. Such a reply ends in the
                                            // catch block without storing anything or moving on.
                                            jsonObj.getString("sessionId");
                                            String userIdStr = jsonObj.getString("userId");


                                            Toast.makeText(SignUpActivity.this, "Sign Up Success", Toast.LENGTH_LONG).show();

                                            // Only these four keys are written. Because the
                                            // preferences were cleared before sending, they are
                                            // the whole stored state after sign-up.
                                            SharedPreferences s = getSharedPreferences("Preferences", MODE_PRIVATE);
                                            SharedPreferences.Editor mEditor = s.edit();
                                            mEditor.putString("emailIdStr", emailIdStr);
                                            mEditor.putString("userIdStr", userIdStr);
                                            mEditor.putString("phoneNoStr", phoneNoStr);
                                            mEditor.putString("tokenIdStr", tokenIdStr);
                                            mEditor.apply();

                                            // The verification screen also receives the values as
                                            // extras, including the password, which is not stored
                                            // in preferences here.
                                            Intent i = new Intent(SignUpActivity.this, SignUpVerification.class);
                                            i.putExtra("phoneNoStr", phoneNoStr);
                                            i.putExtra("userIdStr", userIdStr);
                                            i.putExtra("emailIdStr", emailIdStr);
                                            i.putExtra("passwordStr", passwordStr);
                                            i.putExtra("tokenIdStr", tokenIdStr);
                                            startActivity(i);



                                        } else {
                                            // Any error value other than "false" is reported as an
                                            // already registered email.
                                            emailIdEditText.setError("Email ID is already registered !");
                                            Toast.makeText(SignUpActivity.this, "Sign Up Failed", Toast.LENGTH_LONG).show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    showAlertDialogBox(SignUpActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                                }
                                // Runs after every branch, so the spinner is hidden on success,
                                // error reply, empty reply and JSON failure alike; hiding it again
                                // has no further effect.
                                progressStop();
                            }
                        });

                        asyncTask.execute(submit);

                    } else {

                        // The checks run in this order, so for an empty email the later
                        // empty-message error replaces "Invalid Email".
                        if ( ! isValidEmail(emailIdStr)){
                            emailIdEditText.setError("Invalid Email");
                        }

                        if (passwordStr.equals("")){
                            passwordEditText.setError("");
                        }

                        if (phoneNoStr.equals("")){
                            phoneNoEditText.setError("");
                        }

                        if (emailIdStr.equals("")){
                            emailIdEditText.setError("");
                        }

                    }
                } else {
                    showAlertDialogBox(SignUpActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });

    }

    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }









    /**
     * Both progress methods post to the UI thread, so they can be called from the network callback
     * whatever thread it runs on.
     */
    public void progressStart() {
        Log.e(TAG, "Starting ProgressBar");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                circularProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void progressStop() {
        Log.e(TAG, "Stopping ProgressBar");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                circularProgressBar.setVisibility(View.GONE);
            }
        });
    }



    /**
     * Posts the dialog to the UI thread and skips it once the activity is finishing; OK only
     * dismisses it.
     */
    public void showAlertDialogBox(final Context context, final String messageStr, final String titleStr) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!SignUpActivity.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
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



    /**
     * Returns true only for an active network that reports itself connected; a null result from
     * getActiveNetworkInfo counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


}
