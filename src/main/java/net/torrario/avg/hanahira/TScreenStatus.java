/*
 * Scales the design size by the smaller of the width and height ratios, so it fits without
 * distortion, and centres it; Avg places its canvas by these fields.
 */
package net.torrario.avg.hanahira;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The game's screen: its 320x480 design size fitted inside the display and centred.
 */
public class TScreenStatus {
	private final static int DesignWidth = 320;
	private final static int DesignHeight = 480;

	public float magnification;
	public int surfaceWidth;
	public int surfaceHeight;
	public int left;
	public int top;

	TScreenStatus(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		magnification = Math.min((float) metrics.widthPixels / DesignWidth,
				(float) metrics.heightPixels / DesignHeight);
		surfaceWidth = (int) (DesignWidth * magnification);
		surfaceHeight = (int) (DesignHeight * magnification);
		// For example, on a 1080x1920 display the magnification is min(3.375, 4.0) = 3.375, which
		// gives 1080x1620 at left 0, top 150.
		left = (metrics.widthPixels - surfaceWidth) / 2;
		top = (metrics.heightPixels - surfaceHeight) / 2;
	}
}
