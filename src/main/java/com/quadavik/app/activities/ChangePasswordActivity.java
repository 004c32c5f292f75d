/*
 * Lets the user change the account password. The three fields are checked for blank input, then
 * the old, new and retyped passwords are posted with the auth token through Ajax to the
 * change-password API. For accounts with a stored Facebook user id, the old-password field is
 * hidden and its check is skipped. The JSON reply either shows an error toast and keeps the screen
 * open, or shows the success text and closes the screen.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quadavik.app.R;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.EditText_Hind;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity
{
    Activity activity;
    Context context;

    ProgressDialog loginDialog;
    EditText_Hind editTextPassword, editTextNewPassword, editTextNewRetypePassword;
    Button changePasswordButton, cancelButton;
    TextView passwordLabel;

    /**
     * Set once in onCreate when a Facebook id is stored; the submit listener reads it to skip the
     * old-password check.
     */
    boolean changePasswordViaProvider = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait when the portrait_only bool resource is true, and that
        // resource can differ by resource qualifier.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_change_password);

        // Set toolbar title
        getSupportActionBar().setTitle(getString(R.string.change_password));
        // Show back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        context = getApplicationContext();

        editTextPassword = (EditText_Hind)findViewById(R.id.editTextPassword);
        editTextNewPassword = (EditText_Hind)findViewById(R.id.editTextNewPassword);
        editTextNewRetypePassword = (EditText_Hind)findViewById(R.id.editTextNewRetypePassword);
        changePasswordButton = (Button)findViewById(R.id.changePasswordButton);
        cancelButton = (Button)findViewById(R.id.cancelButton);
        passwordLabel = (TextView)findViewById(R.id.passwordLabel);

        // A stored Facebook id hides the old-password field and its label, and the same id is sent
        // with the request below.
        if (!Functions.getFacebookUserID(context).equals(""))
        {
            passwordLabel.setVisibility(View.GONE);
            editTextPassword.setVisibility(View.GONE);
            changePasswordViaProvider = true;
        }

        // Listener : Cancel Button
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Listener : Change Password Button
        changePasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // error collects every blank field instead of stopping at the first one, so all
                // empty fields get the colorPrimary hint color in one tap. A value of only spaces
                // counts as blank after trim.
                boolean error = false;

                if (!changePasswordViaProvider)
                {
                    // Password
                    if (editTextPassword.getText().toString().trim().length() == 0)
                    {
                        editTextPassword.setHintTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        error = true;
                    }
                }

                // New password
                if (editTextNewPassword.getText().toString().trim().length() == 0)
                {
                    editTextNewPassword.setHintTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    error = true;
                }

                // New retype password
                if (editTextNewRetypePassword.getText().toString().trim().length() == 0)
                {
                    editTextNewRetypePassword.setHintTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    error = true;
                }

                if (!error)
                {
                    // Language
                    String language = Locale.getDefault().getLanguage();

                    // Parameter
                    HashMap<String, String> parameter = new HashMap<>();
                    // Values are sent trimmed, so leading or trailing spaces are dropped from
                    // every password. In provider mode the hidden old-password field is sent with
                    // whatever text it holds.
                    parameter.put("oldpassword", editTextPassword.getText().toString().trim());
                    parameter.put("newpassword", editTextNewPassword.getText().toString().trim());
                    parameter.put("confirmpassword", editTextNewRetypePassword.getText().toString().trim());
                    parameter.put("facebookUserID", Functions.getFacebookUserID(context));
                    parameter.put("language", language);
                    parameter.put("token", Functions.getAuthCode(context));

                    Ajax.with(activity)
                            .Url(URLs.getAPIUrl_ChangePassword())
                            .Parameter(parameter)
                            .Call(new Ajax.Callback()
                            {
                                /* Request finished */
                                @Override
                                public void Done(String result, boolean connected) throws JSONException
                                {
                                    // The body is parsed outside the try, so a reply that is not
                                    // JSON makes the constructor throw JSONException out of Done,
                                    // which its signature allows. Only missing or mistyped keys
                                    // below are caught and printed.
                                    JSONObject jsonObject = new JSONObject(result);
                                    String message = "";
                                    try
                                    {
                                        // Wrong password entered
                                        if (jsonObject.getBoolean("errorPassword"))
                                        {
                                            // The regex <br \/> matches the literal "<br />", so a
                                            // server text such as "Wrong<br />password" becomes
                                            // "Wrongpassword" in the toast.
                                            message = jsonObject.getString("errorMessage").replaceAll("<br \\/>", "");
                                            Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                        // Password changed
                                        else
                                        {
                                            message = jsonObject.getString("finishedMessage").replaceAll("<br \\/>", "");
                                            Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                                            // Only success closes the screen; after an error
                                            // message the fields keep their input for another try.
                                            finish();
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                // Progress and Retry are required by Ajax.Callback and do nothing
                                // here.
                                @Override
                                public void Progress(String info)
                                {

                                }

                                @Override
                                public void Retry()
                                {

                                }
                            });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Back arrow closes the activity
        int id = item.getItemId();
        // Only the toolbar's back arrow is handled, and it closes the screen the same way the
        // cancel button does.
        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
