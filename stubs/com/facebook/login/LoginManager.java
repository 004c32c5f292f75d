// Stand-in for the Facebook SDK's LoginManager. There is no Facebook login screen: a login is
// answered on the main looper through the registered callback. It is cancelled unless a test
// gave an account with giveAccount(...); with one it succeeds, and the new AccessToken and Profile
// become current.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private static JSONObject account;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * For tests: the account the next logins succeed with (its Graph fields; gender, birthday and
     * location may be null). id null takes the account away again.
     */
    public static void giveAccount(String id, String firstName, String email, String gender, String birthday, String location) {
        if (id == null) {
            account = null;
            return;
        }
        try {
            account = new JSONObject().put("id", id).put("name", firstName).put("email", email)
                    .putOpt("gender", gender).putOpt("birthday", birthday)
                    .putOpt("location", location == null ? null : new JSONObject().put("name", location));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null)
                return;
            if (account == null) {
                callback.onCancel();
                return;
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), account.optString("id"), account);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(account.optString("name")));
            callback.onSuccess(new LoginResult(token));
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
