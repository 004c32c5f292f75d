/*
 * Saves the referrer string from an incoming broadcast and, while no auth code is stored, reports
 * it to the server through Ajax. The value is URL-encoded and appended to the referrer URL's
 * query. Nothing happens when the intent has no extras.
 */
package com.quadavik.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;

import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;
import com.quadavik.app.util.Ajax;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {

            String referrer = extras.getString("referrer");
            Functions.setReferrer(context, referrer);

            // The referrer is sent only while the stored auth code is empty; it is saved above
            // either way.
            if (Functions.getAuthCode(context).equals("")) {
                // The parameter map and every callback method are empty, so the reply and any
                // failure are ignored.
                Ajax.with(context)
                        .Url(URLs.getReferrerUrl() + "&referrer=" + Uri.encode(referrer))
                        .Parameter(new HashMap<String, String>() {

                        })
                        .Call(new Ajax.Callback() {
                            @Override
                            public void Done(String response, boolean connected) {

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
}
