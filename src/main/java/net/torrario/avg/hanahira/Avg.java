/*
 * Builds the game's shared parts in onCreate, places the canvas on the fitted screen rectangle,
 * then shows the CG mode and drives it with a frame loop on the main looper. Each frame hands the
 * latest key to tCgMode.tick, clears it, and posts itself again while tick returns true; otherwise
 * it finishes the Activity. Keys recorded by onKeyDown are therefore acted on at the next frame.
 */
package net.torrario.avg.hanahira;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsoluteLayout;

/**
 * The game's Activity: creates the game's parts and runs the CG mode in a frame loop.
 */
public class Avg extends Activity {
	// 1フレームの時間 (ms)
	private final static int FrameTime = 16;

	public TScreenStatus tScreenStatus;
	public Settings settings;
	public AlbumData albumdata;
	public GlobalData globaldata;
	public TCanvas tcanvas;
	public TStorage tstorage;
	public THttp tHttp;
	public TKey tKey;

	public TCgMode tCgMode;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable frame = new Runnable() {
		public void run() {
			// The key is cleared only after tick has read it, so each press reaches one frame.
			boolean running = tCgMode.tick(tKey);
			tKey.clearKeyCode();
			if (running == true) {
				// The delay counts from the end of tick, so a frame takes at least FrameTime.
				handler.postDelayed(this, FrameTime);
			} else {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tScreenStatus = new TScreenStatus(this);
		settings = new Settings(this);
		albumdata = new AlbumData(this);
		globaldata = new GlobalData(this);
		tstorage = new TStorage(this);
		tHttp = new THttp(this);
		tKey = new TKey();

		AbsoluteLayout absoluteLayout = new AbsoluteLayout(this);
		tcanvas = new TCanvas(this);
		absoluteLayout.addView(tcanvas, new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
		setContentView(absoluteLayout);

		tCgMode = new TCgMode(this, absoluteLayout, tScreenStatus);
		tCgMode.show();
		handler.post(frame);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(frame);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// TKey holds one code, so only the last key pressed before a frame survives.
		tKey.setKeyCode(keyCode);
		// Back is the game's own key; it does not end the Activity.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
