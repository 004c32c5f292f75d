/*
 * Builds one page of a multi-step form from a layout chosen by stepType and keeps what the user
 * enters in public fields, which the hosting activity reads directly. Only the fields for the
 * page's own step are set; the rest stay null, false or zero. Choices are recorded by click and
 * check listeners as they happen. The looking-for list is built from StepsActivity.currentUser's
 * details. The location step starts a place picker whose result comes back through
 * onActivityResult and then goes to the LocationCallback.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.quadavik.app.R;
import com.quadavik.app.activities.StepsActivity;
import com.quadavik.app.classes.UserDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the getting-started wizard, chosen by stepType (0 name, 1 birthday, 2 gender,
 * 3 interested in, 4 looking for, 5 notice, 6 location). StepsActivity reads the public fields
 * of the current page when Next is pressed; the error views start hidden.
 */
public class StepPage extends Fragment {

    /**
     * Longitude comes before latitude in the arguments.
     */
    public interface LocationCallback {
        void onLocation(boolean haveLocation, double longitude, double latitude, String address, String area);
    }

    /**
     * Selects which layout is inflated and which of the fields below get filled.
     */
    public int stepType;
    /**
     * Set only by the two-argument constructor; without it a picked place is stored but not
     * reported.
     */
    LocationCallback locationCallback;

    // Name
    public EditText nameInput;
    public View nameError;

    // Birthday
    public DatePicker birthdayPicker;
    public View birthdayError;

    // Gender, "male" or "female" once chosen
    public String selectedGender;
    public View maleOption;
    public View femaleOption;
    public View genderError;

    // Interested in
    public boolean interestedInMen;
    /**
     * Both flags mirror the two checkboxes, so both may be true or both false.
     */
    public boolean interestedInWomen;
    public View menOption;
    public View womenOption;
    public View interestError;

    // Looking for: the spinner shows lookingForOptions in the same order
    public Spinner lookingForSpinner;
    public List<UserDetails> lookingForOptions = new ArrayList<>();

    // Notice
    public View noticeView;

    // Location
    public boolean hasLocation;
    /**
     * Set together with hasLocation from a picked place; until then hasLocation is false and these
     * stay zero or null.
     */
    public double latitude;
    public double longitude;
    public String address;
    public View locationView;
    public View locationError;

    /**
     * Stores stepType only, so a location step built this way has no callback.
     */
    public StepPage(int stepType) {
        this.stepType = stepType;
    }

    public StepPage(int stepType, LocationCallback locationCallback) {
        this.stepType = stepType;
        this.locationCallback = locationCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when stepType matches no case, and that null is returned as the view.
        View view = null;

        switch (stepType) {
            case 0: {
                view = inflater.inflate(R.layout.fragment_step_name, container, false);
                nameInput = (EditText) view.findViewById(R.id.nameInput);
                nameError = view.findViewById(R.id.nameError);
            } break;

            case 1: {
                view = inflater.inflate(R.layout.fragment_step_birthday, container, false);
                birthdayPicker = (DatePicker) view.findViewById(R.id.birthdayPicker);
                birthdayError = view.findViewById(R.id.birthdayError);
            } break;

            case 2: {
                view = inflater.inflate(R.layout.fragment_step_gender, container, false);
                maleOption = view.findViewById(R.id.maleOption);
                femaleOption = view.findViewById(R.id.femaleOption);
                genderError = view.findViewById(R.id.genderError);
                maleOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice is kept as a string; a later click on the other option
                        // replaces it.
                        selectedGender = "male";
                    }
                });
                femaleOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedGender = "female";
                    }
                });
            } break;

            case 3: {
                view = inflater.inflate(R.layout.fragment_step_interest, container, false);
                // menOption and womenOption are cast to CheckBox below, so the layout must make
                // them checkboxes.
                menOption = view.findViewById(R.id.menOption);
                womenOption = view.findViewById(R.id.womenOption);
                interestError = view.findViewById(R.id.interestError);
                ((CheckBox) menOption).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each flag follows its checkbox, so unchecking clears it again.
                        interestedInMen = isChecked;
                    }
                });
                ((CheckBox) womenOption).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        interestedInWomen = isChecked;
                    }
                });
            } break;

            case 4: {
                view = inflater.inflate(R.layout.fragment_step_looking_for, container, false);
                lookingForSpinner = (Spinner) view.findViewById(R.id.lookingForSpinner);
                // The "looking for" definitions come with the user's profile details.
                List<String> names = new ArrayList<>();
                // Without a current user or its details the spinner is left empty.
                if (StepsActivity.currentUser != null && StepsActivity.currentUser.userDetails != null) {
                    for (UserDetails userDetails : StepsActivity.currentUser.userDetails) {
                        if ("lookingFor".equals(userDetails.Type)) {
                            // Options and names are added in the same order, so spinner position 2
                            // picks lookingForOptions.get(2).
                            lookingForOptions.add(userDetails);
                            names.add(userDetails.Name);
                        }
                    }
                }
                // Uses the platform's stock spinner layouts for the closed row and the dropdown
                // rows.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                lookingForSpinner.setAdapter(adapter);
            } break;

            case 5: {
                view = inflater.inflate(R.layout.fragment_step_notice, container, false);
                noticeView = view.findViewById(R.id.noticeView);
            } break;

            case 6: {
                view = inflater.inflate(R.layout.fragment_step_location, container, false);
                locationView = view.findViewById(R.id.locationView);
                locationError = view.findViewById(R.id.locationError);
                locationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If Play Services cannot build the picker, the exception is caught and no
                        // picker opens.
                        try {
                            // The request code 998 must match the check in onActivityResult.
                            startActivityForResult(new PlacePicker.IntentBuilder().build(getActivity()), 998);
                        } catch (GooglePlayServicesRepairableException e) {
                        } catch (GooglePlayServicesNotAvailableException e) {
                        }
                    }
                });
            } break;
        }

        return view;
    }

    /**
     * A picked place fills the location fields and is handed to the wizard's callback, which
     * saves the profile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a completed pick from the request above is used; a cancel keeps the previous
        // values.
        if (requestCode == 998 && resultCode == Activity.RESULT_OK) {
            // PlacePicker.getPlace reads the chosen place out of the result intent.
            Place place = PlacePicker.getPlace(getContext(), data);
            hasLocation = true;
            latitude = place.getLatLng().latitude;
            longitude = place.getLatLng().longitude;
            // The place's name, not a street address, is what gets stored as address.
            address = place.getName().toString();
            // A successful pick hides any error shown for this step.
            locationError.setVisibility(View.GONE);

            if (locationCallback != null) {
                // The name is passed as both address and area, and longitude comes first to match
                // the interface.
                locationCallback.onLocation(true, longitude, latitude, address, address);
            }
        }
    }
}
