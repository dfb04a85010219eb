package net.torrario.avg.hanahira;

import android.content.Context;
import android.view.View;

/**
 * The game's drawing view, under the CG mode's views.
 */
public class TCanvas extends View {
	TCanvas(Context context) {
		super(context);
		// Opaque black wherever the views on top leave the surface bare.
		setBackgroundColor(0xFF000000);
	}
}
