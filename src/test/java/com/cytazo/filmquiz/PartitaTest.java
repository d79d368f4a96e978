/*
 * Drives two-player matches of Game end to end against the test server that ServerDiProva starts.
 * partita registers both players and creates the match, and gioca stores the device's player name,
 * locks the match and opens Game with the server's copy. sbaglia, indovina and avanza then play
 * the turn on the main looper's clock. Each test reads the match back through partitaSulServer and
 * the pushes through notifiche, polling with aspetta because background tasks write both. A
 * player's phone differs only by the stored name, so the two players' turns run one after the
 * other.
 */
package com.cytazo.filmquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A multiplayer turn in Game: both players play the same match in turn, each on their own phone
 * (the stored "nome"), against one stand-in server that also records the pushed notifications.
 */
public class PartitaTest extends ServerDiProva {
	/**
	 * Static because the static helpers use it as well as the tests.
	 */
	private static final ApiConnector API = new ApiConnector();

	@Test
	public void aWrongAnswerAndATimeoutEachSaveTheTurnAndHandItToTheOpponent() throws Exception {
		// The easy order "2;3;1;" is 1-based, so quote 2 (FACILI[1]) comes first and FACILI[2]
		// second, as the last line of this test checks.
		int id = partita("Primo", "Secondo");
		Game primo = gioca("Primo", id);
		assertEquals(FACILI[1][0], schermo(primo));
		sbaglia(primo);
		assertEquals("SBAGLIATO!", schermo(primo));
		// After the 3-second answer message the turn summary appears: the wrong answer took Primo
		// from the starting 2000 to 0, while Secondo still shows 2000.
		avanza(3);
		aspetta(() -> schermo(primo).equals("Primo - Secondo\n0 - 2000\nCit. 1 delle facili - Cit. 0 delle facili\n2 vite e 3 jolly - 3 vite e 3 jolly\nLa mano passa all'avversario"));
		JSONObject stato = partitaSulServer("Primo", id);
		assertEquals("Secondo", stato.getString("toccaa"));
		assertEquals(0, stato.getInt("locked"));
		assertEquals(2, stato.getInt("vite1"));
		assertEquals(0, stato.getInt("punt1"));
		assertEquals(1, stato.getInt("lvl1"));
		// The push is sent from a background task, so the test polls until the token has exactly
		// one message.
		aspetta(() -> notifiche("Secondo").equals("[\"FilmQuiz: tocca a te!\"]"));
		// Four more seconds close the screen once the turn has been handed over.
		avanza(4);
		assertTrue(primo.isFinishing());

		Game secondo = gioca("Secondo", id);
		assertEquals(FACILI[1][0], schermo(secondo));
		// With no tap for 20 seconds the quote timer runs out, and that costs a life just as a
		// wrong answer does: vite2 drops to 2 like vite1.
		avanza(20);
		assertEquals("TEMPO SCADUTO!", schermo(secondo));
		avanza(3);
		aspetta(() -> schermo(secondo).endsWith("La mano passa all'avversario"));
		stato = partitaSulServer("Secondo", id);
		assertEquals("Primo", stato.getString("toccaa"));
		assertEquals(2, stato.getInt("vite2"));
		// The score value is not fixed here, only that the label and the server agree.
		assertEquals("Punti:\n" + stato.getInt("punt2"), ((TextView) secondo.findViewById(R.id.lbl_punti)).getText().toString());
		assertEquals(1, stato.getInt("lvl2"));
		aspetta(() -> notifiche("Primo").equals("[\"FilmQuiz: tocca a te!\"]"));
		// Back to Primo, the match goes on with the order's second quote.
		assertEquals(FACILI[2][0], schermo(gioca("Primo", id)));
	}

	@Test
	public void aMatchStaysOpenWhenTheScreenIsRecreated() throws Exception {
		int id = partita("Ruotato", "Fermo");
		MultiplayerTest.nome("Ruotato");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class)
				.putExtra("partita", partitaSulServer("Ruotato", id).toString());
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
		// Recreating the activity must bring back the match id and the opponent's name from the
		// intent rather than lose them.
		controller.recreate();
		assertEquals(id, controller.get().id);
		assertEquals("Fermo", controller.get().multiNomeAvv);
	}

	@Test
	public void backKeyInAMatchSuspendsIt() throws Exception {
		int id = partita("Uscente", "Rimasto");
		Game game = gioca("Uscente", id);
		SinglePlayerTest.indietro(game);
		// The back key only asks for confirmation, and the screen stays open until the positive
		// button is tapped.
		assertFalse(game.isFinishing());
		AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sei sicuro di voler uscire?\nLa partita verrà dichiarata sospesa e chiusa", shadowOf(conferma).getMessage());
		conferma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		aspetta(game::isFinishing);
		// Either player's listing can be read, and both alive flags are 0, so suspending ends the
		// match for both sides.
		JSONObject stato = partitaSulServer("Rimasto", id);
		assertEquals(0, stato.getInt("vivo1"));
		assertEquals(0, stato.getInt("vivo2"));
	}

	@Test
	public void withTheOpponentOutWrongAnswersGoOnUntilTheLastLifeThenTheWinIsShownAndNotified() throws Exception {
		int id = partita("Vincente", "Eliminato");
		// These two updates set the server state of both sides before Game opens, and the final
		// screen shows the opponent's 1500 from the first one.
		API.PartitaUpdateEUnlock(id, 2, 1500, 0, 0, 3, 1, 3, "Vincente");
		API.PartitaUpdateEUnlock(id, 1, 6000, 2, 1, 3, 1, 0, "Vincente");
		Game game = gioca("Vincente", id);
		sbaglia(game);
		avanza(3);
		// With the opponent out, the turn is not handed over: after a wrong answer the order's
		// next quote follows and one life is gone.
		assertEquals(FACILI[2][0], schermo(game));
		assertEquals(2, partitaSulServer("Vincente", id).getInt("vite1"));
		sbaglia(game);
		avanza(3);
		// Each wrong answer costs 2000, so 6000 becomes the 2000 shown, and losing the last life
		// here ends the match as a win over 1500.
		aspetta(() -> schermo(game).startsWith("Vincente! Hai vinto la sfida contro Eliminato\n2000 - 1500\n"));
		JSONObject stato = partitaSulServer("Vincente", id);
		assertEquals(0, stato.getInt("vivo1"));
		assertEquals(2000, stato.getInt("punt1"));
		assertEquals(2, stato.getInt("lvl1"));
		aspetta(() -> notifiche("Eliminato").equals("[\"FilmQuiz: hai perso la sfida contro Vincente\"]"));
	}

	@Test
	public void theLastLifePassesTheTurnAndATieThenCountsAsALoss() throws Exception {
		int id = partita("Pari", "Patta");
		// Both sides start from 3500, and one wrong answer costs Pari 2000, which leaves the 1500
		// shown against Patta's 3500.
		API.PartitaUpdateEUnlock(id, 2, 3500, 1, 1, 3, 1, 0, "Pari");
		API.PartitaUpdateEUnlock(id, 1, 3500, 1, 1, 3, 1, 0, "Pari");
		Game pari = gioca("Pari", id);
		sbaglia(pari);
		avanza(3);
		aspetta(() -> schermo(pari).startsWith("Pari, hai concluso la partita contro Patta\n1500 - 3500\n"));
		assertEquals(0, partitaSulServer("Pari", id).getInt("vivo1"));
		// Pari's part is over but Patta still plays, so Patta is told it is their turn rather than
		// the result.
		aspetta(() -> notifiche("Patta").equals("[\"FilmQuiz: tocca a te!\"]"));

		Game patta = gioca("Patta", id);
		sbaglia(patta);
		avanza(3);
		// Patta's wrong answer also leaves 1500, and the tie counts as a loss for Patta while Pari
		// is notified of the win.
		aspetta(() -> schermo(patta).startsWith("Patta, hai perso la sfida contro Pari\n1500 - 1500\n"));
		aspetta(() -> notifiche("Pari").equals("[\"FilmQuiz: hai vinto la sfida contro Patta\"]"));
	}

	@Test
	public void answeringEveryQuoteRightEndsThePlayersPartAndPassesTheTurnWithoutALeaderboardEntry() throws Exception {
		int id = partita("Completo", "Attende");
		Game game = gioca("Completo", id);
		// Nine right answers cover three quotes in each of the three levels. After the third and
		// the sixth the level message stays up for its own 3 seconds, hence the extra wait. After
		// the ninth the end-of-game message shows instead, and the startsWith check does not match
		// it.
		for (int i = 0; i < 9; i++) {
			indovina(game);
			avanza(3);
			if (schermo(game).startsWith("HAI FINITO LE CITAZIONI")) {
				avanza(3);
			}
		}
		assertEquals("HAI FINITO IL GIOCO!\nSEI IL MIGLIORE! COMPLIMENTI!", schermo(game));
		avanza(3);
		// Finishing every quote ends only this player's part: vivo2 stays 1 and the turn passes to
		// Attende.
		aspetta(() -> schermo(game).startsWith("Completo, hai concluso la partita contro Attende\n20000 - 2000\nCit. 3 delle difficili"));
		JSONObject stato = partitaSulServer("Completo", id);
		assertEquals(0, stato.getInt("vivo1"));
		assertEquals(1, stato.getInt("vivo2"));
		assertEquals("Attende", stato.getString("toccaa"));
		assertEquals(0, stato.getInt("locked"));
		assertEquals(20000, stato.getInt("punt1"));
		aspetta(() -> notifiche("Attende").equals("[\"FilmQuiz: tocca a te!\"]"));
		// A match score is never written to the leaderboard.
		assertFalse(API.ReadClassifica().toString().contains("Completo"));
	}

	@Test
	public void theLevelMessageOfAMatchKeepsTheAnswersOffAndTheFirstMediumQuoteOfTheOrderFollows() throws Exception {
		int id = partita("Avanzato", "Paziente");
		Game game = gioca("Avanzato", id);
		for (int i = 0; i < 3; i++) {
			indovina(game);
			avanza(3);
		}
		assertEquals("HAI FINITO LE CITAZIONI FACILI!\nORA PASSIAMO ALLE MEDIE!", schermo(game));
		// While the level message is up, the four answers and the jolly cannot be tapped.
		for (View b : new View[] {game.btn_1, game.btn_2, game.btn_3, game.btn_4, game.btn_jolly}) {
			assertFalse(b.isEnabled());
		}
		avanza(3);
		// The medium order "1;2;3;" starts with quote 1, so the list's first medium quote follows,
		// and its timer starts at 20 and drops one per second.
		assertEquals(game.citazioni_medie.get(0), schermo(game));
		assertEquals("Tempo:\n20", game.lbl_tempo.getText().toString());
		avanza(2);
		assertEquals("Tempo:\n18", game.lbl_tempo.getText().toString());
	}

	/** Taps the answer that is right for the quote on screen. */
	private static void indovina(Game game) {
		for (Button b : new Button[] {game.btn_1, game.btn_2, game.btn_3, game.btn_4}) {
			// If no button's text equals game.esatta, nothing is tapped.
			if (b.getText().toString().equals(game.esatta)) {
				b.performClick();
				return;
			}
		}
	}

	/** Both players registered with their push tokens; the easy order starts with quote 2. */
	private static int partita(String gioc1, String gioc2) throws Exception {
		for (String nome : new String[] {gioc1, gioc2}) {
			API.AddGiocatore(nome);
			API.AggiornaRegId(nome, "token" + nome);
		}
		// Push tokens are "token" plus the name, which is what notifiche queries, and getInt(0)
		// takes the new match's id from the first element of the reply.
		return API.CreaPartita(gioc1, gioc2, "2;3;1;", "1;2;3;", "1;2;3;", gioc1).getInt(0);
	}

	/** Opens the match on the phone of nome as Lobby does (locked, then the server's copy), up to its first quote. */
	private static Game gioca(String nome, int id) throws Exception {
		MultiplayerTest.nome(nome);
		// The lock comes before the read, so the copy passed to Game is already the locked match.
		API.LockaPartita(id);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class)
				.putExtra("partita", partitaSulServer(nome, id).toString());
		Game game = Robolectric.buildActivity(Game.class, intent).setup().get();
		// Game first downloads its quotes, and waiting past that message leaves the first quote on
		// screen when this returns.
		aspetta(() -> !schermo(game).startsWith("Download citazioni"));
		return game;
	}

	/** Taps an answer other than the film of the easy quote on screen. */
	private static void sbaglia(Game game) {
		// film knows only easy quotes and returns null for any other, so the assertion stops the
		// test there.
		String film = film(schermo(game));
		assertNotNull(film);
		for (int bottone : new int[] {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4}) {
			Button b = (Button) game.findViewById(bottone);
			if (!b.getText().toString().equals(film)) {
				b.performClick();
				return;
			}
		}
	}

	private static String schermo(Game game) {
		return ((TextView) game.findViewById(R.id.lbl_schermo)).getText().toString();
	}

	/** What the server pushed to the player's token. */
	private static String notifiche(String nome) {
		// Only the first line of the reply is read, a JSON array of what was pushed to that token.
		try (Scanner s = new Scanner(new URL(System.getProperty("server.url") + "Notifiche?reg_id=token" + nome).openStream(), "UTF-8")) {
			return s.nextLine();
		} catch (IOException e) {
			// Rethrown unchecked so that callers can use this inside the BooleanSupplier lambdas
			// given to aspetta.
			throw new UncheckedIOException(e);
		}
	}
}
