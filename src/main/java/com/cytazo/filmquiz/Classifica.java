/*
 * Shows the server's leaderboard in a list. onCreate sets up the screen and starts a background
 * ReadClassifica, whose result reaches onPostExecute on the main thread. Each record becomes a
 * numbered row, in the order the server returns them.
 */
package com.cytazo.filmquiz;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The leaderboard: the players' best scores as the server ranks them, highest first.
 */
public class Classifica extends Activity {

	private ListView lista_classifica;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		setContentView(R.layout.activity_classifica);
		// Needs "inches" already stored by Splash. Text is 5 dip per inch of diagonal, so a
		// 4.0-inch screen gets 20 dip.
		double inches = Double.parseDouble(getSharedPreferences("prefz", MODE_PRIVATE).getString("inches", ""));
		TextView lbl_classifica = (TextView) findViewById(R.id.lbl_classifica);
		lbl_classifica.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5 * inches));
		lista_classifica = (ListView) findViewById(R.id.lista_classifica);
		new ReadClassifica().execute(new ApiConnector());
	}

	private class ReadClassifica extends AsyncTask<ApiConnector, Long, JSONArray> {
		@Override
		protected JSONArray doInBackground(ApiConnector... apis) {
			// Runs on the task's worker thread, keeping the blocking request off the main thread.
			return apis[0].ReadClassifica();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// With no reply the list never gets an adapter, so it stays empty.
			if (result == null) {
				Toast no = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
				no.setGravity(Gravity.CENTER, 0, 0);
				no.setText("Non riesco a connettermi...");
				no.show();
				return;
			}
			ArrayList<String> righe = new ArrayList<String>();
			for (int i = 0; i < result.length(); i++) {
				try {
					JSONObject rec = result.getJSONObject(i);
					// Turns the server's placeholder tokens back into their characters and
					// underscores into spaces; for example, "Nick_-aacc-" becomes "Nick à".
					String nome = rec.getString("nome").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù");
					// The rank is i+1, so a record skipped because of a JSONException leaves a gap
					// in the numbering instead of renumbering the rows after it.
					righe.add((i + 1) + ". " + nome + " - " + rec.getInt("punti") + " punti");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			lista_classifica.setAdapter(new ArrayAdapter<String>(Classifica.this, R.layout.list_item_amici, righe));
		}
	}
}
