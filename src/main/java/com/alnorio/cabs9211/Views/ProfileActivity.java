/*
 * Lets the signed-in user view and edit a profile that onCreate reads from the "Preferences"
 * shared preferences and that is written back after the server accepts a change. onCreate fills
 * the form and wires change listeners that reveal the save button. It also attaches a click
 * handler that checks connectivity, requires every field to be non-empty, sends a "setProfile"
 * request through NetworkCommunicator, and in its callback either updates the stored values or
 * reacts to a session failure. The string fields are shared by onCreate, the listeners and the
 * callback, so the values persisted on success are those read from the form at click time.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;
import com.alnorio.cabs9211.Utils.NavigationBar;
import com.alnorio.cabs9211.Utils.NetworkCommunicator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {


    /**
     * Form inputs, looked up once in onCreate; the click handler reads their text and marks empty
     * ones with an error.
     */
    EditText editTextFirstName, editTextLastName, editTextEmailId, editTextPhone, editTextPassword, editTextDOB;

    RadioGroup radioGroupGender;
    RadioButton radioButtonMale, radioButtonFemale;

    Button save;

    /**
     * Working copies of the profile values: loaded from preferences in onCreate, overwritten from
     * the form on each save click, and read by the response callback when persisting. genderStr is
     * the one value not taken from a text field; it changes only through the stored preference or
     * the radio group listener.
     */
    String firstNameStr, lastNameStr, emailIdStr, phoneNoStr, passwordStr, dobStr, genderStr, tokenIdStr, userIdStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        NavigationBar navigationBar = new NavigationBar();
        navigationBar.addNavigationBar(this);

        editTextFirstName = (EditText) findViewById(R.id.editTextFirstName);
        editTextLastName = (EditText) findViewById(R.id.editTextLastName);
        editTextEmailId = (EditText) findViewById(R.id.editTextEmailId);
        editTextPhone = (EditText) findViewById(R.id.editTextPhone);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextDOB = (EditText) findViewById(R.id.editTextDOB);
        radioGroupGender = (RadioGroup) findViewById(R.id.radioGroupGender);
        radioButtonMale = (RadioButton) findViewById(R.id.radioButtonMale);
        radioButtonFemale = (RadioButton) findViewById(R.id.radioButtonFemale);

        save = (Button) findViewById(R.id.save);

        // Visible from the start; it is hidden only after a successful save, and any later edit
        // shows it again.
        save.setVisibility(View.VISIBLE);

        // Every key defaults to the empty string, so a missing key leaves the matching field blank
        // and, for gender, leaves no radio button checked.
        SharedPreferences mPrefs = getSharedPreferences("Preferences", MODE_PRIVATE);
        firstNameStr = mPrefs.getString("firstNameStr", "");
        lastNameStr = mPrefs.getString("lastNameStr", "");
        emailIdStr = mPrefs.getString("emailIdStr", "");
        phoneNoStr = mPrefs.getString("phoneNoStr", "");
        passwordStr = mPrefs.getString("passwordStr", "");
        dobStr = mPrefs.getString("dobStr", "");
        genderStr = mPrefs.getString("genderStr", "");
        tokenIdStr = mPrefs.getString("tokenIdStr", "");
        userIdStr = mPrefs.getString("userIdStr", "");

        Log.e("Profile", "Got Values :- " +
                "FirstName :-" + firstNameStr +
                ", LastName :-" + lastNameStr +
                ", EmailID:- " + emailIdStr +
                ", PhoneNO:- " + phoneNoStr);

        // A stored value equal to the literal text "null" is treated as absent and the field stays
        // empty; email, phone and password are copied without this check.
        if (!firstNameStr.equals("null")){
            editTextFirstName.setText(firstNameStr);
        }
        if (!lastNameStr.equals("null")){
            editTextLastName.setText(lastNameStr);
        }

        editTextEmailId.setText(emailIdStr);

        editTextPhone.setText(phoneNoStr);

        editTextPassword.setText(passwordStr);

        if (!dobStr.equals("null")){
            editTextDOB.setText(dobStr);
        }

        // Only the exact strings "Male" and "Female" select a button. Any other stored value,
        // including "", leaves both unchecked and genderStr unchanged, which blocks the save until
        // a button is picked.
        if (genderStr.equals("Male")){
            radioButtonMale.setChecked(true);
        }
        else if (genderStr.equals("Female")){
            radioButtonFemale.setChecked(true);
        }


        // Each watcher below only shows the save button again after an edit; none of them
        // validates or stores anything. The email field has no watcher.
        editTextFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                save.setVisibility(View.VISIBLE);
            }
        });


        editTextLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                save.setVisibility(View.VISIBLE);
            }
        });

        editTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                save.setVisibility(View.VISIBLE);
            }
        });

       editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                save.setVisibility(View.VISIBLE);

            }
        });

        // Keeps genderStr in step with the selection, since the save handler reads gender from
        // this field rather than from the radio group. A checked id other than the two buttons
        // changes nothing.
        radioGroupGender.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if(checkedId == R.id.radioButtonMale){
                            genderStr = "Male";
                            save.setVisibility(View.VISIBLE);
                        }
                        else if(checkedId == R.id.radioButtonFemale){
                            genderStr = "Female";
                            save.setVisibility(View.VISIBLE);
                        }

                    }
                });

        editTextDOB.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                save.setVisibility(View.VISIBLE);
            }
        });



        // This local lookup returns the same view as the save field because both use R.id.save, so
        // the listener is attached to the button that the watchers show and hide.
        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connectivity is checked before the form is read; with no active connected
                // network the user sees the connection alert and nothing is sent.
                if (isNetworkAvailable()){

                    firstNameStr = editTextFirstName.getText().toString();
                    lastNameStr = editTextLastName.getText().toString();
                    emailIdStr = editTextEmailId.getText().toString();
                    phoneNoStr = editTextPhone.getText().toString();
                    passwordStr = editTextPassword.getText().toString();
                    dobStr = editTextDOB.getText().toString();

                    // All seven values must be non-empty. Whitespace-only text passes because it
                    // is compared with "" as is.
                    if (!firstNameStr.equals("") && !lastNameStr.equals("") &&
                            !emailIdStr.equals("") && !phoneNoStr.equals("") &&
                            !passwordStr.equals("") && !dobStr.equals("") && !genderStr.equals("") ) {

                        // Positional arguments handed to NetworkCommunicator: token, the action
                        // name, user id, then the profile values. Email and phone are required by
                        // the check above but are not part of this array.
                        String[] submit = new String[]{tokenIdStr, "setProfile", userIdStr, firstNameStr,
                                lastNameStr, passwordStr,
                                dobStr, genderStr};

                        NetworkCommunicator asyncTask = new NetworkCommunicator(new NetworkCommunicator.AsyncResponse() {
                            @Override
                            public void processFinish(String output) {

                                Log.d("Response :", " ----- " + output);

                                // An empty reply is handled as a connection problem and shows the
                                // same alert as having no network.
                                if (!output.equals("")){
                                    try {
                                        JSONObject jsonObj = new JSONObject(output);
                                        // getString throws JSONException when either key is
                                        // missing, so a reply without "sessionId" falls to the
                                        // catch below even on success, and the user sees no
                                        // message.
                                        String errorStr = jsonObj.getString("error");
                                        String sessionId = jsonObj.getString("sessionId");

                                        // Success is signalled by the string "false" in "error";
                                        // any other value counts as a failure.
                                        if (errorStr.equals("false")) {

                                            // Hiding the button marks the form as saved; the next
                                            // edit through a watcher or the radio group shows it
                                            // again.
                                            findViewById(R.id.save).setVisibility(View.INVISIBLE);

                                            // The stored copies are updated so the next onCreate
                                            // shows the saved values. The password key is removed
                                            // rather than updated, and the email key is left as it
                                            // was.
                                            SharedPreferences s = getSharedPreferences("Preferences", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = s.edit();
                                            editor.putString("firstNameStr", firstNameStr);
                                            editor.putString("lastNameStr", lastNameStr);
                                            editor.remove("passwordStr");
                                            editor.putString("phoneNoStr", phoneNoStr);
                                            editor.putString("dobStr", dobStr);
                                            editor.putString("genderStr", genderStr);
                                            editor.apply();
                                            Toast.makeText(ProfileActivity.this, "Profile updated !", Toast.LENGTH_LONG).show();

                                        } else {
                                            // A "sessionId" of "false" opens LoginActivity. The
                                            // "Session Failed" toast appears for every error
                                            // reply, whether or not login is started.
                                            if (sessionId.equals("false")){
                                                Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                                                startActivity(i);
                                            }

                                            Toast.makeText(ProfileActivity.this, "Session Failed", Toast.LENGTH_LONG).show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    showAlertDialogBox(ProfileActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                                }
                            }
                        });

                        asyncTask.execute(submit);

                    } else {

                        // Each empty field gets its own error marker, so several can show at once;
                        // each is given an empty message.
                        if (firstNameStr.equals("")){
                            editTextFirstName.setError("");
                        }

                        if (lastNameStr.equals("")){
                            editTextLastName.setError("");
                        }

                        if (emailIdStr.equals("")){
                            editTextEmailId.setError("");
                        }

                        if (passwordStr.equals("")){
                            editTextPassword.setError("");
                        }

                        if (phoneNoStr.equals("")){
                            editTextPhone.setError("");
                        }

                        if (dobStr.equals("")){
                            editTextDOB.setError("");
                        }

                        // With no gender chosen, both radio buttons are marked, since picking
                        // either one clears this condition.
                        if (genderStr.equals("")){
                            radioButtonFemale.setError("");
                            radioButtonMale.setError("");
                        }

                    }


                } else {
                    showAlertDialogBox(ProfileActivity.this, Constants.connectionErrorMsg, Constants.connectionErrorTitle);
                }
            }
        });
    }


    /**
     * Returns true only when an active network exists and reports itself connected.
     * getActiveNetworkInfo gives null when no network is active, and that counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Posts the dialog to the UI thread so callers on any thread can use it, and skips it once the
     * activity is finishing.
     */
    public void showAlertDialogBox(final Context context, final String messageStr, final String titleStr) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ProfileActivity.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // The OK handler is empty; pressing the button simply dismisses the dialog.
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

}
