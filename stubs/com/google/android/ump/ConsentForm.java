// Stand-in for Google's User Messaging Platform ConsentForm. The stand-in has no form of its own:
// a form exists only when a test gives one (its own ConsentForm) to
// UserMessagingPlatform.giveForm.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
