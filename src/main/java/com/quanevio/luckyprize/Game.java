/*
 * Runs a timed tapping game: ten images are launched from below the screen, arc upward under
 * gravity and get recycled, and the player taps them for points or loses on the wrong one. Three
 * Handler runnables on the main thread drive it: MOVE steps the physics every 10 ms, TIMER counts
 * the 60-second round down once per second, and STOP shows the result screen 3 s after the round
 * ends and keeps the best score in default SharedPreferences under "score". The main, game and
 * result screens are sibling views switched by show_section. START reads the measured size of
 * R.id.all, so it only works once the layout has been measured.
 */
package com.quanevio.luckyprize;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Game  extends Activity{
		
	Handler h = new Handler();
	SharedPreferences sp;
	SharedPreferences.Editor ed;
	boolean isForeground = true, game_paused;
	/**
	 * Parallel lists indexed alike: entry i of speed_x, speed_y and rotation belongs to
	 * items.get(i).
	 */
	List<ImageView> items = new ArrayList<ImageView>();
	List<Float> speed_x=new ArrayList<Float>(), speed_y = new ArrayList<Float>(), rotation = new ArrayList<Float>();
	AnimationDrawable anim_score;
	
	Toast toast;
	
	/**
	 * t holds the seconds left; 0 also marks a finished round, which the touch handler uses to
	 * ignore taps.
	 */
	int current_section = R.id.main, score, t, screen_width, screen_height;
	final float max_rotation = 8f, max_speed_x = 5f, gravity = 0.05f;
	float max_speed_y;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		getWindow().setFlags(
	            WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		ed = sp.edit();
		
		findViewById(R.id.all).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
            	hide_navigation_bar();
            }
        });
		
		anim_score = (AnimationDrawable)getResources().getDrawable(R.drawable.score); 
		((ImageView)findViewById(R.id.score)).setImageDrawable(anim_score);
		anim_score.stop();
		
		// Creates the pool of ten items once; START and random_item reuse them rather than adding
		// views.
		for(int i = 0; i < 10; i++){
			ImageView item = new ImageView(this);
			((ViewGroup)findViewById(R.id.game)).addView(item);
			items.add(item);
			
			speed_x.add(0f);
			speed_y.add(0f);			
			rotation.add(0f);
			
			item.setOnTouchListener(new View.OnTouchListener() {				
				public boolean onTouch(View v, MotionEvent event) {
					// A disabled item has already been hit and is shrinking in MOVE, so it can't
					// score twice.
					if(!game_paused && event.getAction() == MotionEvent.ACTION_DOWN && v.isEnabled() && t != 0){						
						v.setEnabled(false);						
						// The tag is the type from random_item (0, 1 or 2): only type 0 scores,
						// and any other type ends the round.
						if(Integer.valueOf(v.getTag().toString()) <= 0){
							score += 10;
							((TextView)findViewById(R.id.txt_score)).setText(getString(R.string.score) + " " + score);							
							
							// Centres the score animation horizontally on the tapped item and
							// places it just above it; stopping before starting restarts the
							// animation if it is still running.
							findViewById(R.id.score).setX(v.getX() + v.getWidth() / 2 - findViewById(R.id.score).getWidth() / 2);
							findViewById(R.id.score).setY(v.getY() - findViewById(R.id.score).getHeight());
							anim_score.stop();
							anim_score.start();				
						}else{
							// Setting t to 0 blocks further taps, and removing TIMER keeps the
							// countdown from also reaching time-up; MOVE keeps running until STOP
							// removes it.
							t = 0;
							h.removeCallbacks(TIMER);
							
							((TextView)findViewById(R.id.mess)).setText(R.string.game_over);
							findViewById(R.id.mess).setVisibility(View.VISIBLE);
							findViewById(R.id.btn_play).setVisibility(View.GONE);
							
							h.postDelayed(STOP, 3000);	
						}
					}
					return false;
				}
			});
		}			
		
		// bringToFront moves each view to the end of its parent's child order, so calling it after
		// the items are added keeps the HUD drawn above them, with mess on top.
		findViewById(R.id.score).bringToFront();
		findViewById(R.id.txt_score).bringToFront();
		findViewById(R.id.txt_time).bringToFront();
		findViewById(R.id.btn_play).bringToFront();
		findViewById(R.id.mess).bringToFront();
		SCALE();
	}
	
	/**
	 * Sizes the controls and text through DpToPx, so they scale with the screen's longer side.
	 */
	void SCALE(){
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)findViewById(R.id.btn_play).getLayoutParams();
		layoutParams.width = (int)DpToPx(50);
		layoutParams.height = (int)DpToPx(50);
		layoutParams.setMargins(0, (int)DpToPx(7),(int) DpToPx(7), 0);
		findViewById(R.id.btn_play).setLayoutParams(layoutParams);
		
		findViewById(R.id.score).getLayoutParams().width = (int)DpToPx(60);
		findViewById(R.id.score).getLayoutParams().height = (int)DpToPx(90);
		
		((TextView)findViewById(R.id.txt_score)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  DpToPx(20));
		layoutParams = (FrameLayout.LayoutParams)findViewById(R.id.txt_score).getLayoutParams();
		layoutParams.setMargins((int)DpToPx(4), 0, 0, 0);
		findViewById(R.id.txt_score).setLayoutParams(layoutParams);
		
		((TextView)findViewById(R.id.txt_time)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  DpToPx(16));		
		layoutParams = (FrameLayout.LayoutParams)findViewById(R.id.txt_time).getLayoutParams();		
		layoutParams.setMargins((int)DpToPx(5), (int)DpToPx(20), 0, 0);
		findViewById(R.id.txt_time).setLayoutParams(layoutParams);
		
		((TextView)findViewById(R.id.btn_start)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  DpToPx(22));
		((TextView)findViewById(R.id.btn_exit)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  DpToPx(22));
		((TextView)findViewById(R.id.btn_home)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  DpToPx(22));
		((TextView)findViewById(R.id.btn_start2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  DpToPx(22));
		((TextView)findViewById(R.id.txt_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  DpToPx(64));
		((TextView)findViewById(R.id.txt_high_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  DpToPx(34));
		((TextView)findViewById(R.id.mess)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  DpToPx(30));
	}
		
	void START(){
		show_section(R.id.game);
		score = 0;
		t = 60;
		game_paused = false;
		((TextView)findViewById(R.id.txt_time)).setText(getString(R.string.time) + " " + t);		
		((TextView)findViewById(R.id.txt_score)).setText(getString(R.string.score) + " " + score);
		// Parks the score animation far off screen until the first hit moves it.
		findViewById(R.id.score).setX(-1000);
		findViewById(R.id.score).setY(-1000);
				
		findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
		((ToggleButton)findViewById(R.id.btn_play)).setChecked(true);		
		findViewById(R.id.mess).setVisibility(View.GONE);
		
		// Takes the longer side as width and the shorter as height, so the game treats the screen
		// as landscape whatever the orientation.
		screen_width = Math.max(findViewById(R.id.all).getWidth(), findViewById(R.id.all).getHeight());
		screen_height = Math.min(findViewById(R.id.all).getWidth(), findViewById(R.id.all).getHeight());
		
		// Both sizes are ints, so the ratio is integer division: it is 0 whenever height is less
		// than width, giving 11.5 + 11.5 * -0.5 = 5.75, and a square view gives 1 and 17.25.
		max_speed_y = (float)(11.5 + 11.5 * (screen_height / screen_width - 0.5));
		
		ViewGroup.LayoutParams layoutParams = findViewById(R.id.ground).getLayoutParams();
		layoutParams.width = screen_width;
		layoutParams.height = (int)(screen_width * 0.75);
		findViewById(R.id.ground).setLayoutParams(layoutParams);
		
		for(int i = 0; i < items.size(); i++) random_item(i);
		h.postDelayed(TIMER, 1000);
		h.post(MOVE);		
	}
	
	void random_item(int i){
		items.get(i).setEnabled(true);
		// Rounding random * 2 gives 0 for values under 0.5, 1 up to 1.5 and 2 above, so type 0
		// comes up about a quarter of the time.
		int type = (int)Math.round(Math.random() * 2);
		items.get(i).setTag(type);
		items.get(i).setImageResource(getResources().getIdentifier(type == 0 ? "co" : "parrot", "drawable", getPackageName()));
		
		ViewGroup.LayoutParams layoutParams = items.get(i).getLayoutParams();
		layoutParams.width = (int) DpToPx(60);
		layoutParams.height = (int) DpToPx(60);
		items.get(i).setLayoutParams(layoutParams);
		
		if(Math.random() < 0.5){
			// An item spawned in the left half drifts right and one in the right half drifts left,
			// so items cross toward the middle. getWidth still reflects the last layout pass, not
			// the size set just above.
			items.get(i).setX((float)(Math.random() * (screen_width / 2 - items.get(i).getWidth())));
			speed_x.set(i, DpToPx((float)(Math.random() * max_speed_x)));
		}else{
			items.get(i).setX((float)(screen_width / 2 + Math.random() * (screen_width / 2 - items.get(i).getWidth())));
			speed_x.set(i, DpToPx((float)(Math.random() * -max_speed_x)));
			
		}		
		
		// Spawns between one and one and a half screen heights down, so items rise in from below
		// at staggered times.
		items.get(i).setY((float)(screen_height + Math.random() * screen_height * 0.5));
		// Upward speed falls between 70% and 100% of max_speed_y, scaled like other sizes through
		// DpToPx.
		speed_y.set(i, DpToPx((float)(max_speed_y * 0.7 + Math.random()  * max_speed_y * 0.3)));
		
		// Resets the scale left at zero by the shrink-on-hit effect in MOVE.
		items.get(i).setScaleX(1);
		items.get(i).setScaleY(1);
		
		rotation.set(i, (float)(Math.random()  * max_rotation));
	}
	
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_start:
		case R.id.btn_start2:
			START();
			break;
		
		case R.id.btn_home:
			show_section(R.id.main);
			break;
			
		case R.id.btn_exit:
			finish();	
			break;
			
		case R.id.btn_play:
			// Resuming posts TIMER with no delay, so one second is deducted at once. Pausing stops
			// only the countdown: MOVE keeps repeating but skips movement while game_paused is
			// set.
			if(((ToggleButton)view).isChecked()){
				game_paused = false;
				h.post(TIMER);
			}else{
				game_paused = true;				
				h.removeCallbacks(TIMER);
			}
			break;
		}
	}
	
	public void onBackPressed() {		
		switch(current_section){
		case R.id.main:
			super.onBackPressed();
			break;
			
		case R.id.game:
			show_section(R.id.main);
			
			// Leaving mid-game cancels all three loops, so a pending STOP can't switch to the
			// result screen later.
			h.removeCallbacks(MOVE);
			h.removeCallbacks(STOP);
			h.removeCallbacks(TIMER);
			break;
			
		case R.id.result:			
			show_section(R.id.main);
			break;
		}		
	}
	
	/**
	 * Hides all three sections, then shows the requested one; current_section is what
	 * onBackPressed switches on.
	 */
	void show_section(int id){
		current_section = id;
		
		findViewById(R.id.main).setVisibility(View.GONE);
		findViewById(R.id.game).setVisibility(View.GONE);		
			
		findViewById(R.id.result).setVisibility(View.GONE);
		
		findViewById(current_section).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Cancels the runnables so none runs against the views after the activity is destroyed.
	 */
	protected void onDestroy() {		
		h.removeCallbacks(MOVE);
		h.removeCallbacks(STOP);
		h.removeCallbacks(TIMER);
		
		super.onDestroy();
	}
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}
		
	protected void onResume() {
		super.onResume();
		isForeground = true;
		
	}
	
	/**
	 * Scales by the longer screen side over 540 rather than by display density: for example, on a
	 * 1920-pixel side, 60 gives 60 * 1920 / 540 ≈ 213 px.
	 */
	float DpToPx(float v){
		return v * Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) / 540;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
	
	void hide_navigation_bar() {
        // The immersive sticky flag needs API 19, so older devices keep only the fullscreen window
        // flag set in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
        			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
        			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
        			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
        			View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
        			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } 
    }
	
	/**
	 * Reapplies the hidden bars whenever focus returns, together with the visibility listener set
	 * in onCreate.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
        	 hide_navigation_bar();
        }
    }
	
	void TOAST(String text){
		// Cancels any toast still showing so repeated calls replace it instead of queueing.
		if(toast != null) toast.cancel();
		
		toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		
		((TextView)toast.getView().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		toast.show();
	}
	
	Runnable MOVE = new Runnable() {
		public void run() {
			if(!game_paused)
				for(int i = 0; i < items.size(); i++){
					// A positive speed_y moves the item up. Gravity and horizontal drift apply
					// only once the item is above screen_height, so items below the screen rise
					// straight without slowing.
					items.get(i).setY(items.get(i).getY() - speed_y.get(i));
					if(items.get(i).getY() < screen_height){
						items.get(i).setX(items.get(i).getX() + speed_x.get(i));
						speed_y.set(i,speed_y.get(i) - DpToPx(gravity));	
					}
					items.get(i).setRotation(items.get(i).getRotation() + rotation.get(i));
					
					// A hit item shrinks by 0.05 per tick, about 20 ticks or 0.2 s, and is
					// respawned once its scale drops below 0.01.
					if(!items.get(i).isEnabled() && items.get(i).getScaleX() != 0){						
						items.get(i).setScaleX((float)(items.get(i).getScaleX() - 0.05));
						items.get(i).setScaleY((float)(items.get(i).getScaleY() - 0.05));
						if(items.get(i).getScaleX() < 0.01){
							items.get(i).setScaleX(0);
							items.get(i).setScaleY(0);
							random_item(i);
						}
					}
					
					// Recycles an item that has fallen back half a screen below the bottom; the
					// speed_y check keeps newly spawned items, which start there while rising,
					// from being recycled at once.
					if(items.get(i).getY() > screen_height * 1.5 && speed_y.get(i) < 0 ) random_item(i);
				}						
			h.postDelayed(MOVE, 10);
		}
	};
	
	/**
	 * Counts down one second per run; at zero it shows the time-up message and schedules STOP
	 * instead of reposting itself.
	 */
	Runnable TIMER = new Runnable() {
		public void run() {
			t--;		
			((TextView)findViewById(R.id.txt_time)).setText(getString(R.string.time) + " " + t);
			if(t == 0){
				((TextView)findViewById(R.id.mess)).setText(R.string.time_up);
				findViewById(R.id.mess).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_play).setVisibility(View.GONE);
				h.postDelayed(STOP, 3000);					
			}else h.postDelayed(TIMER, 1000);
		}
	};
	
	Runnable STOP = new Runnable() {	
		public void run() {
			show_section(R.id.result);
			h.removeCallbacks(MOVE);
			
			// Saves before the high score is read back below, so the displayed best already
			// includes this round.
			saveScore(score);
			
			((TextView)findViewById(R.id.txt_result)).setText(getString(R.string.score) + " " + score);		
			((TextView)findViewById(R.id.txt_high_result)).setText(getString(R.string.high_score) + " " + sp.getInt("score", 0));		
		}
	};
	
	void saveScore(int score){
		// Writes only when the score beats the stored one, which defaults to 0; commit writes
		// synchronously.
		if(score > sp.getInt("score", 0)) sp.edit().putInt("score", score).commit();
	}
	
	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 uppercase hex
	 * digits, or null if MD5 is unavailable.
	 */
	String MD5(String s) {	    	
    	try {		        
		    byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
		    StringBuffer hexString = new StringBuffer();
		    for (int i = 0; i < digest.length; i++)
		         hexString.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1, 3));		    
		    return hexString.toString().toUpperCase(Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e1) {}	
    	return null;
    }
	
}
