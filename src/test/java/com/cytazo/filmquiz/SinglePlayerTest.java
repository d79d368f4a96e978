/*
 * Robolectric tests of the game screen, reached as in the app: partita stores the name in "prefz",
 * runs Splash, presses start on PreStart, builds Game from the intent it sends and waits until a
 * right answer is known. risposta picks an enabled answer button by comparing its text with Game's
 * esatta, and record plays a whole game through to game over. The tests read Game's fields
 * directly and share the best score stored under "punti" and the leaderboard read from the server
 * through ApiConnector.
 */
package com.cytazo.filmquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A single-player game started from PreStart: quotes downloaded from the server, answers scored,
 * and a new best score kept on the phone and on the server.
 */
public class SinglePlayerTest extends ServerDiProva {

	@Test
	public void gameShowsDownloadedQuoteAndScoresRightAnswer() throws Exception {
		Game game = partita("").get();
		String citazione = game.lbl_schermo.getText().toString();
		// The quote itself is the failure message, so a quote unknown to film is named in the
		// report.
		assertNotNull(citazione, film(citazione));
		Set<String> risposte = new HashSet<>();
		for (Button b : bottoni(game)) {
			risposte.add(b.getText().toString());
		}
		// A set counts distinct texts, so four means the four buttons show four different answers.
		assertEquals(4, risposte.size());
		assertEquals(film(citazione), game.esatta);
		assertTrue(risposte.contains(game.esatta));

		int prima = game.punti;
		risposta(game, true).performClick();
		// A right answer adds 2000: from 0 the score becomes 2000 and the label reads
		// "Punti:\n2000".
		assertEquals(prima + 2000, game.punti);
		assertEquals("Punti:\n" + (prima + 2000), game.lbl_punti.getText().toString());
		assertEquals("ESATTO!", game.lbl_schermo.getText().toString());
	}

	@Test
	public void gameOverWithNewBestScoreIsStoredAndSentToServerOrKeptOnThePhoneOffline() throws Exception {
		String nome = "Recordman";
		new ApiConnector().AddGiocatore(nome);
		record(partita(nome).get());
		// The leaderboard must hold this exact entry, name and 2000 points, which shows the new
		// best reached the server.
		aspetta(() -> {
			JSONArray classifica = new ApiConnector().ReadClassifica();
			return classifica != null && classifica.toString().contains("{\"nome\":\"" + nome + "\",\"punti\":2000}");
		});

		// With "punti" removed, the stored best falls back to 0, so the second 2000 is again a new
		// best.
		prefz().edit().remove("punti").commit();
		Game offline = partita(nome).get();
		spegniDopo(0);
		// record's final check needs the 2000 stored in preferences even for this offline game.
		record(offline);
	}

	@Test
	public void aTimeoutOnALevelsLastQuoteKeepsTheAnswersOffThroughTheLevelMessage() throws Exception {
		Game game = partita("").get();
		// Two right answers use the first two easy quotes; the third is left to run out the
		// 20-second clock.
		for (int i = 0; i < 2; i++) {
			risposta(game, true).performClick();
			avanza(3);
		}
		avanza(20);
		assertEquals("TEMPO SCADUTO!", game.lbl_schermo.getText().toString());
		avanza(3);
		assertEquals("HAI FINITO LE CITAZIONI FACILI!\nORA PASSIAMO ALLE MEDIE!", game.lbl_schermo.getText().toString());
		// During the level message, all four answers and the jolly stay disabled even though the
		// timeout came on the last quote.
		for (Button b : bottoni(game)) {
			assertFalse(b.isEnabled());
		}
		assertFalse(game.btn_jolly.isEnabled());
		avanza(3);
		// The next level starts with a full clock of 20, and after 5 more it shows 20 − 5 = 15.
		assertEquals("Tempo:\n20", game.lbl_tempo.getText().toString());
		avanza(5);
		assertEquals("Tempo:\n15", game.lbl_tempo.getText().toString());
	}

	@Test
	public void switchingAwayStopsTheClockAndTheMusicAndBackTheGameGoesOn() throws Exception {
		ActivityController<Game> controller = partita("");
		Game game = controller.get();
		// As on a phone, a released player throws when it is used.
		shadowOf(game.playerHurry).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// While the screen is stopped, 10 passes and the clock still reads 20, and the background
		// music is not playing.
		controller.pause().stop();
		avanza(10);
		assertEquals("Tempo:\n20", game.lbl_tempo.getText().toString());
		assertFalse(game.playerBgm.isPlaying());
		controller.restart().resume();
		assertTrue(game.playerBgm.isPlaying());
		// Back on screen the clock runs again: 20 − 16 leaves 4, and an answer is still accepted.
		avanza(16);
		assertEquals("Tempo:\n4", game.lbl_tempo.getText().toString());
		risposta(game, true).performClick();
		assertEquals("ESATTO!", game.lbl_schermo.getText().toString());
	}

	@Test
	public void backAsksBeforeLeavingAndAGameLeftAfterAnAnswerStops() throws Exception {
		ActivityController<Game> controller = partita("");
		Game game = controller.get();
		risposta(game, false).performClick();
		indietro(game);
		// Back alone does not leave; it only raises the confirmation dialog.
		assertFalse(game.isFinishing());
		AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sei sicuro di voler uscire?", shadowOf(conferma).getMessage());
		conferma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		aspetta(game::isFinishing);
		// After the screen is destroyed, 25 more is past the 20-second clock, yet the screen still
		// shows "SBAGLIATO!" and the lives stay at 2, so nothing in the game ran after leaving.
		controller.pause().stop().destroy();
		avanza(25);
		assertEquals("SBAGLIATO!", game.lbl_schermo.getText().toString());
		assertEquals(2, game.vite);
	}

	/** The back key pressed and let go, as a phone sends it. */
	static void indietro(Game game) {
		// Both the press and the release are sent, as a phone does.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Three right answers, then three wrong: game over with 2000 points, a new best kept on the phone. */
	private static void record(Game game) {
		// Three right answers finish the easy quotes, the same level end the timeout test reaches.
		for (int i = 0; i < 3; i++) {
			risposta(game, true).performClick();
			avanza(3);
		}
		assertEquals("HAI FINITO LE CITAZIONI FACILI!\nORA PASSIAMO ALLE MEDIE!", game.lbl_schermo.getText().toString());
		avanza(3);
		// One wrong answer leaves vite at 2 in the back-key test, so these three wrong answers use
		// up all the lives.
		for (int i = 0; i < 3; i++) {
			risposta(game, false).performClick();
			avanza(3);
		}
		assertEquals("GAME OVER!\n" + game.DBnome + " hai fatto\n2000 punti!\nHai battuto il tuo miglior punteggio!",
				game.lbl_schermo.getText().toString());
		assertEquals(2000, prefz().getInt("punti", 0));
	}

	/** Stores nome, launches the app, presses start on PreStart and waits for the first quote. */
	private static ActivityController<Game> partita(String nome) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("prefz", 0).edit().putString("nome", nome).commit();
		shadowOf(Robolectric.setupActivity(Splash.class)).getNextStartedActivity();
		PreStart preStart = Robolectric.setupActivity(PreStart.class);
		preStart.findViewById(R.id.btn_start).performClick();
		Intent intent = shadowOf(preStart).getNextStartedActivity();
		assertEquals(Game.class.getName(), intent.getComponent().getClassName());
		// Game is started without extras, so it must take the name from preferences.
		assertNull(intent.getExtras());
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
		// esatta is set once a quote has been loaded, so its value marks the first question as
		// ready.
		aspetta(() -> controller.get().esatta != null);
		return controller;
	}

	private static Button[] bottoni(Game game) {
		return new Button[] {game.btn_1, game.btn_2, game.btn_3, game.btn_4};
	}

	private static Button risposta(Game game, boolean giusta) {
		for (Button b : bottoni(game)) {
			// Disabled buttons are skipped, and a button counts as right when its text equals
			// esatta.
			if (b.isEnabled() && b.getText().toString().equals(game.esatta) == giusta) {
				return b;
			}
		}
		// Failing with an AssertionError names the missing kind of answer instead of returning
		// null to the caller.
		throw new AssertionError("no " + (giusta ? "right" : "wrong") + " answer to click");
	}
}
