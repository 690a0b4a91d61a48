/*
 * Keeps three phone numbers in the "Preferences" shared preferences. onCreate attaches the
 * navigation bar and loads the numbers stored under mobileNo1 to mobileNo3 into three text fields,
 * and the button writes the fields back under the same keys and closes the screen.
 */
package com.alnorio.cabs9211.Views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.NavigationBar;

public class SosActivity extends AppCompatActivity {
    String emailIdStr, tokenIdStr;
    String mobile1Str, mobile2Str, mobile3Str;
    EditText mobile1, mobile2, mobile3;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Button sosButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        NavigationBar navigation = new NavigationBar();
        navigation.addNavigationBar(SosActivity.this);

        sharedPreferences = getSharedPreferences("Preferences",MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Missing keys default to empty, so the fields start blank on a first visit.
        mobile1Str = sharedPreferences.getString("mobileNo1","");
        mobile2Str = sharedPreferences.getString("mobileNo2","");
        mobile3Str = sharedPreferences.getString("mobileNo3","");

        emailIdStr = sharedPreferences.getString("emailIdStr","");
        tokenIdStr = sharedPreferences.getString("tokenIdStr","");

        mobile1 = (EditText)findViewById(R.id.mobile1);
        mobile2 = (EditText)findViewById(R.id.mobile2);
        mobile3 = (EditText)findViewById(R.id.mobile3);

        mobile1.setText(mobile1Str);
        mobile2.setText(mobile2Str);
        mobile3.setText(mobile3Str);

        sosButton = (Button) findViewById(R.id.sosButton);
        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobile1Str = mobile1.getText().toString();
                mobile2Str = mobile2.getText().toString();
                mobile3Str = mobile3.getText().toString();

                // Text is stored as typed with no check, and a cleared field overwrites the saved
                // number with an empty string.
                editor.putString("mobileNo1",mobile1Str);
                editor.putString("mobileNo2",mobile2Str);
                editor.putString("mobileNo3",mobile3Str);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so finishing right after keeps the change.
                editor.apply();

                // Leaving by Back instead of this button discards any edits.
                finish();
            }
        });
    }
}
