/*
 * Lets a signed-in user delete their account after a yes/no confirmation. onCreate hides the
 * password field when a Facebook or Google user ID is stored and records that in
 * deleteViaProvider, which the confirm handler reads to decide whether a password is required. The
 * confirmed request goes through Ajax with the password, auth token, provider IDs, device language
 * and an optional message. On success the stored session values are blanked, MainActivity.user is
 * cleared and the intro screen starts in a fresh task. A server-reported error only shows a toast
 * and leaves the screen open.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.quadavik.app.util.CustomEditText;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.EditText_Hind;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountActivity extends AppCompatActivity {

    ProgressDialog loginDialog;

    EditText_Hind editTextPassword, editTextRetypePassword;
    CustomEditText editTextMessage;
    Button cancelButton;
    Button deleteAccountButton;
    TextView passwordLabel;
    CustomTextView teaser;

    Context context;
    Activity activity;

    /**
     * Set once in onCreate; when true the empty-password check is skipped, so a provider account
     * sends whatever the hidden password field holds, normally empty text.
     */
    boolean deleteViaProvider = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait lock comes from a resource boolean, so it can differ per device
        // configuration without code changes.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_delete_account);
        getSupportActionBar().setTitle(getString(R.string.delete_account));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;

        // The application context serves preference and color lookups, while activity is kept
        // separately for the dialog, toasts and Ajax, which are given the activity itself.
        context = getApplicationContext();

        editTextPassword = findViewById(R.id.editTextPassword);
        deleteAccountButton = findViewById(R.id.deleteAccountButton);
        cancelButton = findViewById(R.id.cancelButton);
        passwordLabel = findViewById(R.id.passwordLabel);
        teaser = findViewById(R.id.teaser);
        editTextMessage = findViewById(R.id.optionalMessage);

        editTextMessage.clearFocus();

        // Either stored provider ID being non-empty counts as a provider account; only when both
        // are empty strings is a password required.
        if (!Functions.getFacebookUserID(context).equals("") ||
                !Functions.getGoogleUserID(context).equals("")) {
            passwordLabel.setVisibility(View.GONE);
            editTextPassword.setVisibility(View.GONE);
            deleteViaProvider = true;
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The negative button has no listener, so answering no only dismisses the dialog
                // and nothing is sent.
                new AlertDialog.Builder(activity, R.style.AlertTheme)
                        .setMessage(getString(R.string.delete_account_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean error = false;

                                // Because of trim, a password of only spaces counts as empty; the
                                // hint is recolored as the error signal and no request goes out.
                                if (!deleteViaProvider && editTextPassword.getText().toString().trim().length() == 0) {
                                    error = true;
                                    editTextPassword.setHintTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                }

                                if (!error) {
                                    String language = Locale.getDefault().getLanguage();

                                    HashMap<String, String> keyVal = new HashMap<String, String>();
                                    // The same trimmed text fills both the password and its
                                    // confirmation parameter, so the user types it only once.
                                    keyVal.put("deleteaccountpassword", editTextPassword.getText().toString().trim());
                                    keyVal.put("confirmdeleteaccountpassword", editTextPassword.getText().toString().trim());
                                    keyVal.put("language", language);
                                    keyVal.put("facebookUserID", Functions.getFacebookUserID(context));
                                    keyVal.put("googleUserID", Functions.getGoogleUserID(context));
                                    keyVal.put("token", Functions.getAuthCode(context));
                                    keyVal.put("message", editTextMessage.getText().toString().trim());

                                    Ajax.with(activity)
                                            .Url(URLs.getAPIUrl_DeleteAccount())
                                            .Parameter(keyVal)
                                            .Call(new Ajax.Callback() {
                                                @Override
                                                public void Progress(String status) {

                                                }

                                                @Override
                                                public void Retry() {

                                                }

                                                @Override
                                                public void Done(String response, boolean connected) throws JSONException {
                                                    // A response that is not JSON throws here, outside
                                                    // the try, and leaves Done; a missing key inside the
                                                    // try is caught and only logged, so no toast
                                                    // appears.
                                                    JSONObject json = new JSONObject(response);
                                                    try {
                                                        boolean errorDeleteAccount = json.getBoolean("errorDeleteAccount");
                                                        String message = "";

                                                        if (errorDeleteAccount) {
                                                            message = json.getString("errorMessage");
                                                            // The regex matches the literal text "<br />", which
                                                            // is removed so the server message reads as plain
                                                            // text in the toast; the same is done for the
                                                            // success message.
                                                            message = message.replaceAll("<br \\/>", "");
                                                        } else {
                                                            message = json.getString("finishedMessage");
                                                            message = message.replaceAll("<br \\/>", "");
                                                        }

                                                        if (errorDeleteAccount) {
                                                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                                            // Blanking the stored token, Facebook values and
                                                            // username, then nulling the shared user, keeps
                                                            // later screens from treating the deleted account as
                                                            // signed in.
                                                            Functions.setAuthCode(context, "");
                                                            Functions.setFacebookAccessToken(context, "");
                                                            Functions.setFacebookUserID(context, "");
                                                            Functions.setUsername(context, "");
                                                            MainActivity.user = null;
                                                            Intent intent = new Intent(DeleteAccountActivity.this, IntroActivity.class);
                                                            // CLEAR_TASK together with NEW_TASK drops every
                                                            // activity in the current task, so back cannot
                                                            // return to screens of the deleted account.
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            startActivity(intent);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                }
                            }
                        }).setNegativeButton(getString(R.string.no), null).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow closes the screen the same way the cancel button does.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
