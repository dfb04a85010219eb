package net.torrario.avg.hanahira;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's files: downloaded ones in folders of the app's files dir ("pack" holds the CGs),
 * the shipped ones in the APK's assets. Names in the folders are lower case.
 */
public class TStorage {
	private final static String PackFolder = "pack";

	private Context context;

	TStorage(Context context) {
		this.context = context;
	}

	public File getFile(String folder, String path) {
		// Only path is lower-cased: ("pack", "BG/CG04A.JPG") gives pack/bg/cg04a.jpg.
		return new File(context.getFilesDir(), folder + "/" + path.toLowerCase());
	}

	/**
	 * Loads an image from the pack, or else from the assets. Returns null when neither has it.
	 */
	public Bitmap loadImage(String path) {
		File file = getFile(PackFolder, path);
		// The pack wins over the assets. A pack file that fails to decode gives null without
		// trying the assets.
		if (file.exists()) {
			return BitmapFactory.decodeFile(file.getPath());
		}
		try {
			// Assets are looked up by the path's own case.
			InputStream in = context.getAssets().open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			LogUtil.log("loadImage: " + path + " " + e);
			return null;
		}
	}

	/**
	 * 0 when the file is in the pack, 1 when it is not.
	 */
	public int isFileExistsPack(String path) {
		return getFile(PackFolder, path).exists() ? 0 : 1;
	}
}
