/*
 * Stand-in for the phone's SoundPool decoder, which Robolectric lacks (there a sound loaded from a
 * file descriptor gets id 0 and never finishes loading). Each load reads the sound's bytes, gets an
 * id of its own, and finishes, as on a phone, a little later on the main looper: status 0 for
 * RIFF/WAVE data, 1 for anything else. Keeps the bytes of every sound played.
 */
package com.alnedex.stubs;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(SoundPool.class)
public class ShadowSoundPoolDecoder extends ShadowSoundPool {

	static final long DECODE_MILLIS = 20;

	@RealObject
	private SoundPool realObject;

	private final List<byte[]> sounds = new ArrayList<>();
	private final List<byte[]> played = new ArrayList<>();
	private SoundPool.OnLoadCompleteListener listener;

	/** The bytes of each sound played, in order. */
	public List<byte[]> played() {
		return played;
	}

	@Implementation
	protected int _load(FileDescriptor fd, long offset, long length, int priority) {
		ByteBuffer bytes = ByteBuffer.allocate((int) length);
		try {
			new FileInputStream(fd).getChannel().read(bytes, offset);
		} catch (IOException e) {
			bytes.clear();
		}
		byte[] sound = bytes.array();
		sounds.add(sound);
		int id = sounds.size();
		String header = new String(sound, 0, Math.min(12, sound.length));
		int status = header.startsWith("RIFF") && header.endsWith("WAVE") ? 0 : 1;
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (listener != null) {
				listener.onLoadComplete(realObject, id, status);
			}
		}, DECODE_MILLIS);
		return id;
	}

	@Override
	@Implementation
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		this.listener = listener;
		super.setOnLoadCompleteListener(listener);
	}

	@Override
	@Implementation
	protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerId) {
		played.add(sounds.get(soundId - 1));
		return super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerId);
	}
}
