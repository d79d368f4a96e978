/*
 * Runs on the IntentService's worker thread, so the blocking token fetch and server call need no
 * task of their own. Whether the server confirmed is written to the default preferences. The
 * completion broadcast goes out on success and on failure alike.
 */
package com.cytazo.filmquiz;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONArray;

/**
 * Gets this install's push token and sends it to the server with the stored "nome". The outcome
 * is stored under QuickstartPreferences.SENT_TOKEN_TO_SERVER, then REGISTRATION_COMPLETE is
 * broadcast for the main menu.
 */
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean inviato = false;
		try {
			// An IOException here skips the server call and leaves inviato false.
			String token = InstanceID.getInstance(this).getToken(getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			String nome = getSharedPreferences("prefz", MODE_PRIVATE).getString("nome", "");
			JSONArray risposta = new ApiConnector().AggiornaRegId(nome, token);
			// Only a reply whose text is exactly [true] counts as sent; null or any other array
			// gives false.
			inviato = risposta != null && risposta.toString().equals("[true]");
		} catch (IOException e) {
			Log.e("gcm", "Token non ottenuto", e);
		}
		// This flag lives in the default preferences, not in "prefz".
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, inviato).apply();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
	}
}
