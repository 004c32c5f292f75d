/*
 * Keeps the backend informed of this device's Firebase messaging token. When Firebase issues a new
 * token, onNewToken posts it to one endpoint. The static sendToServer posts a given token to
 * another endpoint from any Context. Both calls append the stored auth code as the token query
 * parameter and send the trimmed token with a device identifier.
 */
package com.quadavik.app.FCM;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.HashMap;

/**
 * File which listens for the firebase token
 */
public class FirebaseInstanceIDService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String regID) {
		super.onNewToken(regID);

		Ajax.with(getApplicationContext()).Url(URLs.getAPIURL_SetGoogleCloudMessagingID() + "?token=" + Functions.getAuthCode(getApplicationContext())).Parameter(new HashMap<String, String>() {
			{
				put("DeviceID", regID.trim());
				put("UniqueDeviceID", Functions.getUniquePsuedoID());
			}
		}).Call();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
	}

	/**
	 * Sends the token to the server
	 *
	 * @param context
	 * @param FCMToken
	 */
	public static void sendToServer(Context context, String FCMToken) {
		// Unlike onNewToken, this needs no running service, targets the FCM endpoint and also
		// sends DeviceType "0".
		Ajax.with(context).Url(URLs.getAPIURL_SetFCMMessagingID() + "?token=" + Functions.getAuthCode(context)).Parameter(new HashMap<String, String>() {
			{
				put("DeviceID", FCMToken.trim());
				put("DeviceType", "0");
				put("UniqueDeviceID", Functions.getUniquePsuedoID());
			}
		}).Call();
	}
}
