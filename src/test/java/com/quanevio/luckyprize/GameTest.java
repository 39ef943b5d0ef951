/*
 * Robolectric tests drive the Game activity in landscape through its real views, reaching it from
 * the launch intent and advancing the main looper's clock in 10 ms steps so that the game's timed
 * callbacks move items and count down the clock. The helpers read texts and visibility, collect
 * the item views, look up an untapped item by its tag and tap it with a single touch-down. Each
 * test builds its own activity. Only the default shared preferences hold state across launches,
 * and resultKeepsBestScoreAcrossLaunches checks that.
 */
package com.quanevio.luckyprize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Each job is reached from the launcher activity with the real layout; time is the main looper's clock.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameTest {
	
	/**
	 * setup() takes the activity through create, start and resume with a measured layout, so views
	 * already have widths, heights and positions when a test begins.
	 */
	Game launch() {
		return Robolectric.buildActivity(Game.class, RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quanevio.luckyprize")).setup().get();
	}
	
	Game start() {
		Game g = launch();
		g.findViewById(R.id.btn_start).performClick();
		return g;
	}
	
	/**
	 * idleFor runs every posted task that falls due within ms, advancing the clock; idle(0) runs
	 * only tasks that are already due.
	 */
	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	String text(Game g, int id) {
		return ((TextView)g.findViewById(id)).getText().toString();
	}
	
	boolean shown(Game g, int id) {
		return g.findViewById(id).getVisibility() == View.VISIBLE;
	}
	
	// The item views: children of game without an id.
	List<ImageView> items(Game g) {
		List<ImageView> list = new ArrayList<ImageView>();
		ViewGroup game = g.findViewById(R.id.game);
		for(int i = 0; i < game.getChildCount(); i++)
			if(game.getChildAt(i).getId() == View.NO_ID) list.add((ImageView)game.getChildAt(i));
		return list;
	}
	
	// An untapped item of the kind asked for, letting the round run until a respawn brings one.
	ImageView find(Game g, boolean co) {
		// Allows up to 3000 frames of 10 ms, which is 30 s of game time; the check runs before the
		// first idle, so an item already available is returned without advancing time.
		for(int frame = 0; frame < 3000; frame++, idle(10))
			for(ImageView item : items(g))
				if(item.isEnabled() && ((Integer)item.getTag() == 0) == co) return item;
		throw new AssertionError("no such item");
	}
	
	void tap(View item) {
		// obtain(downTime 0, eventTime 0, ACTION_DOWN, x 1, y 1, meta 0) sends a single down with
		// no up, so the game must react on touch-down.
		item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
	
	// The round ends with a message: the clock stops, taps do nothing, and 3 s later the result shows.
	void endsWith(Game g, String message) {
		assertEquals(message, text(g, R.id.mess));
		assertTrue(shown(g, R.id.mess) && !shown(g, R.id.btn_play));
		String time = text(g, R.id.txt_time);
		for(ImageView item : items(g)){
			boolean enabled = item.isEnabled();
			tap(item);
			assertEquals(enabled, item.isEnabled());
		}
		// Splitting the 3 s wait into 2900 + 100 ms checks that the game screen is still up and
		// the clock frozen just before the result appears.
		idle(2900);
		assertTrue(shown(g, R.id.game));
		assertEquals(time, text(g, R.id.txt_time));
		idle(100);
		assertTrue(shown(g, R.id.result));
	}
	
	// Lets the round run until the text reads as expected.
	void until(Game g, int id, String expected, long ms) {
		// Polls in 10 ms steps up to ms; the final assert reports the actual text if it never
		// matched.
		for(long waited = 0; waited < ms && !text(g, id).equals(expected); waited += 10) idle(10);
		assertEquals(expected, text(g, id));
	}
	
	@Test
	public void launcherShowsMenuFullScreen() {
		Game g = launch();
		assertTrue(shown(g, R.id.main) && shown(g, R.id.btn_start) && shown(g, R.id.btn_exit));
		assertFalse(shown(g, R.id.game) || shown(g, R.id.result));
		assertNotEquals(0, g.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		View decor = g.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		g.onWindowFocusChanged(true);
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
		decor.setSystemUiVisibility(0);
		g.findViewById(R.id.all).dispatchSystemUiVisibilityChanged(0);
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
	}
	
	@Test
	public void startSpawnsTenItemsBelowScreen() {
		Game g = start();
		assertTrue(shown(g, R.id.game));
		assertEquals("Score: 0", text(g, R.id.txt_score));
		assertEquals("Time: 60", text(g, R.id.txt_time));
		assertTrue(((ToggleButton)g.findViewById(R.id.btn_play)).isChecked() && shown(g, R.id.btn_play));
		assertFalse(shown(g, R.id.mess));
		// The score marker is parked off screen at (-1000, -1000) until a co is tapped.
		assertEquals(-1000, g.findViewById(R.id.score).getX(), 0);
		assertEquals(-1000, g.findViewById(R.id.score).getY(), 0);
		View all = g.findViewById(R.id.all), ground = g.findViewById(R.id.ground);
		assertEquals(all.getWidth(), ground.getLayoutParams().width);
		// The ground is as wide as the screen and three quarters as high as that width, e.g. 800
		// wide gives 600 high.
		assertEquals(all.getWidth() * 3 / 4, ground.getLayoutParams().height);
		
		assertEquals(10, items(g).size());
		for(ImageView item : items(g)){
			int tag = (Integer)item.getTag();
			assertTrue(tag >= 0 && tag <= 2);
			assertEquals(tag == 0 ? R.drawable.co : R.drawable.parrot, shadowOf(item.getDrawable()).getCreatedFromResId());
			// Every item starts at or below the bottom edge, so none is visible at the start of
			// the round.
			assertTrue(item.getY() >= all.getHeight());
		}
	}
	
	@Test
	public void itemsRiseSlowDriftSpinAndRespawn() {
		Game g = start();
		int height = g.findViewById(R.id.all).getHeight();
		ImageView item = items(g).get(0);
		float y = item.getY(), turn = item.getRotation();
		idle(10);
		// One 10 ms step is already enough to raise and turn an item.
		assertTrue(item.getY() < y && item.getRotation() > turn);
		
		// Once on screen an item drifts sideways and rises less each frame.
		while(item.getY() >= height) idle(10);
		float x = item.getX(), y1 = item.getY();
		idle(10);
		float y2 = item.getY();
		idle(10);
		assertNotEquals(x, item.getX(), 0);
		// The rise from y1 to y2 must exceed the rise from y2 to the next y.
		assertTrue(y1 - y2 > y2 - item.getY());
		
		// Falling back, it comes up again once more than half a screen below.
		float last = item.getY(), lowest = 0;
		// Stops at the first frame where an item below the screen moves up again, capped at 1000
		// frames (10 s).
		for(int frame = 0; frame < 1000 && !(last > height && item.getY() < last); frame++){
			last = item.getY();
			lowest = Math.max(lowest, last);
			idle(10);
		}
		// With a height of 480, the lowest point must pass 672, that is, more than 0.4 of a screen
		// below the bottom edge.
		assertTrue(last > height && item.getY() < last && lowest > height * 1.4);
	}
	
	@Test
	public void tappedCoScoresOnceAndComesBack() {
		Game g = start();
		ImageView co = find(g, true), marker = g.findViewById(R.id.score);
		tap(co);
		assertEquals("Score: 10", text(g, R.id.txt_score));
		// Centres the marker over the co using integer halves: co x 100, width 60 and marker width
		// 40 give 100 + 30 - 20 = 110; its bottom touches the co's top.
		assertEquals(co.getX() + co.getWidth() / 2 - marker.getWidth() / 2, marker.getX(), 0);
		assertEquals(co.getY() - marker.getHeight(), marker.getY(), 0);
		AnimationDrawable anim = (AnimationDrawable)marker.getDrawable();
		assertTrue(anim.isRunning() && anim.getCurrent() == anim.getFrame(0));
		
		// The first tap disabled this co, so a second tap adds nothing.
		tap(co);
		assertEquals("Score: 10", text(g, R.id.txt_score));
		idle(100);
		assertTrue(co.getScaleX() < 1);
		idle(1000);
		// Within 1.1 s the co has shrunk, then returned enabled at full scale.
		assertTrue(co.isEnabled() && co.getScaleX() == 1);
	}
	
	@Test
	public void tappedParrotEndsRound() {
		Game g = start();
		// Waits for the first tick so that endsWith checks a clock that was really running.
		until(g, R.id.txt_time, "Time: 59", 1500);
		tap(find(g, false));
		endsWith(g, "Game over");
	}
	
	@Test
	public void clockCountsDownToTimeUp() {
		Game g = start();
		until(g, R.id.txt_time, "Time: 59", 1500);
		// 65 s leaves margin for the remaining 59 one-second ticks.
		until(g, R.id.txt_time, "Time: 0", 65000);
		endsWith(g, "Time up");
	}
	
	@Test
	public void pauseStopsItemsClockAndTaps() {
		Game g = start();
		until(g, R.id.txt_time, "Time: 59", 1500);
		View play = g.findViewById(R.id.btn_play);
		play.performClick();
		ImageView item = items(g).get(0);
		float y = item.getY();
		idle(3000);
		tap(item);
		assertTrue(item.isEnabled() && item.getY() == y);
		assertEquals("Time: 59", text(g, R.id.txt_time));
		
		play.performClick();
		// Resuming ticks the clock from 59 to 58 at once, before any time passes.
		idle(0);
		assertEquals("Time: 58", text(g, R.id.txt_time));
		idle(10);
		assertTrue(item.getY() != y);
	}
	
	@Test
	public void resultKeepsBestScoreAcrossLaunches() {
		Game g = start();
		tap(find(g, true));
		// Ending on a parrot right after one co should give a result of exactly 10.
		tap(find(g, false));
		idle(3000);
		assertEquals("Score: 10", text(g, R.id.txt_result));
		assertEquals("Best: 10", text(g, R.id.txt_high_result));
		
		// A lower score in a new launch leaves the best.
		g = start();
		tap(find(g, false));
		idle(3000);
		assertEquals("Score: 0", text(g, R.id.txt_result));
		assertEquals("Best: 10", text(g, R.id.txt_high_result));
		// The best is stored under the key "score".
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(g).getInt("score", 0));
	}
	
	@Test
	public void resultPlaysAgainOrGoesHome() {
		Game g = start();
		until(g, R.id.txt_time, "Time: 59", 1500);
		tap(find(g, true));
		tap(find(g, false));
		idle(3000);
		// Playing again resets the score to 0 and the clock to 60 without going through the menu.
		g.findViewById(R.id.btn_start2).performClick();
		assertTrue(shown(g, R.id.game) && !shown(g, R.id.result));
		assertEquals("Score: 0", text(g, R.id.txt_score));
		assertEquals("Time: 60", text(g, R.id.txt_time));
		
		tap(find(g, false));
		idle(3000);
		g.findViewById(R.id.btn_home).performClick();
		assertTrue(shown(g, R.id.main) && !shown(g, R.id.result));
	}
	
	@Test
	public void exitFinishes() {
		Game g = launch();
		g.findViewById(R.id.btn_exit).performClick();
		assertTrue(g.isFinishing());
	}
	
	@Test
	public void backReturnsToMenuAndStopsRound() {
		Game g = start();
		g.onBackPressed();
		// Back during a round returns to the menu; items and the clock must then stay frozen.
		assertTrue(shown(g, R.id.main) && !shown(g, R.id.game));
		float y = items(g).get(0).getY();
		idle(2000);
		assertEquals(y, items(g).get(0).getY(), 0);
		assertEquals("Time: 60", text(g, R.id.txt_time));
		
		// A pending result screen is dropped too.
		g.findViewById(R.id.btn_start).performClick();
		tap(find(g, false));
		// Back within the 3 s wait cancels the pending result screen.
		g.onBackPressed();
		idle(3000);
		assertTrue(shown(g, R.id.main) && !shown(g, R.id.result));
		
		g.findViewById(R.id.btn_start).performClick();
		tap(find(g, false));
		idle(3000);
		g.onBackPressed();
		assertTrue(shown(g, R.id.main) && !shown(g, R.id.result));
		// Back from the menu finishes the activity.
		g.onBackPressed();
		assertTrue(g.isFinishing());
	}
}
