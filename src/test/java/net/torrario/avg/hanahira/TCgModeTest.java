/*
 * Helpers start Avg through Robolectric with a chosen save file and pack contents, then advance
 * the main looper in 16 ms steps so that Avg's frame loop runs. They reach views by position under
 * the canvas's parent, where child 1 is the list and child 2 the viewer. The tests check the count
 * and thumbnails, which CGs the viewer loads, paging without wrap-around, and every way back.
 */
package net.torrario.avg.hanahira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drives the gallery as a player would, through Avg and its frame loop.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCgModeTest {
	// CG colours as the stand-in server's files have them (masked to their high nibbles)
	static final int Red = 0xF00000, Green = 0x00F000, Blue = 0x0000F0;

	/**
	 * Starts Avg with the given album flags saved (null: no save file) and the given CGs already
	 * in the pack, and lets the list slide in.
	 */
	static Avg start(String flags, String... packedCgs) throws IOException {
		// This is the files dir that GlobalData and TStorage read, so files written here are seen
		// when Avg is built.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		if (flags != null) {
			FileWriter writer = new FileWriter(new File(files, GlobalData.GlobalSaveFileName));
			writer.write(flags);
			writer.close();
		}
		for (String cg : packedCgs) {
			File packed = new File(files, "pack/bg/" + cg + ".jpg");
			packed.getParentFile().mkdirs();
			// The files are copied from the folder that CgServer serves in DownloadTest, so packed
			// and downloaded CGs are the same images.
			Files.copy(new File("stubs/files/bg/" + cg + ".jpg").toPath(), packed.toPath());
		}
		// onCreate posts the first frame; the 30 frames that follow run about 480 ms of the loop.
		Avg avg = Robolectric.buildActivity(Avg.class).setup().windowFocusChanged(true).get();
		frames(30);
		return avg;
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Each 16 ms step runs about one frame, since every frame posts the next one FrameTime
			// later.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	static ViewGroup list(Avg avg) {
		return (ViewGroup) ((ViewGroup) avg.tcanvas.getParent()).getChildAt(1);
	}

	/** The header's "unlocked/total" count. */
	static CharSequence count(Avg avg) {
		return ((TextView) ((ViewGroup) list(avg).getChildAt(1)).getChildAt(0)).getText();
	}

	static GridView grid(Avg avg) {
		return (GridView) list(avg).getChildAt(0);
	}

	static ViewGroup viewer(Avg avg) {
		return (ViewGroup) ((ViewGroup) avg.tcanvas.getParent()).getChildAt(2);
	}

	/** Touches v: the first point goes down, the middle ones move, the last goes up. */
	static void touch(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// Points come as (x, y) pairs: with two pairs there is no move at all, and with three
			// the middle pair is a move.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
		}
		frames(30);
	}

	static void tapCell(Avg avg, int position) {
		View cell = grid(avg).getChildAt(position);
		touch(grid(avg), cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f,
				cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
	}

	static void back(Avg avg) {
		// This goes through Avg.onKeyDown, so the CG mode sees the key only at the next frame.
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(30);
	}

	static Bitmap bitmap(View imageView) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) imageView).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	static int color(View imageView) {
		Bitmap bitmap = bitmap(imageView);
		// Masking keeps only each channel's high nibble, so 0xE38A87 reads as 0xE08080 and small
		// decoding differences do not matter.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xF0F0F0;
	}

	/** The colour of the CG in front of the viewer. */
	static int front(Avg avg) {
		return color(viewer(avg).getChildAt(2));
	}

	@Test
	public void opensGalleryAndBackEndsIt() throws IOException {
		Avg avg = start("101000");
		// Two of the six flags are set, so the count reads 2/6.
		assertEquals("2/6", count(avg).toString());
		assertEquals(4, grid(avg).getChildCount());
		assertEquals(View.VISIBLE, list(avg).getVisibility());
		assertTrue(avg.tCgMode.getVisible());

		back(avg);
		assertTrue(avg.isFinishing());
		assertEquals(1, ((ViewGroup) avg.tcanvas.getParent()).getChildCount());
	}

	@Test
	public void thumbnailsShowCountMaskAndEmptyCell() throws IOException {
		Avg avg = start("100001");
		Bitmap thumbnail = bitmap(grid(avg).getChildAt(0));
		// Thumbnails are 80 design pixels wide, scaled by the magnification; for example, 80 ×
		// 3.375 = 270.
		assertEquals((int) (80 * avg.tScreenStatus.magnification), thumbnail.getWidth());
		assertEquals(0xE08080 & 0xF0F0F0, color(grid(avg).getChildAt(0)));
		// the caption's white text at the top left
		int white = 0;
		for (int x = 0; x < 30; x++) {
			for (int y = 0; y < 20; y++) {
				white += (thumbnail.getPixel(x, y) & 0xF0F0F0) == 0xF0F0F0 ? 1 : 0;
			}
		}
		assertTrue(white > 10);
		assertNull(bitmap(grid(avg).getChildAt(1)));
		assertEquals(0x404040, color(grid(avg).getChildAt(2)));

		// Taps on the empty cell and on a locked cell must both leave the viewer hidden.
		tapCell(avg, 1);
		tapCell(avg, 2);
		assertEquals(View.INVISIBLE, viewer(avg).getVisibility());
	}

	@Test
	public void noSaveFileLocksEverything() throws IOException {
		// Without a save file the flag string stays empty, so getAlbumFlag is false for every
		// index.
		Avg avg = start(null);
		assertEquals("0/6", count(avg).toString());
		assertEquals(0x404040, color(grid(avg).getChildAt(0)));
	}

	@Test
	public void tapShowsOnlyUnlockedCGs() throws IOException {
		Avg avg = start("101000", "cg01a", "cg01c");
		tapCell(avg, 0);
		assertEquals(View.VISIBLE, viewer(avg).getVisibility());
		assertEquals(Red, front(avg));
		// All three ring views hold only unlocked CGs, so with two CGs one of them repeats.
		for (int i = 0; i < 3; i++) {
			int color = color(viewer(avg).getChildAt(i));
			assertTrue(color == Red || color == Blue);
		}
	}

	@Test
	public void dragAndFlickPageWithoutWrapping() throws IOException {
		Avg avg = start("101000", "cg01a", "cg01c");
		tapCell(avg, 0);
		View viewer = viewer(avg);
		touch(viewer, 100, 200, 120, 200, 120, 200); // flick right at the first CG
		assertEquals(Red, front(avg));
		touch(viewer, 300, 200, 100, 200, 100, 200, 100, 200); // drag left past half
		assertEquals(Blue, front(avg));
		touch(viewer, 200, 200, 180, 200, 180, 200); // flick left at the last CG
		assertEquals(Blue, front(avg));
		// the ring has reloaded around the last CG: the view after it, which held the last CG,
		// now wraps to the first
		assertEquals(Red, color(viewer.findViewById(2)));
		touch(viewer, 100, 200, 120, 200, 120, 200); // flick right
		assertEquals(Red, front(avg));
	}

	@Test
	public void upFlickAndBackCloseViewer() throws IOException {
		Avg avg = start("101000", "cg01a", "cg01c");
		tapCell(avg, 0);
		// A 20-pixel upward move closes the viewer instead of paging.
		touch(viewer(avg), 160, 300, 160, 280, 160, 280);
		assertEquals(View.INVISIBLE, viewer(avg).getVisibility());

		tapCell(avg, 0);
		assertEquals(View.VISIBLE, viewer(avg).getVisibility());
		back(avg);
		assertEquals(View.INVISIBLE, viewer(avg).getVisibility());
		// Back with the viewer open only closes the viewer, and the Activity keeps running.
		assertFalse(avg.isFinishing());
		assertEquals(View.VISIBLE, list(avg).getVisibility());
	}

	@Test
	public void closeButtonEndsGallery() throws IOException {
		Avg avg = start("101000");
		ViewGroup bar = (ViewGroup) ((ViewGroup) list(avg).getChildAt(1)).getChildAt(1);
		// The header's second child is a button bar, and its first button ends the gallery; the
		// Activity can only finish when tick returns false.
		bar.getChildAt(0).performClick();
		frames(30);
		assertTrue(avg.isFinishing());
	}
}
