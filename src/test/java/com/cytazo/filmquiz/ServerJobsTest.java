/*
 * Robolectric tests that open the app's screens as a user does and check what comes back from the
 * game server, whose address is read from the system property server.url. Each test reaches its
 * screen through the helpers at the end: avvia runs Splash first, clicca and invia press buttons,
 * schermataNome opens the name screen with a "from" extra, and registraDalMenu chains the menu,
 * the name screen and the screen that follows. Tests share state through the name stored under
 * "nome" in prefz(), the players kept on the server, and server.url, which one test points at a
 * closed port and then restores. Replies that arrive later are awaited through aspetta with a
 * condition, while checks read straight after a click expect the toast to be shown during the
 * click itself.
 */
package com.cytazo.filmquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that talk to the game server from the menu, the name screen and the suggestion form,
 * and the push registration, each from the screen the user starts it on.
 */
public class ServerJobsTest extends ServerDiProva {

	@Test
	public void menuShowsNewsMessageDecoded() throws Exception {
		TextView lbl = (TextView) apriMenu().get().findViewById(R.id.lbl_comunicazioni);
		// The wait ends as soon as the label leaves its loading text, whatever it becomes, so the
		// next assertion is what checks the exact message.
		aspetta(() -> !lbl.getText().toString().equals("Caricamento comunicazioni..."));
		assertEquals("Benvenuti in FilmQuiz! Sfida i tuoi amici e indovina da quale film è tratta ogni citazione."
				+ " Occhio all'ultima domanda, è la più difficile!", lbl.getText().toString());
	}

	@Test
	public void chosenNameIsRegisteredAndNextScreenFollowsFrom() throws Exception {
		Intent prestart = registraDalMenu(R.id.btn_single, "single", "Singolo");
		// The single-player route leads to PreStart, and the chosen name is kept in preferences
		// under "nome".
		assertEquals(PreStart.class.getName(), prestart.getComponent().getClassName());
		assertEquals("Singolo", prefz().getString("nome", ""));
		// Adding the lowercase "singolo" gives [false], which shows that the earlier registration
		// of "Singolo" reached the server.
		assertEquals("[false]", new ApiConnector().AddGiocatore("singolo").toString());

		// The stored name is cleared so that the multi-player run starts from the same preferences
		// as the first run.
		prefz().edit().remove("nome").commit();
		Intent fblogin = registraDalMenu(R.id.btn_multi, "multi", "Multiplo");
		// The same name screen opened with "multi" leads to Fblogin instead.
		assertEquals(Fblogin.class.getName(), fblogin.getComponent().getClassName());
		assertEquals("Multiplo", prefz().getString("nome", ""));
	}

	@Test
	public void suggestionFromMenuReachesServerAndClearsForm() throws Exception {
		Intent intent = clicca(apriMenu().get(), R.id.btn_collabora);
		// The form is built from the intent the menu button sent, so it gets exactly the extras
		// the menu passes.
		AggiungiCitazione form = Robolectric.buildActivity(AggiungiCitazione.class, intent).setup().get();
		// Apostrophes, a colon, a comma and double quotes are all sent here and accepted, so none
		// of them counts as a forbidden character.
		form.lbl_schermata.setText("Un caffè, per favore: l'ultimo.");
		form.txt_giusto.setText("Il bar \"Sport\"");
		form.txt_errato1.setText("Uno");
		form.txt_errato2.setText("Due");
		form.txt_errato3.setText("Tre");
		form.btn_invia.performClick();
		aspetta(() -> "CITAZIONE INVIATA ALLO STAFF!".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful send, all five fields are emptied and the send button is enabled
		// again.
		for (EditText campo : new EditText[] {form.lbl_schermata, form.txt_giusto, form.txt_errato1, form.txt_errato2, form.txt_errato3}) {
			assertEquals("", campo.getText().toString());
		}
		assertTrue(form.btn_invia.isEnabled());
	}

	@Test
	public void menuWithStoredNameRegistersPushTokenOnServer() throws Exception {
		String nome = "Pushino";
		// The player exists on the server before the menu opens, so the token can be stored
		// against that name.
		new ApiConnector().AddGiocatore(nome);
		prefz().edit().putString("nome", nome).commit();
		apriMenu().get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// peekNextStartedService only looks at the queue, so the service stays queued for
		// getNextStartedService to take.
		aspetta(() -> app.peekNextStartedService() != null);
		Intent intent = app.getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());

		// onHandleIntent is called directly on the test thread, so the registration has finished
		// before the assertions below run.
		Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
		Context context = RuntimeEnvironment.getApplication();
		// The token is asked for again with the same sender and scope, and it must equal the
		// reg_id the server now holds for this name.
		String token = InstanceID.getInstance(context).getToken(context.getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		assertEquals(token, new ApiConnector().GetRegIdFromNome(nome).getJSONObject(0).getString("reg_id"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
		// Idling the main looper runs work that was posted there, so the log written on that
		// thread exists before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("gcm").stream().anyMatch(l -> l.msg.startsWith("Token retrieved and sent to server!")));
	}

	@Test
	public void serverRefusesTakenNameIgnoringCaseAndBlacklistedName() throws Exception {
		new ApiConnector().AddGiocatore("Occupato");
		InserimentoNome schermata = schermataNome("single").get();
		Button invio = (Button) schermata.findViewById(R.id.btn_invio);

		// "OCCUPATO" differs from the registered "Occupato" only in case and is still refused, and
		// the button is enabled again for a new try.
		invia(schermata, "OCCUPATO");
		aspetta(() -> "Nome già in uso, prova con un altro...".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(invio.isEnabled());

		invia(schermata, "Cattivone");
		aspetta(() -> "Questo nome ha una brutta fama...".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(invio.isEnabled());
		// An "esiste" of "0" shows that the blacklisted name was not added on the server, even
		// though the server answered.
		assertEquals("0", new ApiConnector().VerificaEsistenzaAmicoFQ("Cattivone").getString("esiste"));
		assertNull(shadowOf(schermata).getNextStartedActivity());
		assertEquals("", prefz().getString("nome", ""));
	}

	@Test
	public void nameScreenRejectsBadNamesBeforeAskingServer() {
		InserimentoNome schermata = schermataNome("single").get();
		Button invio = (Button) schermata.findViewById(R.id.btn_invio);
		// Each pair is an input and the toast it should give: only spaces, 16 characters against
		// the limit of 15, a "!", and a leading digit.
		String[][] casi = {
				{"   ", "Non hai un nome?"},
				{"Sedicicaratteri1", "Avevo detto Max. 15 caratteri!"},
				{"Ciao!", "Il nome non può contenere simboli"},
				{"7Nani", "Il primo carattere non può essere un numero"}};
		for (String[] caso : casi) {
			invia(schermata, caso[0]);
			// The toast is read right after the click without waiting, so each rule is checked
			// before any call to the server; the input names the failing case.
			assertEquals(caso[0], caso[1], ShadowToast.getTextOfLatestToast());
			assertTrue(caso[0], invio.isEnabled());
		}
		assertNull(shadowOf(schermata).getNextStartedActivity());
	}

	@Test
	public void suggestionWithEmptyFieldOrForbiddenCharacterIsKept() {
		// Splash runs first, as in the app, so whatever it stores is in place before the form
		// opens.
		avvia();
		AggiungiCitazione form = Robolectric.setupActivity(AggiungiCitazione.class);
		// The checks come in order: each click fills one more field, first the quote, then the
		// film, then the forbidden character.
		form.btn_invia.performClick();
		assertEquals("NON HAI SCRITTO NULLA NELLA CITAZIONE!", ShadowToast.getTextOfLatestToast());

		form.lbl_schermata.setText("Chi va piano");
		form.btn_invia.performClick();
		assertEquals("NON HAI SCRITTO A CHE FILM APPARTIENE!", ShadowToast.getTextOfLatestToast());

		// The "?" is the only character here that is not a letter or a space, so it is the one
		// that triggers the toast.
		form.txt_giusto.setText("Dove vai?");
		form.btn_invia.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SONO PRESENTI CARATTERI VIETATI!"));
		// A refused form keeps what the user typed and leaves the button and the fields enabled.
		assertEquals("Chi va piano", form.lbl_schermata.getText().toString());
		assertEquals("Dove vai?", form.txt_giusto.getText().toString());
		assertTrue(form.btn_invia.isEnabled() && form.lbl_schermata.isEnabled() && form.txt_giusto.isEnabled());
	}

	@Test
	public void unreachableServerIsReportedOnMenuAndNameScreen() throws Exception {
		// The current address is saved so the finally block can put it back for later tests.
		String url = System.getProperty("server.url");
		// Port 0 asks the system for a free port, and the socket is closed right away, so nothing
		// listens there and connections are refused.
		try (ServerSocket libera = new ServerSocket(0)) {
			System.setProperty("server.url", "http://127.0.0.1:" + libera.getLocalPort() + "/");
		}
		try {
			TextView lbl = (TextView) apriMenu().get().findViewById(R.id.lbl_comunicazioni);
			aspetta(() -> "Non riesco a connettermi...".equals(ShadowToast.getTextOfLatestToast()));
			// When the news cannot be loaded, the label keeps its loading text.
			assertEquals("Caricamento comunicazioni...", lbl.getText().toString());

			InserimentoNome schermata = schermataNome("single").get();
			invia(schermata, "Isolato");
			aspetta(() -> "Errore di connessione...".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(schermata).getNextStartedActivity());

			// Offline again once the blacklist is read, the registration fails.
			riaccendi();
			spegniDopo(1);
			invia(schermata, "Isolato");
			// Idling the main looper runs the queued UI updates of the failed registration before
			// the checks below.
			shadowOf(Looper.getMainLooper()).idle();
			// After the failure the button is enabled again, the latest dialog is no longer
			// showing, and no screen is opened.
			assertTrue(schermata.findViewById(R.id.btn_invio).isEnabled());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(shadowOf(schermata).getNextStartedActivity());
		} finally {
			// This runs even when an assertion fails, so later tests reach the server again.
			System.setProperty("server.url", url);
		}
	}

	@Test
	public void nameScreenStillRoutesByFromAfterRecreation() throws Exception {
		ActivityController<InserimentoNome> controller = schermataNome("multi");
		// recreate destroys the activity and builds it again; the "from" extra of its intent must
		// still decide the next screen, here Fblogin.
		controller.recreate();
		InserimentoNome schermata = controller.get();
		invia(schermata, "Rinato");
		aspetta(() -> shadowOf(schermata).peekNextStartedActivity() != null);
		assertEquals(Fblogin.class.getName(), shadowOf(schermata).getNextStartedActivity().getComponent().getClassName());
	}

	/** Launches the app as a user does: Splash stores the screen size and asks for the menu. */
	private static Intent avvia() {
		return shadowOf(Robolectric.setupActivity(Splash.class)).getNextStartedActivity();
	}

	private static Intent clicca(Activity activity, int bottone) {
		((Button) activity.findViewById(bottone)).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue and gives null when no
		// activity was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens a fresh menu, takes the button to the name screen, sends nome and returns the screen opened next. */
	private static Intent registraDalMenu(int bottone, String from, String nome) throws Exception {
		Intent intent = clicca(apriMenu().get(), bottone);
		assertEquals(InserimentoNome.class.getName(), intent.getComponent().getClassName());
		// The menu tells the name screen where to go next through the "from" extra.
		assertEquals(from, intent.getStringExtra("from"));
		InserimentoNome schermata = Robolectric.buildActivity(InserimentoNome.class, intent).setup().get();
		invia(schermata, nome);
		// The peek leaves the intent queued, so the following get still returns it.
		aspetta(() -> shadowOf(schermata).peekNextStartedActivity() != null);
		return shadowOf(schermata).getNextStartedActivity();
	}

	private static ActivityController<InserimentoNome> schermataNome(String from) {
		avvia();
		// The name screen is opened directly with its "from" extra, without going through the
		// menu.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InserimentoNome.class).putExtra("from", from);
		return Robolectric.buildActivity(InserimentoNome.class, intent).setup();
	}

	private static void invia(InserimentoNome schermata, String nome) {
		((EditText) schermata.findViewById(R.id.txt_nome)).setText(nome);
		schermata.findViewById(R.id.btn_invio).performClick();
	}
}
