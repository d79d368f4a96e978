package com.cytazo.filmquiz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Launcher: stores the screen's diagonal in inches under "inches" in "prefz", which every screen
 * scales its text by, then opens the main menu.
 */
public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double inches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
		SharedPreferences.Editor editor = getSharedPreferences("prefz", MODE_PRIVATE).edit();
		editor.putString("inches", String.valueOf(inches));
		editor.commit();
		startActivity(new Intent(Splash.this, MainMenu.class));
		finish();
	}
}
