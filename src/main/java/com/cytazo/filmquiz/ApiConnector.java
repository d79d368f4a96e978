/*
 * Builds one GET URL per server call from the base address, the call's name and its name/value
 * pairs, reads the whole reply as text, and parses it as a JSON array or object. Every public
 * method is a one-line wrapper that fixes the call name and the wire parameter names, and passes
 * ints as strings through String.valueOf. Both parsers go through richiesta, so a failure at any
 * step reaches the caller as null. Calls block the calling thread, and the shown activities make
 * them from AsyncTask.doInBackground or an IntentService.
 */
package com.cytazo.filmquiz;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the game's server: each method is one GET request named after it, with its values
 * URL-encoded. The server's address is the system property "server.url". A server that can't be
 * reached, or a reply that doesn't parse, gives null.
 */
public class ApiConnector {

	/**
	 * Parameters alternate name and value, and an odd count indexes past the end of the array. For
	 * example, AddGiocatore("a b") gives .../AddGiocatore?nome=a+b. Only values are URL-encoded;
	 * names go in as written.
	 */
	private String richiesta(String metodo, String... parametri) {
		try {
			// The base address must end with a slash, as the default does, because the call name
			// is appended to it directly.
			StringBuilder url = new StringBuilder(System.getProperty("server.url", "http://localhost:8080/")).append(metodo);
			for (int i = 0; i < parametri.length; i += 2) {
				url.append(i == 0 ? "?" : "&").append(parametri[i]).append("=").append(URLEncoder.encode(parametri[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			// Connecting may take up to 5 s and reading up to 10 s. A timeout is an IOException
			// and so yields null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// For an HTTP error status, getInputStream throws an IOException, so those replies
			// also give null.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
				StringBuilder risposta = new StringBuilder();
				String riga;
				while ((riga = in.readLine()) != null) {
					// readLine drops line breaks, so a multi-line reply is joined into one line
					// before parsing.
					risposta.append(riga);
				}
				return risposta.toString();
			} finally {
				// Runs after the reply string is built, so the connection is closed both on
				// success and when reading fails.
				conn.disconnect();
			}
		} catch (IOException e) {
			// A malformed server.url throws MalformedURLException, which is an IOException too and
			// ends up here.
			Log.e("ApiConnector", metodo + ": " + e);
			return null;
		}
	}

	private JSONArray array(String metodo, String... parametri) {
		String risposta = richiesta(metodo, parametri);
		try {
			// A reply that is not a JSON array gives null, just like a network failure but without
			// a log line, so the caller cannot tell the two apart.
			return risposta == null ? null : new JSONArray(risposta);
		} catch (JSONException e) {
			return null;
		}
	}

	private JSONObject oggetto(String metodo, String... parametri) {
		String risposta = richiesta(metodo, parametri);
		try {
			return risposta == null ? null : new JSONObject(risposta);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArray ReadComunicazioni() {
		return array("ReadComunicazioni");
	}

	public JSONArray ReadBlacklist() {
		return array("ReadBlacklist");
	}

	public JSONArray AddGiocatore(String nome) {
		return array("AddGiocatore", "nome", nome);
	}

	public JSONArray CercaPartiteMainMenu(String nome) {
		return array("CercaPartiteMainMenu", "nome", nome);
	}

	public JSONArray CercaPartiteInCorso(String nome) {
		return array("CercaPartiteInCorso", "nome", nome);
	}

	public JSONArray SelectAvvCasuale(String nome) {
		return array("SelectAvvCasuale", "nome", nome);
	}

	public JSONArray ReadTableFacili() {
		return array("ReadTableFacili");
	}

	public JSONArray ReadTableMedie() {
		return array("ReadTableMedie");
	}

	public JSONArray ReadTableDifficili() {
		return array("ReadTableDifficili");
	}

	public JSONArray CreaPartita(String gioc1, String gioc2, String ordineFac, String ordineMed, String ordineDif, String toccaa) {
		// The wire names differ from the Java ones: ordineFac is sent as ordine_fac, and the same
		// goes for the medium and hard orders.
		return array("CreaPartita", "gioc1", gioc1, "gioc2", gioc2, "ordine_fac", ordineFac, "ordine_med", ordineMed, "ordine_dif", ordineDif, "toccaa", toccaa);
	}

	public JSONArray LockaPartita(int id) {
		return array("LockaPartita", "id", String.valueOf(id));
	}

	public JSONArray SospendiPartita(int id) {
		return array("SospendiPartita", "id", String.valueOf(id));
	}

	public JSONArray PartitaUpdateEUnlock(int id, int iam, int punti, int vite, int vivo, int jolly, int cat, int lvl, String avversario) {
		return array("PartitaUpdateEUnlock", "id", String.valueOf(id), "iam", String.valueOf(iam), "punti", String.valueOf(punti),
				"vite", String.valueOf(vite), "vivo", String.valueOf(vivo), "jolly", String.valueOf(jolly), "cat", String.valueOf(cat),
				"lvl", String.valueOf(lvl), "avversario", avversario);
	}

	public JSONArray InserisciSuggerita(String citazione, String corretta, String errata1, String errata2, String errata3) {
		return array("InserisciSuggerita", "citazione", citazione, "corretta", corretta, "errata1", errata1, "errata2", errata2, "errata3", errata3);
	}

	public JSONArray WriteScore(String nome, int punti) {
		return array("WriteScore", "nome", nome, "punti", String.valueOf(punti));
	}

	public JSONArray ReadClassifica() {
		return array("ReadClassifica");
	}

	public JSONArray AggiornaRegId(String nome, String regid) {
		return array("AggiornaRegId", "nome", nome, "reg_id", regid);
	}

	public JSONArray GetRegIdFromNome(String nome) {
		return array("GetRegIdFromNome", "nome", nome);
	}

	public JSONArray AssociaFbId(String nome, String fbid) {
		return array("AssociaFbId", "nome", nome, "fbid", fbid);
	}

	public JSONObject VerificaEsistenzaAmicoFQ(String nome) {
		return oggetto("VerificaEsistenzaAmicoFQ", "nome", nome);
	}

	public JSONObject GetFQNickFromFBId(String fbid) {
		return oggetto("GetFQNickFromFBId", "fbid", fbid);
	}

	public JSONObject InviaNotificaAdAvversario(String regid) {
		return oggetto("InviaNotificaAdAvversario", "reg_id", regid, "messaggio", "FilmQuiz: tocca a te!");
	}

	/**
	 * avvVinto 1 tells the opponent that they won against nome, 0 that they lost.
	 */
	public JSONObject InviaNotificaVintoOPerso(String regid, int avvVinto, String nome) {
		// Any avvVinto other than 1 sends the lost message.
		return oggetto("InviaNotificaVintoOPerso", "reg_id", regid, "messaggio",
				(avvVinto == 1 ? "FilmQuiz: hai vinto la sfida contro " : "FilmQuiz: hai perso la sfida contro ") + nome);
	}
}
