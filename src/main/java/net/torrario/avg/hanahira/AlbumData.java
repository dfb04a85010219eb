package net.torrario.avg.hanahira;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The album, from assets/album.txt: one line per item, the thumbnail name and then the item's CG
 * names. An empty line is an empty cell.
 */
public class AlbumData {
	private final static String AlbumFileName = "album.txt";

	private List<String[]> items = new ArrayList<String[]>();

	AlbumData(Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open(AlbumFileName), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Trimming first keeps leading spaces from giving an empty first name. A blank
				// line becomes an empty item, not a one-name item.
				items.add(line.length() == 0 ? new String[0] : line.split("\\s+"));
			}
			reader.close();
		} catch (IOException e) {
			// A missing or unreadable album file fails Avg's onCreate.
			throw new IllegalStateException(AlbumFileName, e);
		}
	}

	public int getAlbumItemCount() {
		return items.size();
	}

	/**
	 * The number of CGs of item i.
	 */
	public int getAlbumImageCount(int i) {
		// Clamped so that an empty item gives 0, not -1. A thumbnail-only line also gives 0.
		return Math.max(items.get(i).length - 1, 0);
	}

	public String getThumFileName(int i) {
		String[] item = items.get(i);
		return item.length == 0 ? null : item[0];
	}

	public String getAlbumFileName(int i, int j) {
		// j + 1 skips the thumbnail name.
		return items.get(i)[j + 1];
	}

	/**
	 * The flag index of CG j of item i: the CGs of all earlier items, then j.
	 */
	public int getAlbumGlobalIndex(int i, int j) {
		// Example: if the earlier items have 3, 0 and 1 CGs, CG 1 of item 3 is flag 3 + 0 + 1 + 1
		// = 5.
		int index = j;
		for (int k = 0; k < i; k++) {
			index += getAlbumImageCount(k);
		}
		return index;
	}
}
