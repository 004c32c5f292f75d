package startup;

import android.app.Application;

import com.adcolony.sdk.AdColony;

/**
 * Start-up work for the SDKs that need it before their first use: AdColony must be configured
 * with its app and zone ids before AdHelper requests an interstitial.
 */
public class AppInitializer {

    public static void init(Application application) {
        AdColony.configure(application, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
    }
}
