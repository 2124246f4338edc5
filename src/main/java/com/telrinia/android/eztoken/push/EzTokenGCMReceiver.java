/*
 * Clears all of this app's notifications whenever a push broadcast arrives, then repackages
 * selected fields of the intent's extras into a Bundle and starts EzPushService with it under the
 * extra key "com.telrinia.eztoken.pushdata".
 */
package com.telrinia.android.eztoken.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

public class EzTokenGCMReceiver extends BroadcastReceiver {
	
	private static final String TAG = "EzTokenGCMReceiver";
	public static String pushMsg;

	private static final String PUSH_MESSAGE_TAG = "data";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("EzToken", "----------- push received at "+(new Date())+" -----------");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null){
			notificationManager.cancelAll();
		}

		if (intent != null) {

			Bundle extras = intent.getExtras();
			// With no extras nothing is forwarded and the service is not started, though
			// notifications have already been cleared above.
			if (extras != null) {

				String pushMsg = extras.getString(PUSH_MESSAGE_TAG);
				Intent pIntent = new Intent(context, EzPushService.class);
				Bundle b = new Bundle();
				b.putString("pushMessage", pushMsg);
				// Bundle.getLong yields 0 when "registration_id" is absent.
				b.putLong("registration_id", extras.getLong("registration_id"));
				// Set to the same fixed action string on every push, whatever the incoming
				// intent's action was.
				b.putString("intentAction", "com.google.android.c2dm.intent.REGISTRATION");
				String message = extras.getString("message");
				// "message" wins; "ezdata" is only a fallback, and if both are missing null is
				// forwarded.
				if(message == null ){
					message = extras.getString("ezdata");
				}
				b.putString("message", message);
				b.putString("error", extras.getString("error"));

				pIntent.putExtra("com.telrinia.eztoken.pushdata", b);
				context.startService(pIntent);
			}
		}
	}
}
