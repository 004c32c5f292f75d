// Stand-in for Google Places' PlacePicker. There is no map to pick from: whoever answers the built
// intent's activity request (a test) returns result data with the picked place's name and
// coordinates in the same extras as PlaceAutocomplete's (EXTRA_NAME, EXTRA_LATITUDE,
// EXTRA_LONGITUDE), which getPlace reads back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {

    public static Place getPlace(Context context, Intent data) {
        return PlaceAutocomplete.getPlace(context, data);
    }

    public static class IntentBuilder {

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}
