// Stand-in for Google Play services' AdvertisingIdClient. The host has no Play services, so it
// throws GooglePlayServicesNotAvailableException unless a test gave an id with giveId(...).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class AdvertisingIdClient {

    private static String idGiven;

    /** For tests: the advertising id to answer (null takes it away again). */
    public static void giveId(String id) {
        idGiven = id;
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (idGiven == null)
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        return new Info(idGiven);
    }

    public static final class Info {

        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
