/*
 * Runs the CG mode's download path end to end. Each test starts Avg with item 3's CGs unlocked but
 * not packed, points serverUrl at a local server and taps that cell. One test serves real files
 * and checks that they land in the pack and open; one gets only 404s and checks that the list
 * comes back with nothing saved; one stalls mid-body to check that dialog cancel and Back stop the
 * request.
 */
package net.torrario.avg.hanahira;

import static net.torrario.avg.hanahira.TCgModeTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.CgServer;

/**
 * CGs missing from the pack come from the stand-in server under a progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
	private CgServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Starts Avg with both CGs of item 3 unlocked and none in the pack, pointed at port. */
	static Avg startAt(int port) throws IOException {
		Avg avg = start("000011");
		// This works after start because THttp builds the URL from serverUrl only when each
		// request runs.
		avg.settings.serverUrl = "http://localhost:" + port + "/";
		return avg;
	}

	/** Lets the frame loop run until the download in progress has ended. */
	static void framesUntilIdle(Avg avg) throws InterruptedException {
		// The loop is capped at 500 rounds of about 10 ms, so a request that never ends cannot
		// hang the test, and the real sleep gives the download thread time while the frames
		// advance the main looper.
		for (int i = 0; i < 500 && avg.tHttp.isBusy(); i++) {
			frames(1);
			Thread.sleep(10);
		}
		frames(30);
	}

	static File packed(Avg avg, String cg) {
		return new File(avg.getFilesDir(), "pack/bg/" + cg + ".jpg");
	}

	static void assertNothingPacked(Avg avg) {
		// A null listing means pack/bg was never created, which counts as empty too.
		String[] left = packed(avg, "cg04a").getParentFile().list();
		assertTrue(left == null || left.length == 0);
	}

	@Test
	public void downloadsMissingCGsThenShowsThem() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getPort.
		server = new CgServer(new File("stubs/files"), 0);
		Avg avg = startAt(server.getPort());
		tapCell(avg, 3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("通信中", shadowOf(dialog).getTitle());
		framesUntilIdle(avg);
		// A single wait can return in a gap before another request starts, so the second wait
		// covers it.
		framesUntilIdle(avg);
		assertFalse(dialog.isShowing());
		assertTrue(packed(avg, "cg04a").isFile() && packed(avg, "cg04b").isFile());
		assertEquals(View.VISIBLE, viewer(avg).getVisibility());
		assertEquals(0xF000F0, front(avg));

		// a second look takes the pack's files: with the server gone it still opens
		server.stop();
		back(avg);
		tapCell(avg, 3);
		assertEquals(View.VISIBLE, viewer(avg).getVisibility());
	}

	@Test
	public void failedDownloadReturnsToList() throws Exception {
		// An empty folder makes CgServer answer 404 to every request, which THttp turns into
		// ErrorCommunication.
		server = new CgServer(Files.createTempDirectory("empty").toFile(), 0);
		Avg avg = startAt(server.getPort());
		tapCell(avg, 3);
		framesUntilIdle(avg);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.INVISIBLE, viewer(avg).getVisibility());
		assertNothingPacked(avg);

		// the list takes taps again, and the error is gone
		server.stop();
		server = new CgServer(new File("stubs/files"), 0);
		avg.settings.serverUrl = "http://localhost:" + server.getPort() + "/";
		tapCell(avg, 3);
		framesUntilIdle(avg);
		framesUntilIdle(avg);
		assertEquals(View.VISIBLE, viewer(avg).getVisibility());
	}

	@Test
	public void cancelAndBackStopTheDownload() throws Exception {
		// a server that sends the start of a file and then stalls
		final ServerSocket stalling = new ServerSocket(0);
		final List<Socket> accepted = new CopyOnWriteArrayList<>();
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = stalling.accept();
					accepted.add(socket);
					socket.getOutputStream().write(
							"HTTP/1.0 200 OK\r\nContent-Length: 9999\r\n\r\nJPEG".getBytes());
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		try {
			Avg avg = startAt(stalling.getLocalPort());
			tapCell(avg, 3);
			assertTrue(avg.tHttp.isBusy());
			// THttp.cancel only drops its thread reference, so isBusy can read false while the old
			// thread is still blocked on this socket.
			ShadowDialog.getLatestDialog().cancel();
			framesUntilIdle(avg);
			assertFalse(avg.tHttp.isBusy());
			assertEquals(View.INVISIBLE, viewer(avg).getVisibility());
			assertNothingPacked(avg);

			tapCell(avg, 3);
			assertTrue(avg.tHttp.isBusy());
			back(avg);
			framesUntilIdle(avg);
			assertFalse(avg.tHttp.isBusy());
			assertTrue(avg.isFinishing());
			assertNothingPacked(avg);
		} finally {
			// Closing the server socket ends the accept loop through its IOException, and closing
			// the accepted sockets releases any blocked reads.
			stalling.close();
			for (Socket socket : accepted) {
				socket.close();
			}
		}
	}
}
