/*
 * On a system locale change, and only while MainActivity.user is set, requests the user profile
 * again. The auth token and the new default language go in the query string. The parsed reply then
 * replaces MainActivity.user, and other broadcast actions are ignored.
 */
package com.quadavik.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.JSON;
import com.quadavik.app.util.URLs;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
            if (MainActivity.user != null)
                Ajax.with(context)
                        .Url(URLs.getAPIUrl_UserProfile() + "&token=" + Functions.getAuthCode(context) + "&lang=" + Locale.getDefault().getLanguage())
                        .Parameter(new HashMap<String, String>() {{
                        }}).Call(new Ajax.Callback() {
                    @Override
                    public void Done(String result, boolean ServerConnection) throws JSONException {
                        if (ServerConnection) {
                            // A failed request keeps the old user: an Ajax built from a Context
                            // shows no dialog and reports ServerConnection false, so nothing is
                            // parsed.
                            MainActivity.user = JSON.fromJson(User.class, new JSONObject(result));
                        }
                    }

                    @Override
                    public void Progress(String percent) {
                    }

                    @Override
                    public void Retry() {
                    }
                });
        }

    }

}
