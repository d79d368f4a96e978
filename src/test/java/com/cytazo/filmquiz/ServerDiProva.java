package com.cytazo.filmquiz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: starts the game-server stand-in (stubs/server) as its own process on a free
 * port for each test class, points "server.url" at it, prepares the device as a phone has it, and
 * waits for async work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerDiProva {

	/** The easy quotes of stubs/server/dati.txt as Game shows them, each with its film. */
	static final String[][] FACILI = {
			{"Non è la pioggia che mi spaventa, è l'ombrello che dimentico sempre.", "Il custode dei temporali"},
			{"Il mio gatto sa più cose di te, e non parla nemmeno.", "Miagolii a mezzanotte"},
			{"Domani si parte, anche se la strada non lo sa ancora.", "Verso Sud senza mappa"}};

	private static Process server;
	/** The stand-in's address, and one where nothing listens. */
	private static String acceso, spento;

	@BeforeClass
	public static void avviaServer() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/GameServer.java", "0")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String riga;
		while (!(riga = out.readLine()).startsWith("GameServer listening on port ")) {
		}
		acceso = "http://127.0.0.1:" + riga.substring(riga.lastIndexOf(' ') + 1) + "/";
		try (ServerSocket libera = new ServerSocket(0)) {
			spento = "http://127.0.0.1:" + libera.getLocalPort() + "/";
		}
	}

	@AfterClass
	public static void fermaServer() {
		server.destroy();
	}

	/**
	 * Play services installed and raw sounds playable, as on a phone. Sounds last a minute:
	 * Robolectric reschedules a looping player twice per loop, so short music would flood the
	 * looper as the clock is advanced. LocalBroadcastManager forgets the previous test's app. The
	 * server is reachable.
	 */
	@Before
	public void preparaDispositivo() {
		riaccendi();
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(context.getPackageManager()).installPackage(gms);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/**
	 * From now on background tasks run as they are started, and the phone goes offline once n more
	 * of them have answered (at once for 0).
	 */
	static void spegniDopo(int n) {
		AtomicInteger compiti = new AtomicInteger(n);
		if (n == 0) {
			System.setProperty("server.url", spento);
		}
		ShadowPausedAsyncTask.overrideExecutor(compito -> {
			compito.run();
			if (compiti.decrementAndGet() == 0) {
				System.setProperty("server.url", spento);
			}
		});
	}

	static void riaccendi() {
		System.setProperty("server.url", acceso);
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	static void aspetta(BooleanSupplier condizione) throws InterruptedException {
		for (int i = 0; i < 500 && !condizione.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condizione.getAsBoolean());
	}

	/** Game's timers run on the main looper's clock. */
	static void avanza(int secondi) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondi));
	}

	/** The app from its launcher: Splash, then the menu it opens. */
	static ActivityController<MainMenu> apriMenu() {
		Splash splash = Robolectric.setupActivity(Splash.class);
		return Robolectric.buildActivity(MainMenu.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	static SharedPreferences prefz() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefz", 0);
	}

	/** The film of an easy quote as shown, or null. */
	static String film(String citazione) {
		for (String[] facile : FACILI) {
			if (facile[0].equals(citazione)) {
				return facile[1];
			}
		}
		return null;
	}

	static JSONObject partitaSulServer(String nome, int id) throws Exception {
		JSONArray partite = new ApiConnector().CercaPartiteInCorso(nome);
		for (int i = 0; i < partite.length(); i++) {
			if (partite.getJSONObject(i).getInt("id") == id) {
				return partite.getJSONObject(i);
			}
		}
		throw new AssertionError("no game " + id + " for " + nome);
	}
}
