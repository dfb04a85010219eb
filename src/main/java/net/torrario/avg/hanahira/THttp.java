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

	private Thread thread;

	private volatile boolean cancelled;

	private volatile HttpURLConnection connection;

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
		cancelled = false;
		thread = new Thread(new Runnable() {
			public void run() {
				File target = ((Avg) context).tstorage.getFile(folder, file);
				File part = new File(target.getPath() + ".part");
				try {
					connection = (HttpURLConnection) new URL(
							((Avg) context).settings.serverUrl + file).openConnection();
					try {
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
							throw new IOException("HTTP " + connection.getResponseCode());
						}
						part.getParentFile().mkdirs();
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(part);
						byte[] buffer = new byte[8192];
						int length;
						while (cancelled == false && (length = in.read(buffer)) > 0) {
							out.write(buffer, 0, length);
						}
						out.close();
						in.close();
					} finally {
						connection.disconnect();
					}
					if (cancelled == false && save == true && part.renameTo(target) == false) {
						throw new IOException("rename " + target);
					}
				} catch (IOException e) {
					LogUtil.log("executeCgi: " + file + " " + e);
					if (cancelled == false) {
						errorStatus = ErrorCommunication;
					}
				} finally {
					part.delete();
				}
			}
		});
		thread.start();
	}

	public boolean isBusy() {
		return thread != null && thread.isAlive();
	}

	/**
	 * Stops the download; nothing is saved. A request still waiting for the server is cut off,
	 * whatever mayInterrupt says.
	 */
	public void cancel(boolean mayInterrupt) {
		cancelled = true;
		HttpURLConnection running = connection;
		if (running != null) {
			running.disconnect();
		}
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void clearErrorStatus() {
		errorStatus = 0;
	}
}
