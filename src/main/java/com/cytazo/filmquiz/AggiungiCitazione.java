/*
 * A screen where the user types a film quote, the film it comes from and up to three wrong
 * answers, then sends them as a suggestion. Tapping the button reads the five fields and rewrites
 * special characters into text tokens. It rejects an empty quote or film, and any text holding ; ?
 * + $ \ or /, then disables the form and starts a background task. The task passes the five
 * encoded strings, held in shared fields of the activity, to ApiConnector. Back on the UI thread
 * it reports the outcome and enables the form again. Two nested fragments inflate an ad layout,
 * but only AdFragment loads an ad and forwards the lifecycle to it.
 */
package com.cytazo.filmquiz;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;

public class AggiungiCitazione extends Activity {

	public EditText txt_giusto, txt_errato1, txt_errato2, txt_errato3;
	public EditText lbl_schermata;
	public Button btn_invia;
	/**
	 * Encoded copies of the five inputs. The click handler fills them before starting the task,
	 * and the task reads them on its background thread, so they must stay unchanged while a send
	 * is running.
	 */
	public String citazione,corretta,errata1,errata2,errata3;

	// SETTAGGI SCHERMO
	public double inches;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//////// PER FULLSCREEN
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		///////// SCHERMO SEMPRE ACCESO
		Window mywindow = this.getWindow();
		// These flags make the window turn the screen on when shown and keep it on while this
		// screen is visible.
		mywindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		mywindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out); 
		setContentView(R.layout.activity_aggiungi_citazione);

		///////// SETTAGGI SCHERMO
		SharedPreferences settings = getApplicationContext().getSharedPreferences("prefz",MODE_PRIVATE);
		// The value must already be stored as a numeric string under "inches". If the key is
		// absent, the default "" makes parseDouble throw NumberFormatException and onCreate fails.
		inches = Double.parseDouble(settings.getString("inches",""));
		
		
		lbl_schermata = (EditText) findViewById(R.id.lbl_schermata);
		txt_giusto = (EditText) findViewById(R.id.txt_giusto);
		txt_errato1 = (EditText) findViewById(R.id.txt_errato1);
		txt_errato2 = (EditText) findViewById(R.id.txt_errato2);
		txt_errato3 = (EditText) findViewById(R.id.txt_errato3);
		btn_invia = (Button) findViewById(R.id.btn_invia);
		
		// Text sizes scale with the screen size. For inches = 5.0, the quote and answer fields get
		// 5.0*4.1 = 20.5 dip and the button gets 5.0*3.4 = 17 dip.
		lbl_schermata.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(inches*4.1));
		btn_invia.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(inches*3.4));
		txt_giusto.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(inches*4.1));
		txt_errato1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(inches*4.1));
		txt_errato2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(inches*4.1));
		txt_errato3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(inches*4.1));
		
        btn_invia.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
        	 ////////// VALORIZZA VARIABILI
        	 citazione = lbl_schermata.getText().toString();
        	 // Replacements run left to right, so spaces become "_" first and the later tokens
        	 // keep their own "-" marks. For example, "L'auto è" becomes "L'auto_è", then
        	 // "L-apo-auto_è", then "L-apo-auto_-eaap-". The same chain is applied to each of the
        	 // five fields.
        	 citazione = citazione.replaceAll(" ", "_").replaceAll("'", "-apo-").replaceAll("\"","-virgolette-").replaceAll("%", "-perc-").replaceAll("\n", "-invio-").replaceAll("\\<", "-min-").replaceAll("\\>", "-mag-").replaceAll("€", "-euro-").replaceAll("\\&", "-ecom-").replaceAll("à", "-aacc-").replaceAll("è", "-eaap-").replaceAll("é", "-each-").replaceAll("ì", "-iacc-").replaceAll("ò", "-oacc-").replaceAll("ù", "-uacc-");
        	 corretta = txt_giusto.getText().toString();
        	 corretta = corretta.replaceAll(" ", "_").replaceAll("'", "-apo-").replaceAll("\"","-virgolette-").replaceAll("%", "-perc-").replaceAll("\n", "-invio-").replaceAll("\\<", "-min-").replaceAll("\\>", "-mag-").replaceAll("€", "-euro-").replaceAll("\\&", "-ecom-").replaceAll("à", "-aacc-").replaceAll("è", "-eaap-").replaceAll("é", "-each-").replaceAll("ì", "-iacc-").replaceAll("ò", "-oacc-").replaceAll("ù", "-uacc-");
        	 errata1 = txt_errato1.getText().toString();
        	 errata1 = errata1.replaceAll(" ", "_").replaceAll("'", "-apo-").replaceAll("\"","-virgolette-").replaceAll("%", "-perc-").replaceAll("\n", "-invio-").replaceAll("\\<", "-min-").replaceAll("\\>", "-mag-").replaceAll("€", "-euro-").replaceAll("\\&", "-ecom-").replaceAll("à", "-aacc-").replaceAll("è", "-eaap-").replaceAll("é", "-each-").replaceAll("ì", "-iacc-").replaceAll("ò", "-oacc-").replaceAll("ù", "-uacc-");
        	 errata2 = txt_errato2.getText().toString();
        	 errata2 = errata2.replaceAll(" ", "_").replaceAll("'", "-apo-").replaceAll("\"","-virgolette-").replaceAll("%", "-perc-").replaceAll("\n", "-invio-").replaceAll("\\<", "-min-").replaceAll("\\>", "-mag-").replaceAll("€", "-euro-").replaceAll("\\&", "-ecom-").replaceAll("à", "-aacc-").replaceAll("è", "-eaap-").replaceAll("é", "-each-").replaceAll("ì", "-iacc-").replaceAll("ò", "-oacc-").replaceAll("ù", "-uacc-");
        	 errata3 = txt_errato3.getText().toString();
        	 errata3 = errata3.replaceAll(" ", "_").replaceAll("'", "-apo-").replaceAll("\"","-virgolette-").replaceAll("%", "-perc-").replaceAll("\n", "-invio-").replaceAll("\\<", "-min-").replaceAll("\\>", "-mag-").replaceAll("€", "-euro-").replaceAll("\\&", "-ecom-").replaceAll("à", "-aacc-").replaceAll("è", "-eaap-").replaceAll("é", "-each-").replaceAll("ì", "-iacc-").replaceAll("ò", "-oacc-").replaceAll("ù", "-uacc-");
        	 ///////// CONTROLLA CAMPI
        	 if (citazione.length()==0){
	   			// This check runs after encoding, so a quote made of a single space has already
	   			// become "_" and passes. Only a truly empty field stops here. The wrong answers
	   			// may stay empty.
	   			Toast toast = Toast.makeText(AggiungiCitazione.this, "NON HAI SCRITTO NULLA NELLA CITAZIONE!", Toast.LENGTH_SHORT);
	   		    toast.show();
	   		    return;
        	 }
        	 if (corretta.length()==0){
 	   			Toast toast = Toast.makeText(AggiungiCitazione.this, "NON HAI SCRITTO A CHE FILM APPARTIENE!", Toast.LENGTH_SHORT);
 	   		    toast.show();
 	   		    return;
         	 }
        	 // The form is disabled before the symbol check and the send so that a second tap
        	 // cannot start another task while the shared fields are in use. Both the rejection
        	 // below and onPostExecute enable the fields again.
        	 btn_invia.setEnabled(false);
        	 lbl_schermata.setEnabled(false);
        	 txt_giusto.setEnabled(false);
        	 txt_errato1.setEnabled(false);
        	 txt_errato2.setEnabled(false);
        	 txt_errato3.setEnabled(false);
        	 
        	 ///////// FAI CAPIRE SE CI SONO SIMBOLI PARTICOLARI
        	 if (citazione.contains("?") || citazione.contains(";") || citazione.contains("+") || citazione.contains("$") || citazione.contains("\\") || citazione.contains("/")
        			 || corretta.contains("?") || corretta.contains(";") || corretta.contains("+") || corretta.contains("$") || corretta.contains("/") || corretta.contains("\\")
        			 || errata1.contains("?") || errata1.contains(";") || errata1.contains("+") || errata1.contains("$") || errata1.contains("/") || errata1.contains("\\")
        			 || errata2.contains("?") || errata2.contains(";") || errata2.contains("+") || errata2.contains("$") || errata2.contains("/") || errata2.contains("\\")
        			 || errata3.contains("?") || errata3.contains(";") || errata3.contains("+") || errata3.contains("$") || errata3.contains("/") || errata3.contains("\\") ){

        		// Messaggio
     		     Toast avviso = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
     		     // The encoding neither adds nor removes any of ; ? + $ \ /, so testing the
     		     // encoded strings gives the same answer as testing the typed text.
     		     avviso.setGravity(Gravity.CENTER, 0, 0);
     		     avviso.setText(  "SONO PRESENTI CARATTERI VIETATI!\n" + "NON PUOI INSERIRE SIMBOLI PARTICOLARI TIPO ; ? + $ \\ /");
     		     avviso.show();
     		   	///////// ABILITA TUTTO
     		     txt_giusto.setEnabled(true);
            	 lbl_schermata.setEnabled(true);
            	 txt_errato1.setEnabled(true);
            	 txt_errato2.setEnabled(true);
            	 txt_errato3.setEnabled(true);
            	 btn_invia.setEnabled(true);
   	   		    // The form is enabled again so the user can correct the text. No request is sent.
   	   		    return;
        		 
        	 }

        	 //////// MANDA CITAZIONE
    		 new InserisciSuggerita().execute(new ApiConnector());
                 
          }
        });	
	}
	

	/**
	 * Background send: doInBackground calls ApiConnector off the UI thread, and onPostExecute runs
	 * on the UI thread, where it may touch the views.
	 */
	private final class InserisciSuggerita extends AsyncTask<ApiConnector, Long, JSONArray> {

		@Override
		protected JSONArray doInBackground(ApiConnector... params) {
			// Uses the ApiConnector created on this tap and the five fields set by the handler
			// just before execute.
			return params[0].InserisciSuggerita(citazione,corretta,errata1,errata2,errata3);
		}
	
		@Override
		protected void onPostExecute(JSONArray result) {
			
			// Success is recognised only when the array's string form is exactly [true]. Any other
			// reply, such as [false] or [], takes the error branch.
			if(result.toString().equals("[true]")) {
	                 
				  Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
				  toast.setGravity(Gravity.CENTER, 0, 0);
				  toast.setText( "CITAZIONE INVIATA ALLO STAFF!" );
				  toast.show();
				  // Fields are cleared only on success. On error the typed text stays in place for
				  // another try.
				  lbl_schermata.setText("");
				  txt_giusto.setText("");
				  txt_errato1.setText("");
				  txt_errato2.setText("");
				  txt_errato3.setText("");
				  txt_giusto.setEnabled(true);
            	  lbl_schermata.setEnabled(true);
            	  txt_errato1.setEnabled(true);
            	  txt_errato2.setEnabled(true);
            	  txt_errato3.setEnabled(true);
            	  btn_invia.setEnabled(true);
			} else {
				  Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
				  toast.setGravity(Gravity.CENTER, 0, 0);
				  toast.setText( "ERRORE INSERIMENTO" );
				  toast.show();
				  txt_giusto.setEnabled(true);
            	  lbl_schermata.setEnabled(true);
            	  txt_errato1.setEnabled(true);
            	  txt_errato2.setEnabled(true);
            	  txt_errato3.setEnabled(true);
            	  btn_invia.setEnabled(true);
			}
			
		}
	}
	

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflates the same ad layout as AdFragment but never loads an ad into it.
			View rootView = inflater.inflate(R.layout.fragment_ad, container,
					false);
			return rootView;
		}
	}

	/** The fragment that shows the ad. */
	public static class AdFragment extends Fragment {

		private AdView mAdView;

		public AdFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_ad, container,
					false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// onActivityCreated runs after onCreateView, so getView() returns the inflated layout
			// that holds the AdView.
			mAdView = (AdView) getView().findViewById(R.id.adView);

			// Ad request that serves test ads on the listed devices.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("55C1E9669D60675923DDFBDDB9566D84")
					.addTestDevice("1F304AEED32E81C04B758966325CB280").build();

			// Start loading the ad in the background.
			mAdView.loadAd(adRequest);
		}

		@Override
		public void onPause() {
			// mAdView is assigned only in onActivityCreated, so the null check covers lifecycle
			// calls that arrive before it is set.
			if (mAdView != null) {
				mAdView.pause();
			}
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			if (mAdView != null) {
				// The ad is resumed after the fragment itself has resumed, mirroring onPause,
				// which pauses the ad before calling super.
				mAdView.resume();
			}
		}

		@Override
		public void onDestroy() {
			// Destroy the AdView.
			if (mAdView != null) {
				// The AdView is destroyed before the fragment finishes its own teardown.
				mAdView.destroy();
			}
			super.onDestroy();
		}
	}
	
}
