package com.cytazo.filmquiz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: starts the game-server stand-in (stubs/server) as its own process on a free port,
 * points "server.url" at it, prepares the device as a phone has it, and waits for async work.
 */
final class ServerDiProva {

	private static Process server;

	static void avvia() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/GameServer.java", "0")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String riga;
		while (!(riga = out.readLine()).startsWith("GameServer listening on port ")) {
		}
		System.setProperty("server.url", "http://127.0.0.1:" + riga.substring(riga.lastIndexOf(' ') + 1) + "/");
	}

	static void ferma() {
		server.destroy();
	}

	/** Play services installed, raw sounds playable, as on a phone. */
	static void preparaDispositivo() {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(context.getPackageManager()).installPackage(gms);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	static void aspetta(BooleanSupplier condizione) throws InterruptedException {
		for (int i = 0; i < 500 && !condizione.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condizione.getAsBoolean());
	}
}
