/*
 * Decides how the player enters the lobby. With a current Facebook token it goes straight on.
 * Otherwise, the login callback records the Facebook user id, and a background AssociaFbId sends
 * it with the stored "nome" to the server; only a reply opens Lobby. apriLobby starts Lobby with
 * the flag and finishes this screen, so Back does not come here again.
 */
package com.cytazo.filmquiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONArray;

/**
 * Multiplayer entry: logs in with Facebook, linking the stored "nome" to the Facebook user on the
 * server, or goes on without it. Lobby gets "fblogged" 1 or 0.
 */
public class Fblogin extends Activity {

	private CallbackManager callbackManager;
	private ProgressDialog progressDialog;
	private SharedPreferences prefz;
	private String fbid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		// Returns before setContentView, so none of the fields below are set on this path.
		if (AccessToken.getCurrentAccessToken() != null) {
			apriLobby(1);
			return;
		}
		setContentView(R.layout.activity_fblogin);
		prefz = getSharedPreferences("prefz", MODE_PRIVATE);
		double inches = Double.parseDouble(prefz.getString("inches", ""));
		TextView lbl_fblogin = (TextView) findViewById(R.id.lbl_fblogin);
		// Sized at 4.5 dip per inch of diagonal.
		lbl_fblogin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (4.5 * inches));
		progressDialog = new ProgressDialog(this);
		callbackManager = CallbackManager.Factory.create();
		LoginButton login_button = (LoginButton) findViewById(R.id.login_button);
		login_button.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Kept in a field because the AsyncTask reads it on its worker thread.
				fbid = loginResult.getAccessToken().getUserId();
				progressDialog.setMessage("Attendere...");
				// Not cancelable, so the user cannot dismiss the dialog before the server answers.
				progressDialog.setCancelable(false);
				progressDialog.show();
				new AssociaFbId().execute(new ApiConnector());
			}

			@Override
			public void onCancel() {
				avviso("Accesso a Facebook annullato");
			}

			@Override
			public void onError(FacebookException e) {
				avviso("Errore di accesso a Facebook");
			}
		});
		final Button btn_senzafb = (Button) findViewById(R.id.btn_senzafb);
		btn_senzafb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (4.5 * inches));
		btn_senzafb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn_senzafb.setBackgroundResource(R.drawable.btnon);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn_senzafb.setBackgroundResource(R.drawable.btnoff);
				}
				// Returning false lets the click listener still fire after the pressed-look
				// background swap.
				return false;
			}
		});
		btn_senzafb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				apriLobby(0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login screen's result on to the SDK; without this, none of the callback's
		// methods run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	void apriLobby(int fblogged) {
		Intent lobby = new Intent(Fblogin.this, Lobby.class);
		lobby.putExtra("fblogged", fblogged);
		startActivity(lobby);
		// Finishing here keeps Back from returning to this screen.
		finish();
	}

	void avviso(String testo) {
		Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.setText(testo);
		t.show();
	}

	private class AssociaFbId extends AsyncTask<ApiConnector, Long, JSONArray> {
		@Override
		protected JSONArray doInBackground(ApiConnector... apis) {
			return apis[0].AssociaFbId(prefz.getString("nome", ""), fbid);
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			progressDialog.cancel();
			// Null means no connection or an unparsable reply. Any parsed array, whatever it
			// holds, counts as linked.
			if (result == null) {
				avviso("Non riesco a connettermi...");
			} else {
				apriLobby(1);
			}
		}
	}
}
