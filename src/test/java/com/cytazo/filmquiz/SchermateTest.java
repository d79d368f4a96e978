/*
 * Checks screens reached from the menu and the lobby: sound settings as the menu music sees them,
 * the leaderboard, the match history and the lobby's sectioned match list. Each test seeds the
 * test server through the api field and opens the screen the way the app does, with apriMenu or
 * apriLobby. It then starts the activity named by the captured Intent with Robolectric, and waits
 * with aspetta where a screen fills from a background task.
 */
package com.cytazo.filmquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SchermateTest extends ServerDiProva {

	private final ApiConnector api = new ApiConnector();

	@Test
	public void soundTurnedOffInSettingsKeepsMenuMusicOffOnReturn() {
		ActivityController<MainMenu> controller = apriMenu();
		MainMenu menu = controller.get();
		// bgmplayer is private, so it is read by reflection, and it is already playing once the
		// menu is set up.
		MediaPlayer musica = ReflectionHelpers.getField(menu, "bgmplayer");
		assertTrue(musica.isPlaying());
		menu.findViewById(R.id.btn_impostazioni).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		// Pausing the menu before Settings opens follows the lifecycle of leaving it, so the later
		// resume is where the menu must apply the new sound setting.
		controller.pause();
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		Button audio = (Button) settings.findViewById(R.id.btn_audio);
		assertEquals("Suoni e musica: ON", audio.getText().toString());
		audio.performClick();
		assertEquals("Suoni e musica: OFF", audio.getText().toString());
		// The choice is stored as 0 under "audio", and the default -1 would show that nothing was
		// written.
		assertEquals(0, settings.getSharedPreferences("prefz", 0).getInt("audio", -1));
		settings.finish();
		controller.resume();
		// The same player object is still stopped after the menu resumes.
		assertFalse(musica.isPlaying());
	}

	@Test
	public void leaderboardFromMenuRanksDecodedNamesByScore() throws Exception {
		// These names are stored encoded, and the list shows underscores as spaces and "-apo-" as
		// an apostrophe, as the assertions below expect.
		api.AddGiocatore("Cla_D-apo-Amico");
		api.AddGiocatore("Cla_Bea");
		api.WriteScore("Cla_D-apo-Amico", 1200);
		api.WriteScore("Cla_Bea", 3400);
		MainMenu menu = apriMenu().get();
		menu.findViewById(R.id.btn_classifica).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Classifica.class.getName(), intent.getComponent().getClassName());
		Classifica classifica = Robolectric.buildActivity(Classifica.class, intent).setup().get();
		ListView lista = (ListView) classifica.findViewById(R.id.lista_classifica);
		// The list is filled from a background task, so the test waits for its adapter before
		// counting rows.
		aspetta(() -> lista.getAdapter() != null);
		assertEquals(2, lista.getCount());
		// Higher scores rank first, so 3400 comes before 1200.
		assertEquals("1. Cla Bea - 3400 punti", lista.getItemAtPosition(0));
		assertEquals("2. Cla D'Amico - 1200 punti", lista.getItemAtPosition(1));
	}

	@Test
	public void historyButtonShowsOnlyFinishedGamesWithPlayersAndScores() throws Exception {
		int finita = api.CreaPartita("CroCarlo", "CroDora", "1;2;3;", "2;1;3;", "3;1;2;", "CroDora").getInt(0);
		api.PartitaUpdateEUnlock(finita, 1, 2450, 2, 1, 3, 1, 1, "CroDora");
		// Only this match is updated and then suspended, while the match with CroEva stays open
		// and must not appear, which is why the list has one row.
		api.SospendiPartita(finita);
		api.CreaPartita("CroCarlo", "CroEva", "1;2;3;", "2;1;3;", "3;1;2;", "CroEva");
		Lobby lobby = apriLobby("CroCarlo");
		Button cronologia = (Button) lobby.findViewById(R.id.btnCronologiaPartite);
		assertTrue(cronologia.isEnabled());
		cronologia.performClick();
		Intent intent = shadowOf(lobby).getNextStartedActivity();
		assertEquals(CronologiaPartite.class.getName(), intent.getComponent().getClassName());
		CronologiaPartite schermata = Robolectric.buildActivity(CronologiaPartite.class, intent).setup().get();
		ListView lista = (ListView) schermata.findViewById(R.id.lista_cronologia);
		assertEquals(1, lista.getCount());
		// CroDora's side was never updated and shows the starting 2000.
		assertEquals("CroCarlo - CroDora\n2450 - 2000", lista.getItemAtPosition(0));
	}

	@Test
	public void lobbyRowTapsReachTheGameOfTheirSection() throws Exception {
		int mia = api.CreaPartita("SepElio", "SepFabio", "1;2;3;", "2;1;3;", "3;1;2;", "SepElio").getInt(0);
		// The first two matches give the turn to SepElio and the third to SepIvo, which puts two
		// rows in the own-turn section.
		api.CreaPartita("SepGino", "SepElio", "1;2;3;", "2;1;3;", "3;1;2;", "SepElio");
		api.CreaPartita("SepElio", "SepIvo", "1;2;3;", "2;1;3;", "3;1;2;", "SepIvo");
		Lobby lobby = apriLobby("SepElio");
		ListView partite = (ListView) lobby.findViewById(R.id.partiteincorso);
		// Two own-turn rows: headers at 0 and 3, the opponent's first row at 4.
		assertEquals("Tocca a te", partite.getItemAtPosition(0));
		assertEquals("SepElio - SepFabio\n2000 - 2000", partite.getItemAtPosition(1));
		assertEquals("Turno avversario", partite.getItemAtPosition(3));
		// Section headers are disabled rows, so taps on them do nothing.
		assertFalse(partite.getAdapter().isEnabled(3));
		assertEquals("SepElio - SepIvo\n2000 - 2000", partite.getItemAtPosition(4));
		// A tap on an opponent's-turn row only shows a toast and starts nothing.
		partite.performItemClick(null, 4, 4);
		assertEquals("Tocca al tuo avversario...", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(lobby).peekNextStartedActivity());
		partite.performItemClick(null, 1, 1);
		// Tapping an own-turn row first locks the match in the background, so the test waits for
		// Game to start; the Intent then carries that match's JSON and the server shows it locked.
		aspetta(() -> shadowOf(lobby).peekNextStartedActivity() != null);
		Intent game = shadowOf(lobby).getNextStartedActivity();
		assertEquals(Game.class.getName(), game.getComponent().getClassName());
		assertEquals(mia, new JSONObject(game.getStringExtra("partita")).getInt("id"));
		assertEquals(1, partitaSulServer("SepElio", mia).getInt("locked"));
	}

	/** Lobby as Fblogin opens it without Facebook, once its games are sorted. */
	private static Lobby apriLobby(String nome) throws InterruptedException {
		SharedPreferences prefz = RuntimeEnvironment.getApplication().getSharedPreferences("prefz", 0);
		// commit writes synchronously, so Lobby finds the name when it is created.
		prefz.edit().putString("inches", "4.0").putString("nome", nome).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Lobby.class).putExtra("fblogged", 0);
		Lobby lobby = Robolectric.buildActivity(Lobby.class, intent).setup().get();
		// The random-opponent button becoming enabled is taken as the sign that the lobby has
		// finished loading.
		aspetta(() -> lobby.findViewById(R.id.btnAvvCasuale).isEnabled());
		return lobby;
	}
}
