/*
 * Edits the About Me text of the signed-in user, or of another profile when the intent carries
 * otherProfile=true together with a serialized user. The field is prefilled from that user and
 * limited to 150 characters unless the stored text is already longer. Saving sends the trimmed
 * text through Ajax with the auth token and the target profileUserID, which stays 0 for the user's
 * own profile. After a successful save the in-memory user is updated, the text is returned to the
 * caller as the "aboutMe" extra with RESULT_OK, and the screen closes.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.quadavik.app.R;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.InputFilterFullname;
import com.quadavik.app.util.LimitedEditText;
import com.quadavik.app.util.URLs;

import java.util.HashMap;

import org.json.JSONException;

public class EditAboutMeActivity extends AppCompatActivity {

    ProgressDialog loginDialog;

    User user;

    LimitedEditText editText;
    Button cancelButton;
    Button saveButton;

    Context context;
    Activity activity;

    boolean otherProfile = false;
    int profileUserID = 0;
    int lastSpecialRequestsCursorPosition = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_edit_aboutme);

        Bundle extras = getIntent().getExtras();

        // A signed-in user is required even when another profile is edited; without one the screen
        // closes before any view is touched.
        user = MainActivity.user;
        if (user == null) {
            finish();
            return;
        }

        if (extras != null) {
            if (extras.containsKey("otherProfile")) {
                otherProfile = extras.getBoolean("otherProfile", false);
            }

            // The serialized user is used only when otherProfile is true; a "user" extra on its
            // own is ignored and the own profile is edited with profileUserID 0.
            if (extras.containsKey("user") && otherProfile) {
                user = (User)extras.getSerializable("user");
                profileUserID = user.userID;
            }
        }

        getSupportActionBar().setTitle(getString(R.string.edit_aboutme));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;

        context = getApplicationContext();

        editText = (LimitedEditText)findViewById(R.id.editText);
        editText.setText(user.aboutMe);

        if (user.aboutMe.length() > 150) { // no filter for texts already longer than the limit
            // The caps are raised to one million characters and lines so the already longer text
            // is not cut when shown or edited.
            editText.setMaxCharacters(1000000);
            editText.setMaxLines(1000000);
        } else { // limit to 150 characters
            editText.setFilters(new InputFilter[] {
                    new InputFilterFullname(activity, findViewById(R.id.rootLayout), "~#^|$%@&?+-<>_'@€0123456789", 150)
            });
        }

        saveButton = (Button) findViewById(R.id.saveButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Token and profileUserID are appended to the base URL's query string, while the
                // text itself is posted as the "aboutme" parameter.
                Ajax.with(context)
                    .Url(URLs.getAPIUrl_SaveAboutMe() + "&token=" + Functions.getAuthCode(context) + "&profileUserID=" + profileUserID)
                    .Parameter(new HashMap<String, String>() {{
                        put("aboutme", editText.getText().toString().trim());
                    }})
                    .Call(new Ajax.Callback() {
                        @Override
                        public void Progress(String status) {
                        }

                        @Override
                        public void Retry() {
                        }

                        @Override
                        public void Done(String response, boolean success) throws JSONException {
                            // A failed save keeps the screen open and the user's text unchanged
                            if (!success) return;

                            // Writes into whichever User object this screen holds:
                            // MainActivity.user for the own profile, or the deserialized copy for
                            // another profile.
                            user.aboutMe = editText.getText().toString().trim();

                            // The caller gets the same trimmed text that was saved, under the
                            // "aboutMe" key.
                            setResult(Activity.RESULT_OK, new Intent().putExtra(
                                    "aboutMe",
                                    editText.getText().toString().trim()
                                )
                            );
                            finish();
                        }
                });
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
