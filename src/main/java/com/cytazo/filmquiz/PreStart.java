/*
 * Shows the pre-game screen: greets the saved player, shows the best score from "prefz" and sizes
 * text from the stored "inches" value. It preloads a fullscreen interstitial ad. Pressing start
 * shows the ad if it has loaded, and closing the ad requests a fresh one and starts Game; if no ad
 * has loaded, the player goes straight to Game. onResume re-reads the name and score so that
 * returning to this screen shows current values.
 */
package com.cytazo.filmquiz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PreStart extends Activity {

    /**
     * Created in onCreate; its listener is attached later in onCreate, but before any click can
     * show the ad.
     */
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_pre_start);




        // font
        SharedPreferences prefz = getSharedPreferences("prefz",
                MODE_PRIVATE);
        // Text scales with the stored screen size. With 5 inches, the start button is 34 dip and
        // the greeting and instructions are 22.5.
        double inches = Double.parseDouble(prefz.getString("inches", ""));

        TextView istruzioni = (TextView) findViewById(R.id.lbl_istruzioni);
        istruzioni.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (float) (4.5 * (inches)));
        TextView saluto = (TextView) findViewById(R.id.saluto);
        saluto.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (float) (4.5 * (inches)));
        String nome = prefz.getString("nome", "");
        saluto.setText("Ciao " + nome);

        TextView best = (TextView) findViewById(R.id.lbl_bestScore);
        best.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5 * (inches)));

        // The best score defaults to 0 when none is saved.
        int punti = prefz.getInt("punti", 0);
        best.setText("Il tuo miglior punteggio e': " + punti + " punti");




        // Create the interstitial (fullscreen ad).
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // The first ad is requested right away so it may be ready by the time start is pressed.
        requestNewInterstitial();


        Button btn_start = (Button) findViewById(R.id.btn_start);
        btn_start.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (6.8 * (inches)));
        btn_start.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    btn_start.setBackgroundResource(R.drawable.btnon);
                } else if (event.getAction()==MotionEvent.ACTION_UP) {
                    btn_start.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no ad has loaded yet the game starts directly, and no new ad is requested on
                // this path.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    // start game
                    Intent game = new Intent(PreStart.this,
                            Game.class);
                    startActivity(game);
                }



            }
        });

        // Closing the ad queues the next ad for a later start and launches Game, so the game
        // begins after the ad rather than instead of it.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Request a new ad and start the game.
                requestNewInterstitial();
                Intent game = new Intent(PreStart.this,
                        Game.class);
                startActivity(game);
            }
        });





    }

    /**
     * Builds a request with the same two test devices as the menu's banner. Called in onCreate and
     * after each ad closes.
     */
    private void requestNewInterstitial() {

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("55C1E9669D60675923DDFBDDB9566D84")
                .addTestDevice("1F304AEED32E81C04B758966325CB280").build();


        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        // Refreshes the greeting and best score on each return, so values changed in "prefz" while
        // away are shown.
        super.onResume();
        SharedPreferences prefz = getSharedPreferences("prefz",
                MODE_PRIVATE);
        TextView saluto = (TextView) findViewById(R.id.saluto);
        String nome = prefz.getString("nome", "");
        saluto.setText("Ciao " + nome);
        TextView best = (TextView) findViewById(R.id.lbl_bestScore);
        int punti = prefz.getInt("punti", 0);
        best.setText("Il tuo miglior punteggio e': " + punti + " punti");

    }


}
