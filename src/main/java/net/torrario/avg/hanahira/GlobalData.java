package net.torrario.avg.hanahira;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The player's data shared by all save slots, from the global save file in the app's files dir.
 */
public class GlobalData {
	// 1文字が1つのアルバムフラグ: '1' で取得済み
	public final static String GlobalSaveFileName = "global.sav";

	public Flags flags = new Flags();

	GlobalData(Context context) {
		File file = new File(context.getFilesDir(), GlobalSaveFileName);
		// With no file the string stays empty, so every flag reads as locked.
		if (file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();
				reader.close();
				if (line != null) {
					// Only the first line counts; trim drops spaces and a stray line end.
					flags.album = line.trim();
				}
			} catch (IOException e) {
				LogUtil.log("GlobalData: " + e);
			}
		}
	}

	public static class Flags {
		private String album = "";

		public boolean getAlbumFlag(int index) {
			// Flags past the string's end read as locked, so a short file locks the rest.
			return index < album.length() && album.charAt(index) == '1';
		}
	}
}
