// Stand-in for Google Play services' GoogleSignInApi (Auth.GoogleSignInApi). There is no Google
// sign-in screen: getSignInIntent's intent carries the account a test gave with giveAccount(...),
// or none. Whoever answers that activity request (a test) returns the intent as the result data;
// getSignInResultFromIntent succeeds only if the data carries an account, so sign-in is
// cancelled unless a test gave one.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_GIVEN_NAME = "givenName";
    private static final String EXTRA_DISPLAY_NAME = "displayName";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_PHOTO_URL = "photoUrl";

    private static Intent accountGiven;

    /**
     * For tests: the account the sign-in answers (givenName and photoUrl may be null). id null
     * takes it away again.
     */
    public static void giveAccount(String id, String givenName, String displayName, String email, String photoUrl) {
        accountGiven = id == null ? null : new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_GIVEN_NAME, givenName)
                .putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_PHOTO_URL, photoUrl);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        if (accountGiven != null)
            intent.putExtras(accountGiven);
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null)
            return new GoogleSignInResult(null);
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        return new GoogleSignInResult(new GoogleSignInAccount(
                data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_GIVEN_NAME),
                data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_EMAIL),
                photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
