/*
 * Requests a password reset for an email address. The reset button checks that the field is not
 * blank, shows a non-cancelable progress dialog, hides the keyboard and posts the email through
 * Ajax. Done reads the server's boolean "error" field, shows a success or failure toast from
 * string resources, dismisses the dialog and closes the screen only on success. Retry only
 * dismisses the dialog.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quadavik.app.R;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.EditText_Hind;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    ProgressDialog progressDialog;

    EditText_Hind editTextEmail, editTextPassword;

    Button resetButton;
    Button registerButton;

    Context context;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_forgot_password);
        getSupportActionBar().setTitle(getString(R.string.forgot_password));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;

        context = getApplicationContext();

        editTextEmail = findViewById(R.id.email);
        resetButton = findViewById(R.id.resetButton);
        registerButton = findViewById(R.id.registerButton);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean error = false;

                String email = editTextEmail.getText().toString().trim();

                if (email.length() == 0) {
                    // A red hint is the only signal for an empty email; no request is made.
                    editTextEmail.setHintTextColor(Color.parseColor("#FF0000"));
                    error = true;
                }

                if (!error) {
                    // The dialog is kept in a field because Retry and Done, running later from the
                    // callback, must dismiss it.
                    progressDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
                    Functions.hideSoftKeyboard(activity);
                    
                    HashMap<String, String> keyVal = new HashMap<String, String>();
                    keyVal.put("email", email);

                    Ajax.with(activity)
                            .Url(URLs.getAPIUrl_ResetPassword())
                            .Parameter(keyVal)
                            .Call(new Ajax.Callback() {
                                @Override
                                public void Progress(String status) {

                                }

                                @Override
                                public void Retry() {
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void Done(String response, boolean success) throws JSONException {
                                    // A JSONException from parsing or a missing "error" key leaves
                                    // Done here, before the toast and dismiss below.
                                    JSONObject json = new JSONObject(response);
                                    boolean error = json.getBoolean("error");
                                    String message;

                                    if (error) {
                                        // The server's own text is not shown; both outcomes use
                                        // the app's string resources.
                                        message = getString(R.string.reset_password_error);
                                    } else {
                                        message = getString(R.string.reset_password_text);
                                    }

                                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                                    progressDialog.dismiss();

                                    // On error the screen stays open so the address can be
                                    // corrected and sent again.
                                    if (!error) {
                                        finish();
                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
