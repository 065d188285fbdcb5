package com.alnedex.app;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the chat cues through SoundPool, decoded once at load so that play is
 * an instant handle trigger.
 */
@CapacitorPlugin(name = "ChatSound")
public class ChatSoundPlugin extends Plugin {

    private static final String[] SOUNDS = {"incoming", "outgoing"};

    private final Map<String, Integer> soundIds = new HashMap<>();

    // play() can be called before the last decode finishes; a handle is only
    // safe to fire once onLoadComplete has confirmed it.
    private final Set<Integer> loaded = ConcurrentHashMap.newKeySet();

    private SoundPool pool;

    @Override
    public void load() {
        pool = new SoundPool.Builder()

                // Chat events can land in quick succession.
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();

        pool.setOnLoadCompleteListener((pool, id, status) -> {
            if (status == 0) {
                loaded.add(id);
            }
        });

        // The cues ship as web assets under public/sounds/.
        for (String name : SOUNDS) {
            try (AssetFileDescriptor fd = getContext().getAssets().openFd("public/sounds/" + name + ".wav")) {
                soundIds.put(name, pool.load(fd, 1));
            } catch (IOException ignored) {

                // A sound we cannot decode is a silent cue, not a broken app.
            }
        }
    }

    @PluginMethod
    public void play(PluginCall call) {
        Integer id = soundIds.get(call.getString("sound", ""));

        if (pool != null && id != null && loaded.contains(id)) {
            pool.play(id, 1, 1, 1, 0, 1);
        }

        // Nothing the page can act on: a sound is a sound whether it played,
        // was not ready yet, or is unknown.
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        if (pool != null) {
            pool.release();
            pool = null;
        }
    }
}
