package net.torrario.avg.hanahira;

import android.content.Context;

/**
 * The game's settings, from res/values/settings.xml.
 */
public class Settings {
	// 画像ファイルの拡張子が .img
	public boolean fileExtIsImg;

	// ダウンロードサーバーのアドレス
	public String serverUrl;

	Settings(Context context) {
		fileExtIsImg = context.getResources().getBoolean(R.bool.file_ext_is_img);
		// Read once here. THttp reads serverUrl at each request, so a later change reaches the
		// next one.
		serverUrl = context.getString(R.string.server_url);
	}
}
