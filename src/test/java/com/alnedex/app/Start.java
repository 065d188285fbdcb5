package com.alnedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: runs the app and plays the web page. Each line of the file named by -Dmessages is
 * one message as the page posts it; prints every script the app evaluates in the WebView and
 * every Intent it starts. The user allows installs on the "install unknown apps" screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		AppHost host = AppHost.start();
		host.allowInstallSources = true;
		// Time passes before the page's first message: the chat cues finish decoding.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int printed = print(host, 0);
		for (String message : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
			if (!message.isBlank()) {
				host.post(message);
				printed = print(host, printed);
			}
		}
	}

	private static int print(AppHost host, int from) {
		for (String script : AppHost.SCRIPTS.subList(from, AppHost.SCRIPTS.size())) {
			System.out.println("script: " + script);
		}
		for (Intent intent : host.started) {
			System.out.println("intent: " + intent.toUri(0));
		}
		host.started.clear();
		return AppHost.SCRIPTS.size();
	}
}
