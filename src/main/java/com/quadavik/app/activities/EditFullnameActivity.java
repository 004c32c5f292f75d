/*
 * Edits a user's full name, for the signed-in user or, with otherProfile=true and a serialized
 * user in the extras, for another profile. The field is filtered by InputFilterFullname and
 * prefilled with the current name. Saving rejects an empty or whitespace-only name by recoloring
 * the hint; otherwise the trimmed name is posted through Ajax with the token and profileUserID. On
 * success both the local user and AccountFragment.user get the new name before the screen closes,
 * and no result is passed back.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.quadavik.app.R;
import com.quadavik.app.classes.User;
import com.quadavik.app.fragments.AccountFragment;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.EditText_Hind;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.InputFilterFullname;
import com.quadavik.app.util.URLs;

import java.util.HashMap;

import org.json.JSONException;

public class EditFullnameActivity extends AppCompatActivity {

    ProgressDialog loginDialog;

    User user;

    EditText_Hind editText;
    Button cancelButton;
    Button saveButton;

    Context context;
    Activity activity;

    boolean otherProfile = false;
    int profileUserID = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_edit_fullname);

        Bundle extras = getIntent().getExtras();

        // A signed-in user is required even when another profile is edited; without one the screen
        // closes at once.
        user = MainActivity.user;
        if (user == null) {
            finish();
            return;
        }

        if (extras != null) {
            if (extras.containsKey("otherProfile")) {
                otherProfile = extras.getBoolean("otherProfile", false);
            }

            // profileUserID stays 0 unless a serialized user arrives together with
            // otherProfile=true.
            if (extras.containsKey("user") && otherProfile) {
                user = (User) extras.getSerializable("user");
                profileUserID = user.userID;
            }
        }

        getSupportActionBar().setTitle(getString(R.string.edit_fullname));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;

        context = getApplicationContext();

        editText = (EditText_Hind)findViewById(R.id.editText);
        // Filters are installed before setText, so the prefilled name also passes through the
        // filter.
        editText.setFilters(new InputFilter[]{
            new InputFilterFullname(activity, findViewById(R.id.rootLayout))
        });
        editText.setText(user.fullname);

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
                boolean error = false;

                // Whitespace-only input counts as empty because of trim; the recolored hint is the
                // only error signal and nothing is sent.
                if (editText.getText().toString().trim().length() == 0) {
                    error = true;
                    editText.setHintTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                }

                if (!error) {
                    Ajax.with(context)
                            .Url(URLs.getAPIUrl_SaveFullname() + "&token=" + Functions.getAuthCode(context) + "&profileUserID=" + profileUserID)
                            .Parameter(new HashMap<String, String>() {{
                                put("fullname", editText.getText().toString().trim());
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
                                    // A failed save keeps the screen open and the names unchanged
                                    if (!success) return;

                                    user.fullname = editText.getText().toString().trim();
                                    // AccountFragment's static user is written as well as the
                                    // local one, both with the same trimmed text.
                                    AccountFragment.user.fullname = editText.getText().toString().trim();
                                    finish();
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
