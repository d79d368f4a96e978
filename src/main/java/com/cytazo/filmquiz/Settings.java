/*
 * Shows one button whose label follows the stored "audio" flag. Each click flips the flag, writes
 * it back and relabels the button. The field audio mirrors the stored value between clicks, so
 * reading it back from the preferences is not needed. Text sizes depend on the "inches" value that
 * Splash stores.
 */
package com.cytazo.filmquiz;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Turns sound and music on and off: the int "audio" in "prefz", 1 on and 0 off.
 */
public class Settings extends Activity {

	private int audio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		setContentView(R.layout.activity_settings);
		final SharedPreferences prefz = getSharedPreferences("prefz", MODE_PRIVATE);
		double inches = Double.parseDouble(prefz.getString("inches", ""));
		TextView lbl_impostazioni = (TextView) findViewById(R.id.lbl_impostazioni);
		lbl_impostazioni.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5 * inches));
		final Button btn_audio = (Button) findViewById(R.id.btn_audio);
		btn_audio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5 * inches));
		// When the flag was never stored, audio counts as on.
		audio = prefz.getInt("audio", 1);
		btn_audio.setText(audio == 1 ? "Suoni e musica: ON" : "Suoni e musica: OFF");
		btn_audio.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn_audio.setBackgroundResource(R.drawable.btnon);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn_audio.setBackgroundResource(R.drawable.btnoff);
				}
				// Returning false keeps the click listener firing after the pressed-look
				// background swap.
				return false;
			}
		});
		btn_audio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips 1 to 0 and 0 to 1.
				audio = 1 - audio;
				SharedPreferences.Editor editor = prefz.edit();
				editor.putInt("audio", audio);
				// apply writes to disk in the background, while the new value is visible to
				// readers at once.
				editor.apply();
				btn_audio.setText(audio == 1 ? "Suoni e musica: ON" : "Suoni e musica: OFF");
			}
		});
	}
}
