/*
 * Runs a sign-up wizard of step pages inside a pager. Each Next press checks the page on screen by
 * its step type, copies the answer into this activity's fields, moves one page on and reports the
 * finished step to the step URL with the auth token. The birthday and gender pages are left out
 * when the user passed in the intent extras already has them, so pager positions do not always
 * match step types. The last page is the location page: its callback stores the coordinates and
 * calls saveProfile, which posts every collected field and, on a reply without error, opens the
 * main screen as a new task. The answers and the step counter are kept across recreation through
 * the saved instance state.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import android.support.design.widget.TabLayout;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.NoneSwipeableViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quadavik.app.R;

import com.quadavik.app.fragments.StepPage;

import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;
import com.quadavik.app.util.Ajax;

public class StepsActivity extends AppCompatActivity {
    // Current user
    public static User currentUser = null;

    // Context
    Context context;
    /**
     * Kept separately from context because it is used where an activity is needed rather than the
     * application context.
     */
    Activity activity;

    // Pager
    String token;
    /**
     * Public so other code can move between pages. Set in setupPages, so it is null until then.
     */
    public NoneSwipeableViewPager pager;
    private PagerAdapter pagerAdapter;

    // Activity extra data
    Bundle extras;

    // Step pages
    ArrayList pages;

    // User steps data
    String fullName;
    /**
     * Holds "male" or "female", either from the gender page or from the user passed in the extras.
     * It stays null until one of them sets it.
     */
    String gender;
    /**
     * The month is zero-based, as Calendar uses it. saveProfile adds one when it sends it.
     */
    int birthYear;
    int birthMonth;
    int birthDay;
    double latitude;
    double longitude;
    String address;
    /**
     * 0 until the interest page sets it. After that it is 1, 2 or 3 as worked out in
     * onNextClicked.
     */
    int sexualOrientation = 0;
    /**
     * The ID of the chosen looking-for option, not its list position.
     */
    int lookingFor = 0;
    /**
     * Starts at 1, goes up on each accepted step and down on Back or Previous. It is saved and
     * restored as "index".
     */
    int stepIndex = 1;
    Button nextButton;
    Button previousButton;
    /**
     * Shown while saveProfile's request runs and hidden again by onSaveResponse.
     */
    RelativeLayout loadingLayout;

    // Current instance
    public static StepsActivity instance;

    /**
     * Age in whole years today: the year difference, minus one if this year's birthday has not
     * come yet. Months are zero-based on both sides, so they compare directly. For example, a year
     * difference of 18 with a birth month later than the current month gives 17, which fails the
     * 18-year check in onNextClicked.
     */
    private int getAge(int year, int month, int day){
        Calendar today = Calendar.getInstance();

        Calendar dob = Calendar.getInstance();
        dob.set(year, month, day);
        int currentYear = today.get(Calendar.YEAR);
        int dobYear = dob.get(Calendar.YEAR);
        int age = currentYear - dobYear;
        int currentMonth = today.get(Calendar.MONTH);
        int dobMonth = dob.get(Calendar.MONTH);
        // The day is compared only when the months are equal. A later day in the same month also
        // means the birthday is still ahead.
        if (dobMonth > currentMonth) {
            age--;
        } else if (currentMonth == dobMonth) {
            int currentDay = today.get(Calendar.DAY_OF_MONTH);
            int dobDay = dob.get(Calendar.DAY_OF_MONTH);
            if (dobDay > currentDay) {
                age--;
            }
        }
        return age;
    }

    /**
     * Called from the location page's callback. It stores the coordinates and address and then
     * sends the whole profile at once, so the earlier steps must already have filled their fields.
     */
    private void saveLocation(boolean haveLocation, double longitude, double latitude, String address, String area){
        // Store step info
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        saveProfile();
    }

    @Override
    public void onBackPressed()
    {
        // Position 0 is the name page. Going back anywhere else lowers stepIndex too, so it stays
        // in step with the page shown.
        if (pager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            stepIndex--;
            // Next is hidden on the last page, so it has to appear again once the user leaves that
            // page.
            nextButton.setVisibility(View.VISIBLE);
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        // Inflate layout
        setContentView(R.layout.activity_steps);

        // Set activity
        this.activity = this;
        // Get app context
        this.context = getApplicationContext();
        // Get token
        this.token = Functions.getAuthCode(this.context);

        // Store instance
        instance = this;

        // Push user to intro when user is not logged in
        if (this.token.equals("")) {
            // With no auth code, the user goes to the intro screen in a fresh task. The early
            // return skips setupPages, so no views or buttons are set up.
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        // Get extra data
        this.extras = getIntent().getExtras();
        if (this.extras != null) {
            // Get user?
            if (this.extras.containsKey("user")) {
                // The user object is static. When no user extra is given, it keeps whatever an
                // earlier launch stored.
                currentUser = (User)this.extras.get("user");
            }
        }

        // Fetch loading layout
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

        // Inflate pages
        setupPages();
    }

    public void setupPages() {
        // Add steps
        pages = new ArrayList();
        pages.add(new StepPage(0));

        // Set birthday
        if (currentUser == null || currentUser.birthday_converted.contains("1900")) {
            // A converted birthday containing "1900" is treated as unknown, so the birthday page
            // is shown.
            pages.add(new StepPage(1));
        } else {
            // The birthday has the form "/Date(<millis>)/". Stripping the wrapper leaves the
            // milliseconds, which fill the birth fields so saveProfile can send them even though
            // the page is skipped.
            long millis = Long.parseLong(currentUser.birthday.replace("/Date(", "").replace(")/", ""));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);

            birthYear = cal.get(Calendar.YEAR);
            birthMonth = cal.get(Calendar.MONTH);
            birthDay = cal.get(Calendar.DAY_OF_MONTH);
        }

        // Set gender
        if (currentUser == null || currentUser.gender <= 0) {
            pages.add(new StepPage(2));
        } else {
            // Gender code 2 maps to "male" and any other positive code to "female".
            gender = (currentUser.gender == 2 ? "male" : "female");
        }

        // Add following steps
        pages.add(new StepPage(3));
        pages.add(new StepPage(4));
        pages.add(new StepPage(5));
        // Only the location page gets a callback. It is the path to saveLocation and so to
        // saveProfile.
        pages.add(new StepPage(6, (haveLocation, longitude, latitude, address, area) -> {
            saveLocation(haveLocation, longitude, latitude, address, area);
        }));

        // Create pager
        // Instantiate a ViewPager and a PagerAdapter.
        pager = (NoneSwipeableViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new StepsPagerAdapter(this.getSupportFragmentManager());
        // A limit equal to the page count keeps every step's view alive, so entered values remain
        // when the user moves back and forth.
        pager.setOffscreenPageLimit(pages.size());
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tabs only show the position. Passing true lets them follow the adapter if its
        // content changes.
        tabLayout.setupWithViewPager(pager, true);

        // Block touches on the tabs
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            // Returning true consumes every touch, so tapping a tab cannot jump past a step's
            // check.
            tabStrip.getChildAt(i).setOnTouchListener((v, event) -> true);
        }

        // Next page
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener((view) -> onNextClicked(view));

        previousButton = (Button) findViewById(R.id.previous_button);
        previousButton.setOnClickListener((view) -> onPreviousClicked(view));
    }

    // Button click listeners
    private void onNextClicked(View view){
        // The step is chosen by the page's stepType, not by its position, because skipped pages
        // shift the positions.
        StepPage currentPage = (StepPage)pages.get(pager.getCurrentItem());

        // Vars
        boolean success;
        // Stays null for steps that never fail (4, 5 and default). It is only read when
        // clickResult is 1.
        View errorView = null;
        int clickResult;

        // To next step
        switch(currentPage.stepType) {
            // Name
            case 0: {
                clickResult = 0;

                // Verify name
                String name = currentPage.nameInput.getText().toString().trim();
                // Whitespace alone counts as empty, because the name is trimmed first.
                success = Functions.isNullOrEmpty(name) == false;

                if (success) {
                    // Save name field
                    fullName = currentPage.nameInput.getText().toString().trim();
                    // Hide error view
                    currentPage.nameError.setVisibility(View.GONE);
                } else{
                    errorView = currentPage.nameError;
                    clickResult = 1;
                }
            } break;

            // Birthday
            case 1: {
                clickResult = 0;

                int y = currentPage.birthdayPicker.getYear();
                int m = currentPage.birthdayPicker.getMonth();
                int d = currentPage.birthdayPicker.getDayOfMonth();

                // Accepted only at 18 or older, using the picker's zero-based month.
                success = (getAge(y,m,d) >= 18);

                if (success) {
                    // Set birthday
                    birthYear = y;
                    birthDay = d;
                    birthMonth = m;
                    // Hide error view
                    currentPage.birthdayError.setVisibility(View.GONE);
                } else {
                    errorView = currentPage.birthdayError;
                    clickResult = 1;
                }
            } break;

            // Gender
            case 2: {
                clickResult = 0;

                String gen = currentPage.selectedGender;
                // selectedGender stays null until one of the two options is chosen.
                success = gen != null;

                if (success) {
                    // Set gender
                    gender = gen;
                    // Hide error
                    currentPage.genderError.setVisibility(View.GONE);
                } else {
                    errorView = currentPage.genderError;
                    clickResult = 1;
                }
            } break;

            // Interested
            case 3: {
                clickResult = 0;

                // At least one of the two boxes must be ticked.
                success = currentPage.interestedInMen || currentPage.interestedInWomen;

                // Save sexual orientation based on the user's own gender
                if ("male".equals(gender)) {
                    // The codes depend on the user's own gender. Interest only in the other gender
                    // gives 1, only in the same gender gives 2, and both gives 3. With no box
                    // ticked, or no known gender, the previous value is kept.
                    if (currentPage.interestedInMen && !currentPage.interestedInWomen) {
                        sexualOrientation = 2;
                    } else if (!currentPage.interestedInMen && currentPage.interestedInWomen) {
                        sexualOrientation = 1;
                    } else if (currentPage.interestedInMen && currentPage.interestedInWomen) {
                        sexualOrientation = 3;
                    }
                } else if ("female".equals(gender)) {
                    if (!currentPage.interestedInMen && currentPage.interestedInWomen) {
                        sexualOrientation = 2;
                    } else if (currentPage.interestedInMen && !currentPage.interestedInWomen) {
                        sexualOrientation = 1;
                    } else if (currentPage.interestedInMen && currentPage.interestedInWomen) {
                        sexualOrientation = 3;
                    }
                }

                // Hide error
                if (success) {
                    currentPage.interestError.setVisibility(View.GONE);
                } else {
                    errorView = currentPage.interestError;
                    clickResult = 1;
                }
            } break;

            // Looking for
            case 4: {
                clickResult = 0;

                // Falls back to position 0 when there is no spinner or nothing is selected (a
                // negative position). A position past the option list gives ID 0. For example,
                // position 5 with 3 options stores 0.
                int selectedPosition = (currentPage.lookingForSpinner != null ? currentPage.lookingForSpinner.getSelectedItemPosition() : 0);
                selectedPosition = (selectedPosition >= 0 ? selectedPosition : 0);
                int definitionId = (selectedPosition < currentPage.lookingForOptions.size() ? currentPage.lookingForOptions.get(selectedPosition).ID : 0);

                this.lookingFor = definitionId;
                success = true;
            } break;

            // Step 5
            case 5: {
                // This step always passes. Leaving it hides the notice.
                clickResult = 0;
                success = true;

                // Hide notice
                currentPage.noticeView.setVisibility(View.GONE);
            } break;

            // Location
            case 6: {
                clickResult = 0;

                // Next passes only once the page reports a location, and it copies that page's
                // coordinates and address.
                success = currentPage.hasLocation;

                if (success) {
                    // Set data
                    latitude = currentPage.latitude;
                    longitude = currentPage.longitude;
                    address = currentPage.address;

                    // Hide error view
                    currentPage.locationError.setVisibility(View.GONE);
                } else{
                    errorView = currentPage.locationError;
                    clickResult = 1;
                }
            } break;

            // Other steps need no check
            default: {
                // Any other step type passes without a check.
                success = true;
                clickResult = 0;
            } break;
        }

        // Handle invalid data
        if (clickResult == 1) {
            // Each failing field shakes 10 px right and back, five cycles within 300 ms.
            Animation shake = new TranslateAnimation(0, 10, 0, 0);
            shake.setInterpolator(new CycleInterpolator(5));
            shake.setDuration(300);

            // Only steps that can fail have a case here. Steps 4 and 5 always succeed and never
            // get this far.
            switch(currentPage.stepType) {
                case 0: {
                    currentPage.nameInput.startAnimation(shake);
                } break;

                case 1: {
                    currentPage.birthdayPicker.startAnimation(shake);
                } break;

                case 2: {
                    currentPage.maleOption.startAnimation(shake);
                    currentPage.femaleOption.startAnimation(shake);
                } break;

                case 3: {
                    currentPage.menOption.startAnimation(shake);
                    currentPage.womenOption.startAnimation(shake);
                } break;

                case 6: {
                    currentPage.locationView.startAnimation(shake);
                } break;
            }

            // Show error view
            errorView.setVisibility(View.VISIBLE);
        }

        // Stop on invalid data
        if (success == false) return;

        // The counter and page move before the step is reported, so the wizard does not wait on
        // the network.
        stepIndex++;
        pager.setCurrentItem(pager.getCurrentItem()+1);

        // Report step to server
        Ajax.with(getApplicationContext())
                .Url(URLs.getStepUrl() + "?type=" + String.valueOf(currentPage.stepType + 1) + "&token=" + token)
                .Parameter(new HashMap() {})
                .Call(new Ajax.Callback() {
                    // The reply is ignored. The reported type is stepType + 1, so the name step
                    // reports 1 and step 5 reports 6.
                    public void Done(String response, boolean connected) {}
                    public void Progress(String percent) {}
                    public void Retry() {}
                });

        View focusedView = this.getCurrentFocus();
        // Hide keyboard after each page
        if (focusedView != null) {
            // Only needed when a view has focus, because the keyboard is tied to that view's
            // window token.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // After step 5 the location page is shown. There Next is hidden, and saving is started by
        // that page's callback instead.
        nextButton.setVisibility((currentPage.stepType != 5 ? View.VISIBLE : View.GONE));
    }

    // Previous button: like Back on a later step, it re-shows the next button
    private void onPreviousClicked(View view){
        // The counter and button change only when there is a previous page to move to.
        if (pager.getCurrentItem() > 0) {
            stepIndex--;
            nextButton.setVisibility(View.VISIBLE);
        }
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static field is cleared only if it still points at this activity, so a newer
        // instance stays registered.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Each field is restored only when its key is present, so a missing key leaves the field's
     * default. The keys match those written in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle data) {
        super.onRestoreInstanceState(data);

        // Restore data
        if (data.containsKey("name")) {
            fullName = data.getString("name", "");
        }
        if (data.containsKey("gender")) {
            gender = data.getString("gender", "");
        }
        if (data.containsKey("birthdayYear")) {
            birthYear = data.getInt("birthdayYear", 0);
        }
        if (data.containsKey("birthdayMonth")) {
            birthMonth = data.getInt("birthdayMonth", 0);
        }
        if (data.containsKey("birthdayDay")) {
            birthDay = data.getInt("birthdayDay", 0);
        }
        if (data.containsKey("lat")) {
            latitude = data.getDouble("lat", 0);
        }
        if (data.containsKey("lng")) {
            longitude = data.getDouble("lng", 0);
        }
        if (data.containsKey("address")) {
            address = data.getString("address", "");
        }
        if (data.containsKey("sexualOrientation")) {
            sexualOrientation = data.getInt("sexualOrientation", 0);
        }
        if (data.containsKey("lookingFor")) {
            lookingFor = data.getInt("lookingFor", 0);
        }
        if (data.containsKey("index")) {
            stepIndex = data.getInt("index", 1);
        }

    }

    /**
     * Fields that were never set are saved as they are: null strings and zero numbers.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store data
        outState.putString("name", fullName);
        outState.putString("gender", gender);
        outState.putInt("birthdayYear", birthYear);
        outState.putInt("birthdayMonth", birthMonth);
        outState.putInt("birthdayDay", birthDay);
        outState.putDouble("lat", latitude);
        outState.putDouble("lng", longitude);
        outState.putString("address", address);
        outState.putInt("sexualOrientation", sexualOrientation);
        outState.putInt("lookingFor", lookingFor);
        outState.putInt("index", stepIndex);
    }

    // Save profile
    public void saveProfile() {
        // Report the last step
        Ajax.with(getApplicationContext())
                .Url(URLs.getStepUrl() + "?type=7&token=" + token)
                .Parameter(new HashMap() {})
                .Call(new Ajax.Callback() {
                    // Reports type 7 as the last step. The reply is not read.
                    public void Done(String response, boolean connected) {}
                    public void Progress(String percent) {}
                    public void Retry() {}
                });

        // Show loading
        loadingLayout.setVisibility(View.VISIBLE);

        // Send profile data
        Ajax.with(getApplicationContext())
                .Url(URLs.getAPIUrl_SaveGettingsStarted() + "&token=" + token)
                .Parameter(new HashMap() {{

                    // Address
                    put("addressLat", String.valueOf(latitude).replace(".", ","));
                    // Both coordinates are sent with a comma as decimal separator, for example
                    // 48.2 becomes "48,2". The birthday goes out as day.month.year with the
                    // zero-based month shifted, so month index 0 is sent as 1.
                    put("addressLng", String.valueOf(longitude).replace(".", ","));
                    put("addressName", String.valueOf(address));
                    // Gender
                    put("gender", String.valueOf(gender));
                    // Birthday
                    put("birthday", birthDay + "." + (birthMonth + 1) + "." + birthYear);
                    // Interested in
                    put("sexualOrientation", String.valueOf(sexualOrientation));
                    // Looking for
                    put("lookingFor", String.valueOf(lookingFor));
                    // Type
                    put("type", String.valueOf(0));
                    // Full name
                    put("fullname", String.valueOf(fullName));
                }})
                // Save profile
                .Call(new Ajax.Callback() {
                    // The reply is handled in onSaveResponse, which hides the loading layout
                    // again.
                    public void Done(String response, boolean connected) throws JSONException {
                        onSaveResponse(response, connected, false);
                    }
                    public void Progress(String percent) {}
                    public void Retry() {}
                });
    }

    // Response from the save request
    private void onSaveResponse(String response, boolean connected, boolean ___NULL) throws JSONException {
        // The wizard stays usable when the save is refused
        loadingLayout.setVisibility(View.GONE);
        // Get API returns
        JSONObject jObject = new JSONObject(response);
        // The reply must contain a boolean "error" and an array "errors". When error is true, only
        // the first entry is shown.
        boolean error = jObject.getBoolean("error");
        JSONArray errors = jObject.getJSONArray("errors");

        if (error) {
            Toast.makeText(getApplicationContext(), String.valueOf(errors.get(0)), Toast.LENGTH_SHORT).show();
        } else {
            // Redirect user to Main Activity
            Intent startAppIntent = new Intent(this, MainActivity.class);
            // Clearing the task means Back from the main screen cannot return to the wizard. The
            // extra tells the main screen it was opened from here.
            startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startAppIntent.putExtra("fromGettingStarted", true);
            startActivity(startAppIntent);
        }
    }

    // // //
    // Wizard Pager Adapter
    // // //
    private class StepsPagerAdapter extends FragmentPagerAdapter {

        /**
         * getItem(i) returns the step fragment at position i, and getCount() returns the number of steps.
         */
        public StepsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the same fragment objects built in setupPages, so positions follow the order
            // of the pages list.
            return (Fragment) pages.get(i);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
