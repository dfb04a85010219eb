package net.torrario.avg.hanahira;

import android.net.Uri;
import android.widget.GridView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.CgServer;

/**
 * Starts the app under Robolectric, its host here, with the stand-in download server on the
 * settings' port: mvn test -Dtest=StartAvg [-Dflags=101001]. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAvg {
	@Test
	public void start() throws Exception {
		// server_url must name a port. Uri.getPort gives -1 without one, which InetSocketAddress
		// rejects.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
		CgServer server = new CgServer(new File("stubs/files"), port);
		try {
			// Without -Dflags this is null and no save file is written, so every item is locked.
			Avg avg = TCgModeTest.start(System.getProperty("flags"));
			GridView grid = TCgModeTest.grid(avg);
			System.out.println("Avg started; CG mode shows "
					+ TCgModeTest.count(avg) + " CGs in "
					+ grid.getChildCount() + " cells; unlocked items:");
			for (int i = 0; i < grid.getChildCount(); i++) {
				System.out.println("  cell " + i + ": " + grid.getAdapter().isEnabled(i));
			}
			TCgModeTest.back(avg);
			System.out.println("Back pressed; Avg finishing: " + avg.isFinishing());
		} finally {
			// In finally so the port is freed even when startup throws.
			server.stop();
		}
	}
}
