// Stand-in for Google Places' PlaceAutocomplete. There is no place search screen: whoever answers
// the built intent's activity request (a test) returns result data with the chosen place's name
// and coordinates in the extras EXTRA_NAME, EXTRA_LATITUDE and EXTRA_LONGITUDE (or, with
// RESULT_ERROR, a status code in EXTRA_STATUS), which getPlace and getStatus read back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {

    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = 2;

    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_STATUS = "status";

    public static Place getPlace(Context context, Intent data) {
        String name = data.getStringExtra(EXTRA_NAME);
        LatLng latLng = new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static Status getStatus(Context context, Intent data) {
        return new Status(data == null ? 0 : data.getIntExtra(EXTRA_STATUS, 0));
    }

    public static class IntentBuilder {

        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE").putExtra("mode", mode);
        }
    }
}
