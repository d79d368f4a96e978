/*
 * Collects a player name, checks it on the device and against a remote blacklist, then registers
 * it and opens the next screen. onCreate sizes the text from a stored "inches" preference and
 * works out which screen the user came from. On each tap the click listener runs a chain of local
 * checks; each failed check shows a toast and enables the button again. When every check passes,
 * ReadBlacklist fetches the list in the background, compara scans it, esito starts AddGiocatore
 * when no match was found, and the server's reply decides whether the name is saved and PreStart
 * or Fblogin is opened.
 */
package com.cytazo.filmquiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InserimentoNome extends Activity {
	private EditText txt_nome;
	private Button btn_invio;
	private TextView lbl_hint;
	/**
	 * nome holds the last name that passed the local checks; the listener sets it and AddGiocatore
	 * sends it. provenienza holds the "from" value that chooses the next screen.
	 */
	private String nome, provenienza;
	/**
	 * A single dialog is built in onCreate and reused for every request; whichever step ends the
	 * request cancels it.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		setContentView(R.layout.activity_inserimento_nome);
		
		SharedPreferences prefs = getSharedPreferences("prefz", MODE_PRIVATE);
		// The "inches" preference must already hold a number before this screen opens, since
		// parseDouble throws NumberFormatException when given the "" default.
		double pollici = Double.parseDouble(prefs.getString("inches", ""));
		
		TextView lbl_inseriscituonome = (TextView)findViewById(R.id.lbl_inseriscituonome);
		// Text sizes scale linearly with that value: with 5.0 the title gets 45 dip, the hint and
		// the field 22.5 dip, and the button 17.5 dip.
		lbl_inseriscituonome.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(9*pollici));
		lbl_hint = (TextView)findViewById(R.id.lbl_hint);
		lbl_hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(4.5*pollici));
		txt_nome = (EditText)findViewById(R.id.txt_nome);
		txt_nome.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(4.5*pollici));
		btn_invio = (Button)findViewById(R.id.btn_invio);
		btn_invio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(3.5*pollici));
		// On first creation the origin comes from the launching intent's "from" extra, or "" when
		// there are no extras; after recreation it comes from the state saved in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
		    Bundle extras = getIntent().getExtras();
		    if(extras == null) {
		        provenienza= "";
		    } else {
		        provenienza= extras.getString("from");
		    }
		} else {
		    provenienza= savedInstanceState.getString("from");
		}
		progressDialog = new ProgressDialog(InserimentoNome.this);
		btn_invio.setOnClickListener(new OnClickListener() {
			// Outcome of the last blacklist check, kept across clicks
			int banned;
			
			@Override
			public void onClick(View v) {
				// The button is disabled at once so a second tap can't start another check while
				// this one runs; each branch that refuses the name enables it again.
				btn_invio.setEnabled(false);
				// Only the plain space character is removed, wherever it appears, so "Mario Rossi"
				// becomes "MarioRossi" and a name made only of spaces counts as empty.
				nome = txt_nome.getText().toString().replaceAll(" ", "");
				if (nome.equals("")) {
					Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.setText("Non hai un nome?");
					t.show();
					btn_invio.setEnabled(true);
				} else
				if (nome.length() >=16 ) {
					// Length is measured after the spaces are removed, so up to 15 characters
					// pass: 15 is accepted and 16 is refused.
					Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.setText("Avevo detto Max. 15 caratteri!");
					t.show();
					btn_invio.setEnabled(true);
				} else
					if ((nome.contains(",")) | (nome.contains(".")) | (nome.contains(":")) | (nome.contains(";")) |
							(nome.contains("|")) | (nome.contains("/")) | (nome.contains("\\")) | (nome.contains("$")) |
							(nome.contains("%")) | (nome.contains("+")) | (nome.contains("-")) | (nome.contains("@")) |
							(nome.contains("#")) | (nome.contains("(")) | (nome.contains(")")) | (nome.contains("?")) |
							(nome.contains("!")) | (nome.contains("'")) | (nome.contains("\"")) | (nome.contains("=")) |
							(nome.contains("*")) | (nome.contains("[")) | (nome.contains("]")) | (nome.contains("{")) |
							(nome.contains("}")) | (nome.contains("<")) | (nome.contains(">")) | (nome.contains("\n")) |
							(nome.contains("£")) | (nome.contains("€")) | (nome.contains("¥")) | (nome.contains("~")) |
							(nome.contains("^")) | (nome.contains("§")) | (nome.contains("…")) | (nome.contains("&")) |
							(nome.contains("°")) | (nome.contains("©")) | (nome.contains("®")) | (nome.contains("™")) |
							(nome.contains("÷")) | (nome.contains("¡")) | (nome.contains("¿")) | (nome.contains("´")) |
							(nome.contains("`")) | (nome.contains("«")) | (nome.contains("»")) | (nome.contains("≠")) |
							(nome.contains("∞")) | (nome.contains("±")) | (nome.contains("‰")) | (nome.contains("−")) |
							(nome.contains("≤")) | (nome.contains("≥")) | (nome.contains("¤")) | (nome.contains("·")) |
							(nome.contains("¶"))) {
						// Reached when the name contains any listed symbol; the | operator
						// evaluates every contains call, but the combined result is the same as
						// with ||.
						Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.setText("Il nome non può contenere simboli");
						t.show();
						btn_invio.setEnabled(true);
					} else {
						
						// Only the all-lowercase and all-uppercase spellings are matched, so a
						// mixed-case name such as "Delete" passes this check.
						if (nome.contains("delete") | nome.contains("DELETE") | nome.contains("update") | nome.contains("UPDATE")) {
							Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.setText("Nome non valido");
							t.show();
							btn_invio.setEnabled(true);
						} else {
							// charAt(0) can't fail here because an empty name was refused above;
							// "7Mario" is refused, while digits later in the name, as in "Mario7",
							// are allowed.
							if (Character.isDigit(nome.charAt(0))) {
								Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.setText("Il primo carattere non può essere un numero");
								t.show();
								btn_invio.setEnabled(true);
							} else
								if ((nome.contains("à")) 
										| (nome.contains("è")) 
										| (nome.contains("é")) 
										| (nome.contains("ì")) 
										| (nome.contains("ò")) 
										| (nome.contains("ù")) 
										| (nome.contains("á"))
										| (nome.contains("â"))
										| (nome.contains("ã"))
										| (nome.contains("ä"))
										| (nome.contains("å"))
										| (nome.contains("æ"))
										| (nome.contains("À"))
										| (nome.contains("Á"))
										| (nome.contains("Â"))
										| (nome.contains("Ã"))
										| (nome.contains("Ä"))
										| (nome.contains("Å"))
										| (nome.contains("Æ"))
										| (nome.contains("ê"))
										| (nome.contains("ë"))
										| (nome.contains("ě"))
										| (nome.contains("È"))
										| (nome.contains("É"))
										| (nome.contains("Ê"))
										| (nome.contains("Ě"))
										| (nome.contains("Ë"))
										| (nome.contains("í"))
										| (nome.contains("î"))
										| (nome.contains("ï"))
										| (nome.contains("Ì"))
										| (nome.contains("Í"))
										| (nome.contains("Î"))
										| (nome.contains("Ï"))
										| (nome.contains("ó"))
										| (nome.contains("ô"))
										| (nome.contains("õ"))
										| (nome.contains("ö"))
										| (nome.contains("ø"))
										| (nome.contains("Ò"))
										| (nome.contains("Ó"))
										| (nome.contains("Ô"))
										| (nome.contains("Õ"))
										| (nome.contains("Ö"))
										| (nome.contains("Ø"))
										| (nome.contains("ú"))
										| (nome.contains("û"))
										| (nome.contains("ü"))
										| (nome.contains("ů"))
										| (nome.contains("Ů"))
										| (nome.contains("Ù"))
										| (nome.contains("Ú"))
										| (nome.contains("Û"))
										| (nome.contains("Ü"))
										| (nome.contains("ŕ"))
										| (nome.contains("ř"))
										| (nome.contains("ţ"))
										| (nome.contains("ť"))
										| (nome.contains("ý"))
										| (nome.contains("ś"))
										| (nome.contains("š"))
										| (nome.contains("ş"))
										| (nome.contains("ß"))
										| (nome.contains("ď"))
										| (nome.contains("đ"))
										| (nome.contains("ğ"))
										| (nome.contains("ĺ"))
										| (nome.contains("ľ"))
										| (nome.contains("ł"))
										| (nome.contains("ž"))
										| (nome.contains("ź"))
										| (nome.contains("ż"))
										| (nome.contains("ć"))
										| (nome.contains("č"))
										| (nome.contains("ç"))
										| (nome.contains("ń"))
										| (nome.contains("ñ"))
										| (nome.contains("ň"))
										| (nome.contains("Ř"))
										| (nome.contains("Ŕ"))
										| (nome.contains("Ţ"))
										| (nome.contains("Ť"))
										| (nome.contains("Ý"))
										| (nome.contains("Ś"))
										| (nome.contains("Ş"))
										| (nome.contains("Š"))
										| (nome.contains("Đ"))
										| (nome.contains("Ď"))
										| (nome.contains("Ğ"))
										| (nome.contains("Ĺ"))
										| (nome.contains("Ľ"))
										| (nome.contains("Ł"))
										| (nome.contains("Ź"))
										| (nome.contains("Ž"))
										| (nome.contains("Ż"))
										| (nome.contains("Ç"))
										| (nome.contains("Ć"))
										| (nome.contains("Č"))
										| (nome.contains("Ñ"))
										| (nome.contains("Ń"))
										| (nome.contains("Ň"))) {
									// Reached when the name holds any accented letter from the
									// list; plain ASCII letters pass.
									Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
									t.setGravity(Gravity.CENTER, 0, 0);
									t.setText("Il nome non puo' contenere\nlettere accentate");
									t.show();
									btn_invio.setEnabled(true);
								} else {
									// The network step starts only after every local check has
									// passed. The dialog can't be cancelled, so the user waits
									// until compara or AddGiocatore closes it.
									progressDialog.setMessage("Attendi...");
									progressDialog.setCancelable(false);
									progressDialog.show();
									new ReadBlacklist().execute(new ApiConnector());
								}
						}
					}
			}
			
			// Fetches the blacklist off the main thread; onPostExecute runs on the UI thread and
			// passes the array to compara.
			class ReadBlacklist extends AsyncTask<ApiConnector, Long, JSONArray> {
				@Override
				protected JSONArray doInBackground(ApiConnector... apis) {
					return apis[0].ReadBlacklist();
				}

				@Override
				protected void onPostExecute(JSONArray result) {
					try {
						// A JSONException, for example a record without "nome", is only printed,
						// which leaves the dialog open and the button disabled.
						compara(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Scans the records in order for one whose "nome" equals the name exactly, case
			// included, and stops at the first match. With [{"nome":"Pippo"}], the name "Pippo"
			// sets banned to 1 and no registration follows, while "pippo" leaves it at 0 and
			// continues.
			public void compara(JSONArray result) throws JSONException {
				if (result != null) {
					// Each check starts unflagged, so an empty blacklist lets the name through.
					banned = 0;
					for (int i = 0; i < result.length(); i++) {
						JSONObject rec = result.getJSONObject(i);
						String nomeBannato = rec.getString("nome");
						if (nomeBannato.equals(nome)) {
							progressDialog.cancel();
							Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.setText("Questo nome ha una brutta fama...");
							t.show();
							btn_invio.setEnabled(true);
							lbl_hint.setText("Max. 15 caratteri");
							banned = 1;
							break;
						} else {
							banned = 0;
						}
					}
					// Called whether or not a match was found; esito alone decides if registration
					// goes ahead.
					esito(banned);
				} else {
					// The button is enabled again, so the user can retry.
					progressDialog.cancel();
					Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.setText("Errore di connessione...");
					t.show();
					btn_invio.setEnabled(true);
				}
			}
			
			// Only a flag of 1 stops here. Any other value, including the 0 left by an empty or
			// unmatched list, starts AddGiocatore with a new ApiConnector.
			public void esito(int flag) {
				if (flag != 1) {
					new AddGiocatore().execute(new ApiConnector());
				}
			}
			
		});
	}
	
	   /**
	    * Sends the name to the server and acts on the reply. It is declared on the activity rather
	    * than inside the listener, so it reads the nome field directly.
	    */
	   final class AddGiocatore extends AsyncTask<ApiConnector, Long, JSONArray> {
         @Override
         protected JSONArray doInBackground(ApiConnector... apis) {
            // nome is read from the activity field when the background work runs, not captured
            // when the task is created.
            return apis[0].AddGiocatore(nome);
         }
         
         @Override
         protected void onPostExecute(JSONArray result) {
        	 // The reply is compared by its serialized text, so only the exact arrays [false] and
        	 // [true] are handled, and no reply is a connection error. Any other reply leaves the
        	 // progress dialog open and the button disabled.
        	 if (result == null) {
        		 progressDialog.cancel();
        		 Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        		 t.setGravity(Gravity.CENTER, 0, 0);
        		 t.setText("Errore di connessione...");
        		 t.show();
        		 btn_invio.setEnabled(true);
        	 } else if (result.toString().equals("[false]")) {
        		 progressDialog.cancel();
        		 Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.setText("Nome già in uso, prova con un altro...");
					t.show();
        		 lbl_hint.setText("Max. 15 caratteri");
    			 btn_invio.setEnabled(true);
            } else if (result.toString().equals("[true]")) {
            	
            	// When Play Services is unavailable, checkPlayServices shows a dialog or finishes
            	// the activity; this branch then does nothing more, so the progress dialog is not
            	// cancelled here.
            	if (checkPlayServices()) {
            		SharedPreferences prefs = getSharedPreferences("prefz", MODE_PRIVATE);
                    SharedPreferences.Editor editz = prefs.edit();
					// The name is stored under "nome" in the same "prefz" file that onCreate
					// reads, and commit writes it before the registration service is started.
					editz.putString ("nome", nome);
					editz.commit();
					Log.e("GCM GOOGLE PLAY ACTIVE", String.valueOf(checkPlayServices()));
					Intent intent = new Intent (InserimentoNome.this, RegistrationIntentService.class);
					startService(intent);
					progressDialog.cancel();
            		// Only "single" and "multi" lead to another screen. Any other origin, such as
            		// the "" set when there were no extras, closes the dialog but opens nothing
            		// and leaves the button disabled.
            		if (provenienza.equals("single")) {
            			Intent salastart = new Intent(InserimentoNome.this, PreStart.class);
        				startActivity(salastart);
            		} else if (provenienza.equals("multi")) {
        				Intent fblogin = new Intent(InserimentoNome.this, Fblogin.class); 
    					startActivity(fblogin);
    				}
            	}
            }
         }
         
        }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the origin so the restore branch in onCreate can read it back after the activity
		// is recreated.
		outState.putString("from", provenienza);
	}

	/**
	 * Returns true only when the availability check reports SUCCESS. A user-resolvable error shows
	 * the library's error dialog with request code 9001; any other error shows a long toast and
	 * finishes the activity. Both error paths return false.
	 */
	private boolean checkPlayServices() {
        int resultCode;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(resultCode)) {
            	googleAPI.getErrorDialog(this, resultCode,  
    	                9001).show();
            } else {
                Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
    			t.setGravity(Gravity.CENTER, 0, 0);
    			t.setText("Errore Google Play Services!\nServizio disattivato o mancante");
    			t.show();
                finish();
            }
            return false;
        }
        return true;
    }
	
}
