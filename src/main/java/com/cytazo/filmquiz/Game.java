package com.cytazo.filmquiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are declared after the methods; the timer steps punteggio, ogniSecondo, formulazione,
 * fraDomande, fineDomande, haiPerso and dopoJolly are Runnable fields posted through the Handler
 * fields.
 */
public class Game extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("LOG", "onCreate");
		super.onCreate(savedInstanceState);
		// Full screen, screen turned on and kept on, so a running 20-second countdown is not cut
		// off by the display going to sleep.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		// The views below can only be found after the layout is set.
		setContentView(R.layout.activity_game);
		lbl_schermo=(TextView)findViewById(R.id.lbl_schermo);
		lbl_tempo=(TextView)findViewById(R.id.lbl_tempo);
		lbl_punti=(TextView)findViewById(R.id.lbl_punti);
		lbl_jolly=(TextView)findViewById(R.id.lbl_jolly);
		vita1=(ImageView)findViewById(R.id.vita1);
		vita2=(ImageView)findViewById(R.id.vita2);
		vita3=(ImageView)findViewById(R.id.vita3);
		btn_1=(Button)findViewById(R.id.btn_1);
		btn_2=(Button)findViewById(R.id.btn_2);
		btn_3=(Button)findViewById(R.id.btn_3);
		btn_4=(Button)findViewById(R.id.btn_4);
		btn_jolly=(ImageButton)findViewById(R.id.btn_jolly);
		// One ProgressDialog is shared by the match save and the match suspension; each caller
		// sets its own message and makes it non-cancelable.
		progressDialog=new ProgressDialog(this);
		SharedPreferences prefz=getSharedPreferences("prefz", MODE_PRIVATE);
		// inches is a scale factor for every text size in this class, all given in dip as a
		// multiple of it; with 4.0, for example, the score label gets 5.2*4.0 = 20.8 dip.
		inches=Double.parseDouble(prefz.getString("inches", ""));
		// DBnome is matched case-insensitively against the two player names of a match to decide
		// which side of the JSON belongs to this device.
		DBnome=prefz.getString("nome", "");
		// DBpunti is the best single-player score so far; game over and the end of the hard level
		// compare punti against it.
		DBpunti=prefz.getInt("punti", 0);
		// audio 1 turns music and sound effects on; any other value keeps them silent, and the
		// default is 1.
		audio=prefz.getInt("audio", 1);
		// After recreation the partita string comes from the saved state rather than the intent,
		// so the same match is rebuilt from the same JSON.
		if (savedInstanceState==null) {
			Bundle extras=getIntent().getExtras();
			if (extras==null) {
				// An empty partita string selects the single-player game below.
				partita="";
			} else {
				partita=extras.getString("partita");
			}
		} else {
			partita=savedInstanceState.getString("partita");
		}
		Log.e("partita",partita);
			// Single player starts on the easy level with 3 lives, 2000 points and 3 jollies.
			if (partita.isEmpty()) {
				vite=3;
				livello="facili";
				punti=2000;
				jolly=3;
			} else {
				// Keys ending in 1 belong to gioc1 and keys ending in 2 to gioc2; iam records
				// which side this device is, and each own field is read from that suffix while the
				// matching opponent field is read from the other one.
				try {
					JSONObject jo=new JSONObject(partita);				
					id=jo.getInt("id");
					String gioc1=jo.get("gioc1").toString();
					String gioc2=jo.get("gioc2").toString();           					
					if (DBnome.toLowerCase().equals(gioc1.toLowerCase())) {
						iam=1;
						multiNomeAvv=gioc2;
						punti=jo.getInt("punt1");
						multiPuntiAvv=jo.getInt("punt2");
						vite=jo.getInt("vite1");
						multiViteAvv=jo.getInt("vite2");
						multiVivoAvv=jo.getInt("vivo2");
						jolly=jo.getInt("jolly1");
						multiJollyAvv=jo.getInt("jolly2");
						// Category codes 1, 2 and 3 map to the level strings facili, medie and
						// difficili used throughout this class.
						final int cat=jo.getInt("cat1");
						if (cat==1) {
							livello="facili";
						} else if (cat==2) {
							livello="medie";
						} else if (cat==3) {
							livello="difficili";
						}
						final int catAvv=jo.getInt("cat2");
						if (catAvv==1) {
							multiCatAvv="facili";
						} else if (catAvv==2) {
							multiCatAvv="medie";
						} else if (catAvv==3) {
							multiCatAvv="difficili";
						}
						// multiProgr is how many quotations of the current level this player has
						// already been shown; formulazione uses it as the position in the shared
						// order.
						multiProgr=jo.getInt("lvl1");
						multiLvlAvv=jo.getInt("lvl2");
					} else if (DBnome.toLowerCase().equals(gioc2.toLowerCase())) {
						// Mirror of the branch above, with every suffix swapped.
						iam=2;
						multiNomeAvv=gioc1;
						punti=jo.getInt("punt2");
						multiPuntiAvv=jo.getInt("punt1");
						vite=jo.getInt("vite2");
						multiViteAvv=jo.getInt("vite1");
						multiVivoAvv=jo.getInt("vivo1");
						jolly=jo.getInt("jolly2");
						multiJollyAvv=jo.getInt("jolly1");
						final int cat=jo.getInt("cat2");
						if (cat==1) {
							livello="facili";
						} else if (cat==2) {
							livello="medie";
						} else if (cat==3) {
							livello="difficili";
						}
						final int catAvv=jo.getInt("cat1");
						if (catAvv==1) {
							multiCatAvv="facili";
						} else if (catAvv==2) {
							multiCatAvv="medie";
						} else if (catAvv==3) {
							multiCatAvv="difficili";
						}
						multiProgr=jo.getInt("lvl2");
						multiLvlAvv=jo.getInt("lvl1");
					}
					// Each order string is a ';'-separated list of 1-based quotation numbers
					// shared by both players, so both see the same sequence; for "3;1;2" the first
					// quotation dealt is the one at list index 2.
					final String ordineFac=jo.get("ordine_fac").toString();
					final String[] ordinefac=ordineFac.split(";");
					Collections.addAll(multiOrdineFac, ordinefac);
					final String ordineMed=jo.get("ordine_med").toString();
					final String[] ordinemed=ordineMed.split(";");
					Collections.addAll(multiOrdineMed, ordinemed);
					final String ordineDif=jo.get("ordine_dif").toString();
					final String[] ordinedif=ordineDif.split(";");
					Collections.addAll(multiOrdineDif, ordinedif);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		// Labels start from the values chosen above; tempo is still its initial 20.
		lbl_jolly.setText("Jolly: "+jolly);
		lbl_jolly.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.1*inches));
		lbl_punti.setText("Punti:\n"+punti);
		lbl_punti.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(5.2*inches));
		lbl_tempo.setText("Tempo:\n"+tempo);
		lbl_tempo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(5.2*inches));
		// The life icons are hidden from the top down so the visible ones match vite; 3 leaves all
		// three shown. The same chain recurs after every lost life.
		if (vite==2) {
			vita3.setVisibility(View.INVISIBLE);
		} else if (vite==1) {
			vita3.setVisibility(View.INVISIBLE);
			vita2.setVisibility(View.INVISIBLE);
		} else if (vite==0) {
			vita3.setVisibility(View.INVISIBLE);
			vita2.setVisibility(View.INVISIBLE);
			vita1.setVisibility(View.INVISIBLE);
		}
		// The background music loops and starts here only with audio on; onResume starts it again
		// after a pause.
		playerBgm=MediaPlayer.create(this, R.raw.musicagioco);
		playerBgm.setLooping(true);
		if (audio==1) {
			playerBgm.start();
		}
		// playerHurry is prepared ahead so ogniSecondo can start it at five seconds left.
		playerHurry=MediaPlayer.create(this, R.raw.hurry);
		// The touch listener only swaps the pressed and released backgrounds; returning false lets
		// the event go on to the click listener set below.
		btn_1.setOnTouchListener(new View.OnTouchListener(){
	        @Override 
	        public boolean onTouch(View v, MotionEvent event){
	            if(event.getAction()==MotionEvent.ACTION_DOWN){
	            	btn_1.setBackgroundResource(R.drawable.btnon);
	            } else if(event.getAction()==MotionEvent.ACTION_UP){
	            	btn_1.setBackgroundResource(R.drawable.btnoff);
	            }
	            return false;
	        }
		});
		// Same pressed-state handling as btn_1.
		btn_2.setOnTouchListener(new View.OnTouchListener(){
	        @Override 
	        public boolean onTouch(View v, MotionEvent event){
	        	if(event.getAction()==MotionEvent.ACTION_DOWN){
		        	btn_2.setBackgroundResource(R.drawable.btnon);
		        } else if(event.getAction()==MotionEvent.ACTION_UP){
		        	btn_2.setBackgroundResource(R.drawable.btnoff);
		        }
	            return false;
	        }
		});
		// Same pressed-state handling as btn_1.
		btn_3.setOnTouchListener(new View.OnTouchListener(){
	        @Override 
	        public boolean onTouch(View v, MotionEvent event){
	            if(event.getAction()==MotionEvent.ACTION_DOWN){
		        	btn_3.setBackgroundResource(R.drawable.btnon);
		        } else if(event.getAction()==MotionEvent.ACTION_UP){
		        	btn_3.setBackgroundResource(R.drawable.btnoff);
	            }
	            return false;
	        }
		});
		// Same pressed-state handling as btn_1.
		btn_4.setOnTouchListener(new View.OnTouchListener(){
	        @Override 
	        public boolean onTouch(View v, MotionEvent event){
	            if(event.getAction()==MotionEvent.ACTION_DOWN){
		        	btn_4.setBackgroundResource(R.drawable.btnon);
		        } else if(event.getAction()==MotionEvent.ACTION_UP){
		        	btn_4.setBackgroundResource(R.drawable.btnoff);
	            }
	            return false;
	        }
		});
		// tmpLvl is the download cursor, kept apart from livello; downloads start at the current
		// level and go on to the harder ones, so a match resumed on the medium level never loads
		// the easy table.
		tmpLvl=livello;
		// Play cannot begin until the chain of downloads reaches the hard table and posts
		// formulazione.
		downloaddomande();
		// An answer raises both flags and disables every button first, so only one answer counts
		// per quotation and the score drain stops at its next 100 ms run.
		btn_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				punteggioTimerSpento=1;
				btn_1.setEnabled(false);
				btn_2.setEnabled(false);
				btn_3.setEnabled(false);
				btn_4.setEnabled(false);
				btn_jolly.setEnabled(false);
				// A stopped and released player cannot be started again, so a new one replaces it
				// for the next countdown.
				if (playerHurry.isPlaying()) {
					playerHurry.stop();
					playerHurry.release();
					playerHurry=MediaPlayer.create(Game.this, R.raw.hurry);
				}
				tempoTimerSpento=1;
				// Answers are compared by their text against esatta. With 2000 points and an
				// answer after 3 seconds, the drain has taken about 300, so a right answer leaves
				// about 3700.
				if (btn_1.getText().toString().equals(esatta)) {
					punti+=2000;
					lbl_schermo.setText("ESATTO!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(8*inches));
					lbl_schermo.setTextColor(Color.parseColor("#00CC00"));
					lbl_punti.setText("Punti:\n"+punti);
					if (audio==1) {
						// Each sound effect gets its own MediaPlayer, released when it completes;
						// playerSuoni only keeps the latest one.
						playerSuoni=MediaPlayer.create(Game.this, R.raw.win);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {	
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					// numdomande is the level's list size before affibbia removed the shown
					// quotation, so 1 means it was the last one in single player; in a match the
					// lists keep their size and the level end is found by formulazione instead.
					if (numdomande==1) {
						fineDomandeTimer.postDelayed(fineDomande, 3000);
					} else {
						fraDomandeTimer.postDelayed(fraDomande, 3000);
					}
				} else {
					// A wrong answer costs 2000 points and one life, so the score can go negative.
					punti-=2000;
					vite-=1;
					lbl_schermo.setText("SBAGLIATO!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(8*inches));
					lbl_schermo.setTextColor(Color.parseColor("#FF0033"));
					lbl_punti.setText("Punti:\n"+punti);
					if (vite==2) {
						vita3.setVisibility(View.INVISIBLE);
					} else if (vite==1) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
					} else if (vite==0) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
						vita1.setVisibility(View.INVISIBLE);
					}
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.fail);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					// In a match a wrong answer ends the turn: the state is saved and the hand
					// passes instead of showing another quotation. A right answer keeps the turn.
					// In single-player the last life lost goes to fraDomande, which ends the game,
					// even on the level's last quotation.
					if (iam!=0) {
						multiPlayerHandlerTimer.postDelayed(multiPlayerHandler, 3000);
					} else if (numdomande==1 && vite!=0) {
						fineDomandeTimer.postDelayed(fineDomande, 3000);
					} else {
						fraDomandeTimer.postDelayed(fraDomande, 3000);
					}
				}
			}
		});
		// Same flow as the btn_1 click listener, checking btn_2's text.
		btn_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				punteggioTimerSpento=1;
				btn_1.setEnabled(false);
				btn_2.setEnabled(false);
				btn_3.setEnabled(false);
				btn_4.setEnabled(false);
				btn_jolly.setEnabled(false);
				if (playerHurry.isPlaying()) {
					playerHurry.stop();
					playerHurry.release();
					playerHurry=MediaPlayer.create(Game.this, R.raw.hurry);
				}
				tempoTimerSpento=1;
				if (btn_2.getText().toString().equals(esatta)) {
					punti+=2000;
					lbl_schermo.setText("ESATTO!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(8*inches));
					lbl_schermo.setTextColor(Color.parseColor("#00CC00"));
					lbl_punti.setText("Punti:\n"+punti);
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.win);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					if (numdomande==1) {
						fineDomandeTimer.postDelayed(fineDomande, 3000);
					} else {
						fraDomandeTimer.postDelayed(fraDomande, 3000);
					}
				} else {
					punti-=2000;
					vite-=1;
					lbl_schermo.setText("SBAGLIATO!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(8*inches));
					lbl_schermo.setTextColor(Color.parseColor("#FF0033"));
					lbl_punti.setText("Punti:\n"+punti);
					if (vite==2) {
						vita3.setVisibility(View.INVISIBLE);
					} else if (vite==1) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
					} else if (vite==0) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
						vita1.setVisibility(View.INVISIBLE);
					}
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.fail);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					if (iam!=0) {
						multiPlayerHandlerTimer.postDelayed(multiPlayerHandler, 3000);
					} else if (numdomande==1 && vite!=0) {
						fineDomandeTimer.postDelayed(fineDomande, 3000);
					} else {
						fraDomandeTimer.postDelayed(fraDomande, 3000);
					}
				}
			}
		});
		// Same flow as the btn_1 click listener, checking btn_3's text.
		btn_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				punteggioTimerSpento=1;
				btn_1.setEnabled(false);
				btn_2.setEnabled(false);
				btn_3.setEnabled(false);
				btn_4.setEnabled(false);
				btn_jolly.setEnabled(false);
				if (playerHurry.isPlaying()) {
					playerHurry.stop();
					playerHurry.release();
					playerHurry=MediaPlayer.create(Game.this, R.raw.hurry);
				}
				tempoTimerSpento=1;
				if (btn_3.getText().toString().equals(esatta)) {
					punti+=2000;
					lbl_schermo.setText("ESATTO!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(8*inches));
					lbl_schermo.setTextColor(Color.parseColor("#00CC00"));
					lbl_punti.setText("Punti:\n"+punti);
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.win);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						        	mediaPlayer.release();	    			    
						    }
						});
					}
					if (numdomande==1) {
						fineDomandeTimer.postDelayed(fineDomande, 3000);
					} else {
						fraDomandeTimer.postDelayed(fraDomande, 3000);
					}
				} else {
					punti-=2000;
					vite-=1;
					lbl_schermo.setText("SBAGLIATO!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(8*inches));
					lbl_schermo.setTextColor(Color.parseColor("#FF0033"));
					lbl_punti.setText("Punti:\n"+punti);
					if (vite==2) {
						vita3.setVisibility(View.INVISIBLE);
					} else if (vite==1) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
					} else if (vite==0) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
						vita1.setVisibility(View.INVISIBLE);
					}
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.fail);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					if (iam!=0) {
						multiPlayerHandlerTimer.postDelayed(multiPlayerHandler, 3000);
					} else if (numdomande==1 && vite!=0) {
						fineDomandeTimer.postDelayed(fineDomande, 3000);
					} else {
						fraDomandeTimer.postDelayed(fraDomande, 3000);
					}
				}
			}
		});
		// Same flow as the btn_1 click listener, checking btn_4's text.
		btn_4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				punteggioTimerSpento=1;
				btn_1.setEnabled(false);
				btn_2.setEnabled(false);
				btn_3.setEnabled(false);
				btn_4.setEnabled(false);
				btn_jolly.setEnabled(false);
				if (playerHurry.isPlaying()) {
					playerHurry.stop();
					playerHurry.release();
					playerHurry=MediaPlayer.create(Game.this, R.raw.hurry);
				}
				tempoTimerSpento=1;
				if (btn_4.getText().toString().equals(esatta)) {
					punti+=2000;
					lbl_schermo.setText("ESATTO!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(8*inches));
					lbl_schermo.setTextColor(Color.parseColor("#00CC00"));
					lbl_punti.setText("Punti:\n"+punti);
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.win);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					if (numdomande==1) {
						fineDomandeTimer.postDelayed(fineDomande, 3000);
					} else {
						fraDomandeTimer.postDelayed(fraDomande, 3000);
					}
				} else {
					punti-=2000;
					vite-=1;
					lbl_schermo.setText("SBAGLIATO!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(8*inches));
					lbl_schermo.setTextColor(Color.parseColor("#FF0033"));
					lbl_punti.setText("Punti:\n"+punti);
					if (vite==2) {
						vita3.setVisibility(View.INVISIBLE);
					} else if (vite==1) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
					} else if (vite==0) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
						vita1.setVisibility(View.INVISIBLE);
					}
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.fail);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					if (iam!=0) {
						multiPlayerHandlerTimer.postDelayed(multiPlayerHandler, 3000);
					} else if (numdomande==1 && vite!=0) {
						fineDomandeTimer.postDelayed(fineDomande, 3000);
					} else {
						fraDomandeTimer.postDelayed(fraDomande, 3000);
					}
				}
			}
		});
		// The jolly button is disabled at once so it works once per quotation; formulazione
		// enables it again.
		btn_jolly.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_jolly.setEnabled(false);
				// With no jolly left the label turns red for two seconds and dopoJolly restores
				// it; nothing is hidden.
				if (jolly==0) {
					lbl_jolly.setText("Jolly: 0");
					lbl_jolly.setTextColor(Color.parseColor("#FF0033"));
					dopoJollyTimer.postDelayed(dopoJolly, 2000);
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.nojolly);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
				} else {
					jolly();
				}
			}
		});
	}
	/**
	 * Hides two of the three wrong answers: it collects the button texts that differ from esatta,
	 * keeps one of them at random and hides the buttons whose text is still in the list. With
	 * wrong texts A, B, C and a draw of 1, B is removed from the list, so A and C are hidden and B
	 * stays next to the right answer.
	 */
	public void jolly() {
		// The count drops here, while the label shows "Et Voila'" until dopoJolly writes the new
		// count two seconds later.
		jolly-=1;
		lbl_jolly.setText("Et Voila'");
		ArrayList<String> treErrate=new ArrayList<String>();
		if (!btn_1.getText().toString().equals(esatta)) {
			treErrate.add(btn_1.getText().toString());
		}
		if (!btn_2.getText().toString().equals(esatta)) {
			treErrate.add(btn_2.getText().toString());
		}
		if (!btn_3.getText().toString().equals(esatta)) {
			treErrate.add(btn_3.getText().toString());
		}
		if (!btn_4.getText().toString().equals(esatta)) {
			treErrate.add(btn_4.getText().toString());
		}
		Random rndgenJolly=new Random();
		final int rndmJolly=rndgenJolly.nextInt(3);
		// rndmJolly is an int, so this picks ArrayList.remove(int) and removes by position, not by
		// value.
		treErrate.remove(rndmJolly);
		if (treErrate.contains(btn_1.getText().toString())) {
			btn_1.setVisibility(View.INVISIBLE);
		}
		if (treErrate.contains(btn_2.getText().toString())) {
			btn_2.setVisibility(View.INVISIBLE);
		}
		if (treErrate.contains(btn_3.getText().toString())) {
			btn_3.setVisibility(View.INVISIBLE);
		}
		if (treErrate.contains(btn_4.getText().toString())) {
			btn_4.setVisibility(View.INVISIBLE);
		}
		if (audio==1) {
			playerSuoni=MediaPlayer.create(this, R.raw.win);
			playerSuoni.start();
			playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
				public void onCompletion(MediaPlayer mediaPlayer) {
					mediaPlayer.reset();
			        	mediaPlayer.release();	    			    
			    }
			});
		}
		dopoJollyTimer.postDelayed(dopoJolly, 2000);
	}
	/**
	 * Saves the match after a lost life, a timeout or the end of the hard quotations. livello is
	 * mapped back to the 1/2/3 category codes used in the match JSON.
	 */
	public void MultiplayerHandler() {
		switch (livello) {
			case "facili":
				cat=1;
				break;
			case "medie":
				cat=2;
				break;
			case "difficili":
				cat=3;
				break;
		}
		// vivo tells the server whether this player is still in play: it drops to 0 with the last
		// life, and fineDomande sets it to 0 after the hard quotations. While the opponent is still
		// in play, the match is always saved. Once the opponent is out, the match is saved only
		// when this player is out too; until then the next quotation follows.
		if (vite==0) {
			vivo=0;
		}
		if (multiVivoAvv==1) {
			progressDialog.setMessage("Salvataggio partita in corso...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			// The dialog stays up and blocks input until PartitaUpdateEUnlock finishes.
			new PartitaUpdateEUnlock().execute(new ApiConnector());
		} else {
			if (vivo==0) {
				progressDialog.setMessage("Salvataggio partita in corso...");
				progressDialog.setCancelable(false);
				progressDialog.show();
				new PartitaUpdateEUnlock().execute(new ApiConnector());
			} else {
				// The three-second pause has already passed in the caller, so the next step is
				// posted without delay.
				fraDomandeTimer.post(fraDomande);
			}
		}
	}
	/**
	 * Uploads this player's state, then shows a summary, posts haiPerso after four seconds and
	 * starts the opponent lookup for a notification. avvVinto stays -1 while the opponent is still
	 * in play, which GetRegIdFromNome turns into a turn notice; 0 or 1 turns it into a result
	 * notice.
	 */
	final class PartitaUpdateEUnlock extends AsyncTask<ApiConnector, Long, JSONArray>{
        protected JSONArray doInBackground(ApiConnector... apis) {
            // cat comes from MultiplayerHandler, which sets it just before this task starts.
            return apis[0].PartitaUpdateEUnlock(id,iam,punti,vite,vivo,jolly,cat,multiProgr,multiNomeAvv);
        }        
        protected void onPostExecute(JSONArray result) {
        	progressDialog.cancel();
        	if (result!=null) {
        		// The opponent still in play: the turn passes, or this player has finished while
        		// the opponent goes on.
        		if (multiVivoAvv==1) {
					if (vivo!=0) {
						lbl_schermo.setText(DBnome+" - "+multiNomeAvv+"\n"+punti+" - "+multiPuntiAvv+"\nCit. "+multiProgr+" delle "+livello+" - Cit. "+multiLvlAvv+" delle "+multiCatAvv+"\n"+vite+" vite e "+jolly+" jolly - "+multiViteAvv+" vite e "+multiJollyAvv+" jolly\n"+"La mano passa all'avversario");
						lbl_schermo.setTextColor(Color.parseColor("#000000"));
						lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.5*inches));
						haiPersoTimer.postDelayed(haiPerso,4000);
						new GetRegIdFromNome().execute(new ApiConnector());
					} else {
						lbl_schermo.setText(DBnome+", hai concluso la partita contro "+multiNomeAvv+"\n"+punti+" - "+multiPuntiAvv+"\nCit. "+multiProgr+" delle "+livello+" - Cit. "+multiLvlAvv+" delle "+multiCatAvv+"\n"+vite+" vite e "+jolly+" jolly - "+multiViteAvv+" vite e "+multiJollyAvv+" jolly");
						lbl_schermo.setTextColor(Color.parseColor("#000000"));
						lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.5*inches));
						haiPersoTimer.postDelayed(haiPerso,4000);
						new GetRegIdFromNome().execute(new ApiConnector());
					}
				} else {
					// Both players are out, so the result is final; the comparison is strict, so a
					// tie of 5000 to 5000 shows the losing message and sets avvVinto to 1.
					if (punti>multiPuntiAvv) {
						lbl_schermo.setText(DBnome+"! Hai vinto la sfida contro "+multiNomeAvv+"\n"+punti+" - "+multiPuntiAvv+"\nCit. "+multiProgr+" delle "+livello+" - Cit. "+multiLvlAvv+" delle "+multiCatAvv+"\n"+" CONGRATULAZIONI!");
						lbl_schermo.setTextColor(Color.parseColor("#000000"));
						lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.5*inches));
						haiPersoTimer.postDelayed(haiPerso,4000);
						avvVinto=0;
						new GetRegIdFromNome().execute(new ApiConnector());
					} else {
						lbl_schermo.setText(DBnome+", hai perso la sfida contro "+multiNomeAvv+"\n"+punti+" - "+multiPuntiAvv+"\nCit. "+multiProgr+" delle "+livello+" - Cit. "+multiLvlAvv+" delle "+multiCatAvv);
						lbl_schermo.setTextColor(Color.parseColor("#000000"));
						lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.5*inches));
						haiPersoTimer.postDelayed(haiPerso,4000);
						avvVinto=1;
						new GetRegIdFromNome().execute(new ApiConnector());
					}
				}
        	} else {
        		// On a failed save only the warning is shown; haiPerso is not posted and the game
        		// stays on screen.
        		Toast toast=Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.setText("Errore salvataggio progressi... La partita potrebbe essere compromessa"); 
    			toast.show();
        	}
        	
        }      
    }
	/**
	 * Reads the opponent's reg_id from the first element of the result and picks the notice from
	 * avvVinto: 0 or 1 sends the result, -1 the turn notice. A null result or a JSON error sends
	 * nothing.
	 */
	private class GetRegIdFromNome extends AsyncTask<ApiConnector, Long, JSONArray> {
		public JSONArray doInBackground(ApiConnector... apis) {
			return apis[0].GetRegIdFromNome(multiNomeAvv);
		}
		public void onPostExecute(final JSONArray result) {
			if (result!=null) {
				try {
					JSONObject jo=result.getJSONObject(0);
					regidAvv=jo.get("reg_id").toString();
					if (avvVinto==1||avvVinto==0) {
						new InviaNotificaVintoOPerso().execute(new ApiConnector());
					} else if (avvVinto==-1) {
						new InviaNotificaAdAvversario().execute(new ApiConnector());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Sends the turn notice to regidAvv; the response is only logged.
	 */
	private class InviaNotificaAdAvversario extends AsyncTask<ApiConnector, Long, JSONObject> {
		public JSONObject doInBackground(ApiConnector... apis) {
			return apis[0].InviaNotificaAdAvversario(regidAvv);
		}
		public void onPostExecute(final JSONObject result) {
			Log.e("gcm", "notifica inviata");
		}
	}
	/**
	 * Sends the match result with avvVinto and this player's name; the response is only logged.
	 */
	private class InviaNotificaVintoOPerso extends AsyncTask<ApiConnector, Long, JSONObject> {
		public JSONObject doInBackground(ApiConnector... apis) {
			return apis[0].InviaNotificaVintoOPerso(regidAvv, avvVinto, DBnome);
		}
		public void onPostExecute(final JSONObject result) {
			Log.e("gcm", "notifica inviata");
		}
	}
	/**
	 * Suspends match id on the server; the activity closes whatever the result, null included.
	 */
	final class SospendiPartita extends AsyncTask<ApiConnector, Long, JSONArray>{
        protected JSONArray doInBackground(ApiConnector... apis) {
            return apis[0].SospendiPartita(id);
        }        
        protected void onPostExecute(JSONArray result) {
        	progressDialog.cancel();
        	finish();
        }      
    }
	
	/**
	 * Each call downloads one table in an AsyncTask; its completion moves tmpLvl one level up and
	 * calls this method again, and the hard table's completion posts formulazione. A null result
	 * or a JSON error ends the chain, and the screen keeps the download message.
	 */
	public void downloaddomande() {
		lbl_schermo.setText("Download citazioni...\nAttendere");
		lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.1*inches));
		switch (tmpLvl) {
			case "facili":
				class ReadTableFacili extends AsyncTask<ApiConnector, Long, JSONArray>{
			        protected JSONArray doInBackground(ApiConnector... apis) {
			            return apis[0].ReadTableFacili();
			        }        
			        protected void onPostExecute(JSONArray result) {
			            if(result != null){
			                try {
			                	JSONObject fonte;
				                // Each row appends to all five lists together, so one index names
				                // the same row in each; affibbia relies on that.
				                for(int i=0; i<result.length(); i++) {
									fonte = result.getJSONObject(i);
									// Stored text carries placeholder tokens that the replace
									// chain turns back into characters, after stripping ';':
									// "L-apo-amore_vero" becomes "L'amore vero". WriteScore
									// applies the reverse mapping.
									citazioni_facili.add(fonte.getString("citazione").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									errate1_facili.add(fonte.getString("errata1").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									errate2_facili.add(fonte.getString("errata2").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									errate3_facili.add(fonte.getString("errata3").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									giuste_facili.add(fonte.getString("giusta").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
				                }
				                // Next link of the chain: the medium table.
				                tmpLvl="medie";
				                Log.e("switch", "medie");
				                downloaddomande();
				             } catch (JSONException e) {
			 					e.printStackTrace();
			            	} 				 
			        	}
			        }      
			    }
				new ReadTableFacili().execute(new ApiConnector());
				break;
			case "medie":
				class ReadTableMedie extends AsyncTask<ApiConnector, Long, JSONArray>{
			        protected JSONArray doInBackground(ApiConnector... apis) {
			            return apis[0].ReadTableMedie();
			        }        
			        protected void onPostExecute(JSONArray result) {
			            if(result != null){
			                try {
			                	JSONObject fonte;
				                for(int i=0; i<result.length(); i++) {
				                	fonte = result.getJSONObject(i);
									// Same decoding as the easy table.
									citazioni_medie.add(fonte.getString("citazione").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									errate1_medie.add(fonte.getString("errata1").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									errate2_medie.add(fonte.getString("errata2").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									errate3_medie.add(fonte.getString("errata3").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									giuste_medie.add(fonte.getString("giusta").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
				                }
				                // Next link of the chain: the hard table.
				                tmpLvl="difficili";
				                Log.e("switch", "difficili");
				                downloaddomande();
				             } catch (JSONException e) {
			 					e.printStackTrace();
			            	} 				 
			        	}
			        }        
			    }
				new ReadTableMedie().execute(new ApiConnector());
				break;
			case "difficili":
				class ReadTableDifficili extends AsyncTask<ApiConnector, Long, JSONArray>{
			        protected JSONArray doInBackground(ApiConnector... apis) {
			            return apis[0].ReadTableDifficili();
			        }        
			        protected void onPostExecute(JSONArray result) {
			            if(result != null){
			                try {
				                JSONObject fonte;
				                for(int i=0; i<result.length(); i++) {
									fonte = result.getJSONObject(i);
									// Same decoding as the easy table.
									citazioni_difficili.add(fonte.getString("citazione").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									errate1_difficili.add(fonte.getString("errata1").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									errate2_difficili.add(fonte.getString("errata2").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									errate3_difficili.add(fonte.getString("errata3").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
									giuste_difficili.add(fonte.getString("giusta").replaceAll(";", "").replaceAll("_", " ").replaceAll("-apo-", "'").replaceAll("-virgolette-", "\"").replaceAll("-perc-", "%").replaceAll("-invio-", "\n").replaceAll("-min-", "<").replaceAll("-mag-", ">").replaceAll("-euro-", "€").replaceAll("-ecom-", "&").replaceAll("-aacc-", "à").replaceAll("-eaap-", "è").replaceAll("-each-", "é").replaceAll("-iacc-", "ì").replaceAll("-oacc-", "ò").replaceAll("-uacc-", "ù"));
				                }
								Log.e("switch", "fine");
				                // The last table is in, so the first quotation is dealt.
				                formulazioneTimer.post(formulazione);
				             } catch (JSONException e) {
			 					e.printStackTrace();
			            	} 				 
			        	}
			        }      
			    }
				new ReadTableDifficili().execute(new ApiConnector());
				break;
		}
	}
	/**
	 * Text scale read from the preferences in onCreate.
	 */
	private double inches;
	public String DBnome;
	public int DBpunti;
	public int audio;
	InterstitialAd mInterstitialAd;
	/**
	 * Five parallel lists per level, filled by downloaddomande and, in single player, shrunk by
	 * affibbia as quotations are used.
	 */
	public ArrayList<String> citazioni_facili=new ArrayList<String>();
	public ArrayList<String> giuste_facili=new ArrayList<String>();
	public ArrayList<String> errate1_facili=new ArrayList<String>();
	public ArrayList<String> errate2_facili=new ArrayList<String>();
	public ArrayList<String> errate3_facili=new ArrayList<String>();
	public ArrayList<String> citazioni_medie=new ArrayList<String>();
	public ArrayList<String> giuste_medie=new ArrayList<String>();
	public ArrayList<String> errate1_medie=new ArrayList<String>();
	public ArrayList<String> errate2_medie=new ArrayList<String>();
	public ArrayList<String> errate3_medie=new ArrayList<String>();
	public ArrayList<String> citazioni_difficili=new ArrayList<String>();
	public ArrayList<String> giuste_difficili=new ArrayList<String>();
	public ArrayList<String> errate1_difficili=new ArrayList<String>();
	public ArrayList<String> errate2_difficili=new ArrayList<String>();
	public ArrayList<String> errate3_difficili=new ArrayList<String>();
	public String citazione;
	/**
	 * Seconds left on the current quotation; formulazione resets it to 20.
	 */
	public int tempo=20;
	public TextView lbl_schermo;
	public TextView lbl_tempo;
	public TextView lbl_punti;
	/**
	 * Current score; it drains by 100 per second while a quotation runs, moves by 2000 per answer
	 * and may go below zero.
	 */
	public int punti;
	/**
	 * Scratch list for dealing answers; affibbia fills it with four entries and removes all four,
	 * so it is empty between quotations.
	 */
	public ArrayList<String> risposte=new ArrayList<String>(4);
	public Button btn_1;
	public Button btn_2;
	public Button btn_3;
	public Button btn_4;
	/**
	 * Text of the right answer for the quotation on screen; the buttons and jolly() compare
	 * against it.
	 */
	public String esatta;
	/**
	 * Each Handler is created with the activity, so its posts run on the main thread beside the
	 * click listeners.
	 */
	public Handler ogniSecondoTimer=new Handler();
	public Handler punteggioTimer=new Handler();
	public Handler fraDomandeTimer=new Handler();
	public Handler haiPersoTimer=new Handler();
	public Handler dopoJollyTimer=new Handler();
	public Handler fineDomandeTimer=new Handler();
	public Handler formulazioneTimer=new Handler();
	public Handler multiPlayerHandlerTimer=new Handler();
	/**
	 * playerBgm is created once in onCreate and released in onDestroy.
	 */
	public MediaPlayer playerBgm;
	public MediaPlayer playerSuoni;
	public MediaPlayer playerHurry;
	/**
	 * For both flags, 0 lets the loop keep rescheduling and 1 makes it stop at its next run. Both
	 * start at 1, as no loop runs before the first quotation.
	 */
	public int punteggioTimerSpento=1;
	public int tempoTimerSpento=1;
	public TextView lbl_jolly;
	public ImageButton btn_jolly;
	/**
	 * Jollies left; jolly() lowers it.
	 */
	public int jolly;
	/**
	 * Lives left, from 3 down to 0; the icons mirror it.
	 */
	public int vite;
	public ImageView vita1;
	public ImageView vita2;
	public ImageView vita3;
	/**
	 * Current level, one of facili, medie or difficili; fineDomande moves it up.
	 */
	public String livello;
	/**
	 * Size of the current level's list when formulazione last ran.
	 */
	public int numdomande;
	/**
	 * Row of the current level dealt by affibbia.
	 */
	public int indexcit;
	public String partita;
	/**
	 * Match id; 0 in single player, and affibbia and formulazione use it to choose the
	 * single-player rules.
	 */
	public int id=0;
	/**
	 * 0 in single player, otherwise 1 or 2 for this device's side in the match JSON.
	 */
	public int iam=0;
	/**
	 * Opponent's name, score, lives, jollies, level, play flag and progress as read from the match
	 * JSON; they are shown in the summaries but not changed here.
	 */
	public String multiNomeAvv;
	public int multiPuntiAvv;
	public int multiViteAvv;
	public int multiJollyAvv;
	public String multiCatAvv;
	public int multiVivoAvv;
	public int multiProgr;
	public int multiLvlAvv;
	/**
	 * Opponent's registration id, set by GetRegIdFromNome before a notice is sent.
	 */
	public String regidAvv;
	/**
	 * Shared quotation orders per level, as strings of 1-based numbers.
	 */
	public ArrayList<String> multiOrdineFac=new ArrayList<String>();
	public ArrayList<String> multiOrdineMed=new ArrayList<String>();
	public ArrayList<String> multiOrdineDif=new ArrayList<String>();
	/**
	 * 1 while this player is in play, 0 once out of lives or of quotations.
	 */
	public int vivo=1;
	/**
	 * Category code 1 to 3 of livello, sent with the match update.
	 */
	public int cat;
	/**
	 * -1 until the match is decided; 0 when this player scored more, 1 otherwise.
	 */
	public int avvVinto=-1;
	/**
	 * Level whose table downloaddomande fetches next.
	 */
	public String tmpLvl;
	private ProgressDialog progressDialog;
	
	/**
	 * While its flag is 0 it takes 10 points every 100 ms, 100 points per second; a quotation left
	 * to run out all 20 seconds costs about 2000. Once the flag is 1 it stops rescheduling.
	 */
	Runnable punteggio=new Runnable() {
		public void run() {
			if (punteggioTimerSpento==0) {
				punti-=10;
				lbl_punti.setText("Punti:\n"+punti);
				punteggioTimer.postDelayed(punteggio, 100);
			}
		}
	};
	/**
	 * Ends the game: shows the interstitial if it has loaded, whose close listener finishes the
	 * activity, or finishes at once. mInterstitialAd comes from formulazione, which has run before
	 * any path that posts this.
	 */
	Runnable haiPerso=new Runnable() {
		public void run() {
			tempoTimerSpento=1;
			punteggioTimerSpento=1;
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
		    } else {
		    	finish();
		    }
		}
	};
	/**
	 * Wraps MultiplayerHandler so it can be posted with a delay.
	 */
	Runnable multiPlayerHandler=new Runnable() {
		public void run() {
			   MultiplayerHandler();
		}
	};
	/**
	 * One tick per second while its flag is 0: tempo drops by one and the label colour follows it.
	 * The order of the tests matters: 10 to 8 yellow, 7 and 6 orange, 5 starts the hurry sound and
	 * keeps the orange, 4 and below red; for example tempo 5 matches only the second test.
	 */
	Runnable ogniSecondo=new Runnable() {
		public void run() {
			if (tempoTimerSpento==0) {
				tempo-=1;
				lbl_tempo.setText("Tempo:\n"+tempo);
				if (tempo<=4) {
					lbl_tempo.setTextColor(Color.parseColor("#FF0033"));
				} else if (tempo<=5) {
					if (audio==1) {
						playerHurry.start();
					}
				} else if (tempo<=7) {
					lbl_tempo.setTextColor(Color.parseColor("#FF6600"));
				} else if (tempo<=10) {
					lbl_tempo.setTextColor(Color.parseColor("#FFFF00"));
				} else {
					lbl_tempo.setTextColor(Color.parseColor("#FFFFFF"));
				}
				// While time remains the next tick is scheduled and the drain flag kept open.
				if (tempo!=0) {
					punteggioTimerSpento=0;
					ogniSecondoTimer.postDelayed(ogniSecondo, 1000);
				} else {
					// At zero the quotation counts as lost: loops stopped, buttons locked, one
					// life gone, but no 2000-point penalty as for a wrong answer.
					punteggioTimerSpento=1;
					tempoTimerSpento=1;
					btn_1.setEnabled(false);
					btn_2.setEnabled(false);
					btn_3.setEnabled(false);
					btn_4.setEnabled(false);
					btn_jolly.setEnabled(false);
					lbl_schermo.setText("TEMPO SCADUTO!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(5.4*inches));
					lbl_schermo.setTextColor(Color.parseColor("#FF0033"));
					vite-=1;
					if (vite==2) {
						vita3.setVisibility(View.INVISIBLE);
					} else if (vite==1) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
					} else if (vite==0) {
						vita3.setVisibility(View.INVISIBLE);
						vita2.setVisibility(View.INVISIBLE);
						vita1.setVisibility(View.INVISIBLE);
					}
					// The hurry player may still be sounding, so it is released and a new one made
					// for the next quotation.
					if (playerHurry!=null) {
						playerHurry.release();
					}
					playerHurry=MediaPlayer.create(Game.this, R.raw.hurry);
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.fail);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					// In single-player a timeout on the level's last quotation, with lives left, goes
					// straight to fineDomande, as the answer paths do.
					if (iam!=0) {
						multiPlayerHandlerTimer.postDelayed(multiPlayerHandler, 3000);
					} else if (numdomande==1 && vite!=0) {
						fineDomandeTimer.postDelayed(fineDomande, 3000);
					} else {
						fraDomandeTimer.postDelayed(fraDomande, 3000);
					}
				}
			}	
		}
	};
	/**
	 * Deals the next quotation. It creates and loads a fresh interstitial whose close finishes the
	 * activity, resets the clock to 20, enables and shows all four buttons again (jolly() may have
	 * hidden two) and enables the jolly, then picks the row for the current level.
	 */
	Runnable formulazione=new Runnable() {
		public void run() {
			mInterstitialAd = new InterstitialAd(Game.this);
		    mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    requestNewInterstitial();
		    mInterstitialAd.setAdListener(new AdListener() {
		      @Override
		      public void onAdClosed() {
		    	requestNewInterstitial();
		    	finish();
		      }
		    });
			tempo=20;
			lbl_tempo.setText("Tempo:\n"+tempo);
			lbl_tempo.setTextColor(Color.parseColor("#FFFFFF"));
			btn_1.setEnabled(true);
			btn_2.setEnabled(true);
			btn_3.setEnabled(true);
			btn_4.setEnabled(true);
			btn_1.setVisibility(View.VISIBLE);
			btn_2.setVisibility(View.VISIBLE);
			btn_3.setVisibility(View.VISIBLE);
			btn_4.setVisibility(View.VISIBLE);
			btn_jolly.setEnabled(true);
			switch (livello) {
				case "facili":
					numdomande=citazioni_facili.size();
					Log.e("multi","numdomande "+numdomande+" e multiProg "+multiProgr);
					if (id!=0) {
						// In a match the level ends once multiProgr reaches the level size;
						// otherwise progress advances and the shared order gives the row, so for
						// order "4;2;7" and multiProgr going from 1 to 2, entry "2" selects index
						// 1.
						if (multiProgr==numdomande) {
							fineDomandeTimer.post(fineDomande);
						} else {
							multiProgr+=1;
							indexcit=Integer.parseInt(multiOrdineFac.get(multiProgr-1))-1;
							Log.e("multi",multiOrdineFac.toString());
							Log.e("multi",String.valueOf(indexcit));
							affibbia();
						}
					} else {
						// In single player an empty list ends the level; otherwise a random
						// remaining row is dealt, and affibbia removes it so it is not dealt
						// again.
						if (numdomande==0) {
							fineDomandeTimer.post(fineDomande);
						} else {
							Random rndGen1=new Random();
							indexcit=rndGen1.nextInt(numdomande);
							affibbia();
						}
					}
					break;
				case "medie":
					numdomande=citazioni_medie.size();
					Log.e("multi","numdomande "+numdomande+" e multiProg "+multiProgr);
					if (id!=0) {
						if (multiProgr==numdomande) {
							fineDomandeTimer.post(fineDomande);
						} else {
							multiProgr+=1;
							indexcit=Integer.parseInt(multiOrdineMed.get(multiProgr-1))-1;
							Log.e("multi",multiOrdineMed.toString());
							Log.e("multi",String.valueOf(indexcit));
							affibbia();
						}
					} else {
						if (numdomande==0) {
							fineDomandeTimer.post(fineDomande);
						} else {
							Random rndGen1=new Random();
							indexcit=rndGen1.nextInt(numdomande);
							affibbia();
						}
					}
					break;
				case "difficili":
					numdomande=citazioni_difficili.size();
					Log.e("multi","numdomande "+numdomande+" e multiProg "+multiProgr);
					if (id!=0) {
						if (multiProgr==numdomande) {
							fineDomandeTimer.post(fineDomande);
						} else {
							multiProgr+=1;
							indexcit=Integer.parseInt(multiOrdineDif.get(multiProgr-1))-1;
							Log.e("multi",multiOrdineDif.toString());
							Log.e("multi",String.valueOf(indexcit));
							affibbia();
						}
					} else {
						if (numdomande==0) {
							fineDomandeTimer.post(fineDomande);
						} else {
							Random rndGen1=new Random();
							indexcit=rndGen1.nextInt(numdomande);
							affibbia();
						}
					}
					break;
			}
			// Long text gets a smaller size: a quotation over 200 characters 3.4*inches instead of
			// 4.5*inches, an answer over 30 characters 2.9*inches instead of 3.8*inches.
			lbl_schermo.setTextColor(Color.parseColor("#000000"));
        	if (lbl_schermo.getText().toString().length()>200) {
        		lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(3.4*inches));
            } else {
            	lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.5*inches));
            }
            if (btn_1.getText().toString().length()>30) {
            	btn_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(2.9*inches));
            } else {
            	btn_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(3.8*inches));
            }
            if (btn_2.getText().toString().length()>30) {
            	btn_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(2.9*inches));
            } else {
            	btn_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(3.8*inches));
            }
            if (btn_3.getText().toString().length()>30) {
            	btn_3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(2.9*inches));
            } else {
            	btn_3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(3.8*inches));
            }
            if (btn_4.getText().toString().length()>30) {
            	btn_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(2.9*inches));
            } else {
            	btn_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(3.8*inches));
            }			
			// Opening both flags before posting the loops; the first score run comes after 100 ms
			// and the first clock tick after one second.
			tempoTimerSpento=0;
			punteggioTimerSpento=0;
			punteggioTimer.postDelayed(punteggio, 100);
			ogniSecondoTimer.postDelayed(ogniSecondo, 1000);
		}
	};
	/**
	 * Step between quotations: both loops are stopped and, with lives left, the next quotation is
	 * dealt at once; with none the game is over.
	 */
	Runnable fraDomande=new Runnable() {
		public void run() {
			punteggioTimerSpento=1;
			tempoTimerSpento=1;
			if (vite!=0) {
				formulazioneTimer.post(formulazione);
			} else {
				lbl_schermo.setText("GAME OVER!\n"+DBnome+" hai fatto\n"+punti+" punti!");
				lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.5*inches));
				lbl_schermo.setTextColor(Color.parseColor("#000000"));
				if (audio==1) {
					playerSuoni=MediaPlayer.create(Game.this, R.raw.lost);
					playerSuoni.start();
					playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
						public void onCompletion(MediaPlayer mediaPlayer) {
							mediaPlayer.reset();
					    	mediaPlayer.release();	    			    
					    }
					});
				}
				// A new best is stored only when the score is above zero and above DBpunti, both
				// in the preferences and on the server through WriteScore.
				if (punti>0) {
					if (punti>DBpunti) {
						SharedPreferences prefs=getSharedPreferences("prefz",MODE_PRIVATE);
						SharedPreferences.Editor editor=prefs.edit();
						editor.remove("punti");
						editor.putInt("punti", punti);
						editor.apply();
						lbl_schermo.setText(lbl_schermo.getText()+"\nHai battuto il tuo miglior punteggio!");
						new WriteScore().execute(new ApiConnector());
					} else {
						lbl_schermo.setText(lbl_schermo.getText()+"\nNon hai battuto il tuo miglior punteggio");
					}
				} else {
					// A score of zero or less gets one of ten remarks, drawn from 0 to 9, each of
					// which has a branch.
					Random rndgenPerso=new Random();
					final int rndm=rndgenPerso.nextInt(10);
					if (rndm==0) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nDiciamo che hai fatto pena\n...");
					} else if (rndm==1) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nNon ci siamo\n...");
					} else if (rndm==2) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nPeggio di così\n...");
					} else if (rndm==3) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nPuoi migliorare molto\n...");
					} else if (rndm==4) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nSeriamente? Dai\n...");
					} else if (rndm==5) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nDifficile fare peggio\n...");
					} else if (rndm==6) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nRitenta, sarai più fortunato\n...");
					} else if (rndm==7) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nNo comment\n...");
					} else if (rndm==8) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nAllora sei bravo\n...");
					} else if (rndm==9) {
						lbl_schermo.setText(lbl_schermo.getText()+"\nChe dire\n...");
					}
				}
				// haiPerso closes the game three and a half seconds after the message.
				haiPersoTimer.postDelayed(haiPerso, 3500);
			}
		}
	};
	/**
	 * End of a level: easy moves to medium and medium to hard, each with a three-second message
	 * before formulazione deals again; after the hard level the game ends.
	 */
	Runnable fineDomande=new Runnable() {
		public void run() {
			punteggioTimerSpento=1;
			tempoTimerSpento=1;
			// The answers and the jolly stay locked while the level message shows; in a match
			// formulazione has enabled them before it finds the level's end.
			btn_1.setEnabled(false);
			btn_2.setEnabled(false);
			btn_3.setEnabled(false);
			btn_4.setEnabled(false);
			btn_jolly.setEnabled(false);
			Log.d("DEBUG", "switch");
			switch (livello) {
				case "facili":
					// multiProgr restarts at 0 because each level's order is read from its first
					// entry. After the hard ones it keeps the count played, which a match saves.
					multiProgr=0;
					lbl_schermo.setText("HAI FINITO LE CITAZIONI FACILI!\nORA PASSIAMO ALLE MEDIE!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.5*inches));
					lbl_schermo.setTextColor(Color.parseColor("#000000"));
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.tuttowin);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					// formulazione reads livello, so it must change before formulazione runs.
					livello="medie";
					formulazioneTimer.postDelayed(formulazione, 3000);
					break;
				case "medie":
					multiProgr=0;
					lbl_schermo.setText("HAI FINITO LE CITAZIONI MEDIE!\nORA PASSIAMO ALLE DIFFICILI!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.5*inches));
					lbl_schermo.setTextColor(Color.parseColor("#000000"));
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.tuttowin);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					livello="difficili";
					formulazioneTimer.postDelayed(formulazione, 3000);
					break;
				case "difficili":
					lbl_schermo.setText("HAI FINITO IL GIOCO!\nSEI IL MIGLIORE! COMPLIMENTI!");
					lbl_schermo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(4.5*inches));
					lbl_schermo.setTextColor(Color.parseColor("#000000"));
					if (audio==1) {
						playerSuoni=MediaPlayer.create(Game.this, R.raw.tuttowin);
						playerSuoni.start();
						playerSuoni.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.reset();
						    	mediaPlayer.release();	    			    
						    }
						});
					}
					// In a match this player's part is over: it is saved through MultiplayerHandler
					// with vivo 0, and its points are no single-player best score.
					if (iam!=0) {
						vivo=0;
						multiPlayerHandlerTimer.postDelayed(multiPlayerHandler, 3000);
						break;
					}
					// Unlike the game-over path, a best score here is stored with no check that it
					// is above zero.
					if (punti>DBpunti) {
						SharedPreferences prefs=getSharedPreferences("prefz",MODE_PRIVATE);
						SharedPreferences.Editor editor=prefs.edit();
						editor.remove("punti");
						editor.putInt("punti", punti);
						editor.apply();
						new WriteScore().execute(new ApiConnector());
					}
					haiPersoTimer.postDelayed(haiPerso, 3000);
					break;
			}
		}
	};
	/**
	 * Restores the jolly label to the current count in white after the two-second message.
	 */
	Runnable dopoJolly=new Runnable() {
		public void run() {
			lbl_jolly.setText("Jolly: "+jolly);
			lbl_jolly.setTextColor(Color.parseColor("#FFFFFF"));
		}
	};
	
	/**
	 * Shows the row at indexcit of the current level and deals its four answers at random: one
	 * drawn from four for btn_1, one of the three left for btn_2, one of two for btn_3 and the
	 * last for btn_4. With draws 2, 0, 1 on [G, E1, E2, E3], btn_1 gets E2, btn_2 G, btn_3 E3 and
	 * btn_4 E1, and risposte ends empty.
	 */
	public void affibbia() {
		switch (livello) {
			case "facili":
				citazione=citazioni_facili.get(indexcit);
				esatta=giuste_facili.get(indexcit);
				risposte.add(giuste_facili.get(indexcit));
				risposte.add(errate1_facili.get(indexcit));
				risposte.add(errate2_facili.get(indexcit));
				risposte.add(errate3_facili.get(indexcit));
				lbl_schermo.setText(citazione);
				final Random randomizerFacili=new Random();
				final int btn_1_indexFac=randomizerFacili.nextInt(4);
				btn_1.setText(risposte.get(btn_1_indexFac));
				risposte.remove(btn_1_indexFac);
				final int btn_2_indexFac=randomizerFacili.nextInt(3);
				btn_2.setText(risposte.get(btn_2_indexFac));
				risposte.remove(btn_2_indexFac);
				final int btn_3_indexFac=randomizerFacili.nextInt(2);
				btn_3.setText(risposte.get(btn_3_indexFac));
				risposte.remove(btn_3_indexFac);
				final int btn_4_indexFac=0;
				btn_4.setText(risposte.get(btn_4_indexFac));
				risposte.remove(btn_4_indexFac);
				// In single player the row leaves all five lists, so it is not dealt twice and the
				// list size counts what is left; a match keeps the lists whole because its indices
				// come from the shared order.
				if (id==0) {
					citazioni_facili.remove(indexcit);
					giuste_facili.remove(indexcit);
					errate1_facili.remove(indexcit);
					errate2_facili.remove(indexcit);
					errate3_facili.remove(indexcit);
				}
				break;
			case "medie":
				citazione=citazioni_medie.get(indexcit);
				esatta=giuste_medie.get(indexcit);
				risposte.add(giuste_medie.get(indexcit));
				risposte.add(errate1_medie.get(indexcit));
				risposte.add(errate2_medie.get(indexcit));
				risposte.add(errate3_medie.get(indexcit));
				lbl_schermo.setText(citazione);
				final Random randomizerMedie=new Random();
				final int btn_1_indexMed=randomizerMedie.nextInt(4);
				btn_1.setText(risposte.get(btn_1_indexMed));
				risposte.remove(btn_1_indexMed);
				final int btn_2_indexMed=randomizerMedie.nextInt(3);
				btn_2.setText(risposte.get(btn_2_indexMed));
				risposte.remove(btn_2_indexMed);
				final int btn_3_indexMed=randomizerMedie.nextInt(2);
				btn_3.setText(risposte.get(btn_3_indexMed));
				risposte.remove(btn_3_indexMed);
				final int btn_4_indexMed=0;
				btn_4.setText(risposte.get(btn_4_indexMed));
				risposte.remove(btn_4_indexMed);
				// Same removal rule as the easy level.
				if (id==0) {
					citazioni_medie.remove(indexcit);
					giuste_medie.remove(indexcit);
					errate1_medie.remove(indexcit);
					errate2_medie.remove(indexcit);
					errate3_medie.remove(indexcit);
				}
				break;
			case "difficili":
				citazione=citazioni_difficili.get(indexcit);
				esatta=giuste_difficili.get(indexcit);
				risposte.add(giuste_difficili.get(indexcit));
				risposte.add(errate1_difficili.get(indexcit));
				risposte.add(errate2_difficili.get(indexcit));
				risposte.add(errate3_difficili.get(indexcit));
				lbl_schermo.setText(citazione);
				final Random randomizerDifficili=new Random();
				final int btn_1_indexDif=randomizerDifficili.nextInt(4);
				btn_1.setText(risposte.get(btn_1_indexDif));
				risposte.remove(btn_1_indexDif);
				final int btn_2_indexDif=randomizerDifficili.nextInt(3);
				btn_2.setText(risposte.get(btn_2_indexDif));
				risposte.remove(btn_2_indexDif);
				final int btn_3_indexDif=randomizerDifficili.nextInt(2);
				btn_3.setText(risposte.get(btn_3_indexDif));
				risposte.remove(btn_3_indexDif);
				final int btn_4_indexDif=0;
				btn_4.setText(risposte.get(btn_4_indexDif));
				risposte.remove(btn_4_indexDif);
				// Same removal rule as the easy level.
				if (id==0) {
					citazioni_difficili.remove(indexcit);
					giuste_difficili.remove(indexcit);
					errate1_difficili.remove(indexcit);
					errate2_difficili.remove(indexcit);
					errate3_difficili.remove(indexcit);
				}
				break;
		}
	}
	
	/**
	 * Builds a request that names two test devices and loads it into the current interstitial.
	 */
	private void requestNewInterstitial() {
		  AdRequest adRequest = new AdRequest.Builder()
		      .addTestDevice("55C1E9669D60675923DDFBDDB9566D84")
		      .addTestDevice("1F304AEED32E81C04B758966325CB280")
		      .build();
		  mInterstitialAd.loadAd(adRequest);
	}
	/**
	 * Encodes the name with the reverse of the placeholder mapping used for downloaded text,
	 * spaces to '_' and accented letters to tokens, and sends it with punti; the toast appears
	 * only when the result prints as [true].
	 */
	final class WriteScore extends AsyncTask<ApiConnector, Long, JSONArray>{
        protected JSONArray doInBackground(ApiConnector... apis) {
        	return apis[0].WriteScore(DBnome.replaceAll(" ","_").replaceAll("'","-apo-").replaceAll("\"","-virgolette-").replaceAll("%","-perc-").replaceAll("\n","-invio-").replaceAll("<","-min-").replaceAll(">","-mag-").replaceAll("€","-euro-").replaceAll("&","-ecom-").replaceAll("à","-aacc-").replaceAll("è","-eaap-").replaceAll("é","-each-").replaceAll("ì","-iacc-").replaceAll("ò","-oacc-").replaceAll("ù","-uacc-"), punti);
        }        
        protected void onPostExecute(JSONArray result) {
        	if (result!=null && result.toString().equals("[true]")) {
        		Toast toast=Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.setText("Punteggio salvato!"); 
    			toast.show();
        	}
        }      
    }
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the match string survives recreation; onCreate rebuilds everything else from it and
		// downloads the quotations again.
		outState.putString("partita", partita);
	}
	@Override
	protected void onPause() {
		Log.d("LOG", "onPause");
		// While the game is out of sight the music pauses and the clock and the score wait.
		if (playerBgm.isPlaying()) {
			playerBgm.pause();
		}
		// The flags are left unchanged so onResume can tell whether a quotation was running.
		punteggioTimer.removeCallbacks(punteggio);
		ogniSecondoTimer.removeCallbacks(ogniSecondo);
		super.onPause();
	}
	@Override
	protected void onResume() {
		Log.d("LOG", "onResume");
		super.onResume();
		// On the first resume right after onCreate both flags are still 1, so no loop starts
		// before formulazione.
		if (audio==1) {
			playerBgm.start();
		}
		// A quotation still running gets its clock and score back.
		if (tempoTimerSpento==0) {
			punteggioTimer.postDelayed(punteggio, 100);
			ogniSecondoTimer.postDelayed(ogniSecondo, 1000);
		}
	}
	@Override
	protected void onStop() {
		Log.d("LOG", "onStop");
		// The hurry sound stops here, and a fresh player is ready for the countdown once the game is
		// back. The background music and that player are released in onDestroy.
		if (playerHurry!=null) {
			playerHurry.stop();
			playerHurry.release();
			playerHurry=MediaPlayer.create(this, R.raw.hurry);
		}
		super.onStop();	    
	}
	@Override
	protected void onDestroy() {
		// Both players belong to this activity and are released with it.
		playerBgm.stop();
		playerBgm.release();
		if (playerHurry!=null) {
			playerHurry.release();
		}
		// Raising the flags makes any timer runnable still queued stop rescheduling itself, and
		// the steps still queued between quotations are dropped, so none starts the loops again.
		punteggioTimerSpento=1;
		tempoTimerSpento=1;
		fraDomandeTimer.removeCallbacks(fraDomande);
		fineDomandeTimer.removeCallbacks(fineDomande);
		formulazioneTimer.removeCallbacks(formulazione);
		multiPlayerHandlerTimer.removeCallbacks(multiPlayerHandler);
		Log.d("LOG", "onDestroy");
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key asks first; in a match leaving suspends the match on the server, and
		// SospendiPartita finishes the activity when the call returns. The clock keeps running
		// while the dialog is shown, as nothing here stops the loops.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle("Esci");
	        if (iam==0) {
	        	alertDialogBuilder.setMessage("Sei sicuro di voler uscire?");
	        } else {
	        	alertDialogBuilder.setMessage("Sei sicuro di voler uscire?\nLa partita verrà dichiarata sospesa e chiusa");
	        }
	        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
        		// No just dismisses the dialog and play goes on.
        		public void onClick(DialogInterface dialog,int id) {
	        	}
	        });
	        alertDialogBuilder.setPositiveButton("Sì",new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int id) {
	        		if (iam!=0) {
	        			progressDialog.setMessage("Chiusura partita...");
	        			progressDialog.setCancelable(false);
	        			progressDialog.show();
	        			new SospendiPartita().execute(new ApiConnector());
	        		} else {
	        			finish();
	        		}
	        	}
	        });
	        AlertDialog alertDialog=alertDialogBuilder.create();
	        alertDialog.show();
	        // The dialog alone decides: the default handling would close the game at once.
	        return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Inflates the ad layout without loading an ad into it.
	 */
	public static class PlaceholderFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView=inflater.inflate(R.layout.fragment_ad, container, false);
			return rootView;
		}
	}
	/**
	 * Banner ad fragment: the ad is loaded in onActivityCreated, once the view inflated in
	 * onCreateView exists, and pause, resume and destroy are passed on to the AdView.
	 */
	public static class AdFragment extends Fragment {
		private AdView mAdView;		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// getView() returns the layout inflated by onCreateView, which holds the adView.
			mAdView=(AdView)getView().findViewById(R.id.adView);
			AdRequest adRequest=new AdRequest.Builder()
			.addTestDevice("55C1E9669D60675923DDFBDDB9566D84")
			.addTestDevice("1F304AEED32E81C04B758966325CB280")
			.build();
			mAdView.loadAd(adRequest);
		}
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
	        return inflater.inflate(R.layout.fragment_ad, container, false);
	    }
		@Override
	    public void onPause() {
	        // mAdView stays null until onActivityCreated runs, so each lifecycle call checks it
	        // first.
	        if (mAdView!=null) {
	          mAdView.pause();
	        }
	     super.onPause();
		}	
		@Override
	    public void onResume() {
	      super.onResume();
	      if (mAdView!=null) {
	        mAdView.resume();
	      }
		}	
		@Override
	    public void onDestroy() {
	      if (mAdView!=null) {
	        mAdView.destroy();
	      }
	      super.onDestroy();
		}
	}
}
