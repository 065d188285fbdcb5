/*
 * Tests the ChatSound and NotificationSound plugins through bridge calls, with each test starting
 * its own AppHost. ChatSound's SoundPool is reached by reflection on its pool field, so that the
 * ShadowSoundPoolDecoder stub can list the bytes of each cue played. NotificationSound is checked
 * for the channel-settings Intent it starts and for the title of the sound set on the
 * alnedex_messages channel.
 */
package com.alnedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.alnedex.stubs.ShadowSoundPoolDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundPluginsTest {

	private static byte[] cue(AppHost host, String name) throws Exception {
		// A cue's bytes come from the app's assets at public/sounds/<name>.wav and are compared
		// with what the pool played.
		try (InputStream in = host.activity.getAssets().open("public/sounds/" + name + ".wav")) {
			return in.readAllBytes();
		}
	}

	@Test
	public void chatSoundPlaysEachCueOnceItHasLoaded() throws Exception {
		AppHost host = AppHost.start();
		// pool is private, so it is read by reflection from the plugin instance that the bridge
		// holds.
		Field pool = ChatSoundPlugin.class.getDeclaredField("pool");
		pool.setAccessible(true);
		List<byte[]> played = Shadow.<ShadowSoundPoolDecoder>extract(
			(SoundPool) pool.get(host.activity.getBridge().getPlugin("ChatSound").getInstance())).played();

		// Still decoding: nothing plays, and the call still succeeds.
		assertTrue(host.call("ChatSound", "play", "{\"sound\":\"incoming\"}").getBoolean("success"));
		assertEquals(0, played.size());

		// Advancing the main looper by a second lets the decoder stub finish loading the cues;
		// only after that are plays recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(host.call("ChatSound", "play", "{\"sound\":\"incoming\"}").getBoolean("success"));
		assertTrue(host.call("ChatSound", "play", "{\"sound\":\"outgoing\"}").getBoolean("success"));
		// "fanfare" still succeeds but adds nothing to played, which is why the count below is 2.
		assertTrue(host.call("ChatSound", "play", "{\"sound\":\"fanfare\"}").getBoolean("success"));

		assertEquals(2, played.size());
		assertArrayEquals(cue(host, "incoming"), played.get(0));
		assertArrayEquals(cue(host, "outgoing"), played.get(1));
	}

	@Test
	public void openSettingsOpensTheMessageChannelSettings() throws Exception {
		AppHost host = AppHost.start();

		assertTrue(host.call("NotificationSound", "openSettings", "{}").getBoolean("success"));
		Intent intent = host.started.get(0);
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
		assertEquals("alnedex_messages", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
		assertEquals("com.alnedex.app", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

		// checkActivities(true) makes startActivity fail when nothing resolves the Intent, and the
		// plugin reports that as UNAVAILABLE.
		shadowOf(host.activity.getApplication()).checkActivities(true);
		assertEquals("UNAVAILABLE",
			AppHost.errorCode(host.call("NotificationSound", "openSettings", "{}")));
	}

	@Test
	public void currentSoundNamesTheMessageChannelSound() throws Exception {
		AppHost host = AppHost.start();
		// Before the channel exists, the title is the empty string.
		assertEquals("", host.call("NotificationSound", "currentSound", "{}").getJSONObject("data").getString("title"));

		// The device has the sound, as Robolectric's media player needs to be told.
		Uri chime = Uri.parse("file:///system/media/audio/notifications/Chime.ogg");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, chime), new ShadowMediaPlayer.MediaInfo(800, 0));
		NotificationChannel channel = new NotificationChannel("alnedex_messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
		channel.setSound(chime, null);
		// Once the channel carries the chime, currentSound reports that file's name as the title.
		host.activity.getSystemService(NotificationManager.class).createNotificationChannel(channel);

		assertEquals("Chime.ogg", host.call("NotificationSound", "currentSound", "{}").getJSONObject("data").getString("title"));
	}
}
