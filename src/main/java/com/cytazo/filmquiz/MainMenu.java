/*
 * Runs the main menu screen. onCreate loads saved preferences, sizes button and label text from
 * the stored "inches" value and prepares looping menu music; when online, it fetches server data
 * through ApiConnector in background tasks. Without a saved name it reads the announcements
 * directly. With a name it first fetches the blacklist, ends the process if the name is listed,
 * otherwise starts push registration and then reads announcements, whose arrival triggers a search
 * for pending multiplayer challenges. onResume and onPause pair the broadcast receiver, app-event
 * logging and music playback, and onResume rebinds the single- and multiplayer buttons to the
 * currently saved name.
 */
package com.cytazo.filmquiz;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends Activity {


    /**
     * Player name read from "prefz" in onCreate. An empty string means no name is saved, which
     * skips the blacklist check and the challenge search.
     */
    private String nome;
    /**
     * Sound setting: 1 enables music and the alert sound. When nothing is stored, onCreate saves 1
     * but leaves this field at -1 until onResume re-reads it.
     */
    private int audio;
    private TextView lbl_comunicazioni;
    /**
     * Logs the push registration outcome; it receives only while registered, between onResume and
     * onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * One-shot alert player, created anew for each alert and released by its own completion
     * listener.
     */
    public MediaPlayer suoni;
    /**
     * Looping menu music: created once in onCreate, paused in onPause, started in onResume when
     * sound is on, and released in onDestroy.
     */
    private MediaPlayer bgmplayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is fullscreen, turned on and kept on while this activity is shown.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_main_menu);

        // Reports the SENT_TOKEN_TO_SERVER flag from default shared preferences rather than
        // anything in the intent, so the result depends on that flag's value when the broadcast
        // arrives.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
                if (sentToken) {
                    Log.e("gcm", "Token retrieved and sent to server! You can now use gcmsender to send downstream messages to this app.");
                } else {
                    Log.e("gcm", "An error occurred while either fetching the InstanceID token, sending the fetched token to the server or subscribing to the PubSub topic. Please try running the sample again.");
                }
            }
        };


        // App settings live in the private "prefz" file, which is separate from the default shared
        // preferences the receiver reads.
        SharedPreferences prefz = getApplicationContext().getSharedPreferences(
                "prefz", MODE_PRIVATE);
        nome = prefz.getString("nome", "");
        audio = prefz.getInt("audio", -1);
        // First run: no stored sound value, so sound is saved as on.
        if (audio == -1) {
            SharedPreferences.Editor editor = prefz.edit();
            editor.remove("audio");
            editor.putInt("audio", 1);
            editor.apply();
        }
        // Every text size on this screen is a fixed factor times this screen size. For example, 5
        // inches gives 25 dip for buttons, 22.5 for the announcement label and 17 for the credits.
        double inches = Double.parseDouble(prefz.getString("inches", ""));


        // prendi label
        lbl_comunicazioni = (TextView) findViewById(R.id.lbl_comunicazioni);


        // music
        bgmplayer = MediaPlayer.create(this, R.raw.musicamenu);
        bgmplayer.setVolume(100, 100);
        bgmplayer.setLooping(true);




        // bottoni
        Button btn_single = (Button) findViewById(R.id.btn_single);
        Button btn_multi = (Button) findViewById(R.id.btn_multi);
        Button btn_collabora = (Button) findViewById(R.id.btn_collabora);
        Button btn_impostazioni = (Button) findViewById(R.id.btn_impostazioni);
        Button btn_classifica = (Button) findViewById(R.id.btn_classifica);

        // font
        btn_single.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5 * inches));
        btn_multi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5 * inches));
        btn_collabora.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (float) (5 * inches));
        btn_impostazioni.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (float) (5 * inches));
        btn_classifica.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5 * inches));
        lbl_comunicazioni.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (float) (4.5 * inches));

        TextView credits = (TextView) findViewById(R.id.credits);
        credits.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float) (3.4 * inches));





        // verifica la connessione
        CheckConnectivity checkIfOnline = new CheckConnectivity();
        // Server-dependent buttons are enabled only when online. Offline, they keep their layout
        // state, and a toast asks the user to check the connection; settings is not touched either
        // way.
        if (checkIfOnline.checkNow(getApplicationContext())) {
            btn_single.setEnabled(true);
            btn_multi.setEnabled(true);
            btn_collabora.setEnabled(true);
            btn_classifica.setEnabled(true);
            // With no name there is nothing to check against the blacklist, so announcements are
            // read directly. Otherwise ReadBlacklist runs first and starts ReadComunicazioni
            // itself once the name passes.
            if(nome.equals("")){
                new ReadComunicazioni().execute(new ApiConnector());
            } else {
                new ReadBlacklist().execute(new ApiConnector());
            }

        } else {
            connectivityMessage();
        }

        // listeners
        btn_single.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps the pressed and released backgrounds. Returning false lets the event
                // continue, so the click listener still fires; each menu button repeats this
                // pattern.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_single.setBackgroundResource(R.drawable.btnon);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btn_single.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });

        // The click handlers for this button and btn_single are attached in onResume, not here, so
        // they use the name read on each resume.
        btn_multi.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_multi.setBackgroundResource(R.drawable.btnon);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btn_multi.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });

        btn_collabora.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_collabora.setBackgroundResource(R.drawable.btnon);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btn_collabora.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });
        btn_collabora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent collabora = new Intent(MainMenu.this,
                        AggiungiCitazione.class);
                startActivity(collabora);

            }
        });

        btn_impostazioni.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_impostazioni.setBackgroundResource(R.drawable.btnon);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btn_impostazioni.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });
        btn_impostazioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settings = new Intent(MainMenu.this,
                        Settings.class);
                startActivity(settings);

            }
        });

        btn_classifica.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_classifica.setBackgroundResource(R.drawable.btnon);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btn_classifica.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });
        btn_classifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent classifica = new Intent(MainMenu.this,
                        Classifica.class);
                startActivity(classifica);

            }
        });





        // pulsante esci
        Button btn_esci = (Button) findViewById(R.id.btn_esci);
        btn_esci.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5 * inches));
        btn_esci.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_esci.setBackgroundResource(R.drawable.btnon);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btn_esci.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });
        // Ends the app by killing the process instead of finishing the activity, so lifecycle
        // callbacks such as onDestroy do not run.
        btn_esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // termina l'app
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        });

    }

    /**
     * Banner ad fragment: it inflates fragment_ad, loads an ad once its view exists, and forwards
     * resume, pause and destroy to the AdView.
     */
    public static class AdFragment extends Fragment {

        private AdView mAdView;

        public AdFragment() {
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // getView() is available here because onCreateView has already returned the inflated
            // layout.
            super.onActivityCreated(savedInstanceState);

            // Gather references to the different views of the layout
            mAdView = (AdView) getView().findViewById(R.id.adView);

            // Create an ad request. Check logcat output for the hashed device
            // ID to get test ads on a physical device.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("55C1E9669D60675923DDFBDDB9566D84")
                    .addTestDevice("1F304AEED32E81C04B758966325CB280").build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        /**
         * Called when returning to the activity
         */
        @Override
        public void onResume() {
            super.onResume();

            // mAdView stays null until onActivityCreated assigns it, hence the guard in each
            // lifecycle method.
            if (mAdView != null) {
                mAdView.resume();
            }
        }

        /**
         * Called before the activity is destroyed
         */
        @Override
        public void onDestroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }
            super.onDestroy();
        }

        @Override
        public void onPause() {
            if (mAdView != null) {
                mAdView.pause();
            }
            super.onPause();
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
            // Inflates the same fragment_ad layout as AdFragment but loads no ad into it.
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }
    }

    /**
     * The toast is created with empty text, then centered and given its text before show.
     */
    void connectivityMessage() {
        Toast why = Toast.makeText(getApplicationContext(), "",
                Toast.LENGTH_LONG);
        why.setGravity(Gravity.CENTER, 0, 0);
        why.setText("Controlla la connessione a Internet!");
        why.show();
    }

    /**
     * Fetches announcements off the main thread; onPostExecute runs on the UI thread, so it can
     * update the label.
     */
    private class ReadComunicazioni extends
            AsyncTask<ApiConnector, Long, JSONArray> {
        @Override
        protected JSONArray doInBackground(ApiConnector... apis) {
            return apis[0].ReadComunicazioni();
        }

        @Override
        protected void onPostExecute(JSONArray response) {
            // A null result is treated as a failed connection: only a short toast is shown, and
            // the challenge search is skipped.
            if (response == null) {
                Toast no = Toast.makeText(getApplicationContext(), "",
                        Toast.LENGTH_SHORT);
                no.setGravity(Gravity.CENTER, 0, 0);
                no.setText("Non riesco a connettermi...");
                no.show();
            } else {
                setComunicazioniToTextView(response);
                // Challenges are searched only for a named player and only after announcements
                // arrive, so the requests run one after another.
                if (!nome.equals("")) {
                    new CercaPartiteMainMenu().execute(new ApiConnector());
                }
            }
        }

    }

    /**
     * Appends the "comunicazioni" string of each element and, after each one, redraws the label
     * with the running text decoded from the server's tokens. Underscores become spaces, and
     * markers such as "-apo-" or "-invio-" become an apostrophe or a newline; for example
     * "Buon_anno-invio-" shows as "Buon anno" followed by a line break. A malformed element is
     * logged and skipped, and the text shown so far stays.
     */
    void setComunicazioniToTextView(JSONArray response) {
        // restituisce un jsonarray con un solo json object dai valori:
        // comunicazioni
        String com = "";
        for (int i = 0; i < response.length(); ++i) {
            JSONObject rec;
            try {
                rec = response.getJSONObject(i);
                com += rec.getString("comunicazioni");
                // sistemo gli apostrofi
                lbl_comunicazioni.setText(com.replaceAll("_", " ")
                        .replaceAll("-apo-", "'")
                        .replaceAll("-virgolette-", "\"")
                        .replaceAll("-perc-", "%")
                        .replaceAll("-invio-", "\n")
                        .replaceAll("-min-", "<")
                        .replaceAll("-mag-", ">")
                        .replaceAll("-euro-", "€")
                        .replaceAll("-ecom-", "&")
                        .replaceAll("-aacc-", "à")
                        .replaceAll("-eaap-", "è")
                        .replaceAll("-each-", "é")
                        .replaceAll("-iacc-", "ì")
                        .replaceAll("-oacc-", "ò")
                        .replaceAll("-uacc-", "ù"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private class CercaPartiteMainMenu extends
            AsyncTask<ApiConnector, Long, JSONArray> {
        @Override
        public JSONArray doInBackground(ApiConnector... apis) {
            return apis[0].CercaPartiteMainMenu(nome);
        }

        @Override
        public void onPostExecute(JSONArray response) {
            String mierisp = "";
            int id;
            // The server's no-match reply is the single-element array ["nulla"], detected by
            // comparing the serialized text; any other reply is read as match objects.
            if (!response.toString().equals("[\"nulla\"]")) {
                for (int i = 0; i < response.length(); ++i) {
                    JSONObject rec;
                    try {
                        rec = response.getJSONObject(i);
                        id = rec.getInt("id");
                        String gioc1 = rec.get("gioc1").toString();
                        String gioc2 = rec.get("gioc2").toString();
                        int vivo1 = rec.getInt("vivo1");
                        int vivo2 = rec.getInt("vivo2");
                        // Each match adds "1" if the player is gioc1 with vivo1 equal to 1, or
                        // gioc2 with vivo2 equal to 1, else "0". Two matches where only the second
                        // qualifies give "01".
                        if ((nome.equals(gioc1) && vivo1 == 1)
                                || (nome.equals(gioc2) && vivo2 == 1)) {
                            mierisp = mierisp.concat("1");
                            Log.e("id", String.valueOf(id));
                        } else {
                            mierisp = mierisp.concat("0");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            Log.e("mie", mierisp);
            // A single toast is shown however many matches qualify, and the sound plays only when
            // sound is on.
            if (mierisp.contains("1")) {
                Toast trovata = Toast.makeText(getApplicationContext(), "",
                        Toast.LENGTH_LONG);
                trovata.setGravity(Gravity.CENTER, 0, 0);
                trovata.setText("Hai delle sfide in cui tocca a te!\nVai al Multi Player!");
                trovata.show();
                // play the sound
                if (audio == 1) {
                    // A new player is stored in suoni for each alert; the completion listener
                    // resets and releases it once playback ends.
                    suoni = MediaPlayer.create(MainMenu.this, R.raw.triangle);
                    suoni.start();
                    // kill the player when finished
                    suoni.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                }
            }

        }
    }

    /**
     * A JSONException from a malformed entry is logged and ends compara early, so push
     * registration and the announcement fetch do not happen.
     */
    private class ReadBlacklist extends AsyncTask<ApiConnector, Long, JSONArray> {
        @Override
        protected JSONArray doInBackground(ApiConnector... apis) {
            return apis[0].ReadBlacklist();
        }

        @Override
        protected void onPostExecute(JSONArray response) {
            try {
                compara(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An exact, case-sensitive match on an entry's "nome" ends the process at once. A null list
     * skips both push registration and the announcement fetch.
     */
    void compara(JSONArray blacklist) throws JSONException {
        if(blacklist!=null){
            for(int i = 0; blacklist.length()> i ; i++ ){
                JSONObject rec = blacklist.getJSONObject(i);
                String nomeBannato = rec.getString("nome");
                if(nomeBannato.equals(nome)) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
            // Push registration starts only when Play Services report success; the announcements
            // are read either way.
            if (checkPlayServices()) {
                Log.e("GCM GOOGLE PLAY ACTIVE", String.valueOf(checkPlayServices()));
                // Start IntentService to register this application with GCM.
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
            new ReadComunicazioni().execute(new ApiConnector());
        }
    }

    /**
     * Request code passed with the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only on SUCCESS. A user-resolvable problem shows the library's dialog; any
     * other problem shows a toast and finishes this activity. Called on every resume and from
     * compara.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Toast con = Toast.makeText(getApplicationContext(), "",
                        Toast.LENGTH_LONG);
                con.setGravity(Gravity.CENTER, 0, 0);
                con.setText("Errore Google Play Services!\nServizio disattivato o mancante");
                con.show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Undoes onResume: unregisters the receiver, stops app-event logging and pauses the music
     * while keeping the player for the next resume.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        bgmplayer.pause();
        Log.d("LOG", "onPause");

    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return, so a name or sound setting changed in another
        // screen takes effect here.
        super.onResume();
        AppEventsLogger.activateApp(this);
        checkPlayServices();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        SharedPreferences prefz = getApplicationContext().getSharedPreferences(
                "prefz", MODE_PRIVATE);
        // This local name shadows the field and is captured by the listeners below. The field set
        // in onCreate still drives the blacklist and challenge checks.
        final String nome = prefz.getString("nome", "");
        // Default 1 matches what onCreate stores on first run.
        audio = prefz.getInt("audio", 1);
        bgmplayer.setVolume(100, 100);
        // With sound off the music stays paused, not stopped, so a later resume can start it
        // again.
        if (audio == 1) {

            bgmplayer.start();
        }
        Log.d("LOG", "onResume");
        // bottoni
        Button btn_single = (Button) findViewById(R.id.btn_single);
        Button btn_multi = (Button) findViewById(R.id.btn_multi);
        // Without a name, both buttons open InserimentoNome with "from" set to the chosen mode.
        // With a name, single player opens PreStart and multiplayer opens Fblogin.
        btn_single.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // single player game
                if (nome.equals("")) {
                    Intent inserimentonomefrom = new Intent(MainMenu.this,
                            InserimentoNome.class);
                    inserimentonomefrom.putExtra("from", "single");
                    startActivity(inserimentonomefrom);
                } else {
                    Intent intoprestart = new Intent(MainMenu.this,
                            PreStart.class);
                    startActivity(intoprestart);
                }

            }
        });
        btn_multi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // multi player game
                if (nome.equals("")) {
                    Intent inserimentonomefrom = new Intent(MainMenu.this,
                            InserimentoNome.class);
                    inserimentonomefrom.putExtra("from", "multi");
                    startActivity(inserimentonomefrom);
                } else {
                    Intent fblogin = new Intent(MainMenu.this,
                            Fblogin.class);
                    startActivity(fblogin);
                }

            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("LOG", "onStop");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases the player created in onCreate; it cannot be used afterwards.
        bgmplayer.stop();
        bgmplayer.release();
        Log.d("LOG", "onDestroy");
    }
}
