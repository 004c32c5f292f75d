package com.quadavik.app.activities;

import android.content.Intent;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import res.StringRes;

import helpers.AppPrefs;
import helpers.HttpClient;

/**
 * Handles the reply to a reset request for the activity. It uses the activity's context, activity
 * and progressDialog fields, so those must be set before the request is sent.
 */
class ResetPasswordResponseHandler implements HttpClient.ResponseCallback {
    final ResetPasswordActivity owner;

    ResetPasswordResponseHandler(ResetPasswordActivity this_) {
        this.owner = this_;
    }

    // Handle the reset response
    @Override
    public void onResponse(String response, boolean wasCanceled, boolean timedOut) throws JSONException {
        // Get api data
        JSONObject json = new JSONObject(response);
        // getString throws JSONException when "result" is missing.
        String result_code = json.getString("result");

        // Submission failed when a result is returned
        boolean hasError = !result_code.equals("");
        String message;

        // An empty result string means success. Any non-empty code is treated as an error.
        if (hasError) {
            message = owner.getString(StringRes.reset_password_error);
        } else {
            message = owner.getString(StringRes.reset_password_success);
        }

        // Reset token
        AppPrefs.setResetToken(owner.context, "");

        // Show the result message
        Toast.makeText(owner.activity, message, Toast.LENGTH_LONG).show();
        owner.progressDialog.dismiss();

        // Start login activity on success
        if (hasError == false) {
            // Only on success is the reset screen closed and login opened.
            owner.finish();
            Intent loginIntent = new Intent(owner, LoginActivity.class);
            owner.startActivity(loginIntent);
        }
    }
}
