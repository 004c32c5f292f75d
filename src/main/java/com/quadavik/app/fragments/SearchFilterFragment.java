/*
 * Edits the signed-in user's search filter: gender, sexual orientation, age range, distance radius
 * and city. Every widget writes straight into the shared MainActivity.user.userSearch object as
 * the user changes it, so no separate model is kept here. Picking a city starts the Places
 * autocomplete screen, and onActivityResult copies the chosen place back into the same object.
 * When the fragment detaches, the whole filter is posted to the server in one request. context and
 * textviewCity are set in onCreateView, and setSexualOrientation, onActivityResult and onDetach
 * read them, so those calls depend on onCreateView having run first.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.CustomButton;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.HashMap;

import org.json.JSONException;

public class SearchFilterFragment extends Fragment {

    /**
     * Needed to build the autocomplete intent; set on each onCreateView.
     */
    Activity activity;
    /**
     * Used for colour lookups, the server request and reading the picked place, so it must be set
     * before any of those run.
     */
    Context context;
    /**
     * Kept as a field so onActivityResult can show the newly picked city after the view was built.
     */
    TextView textviewCity;
    /**
     * Root of the inflated layout; the click listeners pass it on because their own parameter is
     * only the clicked button.
     */
    View view;
    /**
     * False until the age bar's first callback has passed, so only that first call is skipped.
     */
    boolean rangeChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity= getActivity();
        context= getContext();

        view = inflater.inflate(R.layout.fragment_searchfilter, container, false);

        final CheckBox checkBoxMale = (CheckBox) view.findViewById(R.id.checkBoxMale);
        final CheckBox checkBoxFemale = (CheckBox) view.findViewById(R.id.checkBoxFemale);
        final CheckBox checkBoxMaleFemale = (CheckBox) view.findViewById(R.id.checkBoxMaleFemale);

        // Listeners and current values are wired only when both the user and its filter exist;
        // otherwise the bare layout is returned.
        if (MainActivity.user != null) {
            if (MainActivity.user.userSearch != null) {

                // Maps the two stored flags to one of three boxes; if both flags are false, no box
                // is checked.
                if (MainActivity.user.userSearch.GenderFemale == true && MainActivity.user.userSearch.GenderMale == true) {
                    checkBoxMaleFemale.setChecked(true);
                } else if (MainActivity.user.userSearch.GenderFemale == true && MainActivity.user.userSearch.GenderMale == false) {
                    checkBoxFemale.setChecked(true);
                } else if (MainActivity.user.userSearch.GenderFemale == false && MainActivity.user.userSearch.GenderMale == true) {
                    checkBoxMale.setChecked(true);
                }

                // Each click keeps the clicked box checked, clears the other two and writes both
                // flags, so the boxes behave like a radio group.
                checkBoxMaleFemale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBoxMaleFemale.setChecked(true);
                        checkBoxMale.setChecked(false);
                        checkBoxFemale.setChecked(false);

                        MainActivity.user.userSearch.GenderMale = true;
                        MainActivity.user.userSearch.GenderFemale = true;
                    }
                });

                checkBoxMale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBoxMale.setChecked(true);
                        checkBoxFemale.setChecked(false);
                        checkBoxMaleFemale.setChecked(false);

                        MainActivity.user.userSearch.GenderMale = true;
                        MainActivity.user.userSearch.GenderFemale = false;
                    }
                });

                checkBoxFemale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBoxFemale.setChecked(true);
                        checkBoxMale.setChecked(false);
                        checkBoxMaleFemale.setChecked(false);

                        MainActivity.user.userSearch.GenderMale = false;
                        MainActivity.user.userSearch.GenderFemale = true;
                    }
                });

                CustomButton sexualOrientation1 = (CustomButton)view.findViewById(R.id.sexualOrientation1);
                CustomButton sexualOrientation2 = (CustomButton)view.findViewById(R.id.sexualOrientation2);
                CustomButton sexualOrientation3 = (CustomButton)view.findViewById(R.id.sexualOrientation3);

                // Highlights the stored choice; it also writes the same value back, which leaves
                // the filter unchanged.
                setSexualOrientation(view, MainActivity.user.userSearch.SexualOrientation);

                sexualOrientation1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the fragment's root view, not the parameter, because findViewById
                        // on the clicked button searches only that button's own subtree and would
                        // not find its siblings.
                        setSexualOrientation(SearchFilterFragment.this.view,0);
                    }
                });

                sexualOrientation2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSexualOrientation(SearchFilterFragment.this.view,1);
                    }
                });

                sexualOrientation3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSexualOrientation(SearchFilterFragment.this.view,2);
                    }
                });

                final TextView textAgeMin = (TextView) view.findViewById(R.id.textAgeMin);
                textAgeMin.setText(String.valueOf(MainActivity.user.userSearch.AgeFrom));

                final TextView textAgeMax = (TextView) view.findViewById(R.id.textAgeMax);
                textAgeMax.setText(String.valueOf(MainActivity.user.userSearch.AgeTo));

                final CrystalRangeSeekbar seekbarAge = (CrystalRangeSeekbar) view.findViewById(R.id.seekbarAge);
                // Each start value is applied on its own, so the bar shows both stored ends before
                // the listener is attached.
                seekbarAge.setMinStartValue(MainActivity.user.userSearch.AgeFrom).apply();
                seekbarAge.setMaxStartValue(MainActivity.user.userSearch.AgeTo).apply();
                seekbarAge.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
                    @Override
                    public void valueChanged(Number minValue, Number maxValue) {
                        // The first callback comes from applying the start values and is ignored
                        if (rangeChanged) {
                            // Keeps the range at least one year wide: with min 30 and max 30, max
                            // becomes 31, and the bar's upper thumb is moved to match.
                            if (maxValue.intValue() == minValue.intValue()) {
                                maxValue = minValue.intValue() + 1;
                                seekbarAge.setMaxStartValue(maxValue.intValue());
                            }
                            textAgeMin.setText(String.valueOf(minValue));

                            // At 69 or above the label shows the "no matter" text, but the number
                            // itself, for example 69, is still stored as AgeTo.
                            if (maxValue.intValue() >= 69) {
                                textAgeMax.setText(getString(R.string.search_filter_no_matter));
                            }
                            else {
                                textAgeMax.setText(String.valueOf(maxValue));
                            }
                            // Both ends are stored on each change after the first, so the filter
                            // always matches what the labels show.
                            MainActivity.user.userSearch.AgeFrom = minValue.intValue();
                            MainActivity.user.userSearch.AgeTo = maxValue.intValue();
                        }
                        rangeChanged = true;
                    }
                });

                final TextView textDistanceMax = (TextView) view.findViewById(R.id.textDistanceMax);

                final CrystalSeekbar seekbarDistance = (CrystalSeekbar) view.findViewById(R.id.seekbarDistance);
                // The single-thumb bar takes its one value through setMinStartValue.
                seekbarDistance.setMinStartValue(MainActivity.user.userSearch.RadiusTo).apply();
                seekbarDistance.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
                    @Override
                    public void valueChanged(Number value) {
                        // Shows the radius with a prefix, for example a value of 25 appears as "<=
                        // 25", and stores it as RadiusTo.
                        textDistanceMax.setText(String.valueOf("<= " + value));
                        MainActivity.user.userSearch.RadiusTo = value.intValue();
                    }
                });

                LinearLayout linearLayoutSearchLocation = (LinearLayout) view.findViewById(R.id.linearLayoutSearchLocation);
                linearLayoutSearchLocation.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // If Play services are missing or need repair, the exception is caught and
                        // the click has no visible effect.
                        try {
                            // Overlay mode shows the place search on top of the current screen;
                            // the result comes back to onActivityResult.
                            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                                    .build(activity);
                            // Request code 999 must match the check in onActivityResult, or the
                            // picked place is never read.
                            startActivityForResult(intent, 999);
                        } catch (GooglePlayServicesRepairableException e) {
                        } catch (GooglePlayServicesNotAvailableException e) {
                        }
                    }
                });

                textviewCity = (TextView) view.findViewById(R.id.textviewCity);
                // Shows the stored city name, not the longer AddressName that is sent to the
                // server.
                textviewCity.setText(MainActivity.user.userSearch.City);
            }
        }

        return view;
    }

    /**
     * Stores the choice and then recolours the three buttons: the selected one gets the primary
     * background with white text, the other two white with dark grey text. Values 0, 1 and 2 map
     * to the first, second and third button; any other value is stored but leaves the colours
     * unchanged. It reads the context field, so onCreateView must have run.
     */
    void setSexualOrientation(View view, int sexualOrientation){

        MainActivity.user.userSearch.SexualOrientation=sexualOrientation;

        CustomButton sexualOrientation1 = (CustomButton)view.findViewById(R.id.sexualOrientation1);
        CustomButton sexualOrientation2 = (CustomButton)view.findViewById(R.id.sexualOrientation2);
        CustomButton sexualOrientation3 = (CustomButton)view.findViewById(R.id.sexualOrientation3);

        switch (sexualOrientation){
            case 0:
                sexualOrientation1.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                sexualOrientation1.setTextColor(ContextCompat.getColor(context,R.color.white));

                sexualOrientation2.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                sexualOrientation2.setTextColor(ContextCompat.getColor(context,R.color.dark_gray));

                sexualOrientation3.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                sexualOrientation3.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                break;
            case 1:
                sexualOrientation2.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                sexualOrientation2.setTextColor(ContextCompat.getColor(context, R.color.white));

                sexualOrientation1.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                sexualOrientation1.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));

                sexualOrientation3.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                sexualOrientation3.setTextColor(ContextCompat.getColor(context,R.color.dark_gray));
                break;
            case 2:
                sexualOrientation3.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                sexualOrientation3.setTextColor(ContextCompat.getColor(context,R.color.white));

                sexualOrientation1.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                sexualOrientation1.setTextColor(ContextCompat.getColor(context,R.color.dark_gray));

                sexualOrientation2.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                sexualOrientation2.setTextColor(ContextCompat.getColor(context,R.color.dark_gray));
                break;
        }
    }

    /**
     * Returns a new fragment with an empty arguments bundle.
     */
    public static SearchFilterFragment newInstance(boolean ask) {
        SearchFilterFragment fragment = new SearchFilterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        // With no user or no search filter there is nothing to send. super.onDetach must still be
        // called on this path, as Android requires it.
        if (MainActivity.user == null || MainActivity.user.userSearch == null) {
            super.onDetach();
            return;
        }

        // The auth token goes in the URL query, while the filter values travel as request
        // parameters.
        Ajax.with(context).Url(URLs.getAPIUrl_SaveUserSearch() + "&token=" + Functions.getAuthCode(context))
                .Parameter(new HashMap<String, String>() {{
                    // Decimal points become commas, so a latitude of 52.37 is sent as "52,37";
                    // longitude gets the same treatment.
                    put("addressLat", String.valueOf(MainActivity.user.userSearch.Lat).replace(".",","));
                    put("addressLng", String.valueOf(MainActivity.user.userSearch.Lng).replace(".",","));
                    put("ageFrom", String.valueOf(MainActivity.user.userSearch.AgeFrom));
                    put("ageTo", String.valueOf(MainActivity.user.userSearch.AgeTo));
                    put("radiusFrom", String.valueOf(MainActivity.user.userSearch.RadiusFrom));
                    put("radiusTo", String.valueOf(MainActivity.user.userSearch.RadiusTo));
                    // Gender flags are sent as the text "true" or "false".
                    put("genderFemale", String.valueOf(MainActivity.user.userSearch.GenderFemale));
                    put("genderMale", String.valueOf(MainActivity.user.userSearch.GenderMale));
                    // AddressName is built in onActivityResult; String.valueOf turns a null into
                    // the text "null".
                    put("addressName", String.valueOf(MainActivity.user.userSearch.AddressName));
                    put("sexualOrientation", String.valueOf(MainActivity.user.userSearch.SexualOrientation));
                }}).Call(new Ajax.Callback() {
                    @Override
                    public void Done(String response, boolean success) throws JSONException {

                    }

                    @Override
                    public void Progress(String msg) {

                    }

                    @Override
                    public void Retry() {
                    }
                });

        // Called only after the request has been queued, so the filter values are read while the
        // fragment is still attached.
        super.onDetach();
    }

    void save() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the selected place from the returned intent; name and coordinates are
                // copied out of it below.
                Place place = PlaceAutocomplete.getPlace(context, data);
                String name = place.getName().toString();
                double lat = place.getLatLng().latitude;
                double lng = place.getLatLng().longitude;

                // The stored address is the name followed by ", ,", so "Paris" becomes "Paris, ,".
                String address = name + ", ";
                address += ",";

                // Coordinates, city and address all go into the shared filter, and onDetach later
                // sends them.
                MainActivity.user.userSearch.Lat = lat;
                MainActivity.user.userSearch.Lng = lng;
                MainActivity.user.userSearch.City = name;
                MainActivity.user.userSearch.AddressName = address;

                // Only the city label changes; the other widgets do not show location data.
                textviewCity.setText(name);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(context, data);
            }
        }
    }
}
