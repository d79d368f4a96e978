/*
 * Runs the lobby screen of a quiz game, where the player sees their games and starts new ones. On
 * start, CercaPartiteInCorso loads the player's games through ApiConnector and sorts them into
 * my-turn, opponent-turn and history lists, then fills the nickname friends and, after a Facebook
 * login, the Graph friends. Every way of starting a game (random opponent, nickname friend,
 * Facebook friend) sets the shared fields gioc1 and gioc2 and goes into downloaddomande. That
 * method fetches the three quote tables one after another, randomizer shuffles the question
 * orders, and CreaPartita creates the game and opens Game. All the tasks share one progress dialog
 * and the activity's fields, and each step starts the next from its onPostExecute, which runs on
 * the UI thread.
 */
package com.cytazo.filmquiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared state between the UI handlers and the AsyncTask inner classes;
 * a task reads in doInBackground what a handler set just before calling execute.
 */
public class Lobby extends Activity{

    private ShareButton shareButton;
    private TextView textView8;
    private ListView partiteincorso, listaamicifb, listaamicifq;
    private ProgressDialog progressDialog;
    private Button aggiungiAmiciFQ, avvCasuale, cronologiaPartite;
    private SharedPreferences prefz;
    /**
     * fblogged is 1 only after a Facebook login. idIncriminato is the id of the game
     * SospendiPartita will close. idPartitaDaLockare and num hold the id and the partiteToccaAMe
     * index that LockaPartita uses. The numcitazioni counts are set by the quote downloads and
     * read by randomizer.
     */
    private int fblogged=0, idIncriminato, num, idPartitaDaLockare, numcitazionifac, numcitazionimed, numcitazionidif;
    /**
     * Nickname friends as split from the "amici" preference, which is stored as "name1;name2;"
     * with a trailing separator.
     */
    private String[] amiciFQ;
    /**
     * gioc1 and gioc2 are the two players of the game being created; every path sets gioc1 to the
     * local nickname before calling downloaddomande.
     */
    private String fbid, nomeAmico, nome, gioc1, gioc2;
    /**
     * amiciFb and idAmiciFb are parallel lists: the name at index i belongs to the id at index i,
     * and list rows follow the same order.
     */
    private ArrayList<String> amiciFb=new ArrayList<String>();
    private ArrayList<String> idAmiciFb=new ArrayList<String>();
    /**
     * Each game is kept as its JSON text and parsed again wherever a field is needed.
     * partiteInCorso holds every game the server returned; the three lists below split it without
     * overlap.
     */
    private ArrayList<String> partiteInCorso =new ArrayList<String>();
    private ArrayList<String> partiteInCronologia =new ArrayList<String>();
    private ArrayList<String> partiteToccaAMe =new ArrayList<String>();
    private ArrayList<String> partiteNonToccaAMe =new ArrayList<String>();
    /**
     * Quote texts are collected only to count them; randomizer clears these lists once the counts
     * are taken.
     */
    private ArrayList<String> citazioni_facili=new ArrayList<String>();
    private ArrayList<String> citazioni_medie=new ArrayList<String>();
    private ArrayList<String> citazioni_difficili=new ArrayList<String>();
    /**
     * Question orders of the game being created, filled by randomizer and sent by CreaPartita.
     */
    private String ordineFac="";
    private String ordineMed="";
    private String ordineDif="";
    /**
     * Selects which quote table downloaddomande fetches next; it moves from "facili" to "medie" to
     * "difficili" and randomizer sets it back to "facili".
     */
    private String livello="facili";
    /**
     * Nicknames the random pick must skip, rebuilt on each press of the random-opponent button.
     */
    private ArrayList<String> nonContro=new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//Imposta la modalità fullscreen
        Window w = getWindow(); //Disabilita oscuramento schermo
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_lobby);
        // The "prefz" preferences supply "inches", the local nickname "nome" and the friend list
        // "amici" to the whole class.
        prefz = getApplicationContext().getSharedPreferences("prefz", MODE_PRIVATE); //Shared Preferences
        // The "inches" entry must hold a number: Double.parseDouble throws NumberFormatException
        // on the empty default, and onCreate stops there.
        double inches = Double.parseDouble(prefz.getString("inches", ""));
        //Assegnazioni
        TextView textView4 = (TextView) findViewById(R.id.textView4);
        // Text sizes grow linearly with the screen size, for example 5.0 inches gives 5.000 × 5.0
        // = 25 dip here and 3.6 × 5.0 = 18 dip on the buttons.
        textView4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (5.000*inches));
        TextView textView7 = (TextView) findViewById(R.id.textView7);
        textView7.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (4.5*inches));
        TextView textView6 = (TextView) findViewById(R.id.textView6);
        textView6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (4.1*inches));
        textView8 = (TextView) findViewById(R.id.textView8);
        textView8.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (4.5*inches));
        TextView textView9 = (TextView) findViewById(R.id.textView9);
        textView9.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (4.5*inches));
        listaamicifb = (ListView) findViewById(R.id.listaamicifb);
        shareButton = (ShareButton)findViewById(R.id.fb_share_button);
        aggiungiAmiciFQ = (Button)findViewById(R.id.btnAggiungiAmiciFQ);
        aggiungiAmiciFQ.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (3.6*inches));
        listaamicifq = (ListView) findViewById(R.id.listaamicifq);
        avvCasuale = (Button)findViewById(R.id.btnAvvCasuale);
        avvCasuale.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (3.6*inches));
        partiteincorso = (ListView) findViewById(R.id.partiteincorso);
        cronologiaPartite = (Button)findViewById(R.id.btnCronologiaPartite);
        cronologiaPartite.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (3.6*inches));
        // One dialog serves every task in the class: each step sets a message and shows it, and
        // the step that ends the chain cancels it.
        progressDialog=new ProgressDialog(this);
        //Intercetto se l'utente ha fatto login facebook o meno
        if (savedInstanceState == null) {
            // On first creation the flag comes from the launching intent. getInt returns 0 when
            // the key is absent, so a missing flag counts as not logged in.
            Bundle extras = getIntent().getExtras();
            if(extras == null) { //Nessun parametro passato
                fblogged= 0;
            } else {
                fblogged= extras.getInt("fblogged");
            }
        } else {
            // After recreation, including the recreate() in onRestart, the flag comes from the
            // state saved in onSaveInstanceState.
            fblogged= savedInstanceState.getInt("fblogged");
        }
        // Only with value 1 are the share button and the Facebook list made visible; in any other
        // case facebook() hides them once the games have loaded.
        if (fblogged==1) { //FB sì
            shareButton.setVisibility(View.VISIBLE);
            textView8.setVisibility(View.VISIBLE);
            listaamicifb.setVisibility(View.VISIBLE);
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.cytazo.filmquiz"))
                    .setImageUrl(Uri.parse("http://quizapp.example/icon.png"))
                    .build();
            shareButton.setShareContent(content);
        }
        //Scarica partite in corso
        new CercaPartiteInCorso().execute(new ApiConnector());
        // Shown after the load has started; the task's onPostExecute runs later on this same UI
        // thread, so it always finds the dialog open and cancels it.
        progressDialog.setMessage("Ricerca partite e amici...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Swaps the button image while the finger is down. Returning false leaves the touch
        // unconsumed, so the click listener still fires.
        aggiungiAmiciFQ.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    aggiungiAmiciFQ.setBackgroundResource(R.drawable.btnon);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    aggiungiAmiciFQ.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });
        aggiungiAmiciFQ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for a nickname in an EditText. setCancelable(false) means only the two
                // buttons close the dialog, and Annulla does nothing.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Lobby.this);
                final EditText et = new EditText(Lobby.this);
                alertDialogBuilder.setView(et);
                alertDialogBuilder.setTitle("Inserisci il FilmQuiz Nickname del tuo amico");
                alertDialogBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        // The checks run in order: own nickname, empty text, forbidden characters,
                        // already a friend. Only a name that passes all four is sent to the
                        // server.
                        nomeAmico = et.getText().toString();
                        String amicifqnonsplit = prefz.getString("amici", "");
                        final String DBnome = prefz.getString("nome", "");
                        // Compared ignoring case with the stored nickname, so "ANNA" is rejected
                        // for the local player "anna".
                        if (nomeAmico.equalsIgnoreCase(DBnome)) {
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("SEI IN CERCA DI TE STESSO? Stiamo messi bene...");
                            toast.show();
                        } else if (nomeAmico.isEmpty()) {
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("NON HAI SCRITTO NIENTE!");
                            toast.show();
                        } else if (nomeAmico.equals(" ") | nomeAmico.contains(",") | nomeAmico.contains(".") | nomeAmico.contains(":") | nomeAmico.contains(";") | nomeAmico.contains("|") | nomeAmico.contains("/") |
                                nomeAmico.contains("\\") | nomeAmico.contains("$") | nomeAmico.contains("%") | nomeAmico.contains("+") | nomeAmico.contains("-") |
                                nomeAmico.contains("@") | nomeAmico.contains("#") | nomeAmico.contains("(") | nomeAmico.contains(")") | nomeAmico.contains("?") | nomeAmico.contains("!") |
                                nomeAmico.contains("'") | nomeAmico.contains("\"") | nomeAmico.contains("=") | nomeAmico.contains("*") | nomeAmico.contains("[") | nomeAmico.contains("]") |
                                nomeAmico.contains("{")| nomeAmico.contains("}") | nomeAmico.contains("<") | nomeAmico.contains(">") | nomeAmico.contains("\n") | nomeAmico.contains("£") | nomeAmico.contains("€") |
                                nomeAmico.contains("¥") | nomeAmico.contains("~") | nomeAmico.contains("^") | nomeAmico.contains("§") | nomeAmico.contains("…") | nomeAmico.contains("&") | nomeAmico.contains("°") |
                                nomeAmico.contains("©") | nomeAmico.contains("®") | nomeAmico.contains("™") | nomeAmico.contains("÷") | nomeAmico.contains("¡") | nomeAmico.contains("¿") | nomeAmico.contains("´") |
                                nomeAmico.contains("`") | nomeAmico.contains("«") | nomeAmico.contains("»") | nomeAmico.contains("≠") | nomeAmico.contains("∞") | nomeAmico.contains("±") | nomeAmico.contains("‰") |
                                nomeAmico.contains("−") | nomeAmico.contains("≤") | nomeAmico.contains("≥") | nomeAmico.contains("¤") | nomeAmico.contains("·") | nomeAmico.contains("¶")) {
                            // Reached when the text is exactly one space or contains any listed
                            // character. The non-short-circuit | evaluates every contains call
                            // before the branch is chosen.
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("NON VALIDO");
                            toast.show();
                        } else if ((";" + amicifqnonsplit.toLowerCase()).contains(";" + nomeAmico.toLowerCase() + ";")) {
                            // Putting ";" in front of the stored "anna;bob;" gives ";anna;bob;",
                            // so every entry has separators on both sides. Typing "Bob" then
                            // matches ";bob;" in lowercase, while "bo" does not match inside
                            // "bob".
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("QUESTO GIOCATORE E' GIA' TRA I TUOI AMICI!");
                            toast.show();
                        } else {
                            progressDialog.setMessage("Ricerca in corso...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            // VerificaEsistenzaAmicoFQ reads the nomeAmico field, which is set
                            // above before the task starts.
                            new VerificaEsistenzaAmicoFQ().execute(new ApiConnector());
                        }
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
        cronologiaPartite.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    cronologiaPartite.setBackgroundResource(R.drawable.btnon);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    cronologiaPartite.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });
        cronologiaPartite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cronologiaPartite = new Intent(Lobby.this, CronologiaPartite.class);
                // The history list goes to the history screen as a Serializable ArrayList extra,
                // holding the same JSON strings as the games here.
                cronologiaPartite.putExtra("partite", partiteInCronologia);
                startActivity(cronologiaPartite);
            }
        });
        avvCasuale.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    avvCasuale.setBackgroundResource(R.drawable.btnon);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    avvCasuale.setBackgroundResource(R.drawable.btnoff);
                }
                return false;
            }
        });
        avvCasuale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list for each press, so names from an earlier press do not pile up.
                nonContro =new ArrayList<String>();
                progressDialog.setMessage("Assegnazione avversario in corso...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The nome field is read by SelectAvvCasuale in the background, so it must be set
                // before execute.
                nome = prefz.getString("nome","");
                // Collects the opponent of every game in the two active lists, ignoring case. With
                // nome "anna" and a game of "Anna" against "Bob", "Bob" is excluded. Games in the
                // history list add no one.
                if (partiteToccaAMe.size()> 0) {
                    for (int n = 0; n < partiteToccaAMe.size(); n++) {
                        try {
                            JSONObject jo = new JSONObject(partiteToccaAMe.get(n));
                            String gioc1= jo.get("gioc1").toString();
                            String gioc2= jo.get("gioc2").toString();
                            if(gioc1.toLowerCase().equals(nome.toLowerCase())) {
                                nonContro.add(gioc2);
                            }
                            if(gioc2.toLowerCase().equals(nome.toLowerCase())) {
                                nonContro.add(gioc1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (partiteNonToccaAMe.size()> 0) {
                    for (int m = 0; m < partiteNonToccaAMe.size(); m++) {
                        try {
                            JSONObject jo = new JSONObject(partiteNonToccaAMe.get(m));
                            String gioc1 = jo.get("gioc1").toString();
                            String gioc2 = jo.get("gioc2").toString();
                            if (gioc1.toLowerCase().equals(nome.toLowerCase())) {
                                nonContro.add(gioc2);
                            }
                            if (gioc2.toLowerCase().equals(nome.toLowerCase())) {
                                nonContro.add(gioc1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                new SelectAvvCasuale().execute(new ApiConnector());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the login flag across recreation, where onCreate reads it back from
        // savedInstanceState instead of the intent.
        outState.putInt("fblogged", fblogged);
    }

    /**
     * Back from Game or the history, the screen loads again as when it was opened, so its lists
     * show the games as the server now holds them.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        recreate();
    }

    /**
     * Gets candidate opponents from the server for nome, drops those in nonContro and takes the
     * first one left.
     */
    final class SelectAvvCasuale extends AsyncTask<ApiConnector, Long, JSONArray> {
        protected JSONArray doInBackground(ApiConnector... apis) {
            return apis[0].SelectAvvCasuale(nome);
        }

        protected void onPostExecute(JSONArray result) {
            String gioc;
            ArrayList<String> avvCasuali= new ArrayList<String>();
            // A null array stands for a failed connection; the dialog closes and nothing else
            // happens.
            if (result == null) {
                progressDialog.cancel();
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Non riesco a connettermi...");
                toast.show();
                return;
            }
            for (int i = 0; i < result.length(); i++) {
                try {
                    gioc= result.getJSONObject(i).get("nome").toString();
                    // Names that fail to parse are skipped. A candidate is kept only when no entry
                    // of nonContro equals it ignoring case.
                    if (!containsCaseInsensitive(nonContro,gioc)) {
                        avvCasuali.add(gioc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With every player already faced, no game is created.
            if (avvCasuali.isEmpty()) {
                progressDialog.cancel();
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Nessun avversario disponibile... Sfida qualche amico!");
                toast.show();
                return;
            }
            gioc1=prefz.getString("nome","");
            // The opponent is the first candidate left, in the order the server sent them; the
            // client does not shuffle them.
            gioc2=avvCasuali.get(0);
            // Starts the download chain that ends in CreaPartita with these two names.
            downloaddomande();
        }
    }

    /**
     * Linear scan that returns true at the first item equal to s ignoring case; an empty list
     * gives false.
     */
    boolean containsCaseInsensitive(ArrayList<String> l, String s){
        for (String item : l){
            if (s.equalsIgnoreCase(item)){
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the chosen my-turn game as taken on the server, then opens Game with that game's JSON
     * text.
     */
    final class LockaPartita extends AsyncTask<ApiConnector, Long, JSONArray> {
        protected JSONArray doInBackground(ApiConnector... apis) {
            return apis[0].LockaPartita(idPartitaDaLockare);
        }

        protected void onPostExecute(JSONArray result) {
            progressDialog.cancel();
            if (result != null) {
                Intent game = new Intent(Lobby.this, Game.class);
                // num was set together with idPartitaDaLockare in the click handler, so the game
                // passed on is the one that was locked. Any non-null reply counts as success.
                game.putExtra("partita", partiteToccaAMe.get(num));//Passa all'intent partita lo stato attuale all'interno.
                startActivity(game);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Errore recupero partita");
                toast.show();
            }
        }
    }

    /**
     * Closes the game with id idIncriminato on the server. It is started from a click on a locked
     * my-turn game and from the long-press confirmation.
     */
    final class SospendiPartita extends AsyncTask<ApiConnector, Long, JSONArray> {
        protected JSONArray doInBackground(ApiConnector... apis) {
            return apis[0].SospendiPartita(idIncriminato);
        }

        protected void onPostExecute(JSONArray result) {
            progressDialog.cancel();
            // Reset whether or not the call worked, so a later long press starts from 0.
            idIncriminato = 0;
            if (result != null) {
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Hai sospeso la partita. Verrà dichiarata chiusa");
                toast.show();
                // On success the lobby finishes instead of reloading its lists.
                Lobby.this.finish();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Errore recupero partita");
                toast.show();
            }
        }
    }

    /**
     * Loads every game of the local player and decides what the rest of the screen fills in.
     */
    final class CercaPartiteInCorso extends AsyncTask<ApiConnector, Long, JSONArray> {
        protected JSONArray doInBackground(ApiConnector... apis) {
            // The nickname is read from preferences on the background thread; it is the only input
            // the server call gets.
            String nome= prefz.getString("nome", "");
            return apis[0].CercaPartiteInCorso(nome);
        }
        protected void onPostExecute(JSONArray result) {
            progressDialog.cancel();
            if (result==null) {
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Non riesco a connettermi...");
                toast.show();
            } else {
                try {
                    // The server marks "no games" with the first element "nulla". An empty array
                    // makes get(0) throw, and the outer catch then skips both branches, so neither
                    // friend list is filled.
                    if (!result.get(0).equals("nulla")) {
                        JSONObject jo;
                        for (int i = 0; i < result.length(); i++) {
                            try {
                                jo = result.getJSONObject(i);
                                // Games whose element is not an object are logged and skipped; the
                                // rest are stored as JSON text in server order.
                                partiteInCorso.add(jo.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Friends are filled in both branches, but assegnapartite, the only place
                        // that enables the random-opponent and history buttons, runs only when
                        // games exist.
                        facebook();
                        popolaAmiciFQ();
                        assegnapartite();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setText("Non hai partite in corso... Sfida qualche amico!");
                        toast.show();
                        facebook();
                        popolaAmiciFQ();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the nickname list from preferences. String.split drops trailing empty strings, so
     * "anna;bob;" gives ["anna","bob"], while "" gives [""], one blank row.
     */
    void popolaAmiciFQ() {
        String amicifqnonsplit = prefz.getString("amici", "");
        amiciFQ= amicifqnonsplit.split(";");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_amici, amiciFQ);
        listaamicifq.setAdapter(adapter);
        // Click handlers are attached only when there is a real friend; with the single blank row
        // they are removed, so tapping it does nothing.
        if (!amiciFQ[0].equals("")) {
            listaamicifq.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    progressDialog.setMessage("Attendere...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    gioc1 = prefz.getString("nome", "");
                    // The friend's name is taken from the row, and the same check as for Facebook
                    // friends decides whether a new game may start.
                    gioc2 = listaamicifq.getItemAtPosition(position).toString();
                    verificaSeStannoGiaGiocando(gioc1, gioc2);
                }
            });
            listaamicifq.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The name comes from a row built from the stored string, so it has the same
                    // case as the stored entry, which matters for the case-sensitive replace
                    // below.
                    final String amicodaeliminare = listaamicifq.getItemAtPosition(i).toString();
                    Log.e("debug", amicodaeliminare);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Lobby.this);
                    alertDialogBuilder.setTitle("Eliminazione amico FQ");
                    alertDialogBuilder.setMessage("Vuoi eliminare " + amicodaeliminare + " dalla tua lista amici FQ?");
                    alertDialogBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialogBuilder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String tempAmiciFQ = prefz.getString("amici", "");
                            SharedPreferences.Editor editor = prefz.edit();
                            // The later putString wins on the same editor, so the value is
                            // replaced by the list with the whole entry "name;" removed.
                            editor.remove("amici");
                            // Worked example: stored "anna;bob;" and deleting "bob" gives
                            // ";anna;bob;", then the replace gives ";anna;", and substring(1)
                            // gives "anna;". Deleting the only entry "bob;" leaves "".
                            editor.putString("amici", (";" + tempAmiciFQ).replace(";" + amicodaeliminare + ";", ";").substring(1));
                            editor.apply();
                            // apply updates the in-memory preferences at once, so the rebuild
                            // reads the new list.
                            popolaAmiciFQ();
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("Amico FilmQuiz eliminato");
                            toast.show();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return true;
                }
            });
        } else {
            listaamicifq.setOnItemClickListener(null);
            listaamicifq.setOnItemLongClickListener(null);
        }
    }

    /**
     * Asks the server whether a nickname exists and, if so, adds it to the stored friend list.
     */
    final class VerificaEsistenzaAmicoFQ extends AsyncTask<ApiConnector, Long, JSONObject> {
        protected JSONObject doInBackground(ApiConnector... apis) {
            // Characters are swapped for word tokens before sending, for example "Mario Rè"
            // becomes "Mario_R-eaap-". The patterns contain no regex metacharacters, so replaceAll
            // acts as a plain replace here.
            return apis[0].VerificaEsistenzaAmicoFQ(nomeAmico.replaceAll(" ","_").replaceAll("'","-apo-")
                    .replaceAll("\"","-virgolette-").replaceAll("%","-perc-").replaceAll("\n","-invio-").replaceAll("<","-min-")
                    .replaceAll(">","-mag-").replaceAll("€","-euro-").replaceAll("&","-ecom-").replaceAll("à","-aacc-")
                    .replaceAll("è","-eaap-").replaceAll("é","-each-").replaceAll("ì","-iacc-").replaceAll("ò","-oacc-")
                    .replaceAll("ù","-uacc-"));
        }
        protected void onPostExecute(JSONObject jo) {
            progressDialog.cancel();
            if (jo == null) {
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Non riesco a connettermi...");
                toast.show();
                return;
            }
            // Takes the text after the second colon of the reply's JSON text and treats any "1" in
            // it as a match. A reply with fewer than two colons makes index 2 out of range.
            String esiste = jo.toString().split(":")[2];
            if (esiste.contains("1")) {
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Giocatore trovato! Lo aggiungo alla lista dei tuoi amici");
                toast.show();
                String tempAmiciFQ = prefz.getString("amici", "");
                SharedPreferences.Editor editor = prefz.edit();
                editor.remove("amici");
                // Appends "name;" to keep the "a;b;" format, storing the name as typed, with its
                // case.
                editor.putString("amici", tempAmiciFQ.concat(nomeAmico + ";"));
                editor.apply();
                // apply has already updated the in-memory value, so this read sees the new friend.
                // popolaAmiciFQ then sets the adapter again and attaches the click handlers, which
                // exist only for a non-empty list.
                String amicifqnonsplit = prefz.getString("amici", "");
                amiciFQ = amicifqnonsplit.split(";");
                if (!amiciFQ[0].equals("")) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(Lobby.this, R.layout.list_item_amici, amiciFQ);
                    listaamicifq.setAdapter(adapter);
                }
                popolaAmiciFQ();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Giocatore non trovato... O non esiste o l'hai scritto male.");
                toast.show();
            }
        }
    }

    /**
     * Splits partiteInCorso into history, my turn and opponent's turn. The lists are only appended
     * to, so this runs once per activity instance; onRestart's recreate() gives a new instance
     * with empty lists.
     */
    public void assegnapartite() {
        String nome=prefz.getString("nome", "");
        JSONObject jo;
        for (int i = 0; i < partiteInCorso.size(); i++) {
            try {
                jo = new JSONObject(partiteInCorso.get(i));
                // A game goes to history when the local player's own slot has vivo 0, whatever
                // toccaa says. With nome "anna", gioc2 "Anna" and vivo2 0 it is history. Otherwise
                // toccaa, compared ignoring case, picks the turn list. getInt also accepts numeric
                // strings such as "0".
                if ((nome.toLowerCase().equals(jo.getString("gioc1").toLowerCase())&&(jo.getInt("vivo1")==0))||(nome.toLowerCase().equals(jo.getString("gioc2").toLowerCase())&&(jo.getInt("vivo2")==0))) {
                    Log.e("dbg", jo.getInt("id")+" giocmorto");
                    partiteInCronologia.add(partiteInCorso.get(i));
                }else{
                    if (nome.toLowerCase().equals(jo.getString("toccaa").toLowerCase())) {
                        partiteToccaAMe.add(partiteInCorso.get(i));
                        Log.e("dbg", jo.getInt("id")+" toccaame");
                    } else {
                        partiteNonToccaAMe.add(partiteInCorso.get(i));
                        Log.e("dbg", jo.getInt("id")+" nontoccaame");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("partitein lista", String.valueOf(partiteToccaAMe.size()+partiteNonToccaAMe.size()));
        Log.e("partiteincronologia", String.valueOf(partiteInCronologia.size()));
        // With only finished games, no list is built and the toast is shown instead.
        if (partiteToccaAMe.size()+partiteNonToccaAMe.size()==0) {
            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setText("Non hai partite in corso... Sfida qualche amico!");
            toast.show();
        } else {
            riempiListaPartite();
        }
        // History opens only with at least one finished game, while random matching becomes
        // available once the games have loaded.
        if(partiteInCronologia.size()>=1) {
            cronologiaPartite.setEnabled(true);
        }
        avvCasuale.setEnabled(true);
    }

    /**
     * Builds the game list with up to two titled sections. The position arithmetic in the handlers
     * below counts each section title as one row.
     */
    public void riempiListaPartite() {
        SeparatedListAdapter sla = new SeparatedListAdapter(this);
        if (partiteToccaAMe.size()>=1) {
            JSONObject jo;
            String scritta;
            ArrayList<String> scritte = new ArrayList<String>();
            for (int i = 0; i < partiteToccaAMe.size(); i++) {
                try {
                    jo = new JSONObject(partiteToccaAMe.get(i));
                    // Row text is the two names, then a line with the scores, for example "anna -
                    // bob\n2000 - 1500".
                    scritta= jo.getString("gioc1") + " - " + jo.getString("gioc2") + "\n" + jo.getInt("punt1") + " - " + jo.getInt("punt2");
                    scritte.add(scritta);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Each section uses its own row layout, so the two kinds of turn can look different.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_multitoccaame, scritte);
            sla.addSection("Tocca a te", adapter);
            partiteincorso.setAdapter(sla);
        }
        if (partiteNonToccaAMe.size()>=1) {
            JSONObject jo;
            String scritta;
            ArrayList<String> scritte = new ArrayList<String>();
            for (int i = 0; i < partiteNonToccaAMe.size(); i++) {
                try {
                    jo = new JSONObject(partiteNonToccaAMe.get(i));
                    scritta= jo.getString("gioc1") + " - " + jo.getString("gioc2") + "\n" + jo.getInt("punt1") + " - " + jo.getInt("punt2");
                    scritte.add(scritta);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_multinontoccaame, scritte);
            sla.addSection("Turno avversario", adapter);
            partiteincorso.setAdapter(sla);
        }
        // Maps a list position to a game. With k my-turn games, rows 1..k are those games, row k+1
        // is the second title, and row k+2 onward are opponent-turn games. With k = 2, position 4
        // gives n = 4 − (2 + 2) = 0.
        partiteincorso.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (partiteToccaAMe.size()>=1) {
                    if (position>partiteToccaAMe.size()) {
                        int n=position-(partiteToccaAMe.size()+2);
                        int locked= 0;
                        Log.e("dbg", String.valueOf(n));
                        try {
                            // For the opponent's turn no game opens; locked 1 and 0 each just show
                            // a message.
                            locked = new JSONObject(partiteNonToccaAMe.get(n)).getInt("locked");
                            if (locked==1) {
                                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.setText("Il tuo avversario sta giocando proprio adesso, oppure ha sospeso la partita");
                                toast.show();
                            } else if (locked==0){
                                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.setText("Tocca al tuo avversario...");
                                toast.show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        // Position 1 is the first my-turn game, since row 0 is the "Tocca a te"
                        // title.
                        int n=position-1;
                        Log.e("dbg", String.valueOf(n));
                        JSONObject jo;
                        int locked =0;
                        try {
                            jo = new JSONObject(partiteToccaAMe.get(n));
                            // A my-turn game already locked is closed through SospendiPartita; an
                            // unlocked one is locked and then opened by LockaPartita.
                            locked = jo.getInt("locked");
                            if(locked == 1){
                                idIncriminato=jo.getInt("id");
                                new SospendiPartita().execute(new ApiConnector());
                            }else if(locked == 0){
                                idPartitaDaLockare=jo.getInt("id");
                                num=n;
                                new LockaPartita().execute(new ApiConnector());
                            }
                            // Shown after the task has started; onPostExecute runs later on the UI
                            // thread and cancels it.
                            progressDialog.setMessage("Recupero partita...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // With no my-turn games, the first section is the opponent's, so position p
                    // maps to index p − 1.
                    int n=position-1;
                    try {
                        int locked = new JSONObject(partiteNonToccaAMe.get(n)).getInt("locked");
                        if (locked==1) {
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("Il tuo avversario sta giocando proprio adesso, oppure ha sospeso la partita");
                            toast.show();
                        } else if (locked==0){
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("Tocca al tuo avversario...");
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Same position mapping as the click handler. The second argument tells sospendiLongClick
        // which list the index belongs to, with 1 for my turn.
        partiteincorso.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Cleared first, so a failed id lookup leaves 0 instead of an older game's id.
                idIncriminato=0;
                if (partiteToccaAMe.size()>=1) {
                    if (i > partiteToccaAMe.size()) {
                        int n = i - (partiteToccaAMe.size() + 2);
                        sospendiLongClick(n,0);
                    } else {
                        int n = i - 1;
                        sospendiLongClick(n,1);
                    }
                } else {
                    int n=i-1;
                    sospendiLongClick(n,0);
                }
                return true;
            }
        });
    }

    /**
     * Looks up the id of the chosen game, then asks for confirmation. Only "Sì" starts
     * SospendiPartita, which reads idIncriminato when it runs. A toccaame other than 0 or 1 does
     * no lookup.
     */
    public void sospendiLongClick(int n, int toccaame) {
        Log.e("dbg", String.valueOf(n));
        if (toccaame==1) {
            try {
                idIncriminato = new JSONObject(partiteToccaAMe.get(n)).getInt("id");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } else if (toccaame==0) {
            try {
                idIncriminato = new JSONObject(partiteNonToccaAMe.get(n)).getInt("id");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Chiudi partita");
        alertDialogBuilder.setMessage("Vuoi davvero chiudere la partita?");
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialogBuilder.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressDialog.setMessage("Chiusura partita in corso...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                new SospendiPartita().execute(new ApiConnector());
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Fetches the logged-in user's Facebook friends with a Graph request to /me/friends and fills
     * the Facebook list. The request runs asynchronously and all parsing happens in its callback.
     */
    public void facebook() {
        if (fblogged==1) {
            GraphRequest mGraphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", null, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            // Both the empty check and the parsing work on the response's text
                            // form, not on its JSON object. A failed request has no data, and the
                            // list stays empty.
                            if (response.toString().contains("\"data\":[]")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.setText("Nessuno dei tuoi amici di Facebook ha FilmQuiz... Clicca sul tasto Condividi per far conoscere questo gioco ai tuoi amici! Intanto puoi sfidare amici di cui sai il FilmQuiz Nickname, o affrontare avversari casuali!");
                                toast.show();
                            } else if (response.toString().contains("{\"data\":")) {
                            // Keeps the text from the first "{\"data\":" onward and removes ",
                            // error: null}" so the rest parses as one JSON object. If the text
                            // does not parse, the catch leaves the list unchanged.
                            String formattedresponseinter = response.toString().substring(response.toString().indexOf("{\"data\":"));
                            String formattedresponsefinal = formattedresponseinter.replace(", error: null}", "");
                                try {
                                    JSONObject jo = new JSONObject(formattedresponsefinal);
                                    JSONArray array = jo.getJSONArray("data");
                                    Log.e("FB", array.toString() + " e lunghezza array: " + array.length());
                                    // Each friend adds its name and id at the same index of the
                                    // two parallel lists. The adapter is rebuilt on every pass, so
                                    // after the loop it shows all names.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        Log.e("fb", obj.toString());
                                        String nome = obj.get("name").toString();
                                        String idamico = obj.get("id").toString();
                                        Log.e("fb", nome + idamico);
                                        amiciFb.add(nome);
                                        idAmiciFb.add(idamico);
                                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Lobby.this, R.layout.list_item_amici, amiciFb);
                                        listaamicifb.setAdapter(adapter);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The row position is used directly as an index into idAmiciFb,
                                // which holds because the rows come from amiciFb in the same
                                // order.
                                listaamicifb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        fbid = idAmiciFb.get(position);
                                        Log.e("dbg", fbid);
                                        progressDialog.setMessage("Attendere...");
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        new GetFQNickFromFBId().execute(new ApiConnector());
                                    }
                                });
                            }
                        }
                    });
            mGraphRequest.executeAsync();
        } else {
            // Without a login all Facebook views are hidden and no request is made.
            textView8.setVisibility(View.GONE);
            listaamicifb.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a Facebook id into the friend's game nickname, then runs the same check as a nickname
     * friend.
     */
    private class GetFQNickFromFBId extends AsyncTask<ApiConnector, Long, JSONObject> {
        protected JSONObject doInBackground(ApiConnector... apis) {
            return apis[0].GetFQNickFromFBId(fbid);
        }
        protected void onPostExecute(JSONObject jo) {
            // gioc1 is set before the reply is checked, so it holds the local nickname even on the
            // error path.
            gioc1= prefz.getString("nome", "");
            // With no reply, or no nickname for this id, no game is created.
            if (jo == null || !jo.has("nome")) {
                progressDialog.cancel();
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Errore recupero amico");
                toast.show();
                return;
            }
            try {
                gioc2= jo.get("nome").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The fields gioc1 and gioc2 are now set and are passed on as arguments;
            // downloaddomande reads the fields later.
            verificaSeStannoGiaGiocando(gioc1, gioc2);
        }
    }

    /**
     * Blocks a new game when the two players share a game in which either one is still alive. The
     * parameters hide the fields, and downloaddomande uses the fields, which callers set to the
     * same values before calling.
     */
    public void verificaSeStannoGiaGiocando(String gioc1, String gioc2) {
        Log.e("dbg", gioc1 + " " + gioc2);
        Log.e("dbg", String.valueOf(partiteInCorso.size()));
        ArrayList<String> partitetraloro = new ArrayList<String>();
        String g1;
        String g2;
        JSONObject jo;
        String stannogiagiocando = "";
        // Searches every loaded game, history included, matching the pair in either order and
        // ignoring case.
        for (int i = 0; i < partiteInCorso.size(); i++) {
            try {
                jo = new JSONObject(partiteInCorso.get(i));
                g1 = jo.get("gioc1").toString();
                g2 = jo.get("gioc2").toString();
                if ((g1.toLowerCase().equals(gioc1.toLowerCase()) && g2.toLowerCase().equals(gioc2.toLowerCase())) || (g1.toLowerCase().equals(gioc2.toLowerCase()) && g2.toLowerCase().equals(gioc1.toLowerCase()))) {
                    partitetraloro.add(partiteInCorso.get(i));
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        Log.e("partitetraloro", String.valueOf(partitetraloro.size()));
        if (partitetraloro.size() >= 1) {
            int vivo1;
            int vivo2;
            // Adds one digit per shared game: "0" when both players are out, "1" otherwise. Two
            // shared games, one with both out and one with vivo2 1, give "01", and the new game is
            // refused.
            for (int i = 0; i < partitetraloro.size(); i++) {
                try {
                    jo = new JSONObject(partitetraloro.get(i));
                    vivo1 = jo.getInt("vivo1");
                    vivo2 = jo.getInt("vivo2");
                    if (vivo1 == 0 && vivo2 == 0) {
                        stannogiagiocando = stannogiagiocando.concat("0");
                    } else {
                        stannogiagiocando = stannogiagiocando.concat("1");
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
            }
        } else {
            // With no shared game the string is "0", so creation goes ahead.
            stannogiagiocando = "0";
        }
        Log.e("stannogiagiocando", stannogiagiocando);
        if (stannogiagiocando.contains("1")) {
            progressDialog.cancel();
            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setText("Stai gia giocando contro questo amico!\nControlla nella lista delle partite in corso! Altrimenti potresti aver perso ma il tuo avversario non ha ancora finito la partita");
            toast.show();
        } else {
        // The dialog stays open through the download chain with a new message; the last step or a
        // failure closes it.
        progressDialog.cancel();
        progressDialog.setMessage("Creazione partita in corso...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        downloaddomande();
        }
    }

    /**
     * Runs the three-step download chain. Each call starts the table chosen by livello, and its
     * onPostExecute advances livello and calls this method again. After the third table randomizer
     * runs. After a failed step livello keeps its value, so the next call starts from that level.
     */
    public void downloaddomande(){
        switch (livello){
            case "facili":
                class ReadTableFacili extends AsyncTask<ApiConnector, Long, JSONArray> {
                    protected JSONArray doInBackground(ApiConnector... apis) {
                        return apis[0].ReadTableFacili();
                    }

                    protected void onPostExecute(JSONArray result) {
                        // A null response ends the chain at this step with a warning, and no
                        // game is created.
                        if (result != null) {
                            try {
                                for (int i = 0; i < result.length(); i++) {
                                    String fonte = result.getJSONObject(i).getString("citazione");
                                    citazioni_facili.add(fonte);
                                    // After the loop the count equals the list size, 40 for 40
                                    // rows, because randomizer emptied the list after the last
                                    // game. With an empty array the loop never runs and the count
                                    // keeps its previous value.
                                    numcitazionifac=citazioni_facili.size();
                                }
                                // Changed before the recursive call, so the new call takes the
                                // "medie" branch.
                                livello="medie";
                                downloaddomande(); //richiamo il download per il prossimo livello
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            progressDialog.cancel();
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("Non riesco a connettermi...");
                            toast.show();
                        }
                    }
                }
                new ReadTableFacili().execute(new ApiConnector());
                break;
            case "medie":
                class ReadTableMedie extends AsyncTask<ApiConnector, Long, JSONArray> {
                    protected JSONArray doInBackground(ApiConnector... apis) {
                        return apis[0].ReadTableMedie();
                    }

                    protected void onPostExecute(JSONArray result) {
                        if (result != null) {
                            try {
                                for (int i = 0; i < result.length(); i++) {
                                    String fonte = result.getJSONObject(i).getString("citazione");
                                    citazioni_medie.add(fonte);
                                    numcitazionimed=citazioni_medie.size();
                                }
                                livello="difficili";
                                downloaddomande(); //richiamo il download per il prossimo livello
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            progressDialog.cancel();
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("Non riesco a connettermi...");
                            toast.show();
                        }
                    }
                }
                new ReadTableMedie().execute(new ApiConnector());
                break;
            case "difficili":
                class ReadTableDifficili extends AsyncTask<ApiConnector, Long, JSONArray> {
                    protected JSONArray doInBackground(ApiConnector... apis) {
                        return apis[0].ReadTableDifficili();
                    }

                    protected void onPostExecute(JSONArray result) {
                        if (result != null) {
                            try {
                                for (int i = 0; i < result.length(); i++) {
                                    String fonte = result.getJSONObject(i).getString("citazione");
                                    citazioni_difficili.add(fonte);
                                    numcitazionidif=citazioni_difficili.size();
                                }
                                // All three counts are ready, and randomizer uses them to build
                                // the orders.
                                randomizer();
                                } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            progressDialog.cancel();
                            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setText("Non riesco a connettermi...");
                            toast.show();
                        }
                    }
                }
                new ReadTableDifficili().execute(new ApiConnector());
                break;
        }
    }

    /**
     * Builds a shuffled 1-based order for each difficulty. For 3 easy quotes, ordineFac could
     * become "2;3;1;". Each game gets orders of its own, and the next one downloads from the easy
     * quotes again.
     */
    public void randomizer(){
        // Resets the orders, the level and the quote lists so the next game starts its own chain
        // from empty state.
        ordineFac="";
        ordineMed="";
        ordineDif="";
        livello="facili";
        citazioni_facili.clear();
        citazioni_medie.clear();
        citazioni_difficili.clear();
        //Genero l'ordine delle domande facili
        List<Integer> list = new ArrayList<Integer>();
        // Numbers run from 1 to the count inclusive, so a count of 0 gives an empty list and an
        // empty order string.
        for (int i = 1; i <= numcitazionifac; i++) {
            list.add(i);
        }
        // Collections.shuffle uses its default random source, so every game gets a new
        // permutation.
        Collections.shuffle(list);
        // Every number is followed by ";", so the string always ends with a separator unless it is
        // empty.
        for(int i=0; i<list.size(); i++){
            ordineFac=ordineFac.concat(String.valueOf(list.get(i))+";");
        }
        Log.e("Fac", ordineFac);
        //Genero l'ordine delle domande medie
        List<Integer> list2 = new ArrayList<Integer>();
        for (int i = 1; i <= numcitazionimed; i++) {
            list2.add(i);
        }
        Collections.shuffle(list2);
        for(int i=0; i<list2.size(); i++){
            ordineMed=ordineMed.concat(String.valueOf(list2.get(i))+";");
        }
        Log.e("Med", ordineMed);
        //Genero l'ordine delle domande difficili
        List<Integer> list3 = new ArrayList<Integer>();
        for (int i = 1; i <= numcitazionidif; i++) {
            list3.add(i);
        }
        Collections.shuffle(list3);
        for(int i=0; i<list3.size(); i++){
            ordineDif=ordineDif.concat(String.valueOf(list3.get(i))+";");
        }
        Log.e("Dif", ordineDif);
        // The three order strings and gioc1/gioc2 are read by CreaPartita in the background.
        new CreaPartita().execute(new ApiConnector());
    }

    /**
     * Creates the game on the server, then opens Game with a locally built copy of the new game.
     */
    private class CreaPartita extends AsyncTask<ApiConnector, Long, JSONArray> {
        protected JSONArray doInBackground(ApiConnector... apis) {
            // gioc1 is passed as both the first and the last argument, and the local copy below
            // also sets toccaa to gioc1, so the creator moves first.
            return apis[0].CreaPartita(gioc1, gioc2, ordineFac, ordineMed, ordineDif, gioc1);
        }

        protected void onPostExecute(JSONArray result) {
            // Closes the dialog shown since the chain began, in every outcome.
            progressDialog.cancel();
            if (result == null) {
                Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText("Non riesco a connettermi...");
                toast.show();
                return;
            }
            int id= 0;
            try {
                // The new game's id is the first element of the reply. If it cannot be read as an
                // int, id stays 0.
                id = result.getInt(0);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Log.e("id", String.valueOf(id));
            Log.e("dbg", result.toString());
            // The JSON is built by hand with all values as strings, using the same keys the lobby
            // reads: 2000 points, 3 lives, vivo 1 and 3 jolly per player, cat 1 and lvl 0. Names
            // are inserted as they are, with no JSON escaping.
            String partita="{\"id\":\""+id+"\",\"gioc1\":\""+gioc1+"\",\"gioc2\":\""+gioc2+"\",\"punt1\":\"2000\",\"punt2\":\"2000\",\"vite1\":\"3\",\"vite2\":\"3\",\"vivo1\":\"1\",\"vivo2\":\"1\",\"jolly1\":\"3\",\"jolly2\":\"3\",\"cat1\":\"1\",\"cat2\":\"1\",\"lvl1\":\"0\",\"lvl2\":\"0\",\"ordine_fac\":\""+ordineFac+"\",\"ordine_med\":\""+ordineMed+"\",\"ordine_dif\":\""+ordineDif+"\",\"toccaa\":\""+gioc1+"\"}";
            Intent sfida = new Intent(Lobby.this, Game.class);
            sfida.putExtra("partita", partita);
            // When the player comes back from Game, onRestart recreates the lobby, so the new game
            // appears as the server now holds it.
            startActivity(sfida);
        }
    }
}
