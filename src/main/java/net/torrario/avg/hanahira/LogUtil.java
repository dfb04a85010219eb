/*
 * Writes debug messages to the Android log under the tag "Avg".
 */
package net.torrario.avg.hanahira;

import android.util.Log;

/**
 * Debug log.
 */
public class LogUtil {
	public static void log(String message) {
		Log.d("Avg", message);
	}
}
