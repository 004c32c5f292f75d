package com.quadavik.app.activities;

import android.content.Intent;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import com.quadavik.app.R;

import com.quadavik.app.util.Functions;
import com.quadavik.app.util.Ajax;

/**
 * Handles the reply to a reset request for the activity. It uses the activity's context, activity
 * and progressDialog fields, so those must be set before the request is sent.
 */
class ResetPasswordResponseHandler implements Ajax.Callback {
    final ResetPasswordActivity owner;

    ResetPasswordResponseHandler(ResetPasswordActivity owner) {
        this.owner = owner;
    }

    // Handle the reset response
    @Override
    public void Done(String response, boolean connected) throws JSONException {
        // Unblock the screen first, so a failed request or an unreadable reply leaves it usable
        owner.progressDialog.dismiss();
        // Without a connection the no-connection dialog reports the failure
        if (!connected) return;

        // Get api data
        JSONObject json = new JSONObject(response);
        // getString throws JSONException when "result" is missing.
        String result_code = json.getString("result");

        // Submission failed when a result is returned
        boolean hasError = !result_code.equals("");
        String message;

        // An empty result string means success. Any non-empty code is treated as an error.
        if (hasError) {
            message = owner.getString(R.string.reset_password_error);
        } else {
            message = owner.getString(R.string.reset_password_success);
        }

        // Reset token
        Functions.setResetToken(owner.context, "");

        // Show the result message
        Toast.makeText(owner.activity, message, Toast.LENGTH_LONG).show();

        // Start login activity on success
        if (hasError == false) {
            // Only on success is the reset screen closed and login opened.
            owner.finish();
            Intent loginIntent = new Intent(owner, LoginActivity.class);
            owner.startActivity(loginIntent);
        }
    }

    @Override
    public void Progress(String percent) {
    }

    // Done has already unblocked the screen, so the user can send again; dismissing twice is harmless.
    @Override
    public void Retry() {
        owner.progressDialog.dismiss();
    }
}
