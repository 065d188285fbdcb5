/*
 * Lets the web layer reach the notification channel "alnedex_messages": one method opens that
 * channel's system settings screen, and the other reports the title of the sound it plays. Both
 * check the Android version, because notification channels exist only from Android 8.
 */
package com.alnedex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NotificationSound")
public class NotificationSoundPlugin extends Plugin {

	/**
	 * Both methods address the message channel by this id.
	 */
	private static final String CHANNEL_ID = "alnedex_messages";

	/** Opens the system settings for the message channel, or for the app before Android 8. */
	@PluginMethod
	public void openSettings(PluginCall call) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(
				Settings.EXTRA_CHANNEL_ID,
				CHANNEL_ID
			);
		} else {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		}
		// Both settings screens use this package extra to identify the app.
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
		// The flag lets the screen start even when the context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(intent);
			call.resolve();
		} catch (Exception e) {
			call.reject("Could not open notification settings", "UNAVAILABLE");
		}
	}

	/** Reports the title of the sound set on the message channel, or an empty title. */
	@PluginMethod
	public void currentSound(PluginCall call) {
		JSObject ret = new JSObject();
		// Preset so every early return still yields an empty title.
		ret.put("title", "");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			call.resolve(ret);
			return;
		}
		NotificationManager manager = getContext().getSystemService(NotificationManager.class);
		// getNotificationChannel returns null when no channel has this id, which leaves the title
		// empty.
		NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL_ID);
		Uri uri = channel == null ? null : channel.getSound();
		if (uri != null) {
			Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
			String title = ringtone != null ? ringtone.getTitle(getContext()) : null;
			if (title != null) {
				ret.put("title", title);
			}
		}
		call.resolve(ret);
	}
}
