package com.quadavik.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import helpers.AppPrefs;
import helpers.ApiUrls;
import helpers.HttpClient;

/**
 * Saves the install referrer and reports it to the server while no token is stored.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {

            // Missing key yields null, and null is saved too.
            String referrer = extras.getString("referrer");
            AppPrefs.setReferrer(context, referrer);

            // Only reported while the stored token is empty. The response is ignored.
            if (AppPrefs.getToken(context).equals("")) {
                HttpClient.with(context)
                        .url(ApiUrls.getReferrerUrl() + "&referrer=" + referrer)
                        .params(new HashMap<String, String>() {

                        })
                        .execute(new HttpClient.ResponseCallback() {
                            @Override
                            public void onResponse(String response, boolean fromSslCache, boolean inputStreamRetrieved) {

                            }
                        });
            }
        }
    }
}
