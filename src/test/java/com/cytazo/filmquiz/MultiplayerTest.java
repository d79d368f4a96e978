/*
 * Drives Lobby as one player at a time. The stored name is set with nome, and each Lobby is built
 * with fblogged 0, while games are created and changed directly through the shared ApiConnector.
 * Each test uses its own player names. The helpers wait for the lobby's asynchronous loads before
 * asserting. righe reads every row, headers included, through the adapter's views, so assertions
 * compare exactly what the user sees.
 */
package com.cytazo.filmquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Multiplayer from the Lobby: two phones are two names stored in turn under "nome", against one
 * stand-in server.
 */
public class MultiplayerTest extends ServerDiProva {

	private static final ApiConnector API = new ApiConnector();
	/**
	 * The exact text of the toast shown for a friend already in a live game.
	 */
	private static final String GIA_IN_GIOCO = "Stai gia giocando contro questo amico!\nControlla nella lista delle partite in corso! Altrimenti potresti aver perso ma il tuo avversario non ha ancora finito la partita";

	@Test
	public void lobbyListsOwnTurnAndOpponentTurnGamesAndKeepsFinishedOnesForHistory() throws Exception {
		giocatori("Lista", "ListaA", "ListaB", "ListaC");
		// Lista is to move, so this game goes under the first header.
		nuovaPartita("Lista", "ListaA", "Lista");
		// Lista is gioc2 here, and it is ListaB's turn.
		nuovaPartita("ListaB", "Lista", "ListaB");
		// Once suspended, the game leaves the in-progress list and appears only in the history.
		API.SospendiPartita(nuovaPartita("Lista", "ListaC", "Lista"));
		Lobby lobby = lobby("Lista");
		ListView partite = (ListView) lobby.findViewById(R.id.partiteincorso);
		// Each section starts with a header, followed by games shown as "gioc1 - gioc2" over
		// "punt1 - punt2", with both scores starting at 2000.
		assertEquals(Arrays.asList("Tocca a te", "Lista - ListaA\n2000 - 2000", "Turno avversario", "ListaB - Lista\n2000 - 2000"), righe(partite));
		Button cronologia = (Button) lobby.findViewById(R.id.btnCronologiaPartite);
		assertTrue(cronologia.isEnabled());
		cronologia.performClick();
		// CronologiaPartite is built from the intent the button started.
		CronologiaPartite storia = Robolectric.buildActivity(CronologiaPartite.class, shadowOf(lobby).getNextStartedActivity()).setup().get();
		assertTrue(righe((ListView) storia.findViewById(R.id.lista_cronologia)).contains("Lista - ListaC\n2000 - 2000"));
	}

	@Test
	public void addFriendByNicknameChecksTheNameAndLongPressRemovesIt() throws Exception {
		giocatori("Amicone", "AmicoTrovato", "Trovato");
		Lobby lobby = lobby("Amicone");
		ListView amici = (ListView) lobby.findViewById(R.id.listaamicifq);
		// The player's own name is refused even in a different case.
		aggiungiAmico(lobby, "amicone");
		assertEquals("SEI IN CERCA DI TE STESSO? Stiamo messi bene...", ShadowToast.getTextOfLatestToast());
		aggiungiAmico(lobby, "");
		assertEquals("NON HAI SCRITTO NIENTE!", ShadowToast.getTextOfLatestToast());
		// A ';' is refused, since the stored friend list uses it as the separator, as
		// "AmicoTrovato;" below shows.
		aggiungiAmico(lobby, "Amico;Trovato");
		assertEquals("NON VALIDO", ShadowToast.getTextOfLatestToast());
		// An unknown name fails the server check, which answers asynchronously.
		aggiungiAmico(lobby, "Inesistente");
		aspetta(() -> "Giocatore non trovato... O non esiste o l'hai scritto male.".equals(ShadowToast.getTextOfLatestToast()));
		aggiungiAmico(lobby, "AmicoTrovato");
		aspetta(() -> "Giocatore trovato! Lo aggiungo alla lista dei tuoi amici".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("AmicoTrovato;", lobby.getSharedPreferences("prefz", 0).getString("amici", ""));
		assertEquals(Arrays.asList("AmicoTrovato"), righe(amici));
		// The duplicate check ignores case.
		aggiungiAmico(lobby, "amicotrovato");
		assertEquals("QUESTO GIOCATORE E' GIA' TRA I TUOI AMICI!", ShadowToast.getTextOfLatestToast());
		// A nickname inside a friend's is another player, and deleting it leaves the friend whole.
		aggiungiAmico(lobby, "Trovato");
		aspetta(() -> "Giocatore trovato! Lo aggiungo alla lista dei tuoi amici".equals(ShadowToast.getTextOfLatestToast()));
		// Position 1 is the second friend, Trovato.
		amici.getOnItemLongClickListener().onItemLongClick(amici, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the exact entry is removed; AmicoTrovato, which contains Trovato, stays.
		assertEquals("AmicoTrovato;", lobby.getSharedPreferences("prefz", 0).getString("amici", ""));

		amici.getOnItemLongClickListener().onItemLongClick(amici, null, 0, 0);
		AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Vuoi eliminare AmicoTrovato dalla tua lista amici FQ?", shadowOf(conferma).getMessage());
		conferma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Amico FilmQuiz eliminato", ShadowToast.getTextOfLatestToast());
		assertEquals("", lobby.getSharedPreferences("prefz", 0).getString("amici", "x"));
		// With no friends left, the list still holds one empty row.
		assertEquals(Arrays.asList(""), righe(amici));
		spegniDopo(0);
		// With the server unreachable, the lookup ends in the connection toast.
		aggiungiAmico(lobby, "Trovato");
		assertEquals("Non riesco a connettermi...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAFriendCreatesAMatchWithShuffledOrdersAndOpensGameOnIt() throws Exception {
		giocatori("Sfidante", "Sfidato");
		// The stored friend list, with each name followed by ';'.
		amici("Sfidato;");
		Lobby lobby = lobby("Sfidante");
		// Tapping the only friend starts a challenge.
		shadowOf((ListView) lobby.findViewById(R.id.listaamicifq)).performItemClick(0);
		Intent sfida = partitaAperta(lobby);
		// The progress dialog is gone by the time Game is started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		JSONObject partita = new JSONObject(sfida.getStringExtra("partita"));
		assertEquals("Sfidante", partita.getString("gioc1"));
		assertEquals("Sfidato", partita.getString("gioc2"));
		// The challenger moves first.
		assertEquals("Sfidante", partita.getString("toccaa"));
		assertEquals(2000, partita.getInt("punt1"));
		ordiniNuovi(partita);
		JSONObject sulServer = partitaSulServer("Sfidato", partita.getInt("id"));
		assertEquals("Sfidante", sulServer.getString("gioc1"));
		// The server keeps the same easy order the game was opened with.
		assertEquals(partita.getString("ordine_fac"), sulServer.getString("ordine_fac"));

		Game game = Robolectric.buildActivity(Game.class, sfida).setup().get();
		int prima = Integer.parseInt(partita.getString("ordine_fac").split(";")[0]);
		// Game's first screen shows the first column of the FACILI row at that 1-based index; for
		// example, order "2;1;3;" gives FACILI[1][0].
		aspetta(() -> FACILI[prima - 1][0].equals(game.lbl_schermo.getText().toString()));
	}

	@Test
	public void randomOpponentIsEnabledWithGamesAndLeavesOutPlayersAlreadyFaced() throws Exception {
		giocatori("Casuale", "CasualeNuovo");
		Lobby senzaPartite = lobby("Casuale");
		// With no games in progress, the random-opponent button is disabled.
		assertFalse(senzaPartite.findViewById(R.id.btnAvvCasuale).isEnabled());
		assertEquals("Non hai partite in corso... Sfida qualche amico!", ShadowToast.getTextOfLatestToast());
		// Every other player is faced in a live game except CasualeNuovo; they are put out, so the
		// game sits in their history and leaves the other tests' lists as they were.
		JSONArray tutti = API.SelectAvvCasuale("Casuale");
		// Every candidate except CasualeNuovo gets a game with Casuale to move, and each is then
		// updated at once.
		for (int i = 0; i < tutti.length(); i++) {
			String altro = tutti.getJSONObject(i).getString("nome");
			if (!altro.equals("CasualeNuovo")) {
				int id = nuovaPartita("Casuale", altro, "Casuale");
				// The last argument alternates with the parity of i between Casuale and the other
				// player.
				API.PartitaUpdateEUnlock(id, 2, 2000, 0, 0, 3, 1, 0, i % 2 == 0 ? "Casuale" : altro);
			}
		}
		Lobby lobby = lobby("Casuale");
		Button casuale = (Button) lobby.findViewById(R.id.btnAvvCasuale);
		assertTrue(casuale.isEnabled());
		casuale.performClick();
		JSONObject partita = new JSONObject(partitaAperta(lobby).getStringExtra("partita"));
		assertEquals("Casuale", partita.getString("gioc1"));
		// CasualeNuovo is the only player not already faced.
		assertEquals("CasualeNuovo", partita.getString("gioc2"));
		assertEquals("Casuale", partitaSulServer("CasualeNuovo", partita.getInt("id")).getString("gioc1"));

		// With every player faced, and offline, no game is made.
		Lobby ancora = lobby("Casuale");
		ancora.findViewById(R.id.btnAvvCasuale).performClick();
		// Now every candidate has been faced, so no game is made.
		aspetta(() -> "Nessun avversario disponibile... Sfida qualche amico!".equals(ShadowToast.getTextOfLatestToast()));
		spegniDopo(0);
		ancora.findViewById(R.id.btnAvvCasuale).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Non riesco a connettermi...", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(ancora).getNextStartedActivity());
	}

	@Test
	public void ownTurnGameIsLockedAndOpenedOpponentTurnTapExplainsAndLongPressSuspends() throws Exception {
		giocatori("Turno", "TurnoA", "TurnoB");
		int mia = nuovaPartita("Turno", "TurnoA", "Turno");
		int sua = nuovaPartita("Turno", "TurnoB", "TurnoB");
		Lobby lobby = lobby("Turno");
		ListView partite = (ListView) lobby.findViewById(R.id.partiteincorso);
		// Position 0 is the "Tocca a te" header, so position 1 is the own-turn game.
		shadowOf(partite).performItemClick(1);
		assertEquals(mia, new JSONObject(partitaAperta(lobby).getStringExtra("partita")).getInt("id"));
		// Opening an own-turn game locks it on the server.
		assertEquals(1, partitaSulServer("Turno", mia).getInt("locked"));
		// Position 3 comes after the second header and is the opponent-turn game.
		shadowOf(partite).performItemClick(3);
		assertEquals("Tocca al tuo avversario...", ShadowToast.getTextOfLatestToast());

		partite.getOnItemLongClickListener().onItemLongClick(partite, null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Suspending a game closes the lobby.
		aspetta(lobby::isFinishing);
		assertEquals("Hai sospeso la partita. Verrà dichiarata chiusa", ShadowToast.getTextOfLatestToast());
		// Once suspended, both of the game's vivo flags are 0.
		assertFuori(partitaSulServer("Turno", sua));

		// Opened again, the game locked above is suspended by a tap.
		Lobby dopo = lobby("Turno");
		// The game left locked by the first tap is suspended instead of being reopened.
		shadowOf((ListView) dopo.findViewById(R.id.partiteincorso)).performItemClick(1);
		aspetta(dopo::isFinishing);
		assertFuori(partitaSulServer("Turno", mia));
		assertNull(shadowOf(dopo).getNextStartedActivity());
	}

	@Test
	public void menuAlertsWhenAGameWaitsForThePlayer() throws Exception {
		giocatori("Avvisato", "AvvisatoA");
		nuovaPartita("AvvisatoA", "Avvisato", "Avvisato");
		nome("Avvisato");
		Splash splash = Robolectric.setupActivity(Splash.class);
		Robolectric.buildActivity(MainMenu.class, shadowOf(splash).getNextStartedActivity()).setup();
		aspetta(() -> "Hai delle sfide in cui tocca a te!\nVai al Multi Player!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void eachRowOfBothSectionsReachesItsOwnGame() throws Exception {
		giocatori("Righe", "RigheA", "RigheB", "RigheC", "Altre", "AltreA", "AltreB");
		int prima = nuovaPartita("Righe", "RigheA", "Righe");
		int seconda = nuovaPartita("Righe", "RigheB", "Righe");
		API.LockaPartita(nuovaPartita("Righe", "RigheC", "RigheC"));
		Lobby lobby = lobby("Righe");
		ListView partite = (ListView) lobby.findViewById(R.id.partiteincorso);
		// Rows 1 and 2 are the two own-turn games in creation order; row 3 is the second header
		// and row 4 the locked game.
		shadowOf(partite).performItemClick(1);
		assertEquals(prima, new JSONObject(partitaAperta(lobby).getStringExtra("partita")).getInt("id"));
		shadowOf(partite).performItemClick(2);
		assertEquals(seconda, new JSONObject(partitaAperta(lobby).getStringExtra("partita")).getInt("id"));
		shadowOf(partite).performItemClick(4);
		// A locked opponent-turn game gives this toast instead of the turn toast.
		assertEquals("Il tuo avversario sta giocando proprio adesso, oppure ha sospeso la partita", ShadowToast.getTextOfLatestToast());

		// With opponent-turn games only, row 1 is the first of them.
		API.LockaPartita(nuovaPartita("Altre", "AltreA", "AltreA"));
		nuovaPartita("AltreB", "Altre", "AltreB");
		ListView altre = (ListView) lobby("Altre").findViewById(R.id.partiteincorso);
		shadowOf(altre).performItemClick(1);
		assertEquals("Il tuo avversario sta giocando proprio adesso, oppure ha sospeso la partita", ShadowToast.getTextOfLatestToast());
		shadowOf(altre).performItemClick(2);
		assertEquals("Tocca al tuo avversario...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveGameWithTheFriendBlocksANewOneAndAFinishedOneDoesNot() throws Exception {
		giocatori("Doppio", "DoppioVivo", "DoppioFinito");
		// The live game names the player in lower case and still blocks the challenge.
		nuovaPartita("DoppioVivo", "doppio", "DoppioVivo");
		// A suspended game does not block a new one.
		API.SospendiPartita(nuovaPartita("Doppio", "DoppioFinito", "Doppio"));
		amici("DoppioVivo;DoppioFinito;");
		Lobby lobby = lobby("Doppio");
		ListView amici = (ListView) lobby.findViewById(R.id.listaamicifq);
		shadowOf(amici).performItemClick(0);
		assertEquals(GIA_IN_GIOCO, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(lobby).getNextStartedActivity());
		shadowOf(amici).performItemClick(1);
		assertEquals("DoppioFinito", new JSONObject(partitaAperta(lobby).getStringExtra("partita")).getString("gioc2"));
	}

	@Test
	public void backFromAGameTheLobbyShowsThePassedTurnAndANewChallengeGetsFreshOrders() throws Exception {
		giocatori("Ritorno", "RitornoA", "RitornoB");
		amici("RitornoA;RitornoB;");
		// Going through Fblogin's no-Facebook button gives Lobby fblogged 0, as in the app.
		Fblogin fblogin = FacebookTest.apriFblogin("Ritorno", null);
		fblogin.findViewById(R.id.btn_senzafb).performClick();
		ActivityController<Lobby> lobby = Robolectric.buildActivity(Lobby.class, shadowOf(fblogin).getNextStartedActivity()).setup();
		ListView amici = (ListView) lobby.get().findViewById(R.id.listaamicifq);
		aspetta(() -> amici.getAdapter() != null);
		shadowOf(amici).performItemClick(0);
		Intent sfida = partitaAperta(lobby.get());
		// Lifecycle calls follow the device's order: the lobby is paused, the game created, then
		// the lobby stopped. On return, the lobby restarts and resumes before the game is
		// destroyed.
		lobby.pause();
		ActivityController<Game> gioco = Robolectric.buildActivity(Game.class, sfida).setup();
		lobby.stop();
		Game game = gioco.get();
		aspetta(() -> game.esatta != null);
		// Clicks the first button whose text differs from the correct answer.
		for (Button b : new Button[] {game.btn_1, game.btn_2, game.btn_3, game.btn_4}) {
			if (!b.getText().toString().equals(game.esatta)) {
				b.performClick();
				break;
			}
		}
		avanza(3);
		// A wrong answer passes the turn to the opponent.
		aspetta(() -> game.lbl_schermo.getText().toString().endsWith("La mano passa all'avversario"));
		avanza(4);
		assertTrue(game.isFinishing());
		gioco.pause();
		lobby.restart().resume();
		gioco.stop().destroy();
		aspetta(() -> ((ListView) lobby.get().findViewById(R.id.partiteincorso)).getAdapter() != null);
		// The lobby reloads on return: the game now sits under the opponent's turn, with Ritorno's
		// score at 0.
		assertEquals(Arrays.asList("Turno avversario", "Ritorno - RitornoA\n0 - 2000"), righe((ListView) lobby.get().findViewById(R.id.partiteincorso)));

		// Challenging the second friend must also produce well-formed orders.
		shadowOf((ListView) lobby.get().findViewById(R.id.listaamicifq)).performItemClick(1);
		JSONObject seconda = new JSONObject(partitaAperta(lobby.get()).getStringExtra("partita"));
		assertEquals("RitornoB", seconda.getString("gioc2"));
		ordiniNuovi(seconda);
	}

	@Test
	public void offlineNoGameIsMadeTheLobbyStaysFreeAndTheNextGameGetsFreshOrders() throws Exception {
		giocatori("Rete", "ReteA");
		amici("ReteA;");
		Lobby lobby = lobby("Rete");
		ListView amici = (ListView) lobby.findViewById(R.id.listaamicifq);
		// Offline as the quotes are read, then as the game is made after them.
		for (int letti : new int[] {0, 3}) {
			spegniDopo(letti);
			shadowOf(amici).performItemClick(0);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Non riesco a connettermi...", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(shadowOf(lobby).getNextStartedActivity());
			riaccendi();
		}
		// Once the offline passes are over, the same tap makes a game whose orders are
		// well-formed.
		shadowOf(amici).performItemClick(0);
		ordiniNuovi(new JSONObject(partitaAperta(lobby).getStringExtra("partita")));
	}

	private static void giocatori(String... nomi) {
		for (String nome : nomi) {
			API.AddGiocatore(nome);
		}
	}

	private static int nuovaPartita(String gioc1, String gioc2, String toccaa) throws Exception {
		// Every level uses the fixed order 1;2;3;, and the first element of the reply is read as
		// the new game's id.
		return API.CreaPartita(gioc1, gioc2, "1;2;3;", "1;2;3;", "1;2;3;", toccaa).getInt(0);
	}

	/** Each level's order holds each of its three quotes once. */
	private static void ordiniNuovi(JSONObject partita) throws Exception {
		for (String ordine : new String[] {"ordine_fac", "ordine_med", "ordine_dif"}) {
			// A trailing ';' yields no empty piece; for example, "3;1;2;" splits into 3, 1, 2 and
			// sorts to 1, 2, 3.
			String[] numeri = partita.getString(ordine).split(";");
			Arrays.sort(numeri);
			assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(numeri));
		}
	}

	private static void assertFuori(JSONObject partita) throws Exception {
		// A game counts as out when both vivo1 and vivo2 are 0.
		assertEquals(0, partita.getInt("vivo1"));
		assertEquals(0, partita.getInt("vivo2"));
	}

	/** The stored name and screen size, as on the phone of that player. */
	static void nome(String nome) {
		// inches is set too, since every screen parses it to size its text.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefz", 0).edit().putString("nome", nome).putString("inches", "4.0").commit();
	}

	private static void amici(String amici) {
		RuntimeEnvironment.getApplication().getSharedPreferences("prefz", 0).edit().putString("amici", amici).commit();
	}

	/** Lobby as Fblogin opens it without Facebook, once its games and friends are loaded. */
	private static Lobby lobby(String nome) throws Exception {
		nome(nome);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Lobby.class).putExtra("fblogged", 0);
		Lobby lobby = Robolectric.buildActivity(Lobby.class, intent).setup().get();
		ListView amici = (ListView) lobby.findViewById(R.id.listaamicifq);
		// The friends list getting an adapter is the sign that loading has ended.
		aspetta(() -> amici.getAdapter() != null);
		return lobby;
	}

	private static Intent partitaAperta(Lobby lobby) throws Exception {
		// Peeking leaves the intent in place until it exists; getNextStartedActivity then takes
		// it.
		aspetta(() -> shadowOf(lobby).peekNextStartedActivity() != null);
		Intent intent = shadowOf(lobby).getNextStartedActivity();
		assertEquals(Game.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void aggiungiAmico(Lobby lobby, String nickname) {
		lobby.findViewById(R.id.btnAggiungiAmiciFQ).performClick();
		// The latest dialog's view is the EditText that the nickname is typed into.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(nickname);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so the toast is there before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows as the user reads them. */
	private static List<String> righe(ListView lista) {
		ListAdapter adapter = lista.getAdapter();
		List<String> righe = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Headers are rendered like any other row, so their titles appear in the result.
			righe.add(((TextView) adapter.getView(i, null, lista)).getText().toString());
		}
		return righe;
	}
}
