/*
 * Collects a new password twice, requires it to be non-empty after trimming and both entries to
 * match, and posts the password, its confirmation and the stored reset token to the reset API.
 * While the request runs, a progress dialog blocks the screen. ResetPasswordResponseHandler gets
 * the reply through this activity's fields: it dismisses that dialog, clears the token and, on
 * success, replaces this screen with the login screen.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;

import com.quadavik.app.R;

import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;
import com.quadavik.app.util.Ajax;

/**
 * Screen for entering and confirming a new password. The reset token kept in the preferences is sent
 * along with it.
 */
public class ResetPasswordActivity extends AppCompatActivity {
    // Activity
    Activity activity;
    Context context;
    EditText passwordField;
    EditText confirmField;
    Button submitButton;
    Button secondaryButton;
    // Dialog
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // The flag comes from resources, so it can differ by device configuration; when it is
            // false, the system chooses the orientation.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Inflate layout
        setContentView(R.layout.activity_reset_password);
        // Toolbar
        getSupportActionBar().setTitle(getString(R.string.reset_password));
        // The up arrow reports android.R.id.home, which onOptionsItemSelected turns into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Store activity context
        activity = this;
        // Store application context
        this.context = getApplicationContext();

        // Fetch text fields
        passwordField = (EditText) findViewById(R.id.password);
        confirmField = (EditText) findViewById(R.id.password_confirm);
        // Fetch buttons
        submitButton = (Button) findViewById(R.id.reset_button);
        secondaryButton = (Button) findViewById(R.id.secondary_button);

        Toast.makeText(context, Functions.getResetToken(context), Toast.LENGTH_SHORT).show();

        // Both fields are trimmed before checking, so input made only of spaces counts as empty.
        submitButton.setOnClickListener((v) -> {
            String password = passwordField.getText().toString().trim();
            String confirmPassword = confirmField.getText().toString().trim();
            // The two checks run independently. Two empty fields are equal, but they still fail
            // the length check.
            boolean hadInvalid = false;

            // Validate password
            if (password.length() == 0) {
                hadInvalid = true;
            }
            // Validate confirmation
            if (!password.equals(confirmPassword)) {
                hadInvalid = true;
            }

            // Shake the fields
            if (hadInvalid) {
                // Moves each field 10 px to the right and back. CycleInterpolator(5) repeats that
                // five times within 300 ms.
                Animation shake = new TranslateAnimation(0, 10, 0, 0);
                shake.setInterpolator(new CycleInterpolator(5));
                shake.setDuration(300);
                passwordField.startAnimation(shake);
                confirmField.startAnimation(shake);
            }

            // Submit new password if there were no mistakes
            if (!hadInvalid) {
                // Set loading message
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.loading), true);

                // Hides the keyboard so the whole dialog stays visible while the request runs.
                Functions.hideSoftKeyboard(activity);

                // Build request params
                HashMap updates = new HashMap();
                updates.put("password", password);
                updates.put("confirmPassword", confirmPassword);
                // The token is read again when the form is sent. Inside the lambda, this is the
                // activity itself, so the handler can reach progressDialog, which was assigned
                // just above.
                updates.put("token", Functions.getResetToken(context));

                // Build request
                Ajax.with(activity)
                        .Url(URLs.getAPIUrl_ResetPassword())
                        .Parameter(updates)
                        .Call(new ResetPasswordResponseHandler(this));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's up arrow is handled here; every other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
