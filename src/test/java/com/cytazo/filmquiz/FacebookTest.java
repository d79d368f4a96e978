/*
 * Runs the Facebook entry path end to end. Players are registered through ApiConnector, Fblogin is
 * opened from the menu's multiplayer button, and each Lobby is built from the intent Fblogin
 * starts. apriFblogin and accediConFacebook are the shared steps, and accediConFacebook also
 * asserts that the server maps the Facebook id back to the name. The current access token is
 * global state, so it is cleared around each test and between the two players of one test.
 */
package com.cytazo.filmquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends ServerDiProva {

	@Before
	public void dispositivo() {
		AccessToken.setCurrentAccessToken(null);
	}

	@After
	public void esci() {
		AccessToken.setCurrentAccessToken(null);
	}

	@Test
	public void facebookLoginLinksPlayersAndFriendIsChallengedFromLobby() throws Exception {
		new ApiConnector().AddGiocatore("FbMara");
		new ApiConnector().AddGiocatore("FbLuca");
		// The first player to link finds no Facebook friend with the game yet.
		accediConFacebook("FbMara", "1001");
		// The toast comes from an asynchronous step, so the test checks it as a condition rather
		// than asserting it at once.
		aspetta(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.startsWith("Nessuno dei tuoi amici di Facebook ha FilmQuiz..."));
		// Cleared so that the second Fblogin shows the login button instead of going straight to
		// Lobby.
		AccessToken.setCurrentAccessToken(null);
		Lobby lobby = accediConFacebook("FbLuca", "1002");
		ListView amici = (ListView) lobby.findViewById(R.id.listaamicifb);
		assertEquals(View.VISIBLE, amici.getVisibility());
		aspetta(() -> amici.getAdapter() != null);
		// FbMara, linked first, is the only friend listed.
		assertEquals(1, amici.getCount());
		assertEquals("FbMara", amici.getItemAtPosition(0));
		amici.performItemClick(null, 0, 0);
		aspetta(() -> shadowOf(lobby).peekNextStartedActivity() != null);
		Intent game = shadowOf(lobby).getNextStartedActivity();
		assertEquals(Game.class.getName(), game.getComponent().getClassName());
		JSONObject partita = new JSONObject(game.getStringExtra("partita"));
		assertEquals("FbLuca", partita.getString("gioc1"));
		assertEquals("FbMara", partita.getString("gioc2"));
		// The challenged player's in-progress games include the new one, with the challenger as
		// gioc1.
		JSONObject sulServer = new ApiConnector().CercaPartiteInCorso("FbMara").getJSONObject(0);
		assertEquals(partita.getInt("id"), sulServer.getInt("id"));
		assertEquals("FbLuca", sulServer.getString("gioc1"));
		// With a token already current, Fblogin goes straight on to Lobby.
		Fblogin ancora = Robolectric.buildActivity(Fblogin.class).setup().get();
		// The token left current by FbLuca's login makes Fblogin skip its layout and pass fblogged
		// 1.
		assertEquals(1, shadowOf(ancora).getNextStartedActivity().getIntExtra("fblogged", 0));
	}

	@Test
	public void playingWithoutFacebookHidesFacebookViewsInLobby() throws Exception {
		// This player has no Facebook id.
		Fblogin fblogin = apriFblogin("FbSenza", null);
		fblogin.findViewById(R.id.btn_senzafb).performClick();
		Intent intent = shadowOf(fblogin).getNextStartedActivity();
		assertEquals(Lobby.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("fblogged", 1));
		// apriLobby finishes Fblogin after starting Lobby.
		assertTrue(fblogin.isFinishing());
		Lobby lobby = Robolectric.buildActivity(Lobby.class, intent).setup().get();
		View condividi = lobby.findViewById(R.id.fb_share_button);
		aspetta(() -> condividi.getVisibility() == View.GONE);
		assertEquals(View.GONE, lobby.findViewById(R.id.textView8).getVisibility());
		assertEquals(View.GONE, lobby.findViewById(R.id.listaamicifb).getVisibility());
	}

	@Test
	public void lobbyKeepsFacebookWhenRecreated() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("1009"));
		prefz().edit().putString("nome", "FbRuota").putString("inches", "4.0").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Lobby.class).putExtra("fblogged", 1);
		ActivityController<Lobby> controller = Robolectric.buildActivity(Lobby.class, intent).setup();
		// Recreation reuses the intent, so fblogged 1 still shows the share button.
		controller.recreate();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.fb_share_button).getVisibility());
	}

	@Test
	public void offlineAFriendTappedMakesNoGameAndTheFriendsAreLeftOut() throws Exception {
		new ApiConnector().AddGiocatore("FbRete");
		new ApiConnector().AddGiocatore("FbReteAmico");
		accediConFacebook("FbReteAmico", "1003");
		AccessToken.setCurrentAccessToken(null);
		Lobby lobby = accediConFacebook("FbRete", "1004");
		ListView amici = (ListView) lobby.findViewById(R.id.listaamicifb);
		aspetta(() -> amici.getAdapter() != null);
		spegniDopo(0);
		amici.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The failed friend lookup ends in an error toast and a dismissed progress dialog, and no
		// Game is started.
		assertEquals("Errore recupero amico", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(lobby).getNextStartedActivity());

		// Offline once the games are read, the friends' request fails.
		riaccendi();
		spegniDopo(1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Lobby.class).putExtra("fblogged", 1);
		Lobby senzaAmici = Robolectric.buildActivity(Lobby.class, intent).setup().get();
		// The request answers from a thread of its own, at once when nothing listens.
		for (int i = 0; i < 50; i++) {
			// Together with the sleep, this polls for about half a second so the failing request
			// can finish before the adapter is checked.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A failed friends request leaves the list without an adapter.
		assertNull(((ListView) senzaAmici.findViewById(R.id.listaamicifb)).getAdapter());
		// Unlinked, they are nobody's Facebook friends in the other tests.
		riaccendi();
		// Linking both players to an empty id detaches them from Facebook.
		new ApiConnector().AssociaFbId("FbRete", "");
		new ApiConnector().AssociaFbId("FbReteAmico", "");
	}

	/** One phone: its player's name and its Facebook user; the menu's multiplayer button opens Fblogin. */
	static Fblogin apriFblogin(String nome, String fbid) {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("prefz", 0).edit().putString("nome", nome).commit();
		// The id goes under user_id in the com.facebook.login preferences; passing null removes
		// that key.
		app.getSharedPreferences("com.facebook.login", 0).edit().putString("user_id", fbid).commit();
		MainMenu menu = apriMenu().get();
		// The multiplayer button must lead to Fblogin, which the assertion below checks.
		menu.findViewById(R.id.btn_multi).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Fblogin.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Fblogin.class, intent).setup().get();
	}

	/** Logs in with the Facebook button: the server links the id, and Lobby opens with fblogged 1. */
	private static Lobby accediConFacebook(String nome, String fbid) throws Exception {
		Fblogin fblogin = apriFblogin(nome, fbid);
		fblogin.findViewById(R.id.login_button).performClick();
		aspetta(() -> shadowOf(fblogin).peekNextStartedActivity() != null);
		Intent intent = shadowOf(fblogin).getNextStartedActivity();
		assertEquals(Lobby.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("fblogged", 0));
		// The server resolves the Facebook id back to the player name just linked.
		assertEquals(nome, new ApiConnector().GetFQNickFromFBId(fbid).getString("nome"));
		return Robolectric.buildActivity(Lobby.class, intent).setup().get();
	}
}
