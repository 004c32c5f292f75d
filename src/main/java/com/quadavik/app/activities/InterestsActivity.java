/*
 * Lets the signed-in user pick interests from the full list in MainActivity.user.interests and
 * save the chosen set. init() adds one clickable label per available interest to a RowLayout,
 * styled active when an entry with the same ID is in MainActivity.user.userInterests. Each click
 * toggles that membership and the style, editing the shared list directly. The save button posts
 * each selected interest's ID and name with the auth token, then shows a toast and closes on
 * success. Because selections change MainActivity.user itself, leaving without saving still keeps
 * them in memory.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadavik.app.R;
import com.quadavik.app.classes.Interests;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.RowLayout;
import com.quadavik.app.util.URLs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class InterestsActivity extends AppCompatActivity {

    ProgressDialog loginDialog;

    /**
     * Read once in onCreate and reused for the save URL.
     */
    String token;

    Button saveButton;
    RowLayout interests;

    Context context;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_interests);
        getSupportActionBar().setTitle(getString(R.string.choose_interests));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;

        context = getApplicationContext();

        saveButton = findViewById(R.id.saveButton);
        interests = findViewById(R.id.interests);

        token = Functions.getAuthCode(context);

        // Without a token the user is sent to the intro screen with a cleared task; without a
        // signed-in user the screen closes. Either way init() and the save listener are never set up.
        if (token.equals("")) {
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (MainActivity.user == null) {
            finish();
        } else {
            init();

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A single map holds only one value per key, so each selected interest gets
                    // its own map with the same two "[]" keys and the list carries them all.
                    ArrayList<HashMap<String, String>> keyVal = new ArrayList<>();

                    for (int i = 0; i < MainActivity.user.userInterests.size(); i++) {
                        HashMap<String, String> keyValTmp = new HashMap<>();
                        // ID and name are both sent as strings; the name passes through
                        // String.valueOf.
                        keyValTmp.put("userInterestID[]", String.valueOf(MainActivity.user.userInterests.get(i).ID));
                        keyValTmp.put("userInterest[]", String.valueOf(MainActivity.user.userInterests.get(i).Name));

                        keyVal.add(keyValTmp);
                    }

                    Ajax.with(context)
                        .Url(URLs.getAPIUrl_SaveInterests() + "&token=" + token)
                        .Parameter(keyVal)
                        .Call(new Ajax.Callback() {
                            @Override
                            public void Progress(String status) {
                            }

                            @Override
                            public void Retry() {
                            }

                            @Override
                            public void Done(String response, boolean success) throws JSONException {
                                // A failed save keeps the screen open, so it can be saved again
                                if (!success) return;

                                Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                }
            });
        }
    }

    /**
     * Builds one label per entry of the full interest list; it reads MainActivity.user, so it runs
     * only after onCreate has checked the token and user.
     */
    void init() {
        final List<Interests> allInterests = MainActivity.user.interests;

        interests.setSpacings(20, 20);
        interests.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);

        interests.setLayoutParams(params);

        // Padding is converted from dp to pixels once here and reused by every label and every
        // click.
        int verticalPadding = Functions.dpToPx(5, context);
        int horizontalPadding = Functions.dpToPx(15, context);

        for (int i = 0; i < allInterests.size(); i++) {
            final Interests interest = allInterests.get(i);
            // The starting style comes from an ID match, so a selected entry that is a different
            // object from the listed interest still shows as active.
            final Interests interestExists = exists(MainActivity.user.userInterests, interest);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(10, 10, 10, 10);

            final TextView label = new TextView(context);
            label.setAllCaps(false);
            if (interestExists != null) {
                label.setBackgroundResource(R.drawable.background_interests_active);
                label.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            } else {
                label.setBackgroundResource(R.drawable.background_interests);
                label.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
            }
            label.setText(interest.Name);
            label.setTypeface(null, Typeface.NORMAL);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            label.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding); // background image padding

            label.setLayoutParams(labelParams);

            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ID lookup runs on each click, so the label follows the current list
                    // contents rather than its starting style.
                    Interests selectedEntry = exists(MainActivity.user.userInterests, interest);

                    // The found list entry is removed rather than interest, so the element whose
                    // ID matched is the one taken out even when it is a different object.
                    if (selectedEntry != null) {
                        label.setBackgroundResource(R.drawable.background_interests);
                        label.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                        MainActivity.user.userInterests.remove(selectedEntry);
                    } else {
                        label.setBackgroundResource(R.drawable.background_interests_active);
                        label.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        // The interest object from the full list is the one added, and a later
                        // click finds it again by ID.
                        MainActivity.user.userInterests.add(interest);
                    }

                    label.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding); // background image padding
                }
            });

            interests.addView(label);
        }
    }

    /**
     * Linear scan returning the first entry with the same ID, or null when none matches; for
     * example, with selected IDs [3, 7] an interest with ID 7 returns the second entry and one
     * with ID 5 returns null.
     */
    Interests exists(List<Interests> current, Interests interest) {
        for (int i = 0; i < current.size(); i++) {
            if (current.get(i).ID == interest.ID) {
                return current.get(i);
            }
        }

        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen without saving, but clicked labels have already changed
        // the shared list.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
