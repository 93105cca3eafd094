/*
 * Runs a five-reel slot machine with a bet selector, a cash counter, music and sound effects.
 * onCreate loads audio, fonts and the cash pulse animation, then posts START so it runs after the
 * reel container has been measured. START builds seven image views per reel and begins RENDER, a
 * loop that reposts itself every 10 ms. The action field is the shared state: onClick moves it
 * from "" to "start" to "stop", and RENDER reads it to spin, slow and stop reels. After the last
 * reel stops, checkResult pays out and re-enables the buttons.
 */
package com.callevex.and.monkey.monkeygames;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FunnyGameActivity extends Activity {
	/**
	 * cash starts at 200. bet is an index into bets, not an amount, so stakes run from 10 to 50.
	 */
	final Handler h = new Handler(); int cash=200, bet=0; int[] bets={10, 20, 30, 40, 50}; AnimatorSet animWin=new AnimatorSet(), animCash=new AnimatorSet(); Button btnBet, btnSpin; SharedPreferences sp; MediaPlayer mp; SoundPool sndpool;
	int sndStart, sndStop, sndWin; Toast toast; List<List<ImageView>> items = new ArrayList<>(); List<Boolean> itemsMove = new ArrayList<>(); List<Float> speeds = new ArrayList<>();
	/**
	 * action is "" when idle, "start" while reels speed up or spin, and "stop" while they halt one
	 * at a time. currentsectionToStop is the index of the reel being slowed.
	 */
	String action=""; int itemWidth, itemHeight, currentsectionToStop; WebView web; final float maxSpeed=30, minSpeed=5, itemMargin=3; final int numSections=5;  final int numItemsInSection=7;
	/**
	 * acceleration and slowDown multiply a reel's speed once per frame.
	 */
	final float acceleration=1.3f, slowDown=0.7f; final String itemsBgColor="#333333"; boolean isForeground;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); setContentView(R.layout.main); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); btnBet=findViewById(R.id.btnBet); btnSpin=findViewById(R.id.btnSpin);
		// isForeground is still false here because onResume has not run yet, so music starts muted
		// and onResume raises it to 0.2.
		sp = PreferenceManager.getDefaultSharedPreferences(this); mp = new MediaPlayer(); try {AssetFileDescriptor afd=getAssets().openFd("bg.mp3"); mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); afd.close(); mp.setLooping(true); if (isForeground) {mp.setVolume(0.2f, 0.2f);} else {mp.setVolume(0, 0);} mp.prepare(); mp.start();} catch (Exception e) {}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {sndpool = new SoundPool.Builder().setMaxStreams(3).build();} else {sndpool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);}
		try {AssetFileDescriptor afd=getAssets().openFd("spin.mp3"); sndStart=sndpool.load(afd, 1); afd.close(); afd=getAssets().openFd("stop.mp3"); sndStop=sndpool.load(afd, 1); afd.close(); afd=getAssets().openFd("win.mp3"); sndWin=sndpool.load(afd, 1); afd.close();}catch (IOException e){}
		findViewById(R.id.root).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {@Override public void onSystemUiVisibilityChange(int visibility) {hideNavigation();}});
		findViewById(R.id.game).setVisibility(View.INVISIBLE);
		// Each reel gets an empty view list and a zero speed; its itemsMove flag is added in
		// START.
		for (int i=0; i<numSections; i++) {items.add(new ArrayList<ImageView>()); speeds.add(0f);}
		Typeface font=Typeface.createFromAsset(getAssets(), "Cormac-Black.otf"); btnSpin.setTypeface(font); ((TextView)findViewById(R.id.txtCash)).setTypeface(font); btnBet.setTypeface(font); 
		btnBet.setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(22)); btnSpin.setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(22)); ((TextView)findViewById(R.id.txtCash)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(24)); updateText();
		List<Animator> anim_list = new ArrayList<>(); /*0*/ ObjectAnimator anim=ObjectAnimator.ofFloat(findViewById(R.id.txtCash), "scaleX", 1.2f); anim.setRepeatMode(ObjectAnimator.REVERSE); anim.setRepeatCount(1); anim_list.add(anim);
		/*1*/ anim=ObjectAnimator.ofFloat(findViewById(R.id.txtCash), "scaleY", 1.2f); anim.setRepeatMode(ObjectAnimator.REVERSE); anim.setRepeatCount(1); anim_list.add(anim);
		// Posting to the items view delays START until layout has given that view a width.
		animCash.playTogether(anim_list); animCash.setDuration(200); findViewById(R.id.items).post(new Runnable() {@Override public void run() {START();}});
	}

	/**
	 * Five square cells share the width minus four margins. For example, with a 1000 px container
	 * on a screen whose longer side is 1080 px, DpToPx(12) is 24, so cells are floor(976/5) = 195
	 * px, and the container height becomes 3*195 + 12 = 597 px.
	 */
	@SuppressLint("WrongViewCast") void START() {itemWidth=itemHeight=(int)Math.floor((findViewById(R.id.items).getWidth()-DpToPx(itemMargin*(numSections-1)))/numSections); findViewById(R.id.items).getLayoutParams().height=(int)Math.ceil(itemHeight*3+DpToPx(itemMargin*2));
		List<Integer> randItems = new ArrayList<>(); for (int i=0; i<numItemsInSection; i++) {randItems.add(i);}
		// Each reel shuffles 0..6 on its own, so every symbol appears exactly once per reel.
		for (int i=0; i<items.size(); i++) {Collections.shuffle(randItems); itemsMove.add(false);
			ImageView bg = new ImageView(this); ((ViewGroup)findViewById(R.id.items)).addView(bg); bg.setBackgroundColor(Color.parseColor(itemsBgColor));
			bg.getLayoutParams().width=itemWidth; bg.setX(itemWidth*i + i*DpToPx(itemMargin));
			// The drawable is found by the name "item" plus the symbol index. That index is also
			// stored as the tag, which changeItems and checkResult read back.
			for (int k=0; k<numItemsInSection; k++) {ImageView v = new ImageView(this); ((ViewGroup)findViewById(R.id.items)).addView(v); v.setImageResource(getResources().getIdentifier("item"+String.valueOf(randItems.get(k)), "drawable", getPackageName())); v.getLayoutParams().width=itemWidth;
				v.getLayoutParams().height=itemHeight; v.setX(itemWidth*i + i*DpToPx(itemMargin)); v.setY(itemHeight*k); v.setTag(randItems.get(k)); items.get(i).add(v);}
			// An "over" image is laid over each reel inside the frame.
			ImageView v = new ImageView(this); ((ViewGroup)findViewById(R.id.frame)).addView(v); v.setImageResource(R.drawable.over); v.getLayoutParams().width=itemWidth;
			v.setScaleType(ImageView.ScaleType.FIT_XY); v.setX(itemWidth*i + i*DpToPx(itemMargin));}
		// The frame is made wide enough for all reels plus the items container's x offset on both
		// sides.
		findViewById(R.id.frame).getLayoutParams().width=(int)Math.ceil(itemWidth*numSections+DpToPx(itemMargin*(numSections-1))+findViewById(R.id.items).getX()*2);
		findViewById(R.id.game).setVisibility(View.VISIBLE); RENDER.run();}
	
	public void onClick(View v) {
		switch (v.getId()) {
			// Steps the stake index and wraps from 4 back to 0.
			case R.id.btnBet: bet++; if (bet>=bets.length) {bet=0;} updateText(); break;
			// The stake is taken before spinning. Starting speeds are 0.1*(5-i), giving 0.5 for
			// reel 0 down to 0.1 for reel 4, so reels reach top speed from left to right.
			case R.id.btnSpin: if (action.isEmpty()) {if (cash>=bets[bet]) {btnSpin.setEnabled(false); btnBet.setEnabled(false); action="start"; cash-=bets[bet]; updateText(); for (int i=0; i<speeds.size(); i++) {speeds.set(i, 0.1f * (speeds.size()-i));}; if (isForeground) {sndpool.play(sndStart, 0.5f, 0.5f, 0, 0, 1);}} else {noMoney();}}
			else if (action.equals("start")) {v.setEnabled(false); currentsectionToStop=0; changeItems(currentsectionToStop, false); action="stop";} break;
		}}
	
	/**
	 * While starting, each frame moves every item down by DpToPx(speed) and multiplies speed by
	 * 1.3 up to 30. Reel 4 needs about 22 frames (0.1*1.3^22 > 30). showButton stays true only if
	 * every reel is already at top speed.
	 */
	Runnable RENDER=new Runnable() {@Override public void run() {if (action.equals("start")) {boolean showButton=true; for (int i=0; i<items.size(); i++) {int moveItem=-1;
		// An item at or below three rows' height has left the visible area. moveItem keeps the
		// last such index.
		for (int k=0; k<numItemsInSection; k++) {items.get(i).get(k).setY(items.get(i).get(k).getY()+DpToPx(speeds.get(i))); if (items.get(i).get(k).getY()>=(itemHeight*3)) {moveItem=k;}}
		// The item leaving at the bottom is placed one cell above the current first item, inserted
		// at index 0, and the trailing entry is dropped, so list order follows screen order from
		// top to bottom.
		if (moveItem!=-1) {items.get(i).get(moveItem).setY(items.get(i).get(0).getY()-itemHeight); items.get(i).add(0, items.get(i).get(moveItem)); items.get(i).remove(items.get(i).size()-1);}
		// At top speed a reel switches once to its "_move" images, and itemsMove prevents
		// repeating the swap every frame.
		if (speeds.get(i)!=maxSpeed) {speeds.set(i, Math.min(speeds.get(i)*acceleration, maxSpeed)); showButton=false;} else {if (!itemsMove.get(i)) {changeItems(i, true);}}}
		// Stop becomes available only after all reels have reached top speed.
		if (!btnSpin.isEnabled()&&showButton) {btnSpin.setText(R.string.btn_stop); btnSpin.setEnabled(true);}} else if (action.equals("stop")) {for (int i=0; i<items.size(); i++) {int moveItem=-1;
		for (int k=0; k<numItemsInSection; k++) {items.get(i).get(k).setY(items.get(i).get(k).getY()+DpToPx(speeds.get(i))); if (items.get(i).get(k).getY()>=(itemHeight*3)) {moveItem=k;}}
		if (moveItem!=-1) {items.get(i).get(moveItem).setY(items.get(i).get(0).getY()-itemHeight); items.get(i).add(0, items.get(i).get(moveItem)); items.get(i).remove(items.get(i).size()-1);
		// The target reel halts only on a frame where an item wraps and its speed has already
		// fallen to minSpeed. The next reel then becomes the target, and after the fifth the round
		// ends and is scored.
		if (currentsectionToStop==i&&speeds.get(i)==minSpeed) {speeds.set(i, 0f); currentsectionToStop++; if (isForeground) {sndpool.play(sndStop, 0.7f, 0.7f, 0, 0, 1);} if (currentsectionToStop==items.size()) {action=""; checkResult();} else {changeItems(currentsectionToStop, false);}}}
		// Only the target reel slows: 30, 21, 14.7, 10.29, 7.2, 5.04, then clamped to 5. The other
		// reels keep their speed.
		if (currentsectionToStop==i&&speeds.get(i)!=minSpeed) {speeds.set(i, Math.max(speeds.get(i) * slowDown, minSpeed));}}}
		// The loop reposts in every state, including idle, until onDestroy removes it.
		h.postDelayed(RENDER, 10);}};

	/**
	 * Music volume and every sound effect follow isForeground.
	 */
	@Override protected void onPause() {isForeground=false; if (mp!=null) {mp.setVolume(0, 0);} super.onPause();}
	@Override protected void onResume() {super.onResume(); isForeground=true; if (mp!=null) {mp.setVolume(0.2f, 0.2f);}}
	@Override public void onBackPressed() {if (web!=null&&web.canGoBack()) {web.goBack();} else {dialogExit();}}
	/**
	 * Removing RENDER callbacks stops the self-reposting loop before the players are released.
	 */
	@Override protected void onDestroy() {h.removeCallbacks(RENDER); mp.release(); sndpool.release(); animCash.cancel(); animWin.removeAllListeners(); animWin.cancel(); super.onDestroy();}
	@Override public void onWindowFocusChanged(boolean hasFocus) {super.onWindowFocusChanged(hasFocus); if (hasFocus) {hideNavigation();}}
	
	/**
	 * Cancelling the previous toast keeps repeated messages from queuing.
	 */
	void TOAST(int mess) {if (toast!=null) {toast.cancel();} toast=Toast.makeText(this, getString(mess), Toast.LENGTH_SHORT); ((TextView)((LinearLayout)toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER); toast.show();}
	// scales against a 540px reference on the longer screen side
	float DpToPx(float dp) {return Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)*dp/540;}
	/**
	 * Immersive sticky mode is applied again whenever window focus returns or the system bars
	 * change visibility.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT) void hideNavigation() {if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);}}
	void dialogExit() {AlertDialog.Builder adb = new AlertDialog.Builder(this); adb.setMessage(getString(R.string.exit));
	// finishAffinity closes this activity and the ones below it in the task.
	adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {finishAffinity();} else {ActivityCompat.finishAffinity(FunnyGameActivity.this);}}});
	adb.setNegativeButton(getString(R.string.no), null); AlertDialog ad = adb.create(); ad.setCancelable(false); ad.setCanceledOnTouchOutside(false); ad.show(); ((TextView)ad.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);}
	void updateText() {((TextView)findViewById(R.id.txtCash)).setText(getString(R.string.txt_cash)+cash); btnBet.setText(getString(R.string.txt_bet)+bets[bet]);}
	/**
	 * Center-row items are those whose y lies strictly between 0.5 and 1.5 cell heights. They are
	 * collected reel by reel, so neighbors in the list belong to neighboring reels.
	 */
	void checkResult() {List<ImageView> centerItems=new ArrayList<>(); for (int i=0; i<items.size(); i++) {for (int k=0; k<numItemsInSection; k++) {if (items.get(i).get(k).getY()>itemHeight*0.5f&&items.get(i).get(k).getY()<itemHeight*1.5f) {centerItems.add(items.get(i).get(k));}}}
	// The tags are Integers boxed from 0..6, which fall in the cached range, so == compares symbol
	// values. Each matching item is counted once: center tags 3,3,5,5,1 give four items.
	List<ImageView> animatedItems=new ArrayList<>(); for (int i=0; i<centerItems.size()-1; i++) {if (centerItems.get(i).getTag()==centerItems.get(i+1).getTag()) {if (!animatedItems.contains(centerItems.get(i))) {animatedItems.add(centerItems.get(i));}
	// With no match the buttons return at once; otherwise they return when the win animation ends.
	if (!animatedItems.contains(centerItems.get(i+1))) {animatedItems.add(centerItems.get(i+1));}}} if (animatedItems.size()==0) {enableButtons();} else {addMoney(animatedItems.size()); if (isForeground) {sndpool.play(sndWin, 0.7f, 0.7f, 0, 0, 1);}
	// Each winning item shrinks to half scale and back. A repeat count of 5 gives six 200 ms runs,
	// 1.2 s in all.
	List<Animator> anim_list = new ArrayList<>(); for (int i=0; i<animatedItems.size(); i++) {/*0*/ ObjectAnimator anim=ObjectAnimator.ofFloat(animatedItems.get(i), "scaleX", 0.5f); anim.setRepeatCount(5); anim.setRepeatMode(ObjectAnimator.REVERSE); anim_list.add(anim);
	/*1*/ anim=ObjectAnimator.ofFloat(animatedItems.get(i), "scaleY", 0.5f); anim.setRepeatCount(5); anim.setRepeatMode(ObjectAnimator.REVERSE); anim_list.add(anim);}
	// A new set replaces the previous one; its end listener re-enables the buttons.
	animWin=new AnimatorSet(); animWin.playTogether(anim_list); animWin.setDuration(200); animWin.addListener(new Animator.AnimatorListener() {@Override public void onAnimationStart(Animator animation) {}
	@Override public void onAnimationEnd(Animator animation) {enableButtons();} @Override public void onAnimationCancel(Animator animation) {} @Override public void onAnimationRepeat(Animator animation) {}}); animWin.start();}}
	void enableButtons() {btnSpin.setEnabled(true); btnBet.setEnabled(true); btnSpin.setText(R.string.btn_spin);}
	void noMoney() {TOAST(R.string.error_cash);}
	/**
	 * The payout is the stake times the number of matched items, so a bet of 30 with four items
	 * adds 120.
	 */
	void addMoney(int wins) {cash+=bets[bet]*wins; updateText(); animCash.start();}
	/**
	 * Switches a reel between its still images and its "_move" images, using each view's tag for
	 * the name, and records which set is showing.
	 */
	void changeItems(int section, boolean move) {for (int i=0; i<numItemsInSection; i++) {items.get(section).get(i).setImageResource(getResources().getIdentifier("item"+items.get(section).get(i).getTag().toString()+(move ? "_move" : ""), "drawable", getPackageName()));} itemsMove.set(section, move);}
	String MD5(String str) {String s = null; try {MessageDigest md = MessageDigest.getInstance("MD5"); byte[] array=md.digest(str.getBytes()); StringBuffer sb=new StringBuffer();
	for (int i=0; i<array.length; ++i) {sb.append(Integer.toHexString((array[i] & 0xFF)|0x100).substring(1,3));} s=sb.toString().toUpperCase(Locale.ENGLISH);} catch (NoSuchAlgorithmException ex) {} return s;}
}
