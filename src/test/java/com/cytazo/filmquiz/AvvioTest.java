/*
 * Checks the launcher chain: Splash stores a screen diagonal and starts MainMenu, and the menu's
 * single-player button is sized from that diagonal.
 */
package com.cytazo.filmquiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AvvioTest extends ServerDiProva {

	@Test
	public void launcherStoresInchesAndOpensScaledMenu() {
		Splash splash = Robolectric.setupActivity(Splash.class);
		double inches = Double.parseDouble(splash.getSharedPreferences("prefz", 0).getString("inches", ""));
		// Accepts any diagonal from 2.5 to 4.5 inches.
		assertEquals(3.5, inches, 1.0);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
		Button single = (Button) menu.findViewById(R.id.btn_single);
		// getTextSize is in pixels, so the expected 5 dip per inch is multiplied by density; for
		// example, 4.0 inches at density 1.5 gives 30 px.
		assertEquals(5 * inches * menu.getResources().getDisplayMetrics().density, single.getTextSize(), 0.01);
	}
}
