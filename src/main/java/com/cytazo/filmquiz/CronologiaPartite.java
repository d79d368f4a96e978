/*
 * Builds one two-line row per finished game from the JSON strings in the "partite" extra and shows
 * them in a list. A string that fails to parse or lacks a field is logged and left out. The
 * heading size depends on the "inches" value stored by Splash.
 */
package com.cytazo.filmquiz;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The finished games that Lobby passes in the extra "partite" (JSON strings), a row a game.
 */
public class CronologiaPartite extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		setContentView(R.layout.activity_cronologia_partite);
		double inches = Double.parseDouble(getSharedPreferences("prefz", MODE_PRIVATE).getString("inches", ""));
		TextView lbl_cronologia = (TextView) findViewById(R.id.lbl_cronologia);
		lbl_cronologia.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5 * inches));
		@SuppressWarnings("unchecked")
		ArrayList<String> partite = (ArrayList<String>) getIntent().getSerializableExtra("partite");
		ArrayList<String> scritte = new ArrayList<String>();
		for (String partita : partite) {
			try {
				JSONObject jo = new JSONObject(partita);
				// Each row shows the players on one line and the scores on the next, for example
				// "Lista - ListaC\n2000 - 2000".
				scritte.add(jo.getString("gioc1") + " - " + jo.getString("gioc2") + "\n" + jo.getInt("punt1") + " - " + jo.getInt("punt2"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ListView lista_cronologia = (ListView) findViewById(R.id.lista_cronologia);
		lista_cronologia.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_multinontoccaame, scritte));
	}
}
