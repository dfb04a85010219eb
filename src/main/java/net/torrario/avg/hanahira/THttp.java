package net.torrario.avg.hanahira;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads from the game's server in the background, one request at a time.
 */
public class THttp {
	// 通信エラー
	public final static int ErrorCommunication = 3;

	private Context context;

	// The running request; null once it is cancelled. A cancelled request may still be waiting
	// for the server, but whatever it gets is dropped.
	private volatile Thread thread;

	private volatile int errorStatus;

	THttp(Context context) {
		this.context = context;
	}

	/**
	 * Downloads file from the server and, with save, stores it in the storage folder under its
	 * own path. A failed request sets the error status to ErrorCommunication.
	 */
	public void executeCgi(final String file, final String title, final String folder, final boolean save) {
		LogUtil.log("executeCgi: " + title + " " + file);
		// Replacing thread drops any earlier request still running, as cancel does.
		thread = new Thread(new Runnable() {
			public void run() {
				File part = null;
				try {
					// Received into the cache first, so the folder never holds a partial file.
					part = File.createTempFile("cgi", ".part", context.getCacheDir());
					HttpURLConnection connection = (HttpURLConnection) new URL(
							((Avg) context).settings.serverUrl + file).openConnection();
					try {
						// Any status but 200, such as a 404, counts as a failed request.
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
							throw new IOException("HTTP " + connection.getResponseCode());
						}
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(part);
						byte[] buffer = new byte[8192];
						int length;
						// Checked between reads: a dropped request stops after the current read
						// returns, never during it.
						while (thread == Thread.currentThread() && (length = in.read(buffer)) != -1) {
							out.write(buffer, 0, length);
						}
						out.close();
						in.close();
					} finally {
						connection.disconnect();
					}
					// Only the current request with save moves its file. Anything else is left in
					// the cache for finally to delete.
					if (thread == Thread.currentThread() && save == true) {
						File target = ((Avg) context).tstorage.getFile(folder, file);
						target.getParentFile().mkdirs();
						// A failed move counts as a failed request.
						if (part.renameTo(target) == false) {
							throw new IOException("rename " + target);
						}
					}
				} catch (IOException e) {
					LogUtil.log("executeCgi: " + file + " " + e);
					// A dropped request never sets the error status.
					if (thread == Thread.currentThread()) {
						errorStatus = ErrorCommunication;
					}
				} finally {
					if (part != null) {
						// After a successful move, part no longer exists, so this deletes nothing.
						part.delete();
					}
				}
			}
		});
		thread.start();
	}

	public boolean isBusy() {
		Thread running = thread;
		// False right after cancel, even while the dropped thread still runs.
		return running != null && running.isAlive();
	}

	/**
	 * Drops the running request: it is no longer busy and saves nothing. A request blocked on the
	 * server is left to end by itself, whatever mayInterrupt says.
	 */
	public void cancel(boolean mayInterrupt) {
		thread = null;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void clearErrorStatus() {
		// executeCgi does not reset it; it stays ErrorCommunication until cleared here.
		errorStatus = 0;
	}
}
