package net.torrario.avg.hanahira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCgModeTest {
	static Avg start(String flags) throws IOException {
		FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "global.sav"));
		writer.write(flags);
		writer.close();
		Avg avg = Robolectric.buildActivity(Avg.class).setup().get();
		frames(30);
		return avg;
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	@Test
	public void opensGalleryAndBackEndsIt() throws IOException {
		Avg avg = start("101001");
		ViewGroup root = (ViewGroup) avg.tcanvas.getParent();
		GridView grid = (GridView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
		System.out.println("children " + root.getChildCount() + " grid " + grid.getChildCount() + " " + grid.getAdapter().getCount());
		assertEquals(4, grid.getChildCount());
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(30);
		assertTrue(avg.isFinishing());
	}
}
