/*
 * Confirms a new account with a code the user types in. The sign-up details arrive as intent
 * extras and are held in fields for the click listener, and the phone number is shown on screen.
 * On tapping verify with a network connected, the code is sent with the token and user id through
 * a NetworkCommunicator task, and its processFinish callback parses the JSON reply. An "error" of
 * "false" leads into BookingActivity signed in, and any other value shows a toast. An empty reply,
 * or no network, shows the connection alert from showAlertDialogBox.
 */
package com.alnorio.cabs9211.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorio.cabs9211.DataBase.Database9211;
import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;
import com.alnorio.cabs9211.Utils.NetworkCommunicator;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpVerification extends AppCompatActivity {
    String TAG = "SignUpVerification";
    /**
     * Each is null when the launching intent did not carry that extra.
     */
    String emailIdStr, userIdStr, phoneNoStr, tokenIdStr, passwordStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_verification);

        Intent intent = getIntent();
        emailIdStr = intent.getStringExtra("emailIdStr");
        userIdStr = intent.getStringExtra("userIdStr");
        phoneNoStr = intent.getStringExtra("phoneNoStr");
        tokenIdStr = intent.getStringExtra("tokenIdStr");
        passwordStr = intent.getStringExtra("passwordStr");

        TextView textViewMobile = (TextView) findViewById(R.id.textViewMobile);
        textViewMobile.setText(phoneNoStr);

        final EditText editText = (EditText) findViewById(R.id.editTextVerificationCode);
        Button button = (Button)findViewById(R.id.verifyButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String codeStr = editText.getText().toString();
                // Only connectivity is checked first; an empty code is still sent.
                if(isNetworkAvailable()) {

                    // Eight positional values passed to execute: the token, the request name, the
                    // user id and the typed code, then four empty slots.
                    String[] submit = {tokenIdStr, "signUpVerificationV2", userIdStr, codeStr, "", "", "",""};

                    NetworkCommunicator asyncTask = new NetworkCommunicator(new NetworkCommunicator.AsyncResponse() {
                        @Override
                        public void processFinish(String output) {
                            Log.d("Response :", " ----- " + output);
                            // An empty reply is handled as a connection failure rather than as a
                            // rejected code.
                            if (!output.equals("")) {
                                try {
                                    JSONObject jsonObj = new JSONObject(output);
                                    // The flag is compared as the string "false", so any other
                                    // value, including "true", counts as a wrong code.
                                    if(jsonObj.getString("error").equals("false")){
                                        Database9211 db = new Database9211(SignUpVerification.this);
                                        db.purgeDB();
                                        // Signed in from now on, as after a login; the password is not kept.
                                        getSharedPreferences("Preferences", MODE_PRIVATE).edit().putString("userStatus", "true").apply();
                                        Intent intent = new Intent(SignUpVerification.this, BookingActivity.class);
                                        // CLEAR_TOP drops any activities above an existing
                                        // BookingActivity in the task, and finish removes this
                                        // screen, so Back does not return to verification.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("userIdStr",userIdStr);
                                        intent.putExtra("tokenIdStr",tokenIdStr);
                                        startActivity(intent);
                                        finish();
                                    }else{
                                        Toast.makeText(SignUpVerification.this,"Invalid Verification Code",Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                showAlertDialogBox(SignUpVerification.this,Constants.connectionErrorMsg,Constants.connectionErrorTitle);
                            }
                       }
                    });
                    asyncTask.execute(submit);
                }else{
                    showAlertDialogBox(SignUpVerification.this,Constants.connectionErrorMsg,Constants.connectionErrorTitle);
                }

            }
        });
    }

    /**
     * Posts to the UI thread so it can be called from the network callback, and skips the dialog
     * when the activity is finishing, since a dialog cannot be shown on a closing window.
     */
    public void showAlertDialogBox(final Context context, final String messageStr, final String titleStr){
        runOnUiThread(new Runnable() { public void run() {
            if(!isFinishing()){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The OK handler is empty, so pressing it just dismisses the dialog.
                builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setMessage(messageStr);
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(titleStr);
                alertDialog.show();
            }
        }});
    }

    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is none.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return  networkInfo != null && networkInfo.isConnected();
    }
}
