// Stand-in for Google's User Messaging Platform entry point. Loading a form fails on the main
// looper unless a test gave one with giveForm(...); then the form loads.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    private static ConsentInformation consentInformation;

    static ConsentForm formGiven;
    static int statusGiven;

    private UserMessagingPlatform() {
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    /**
     * For tests: after the next consent info update, the status is consentStatus and this form
     * is available and loads. A null form takes it away again.
     */
    public static void giveForm(int consentStatus, ConsentForm form) {
        statusGiven = consentStatus;
        formGiven = form;
    }

    public static ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null)
            consentInformation = new ConsentInformation();
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
            OnConsentFormLoadFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConsentForm form = formGiven;
            if (form != null)
                successListener.onConsentFormLoadSuccess(form);
            else
                failureListener.onConsentFormLoadFailure(new FormError(1, "No available form."));
        });
    }
}
