/*
 * Runs the CG gallery overlay. A grid of album thumbnails slides in over the screen, and an
 * unlocked entry opens a full-screen, swipeable viewer of that entry's unlocked images. show()
 * attaches the views, and the host then calls tick() each frame. tick drives a phase machine
 * through list display, idle, loading (missing files are fetched over tHttp behind a spinner),
 * viewer display, swiping, hiding and finally removal of the views. Animation listeners advance
 * phase or set flags that tick reads, and the touch handler moves three image views that setCGView
 * fills with the previous, current and next bitmaps.
 */
package net.torrario.avg.hanahira;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

/**
 * CGモード
 */
public class TCgMode {
	// CGモードで使用するパーツ
	private final static String MaskPartsFileName = "thum_mask";
	
	// CGモードの背景色
	private final static int CGModeBackgroundColor = 0xC0000000;
	
	// CGモードのフォントカラー
	private final static int CGModeFontColor = 0xFFE0E0E0;
	
	// 有効なCGのフォントカラー
	private final static int CGModeEnableFontColor = 0xFFE0E0E0;

	// 無効なCGのフォントカラー
	private final static int CGModeDisableFontColor = 0xFF606060;
	
	/**
	 * Colour of the grid's selection highlight.
	 */
	private final static int CGModeSelectCursorColor = 0x80808080;
	
	private final static int CGViewScrollLimit = 128;
	/**
	 * Minimum pixel movement of the last MOVE event for a release to count as a flick.
	 */
	private final static int CGViewFlipLimit = 10;
	/**
	 * Duration in milliseconds of the slide that follows a swipe release.
	 */
	private final static int CGViewScrollSpeed = 200;
	
	/**
	 * The viewer keeps three image views, for the previous, current and next images.
	 */
	private final static int FlipImageCount = 3;
	/**
	 * The order matters: animationListener advances phase by one, so PShowCGView must be followed
	 * by PTickCGView and PHideCGView by PCloseCGView. PNone doubles as the idle value of
	 * cgViewCount. While the list slides out, phase is -1, which matches none of these.
	 */
	private final static int PNone = 0;
	private final static int PShowCGList = 1;
	private final static int PShowCGList1 = 2;
	private final static int PShowWaitCGList = 3;
	private final static int PTickCGList = 4;
	private final static int PCloseCGList = 5;
	private final static int PLoadImageCGView = 6;
	private final static int PShowCGView = 7;
	private final static int PTickCGView = 8;
	private final static int PHideCGView = 9;
	private final static int PCloseCGView = 10;
	/**
	 * Extension for every image path built here (mask, thumbnails and viewer images). The
	 * constructor may switch it.
	 */
	private String ImageExt = ".jpg";
	private final static String ImagePath = "bg/";

	private Context context;
	
	private AbsoluteLayout absoluteLayout;
	
	private Paint textPaint;
	
	private Paint.FontMetrics fontMetrics;
	
	private LinearLayout layout;
	
	private GestureDetector cglistGestureDetector;
	
	private GridCGModeAdapter gridCGModeAdapter;
	
	private GridView gridView;
	
	private TextView textViewImageCount;
	
	// 閉じるボタン
	private Button button;

	private ViewFlipper viewFlipper;
	
	private ImageView[] flipImageView;
	
	/**
	 * Horizontal slot of each flipper view, in screen widths, kept in -1..1, where 0 is the
	 * visible one.
	 */
	private int[] cgviewIndex;
	
	private int phase;
	
	/**
	 * Zero when idle. After a swipe slide it counts ticks until setCGView reloads the neighbours.
	 */
	private int cgViewCount;
	
	/**
	 * Set by both animation listeners for as long as a tracked slide runs. It pauses tick and
	 * ignores touch-down.
	 */
	private boolean isAnimation;

	private ProgressDialog progressDialog;
	
	/**
	 * Index into cgviewFiles of the image currently shown.
	 */
	private int cgviewCurrentIndex;

	/**
	 * Raw X at the accepted touch-down. lastX holds the last applied, clamped X, so lastX - firstX
	 * is the current drag offset.
	 */
	private float firstX;
	
	private float lastX;
	
	private float lastY;
	
	/**
	 * Lazily loaded bitmaps, parallel to cgviewFiles. setCGView nulls any entry outside the
	 * current window.
	 */
	private Bitmap[] cgviewBitmaps;
	
	/**
	 * Names of the chosen item's unlocked images, in album order.
	 */
	private String[] cgviewFiles;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param absoluteLayout
	 * @param tScreenStatus
	 */
	TCgMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		
		// Pixel sizes are base values scaled by the screen magnification. At 1.5 the bar is 72 px
		// high, the button 120 px wide and each grid column 144 px.
		int buttonHeight = (int) (48.0f * ((Avg) context).tScreenStatus.magnification);

		if (((Avg) context).settings.fileExtIsImg == true) {
			ImageExt = ".img";
		}
		
		// One paint is shared by every CGMode thumbnail to draw its count. fontMetrics is taken
		// once at size 16.
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(16.0f);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
		fontMetrics = textPaint.getFontMetrics();

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(CGModeBackgroundColor);

		cglistGestureDetector = new GestureDetector(context, cglistOnGestureListener);

		gridCGModeAdapter = new GridCGModeAdapter(this.context);

		gridView = new GridView(this.context);
		// The grid is shortened by the button height so the bar below it fits inside the vertical
		// layout.
		gridView.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight - buttonHeight, tScreenStatus.left, tScreenStatus.top));
		gridView.setAdapter(gridCGModeAdapter);
		gridCGModeAdapter.notifyDataSetChanged();
		gridView.setOnTouchListener(cglistOnTouchListener);
		gridView.setOnItemClickListener(cglistOnItemClickListener);
		gridView.setSelector(new PaintDrawable(CGModeSelectCursorColor));
		// With AUTO_FIT the column count is however many columns of this width fit across the
		// grid.
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setColumnWidth((int) (96.0f * ((Avg) context).tScreenStatus.magnification));
		// A transparent hint keeps the grid from painting a solid colour while it scrolls over the
		// translucent background.
		gridView.setCacheColorHint(0x00000000);
		gridView.setFadingEdgeLength(0);

		// The count text and the button bar share this frame: the count is drawn right-aligned and
		// the button centred.
		FrameLayout layout0 = new FrameLayout(context);
		layout0.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		textViewImageCount = new TextView(context);
		textViewImageCount.setGravity(Gravity.RIGHT | Gravity.CENTER);
		textViewImageCount.setPadding(4, 4, 4, 4);

		// 閉じるボタン
		LinearLayout layout1 = new LinearLayout(context);
		layout1.setGravity(Gravity.CENTER);
		
		layout1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close_back));

		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonHeight);
		button.setWidth((int) (80.0f * ((Avg) context).tScreenStatus.magnification));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Taps only act while the list is idle, so presses during a slide are ignored.
				if (phase == PTickCGList) {
					hideCGList();
				}
			}
		});

		layout1.addView(button);

		layout.addView(gridView);

		layout0.addView(textViewImageCount);
		layout0.addView(layout1);

		layout.addView(layout0);

		// The list stays hidden until show1's slide-in starts.
		layout.setVisibility(View.INVISIBLE);

		// The flipper only holds the three image views. Its own flipping is never used, and each
		// view is placed by translate animations.
		viewFlipper = new ViewFlipper(context);
		flipImageView = new ImageView[FlipImageCount];
		cgviewIndex = new int[FlipImageCount];
		int i;
		for (i = 0; i < FlipImageCount; i++) {
			flipImageView[i] = new ImageView(context);
		}
		viewFlipper.setVisibility(View.INVISIBLE);
		viewFlipper.setOnTouchListener(cgviewOnTouchListener);
		viewFlipper.setOnClickListener(cgviewOnClickListener);
		viewFlipper.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
		for (i = 0; i < FlipImageCount; i++) {
			viewFlipper.addView(flipImageView[i]);
			// View ids 0..2 match their array index.
			flipImageView[i].setId(i);
		}
	}

	/**
	 * Show CGMode
	 */
	public void show() {
		// Requests a collection before show1 decodes a full set of thumbnails.
		LogUtil.log("System.gc()");
		System.gc();

		// Album flags are stored flat: item i owns the next getAlbumImageCount(i) flags after all
		// earlier items. E.g. counts 2 and 3 give item 1 the flags 2..4.
		int count = ((Avg) context).albumdata.getAlbumItemCount();
		int now = 0;
		int max = 0;
		int index = 0;
		for (int i = 0; i < count; i++) {
			int cnt = ((Avg) context).albumdata.getAlbumImageCount(i);
			max += cnt;
			for (int j = 0; j < cnt; j++, index++) {
				if (((Avg) context).globaldata.flags.getAlbumFlag(index) == true) {
					now++;
				}
			}
		}
		// Shown as unlocked/total, e.g. "7/20".
		textViewImageCount.setText(now + "/" + max);

		// The views are attached here and removed again in the PCloseCGList tick. The flipper is
		// added last, so it sits above the list.
		absoluteLayout.addView(layout);
		absoluteLayout.addView(viewFlipper);
		cgViewCount = PNone;
		phase = PShowCGList;
	}

	/**
	 * Called from tick one tick after show(), since PShowCGList only advances to PShowCGList1. It
	 * reads layout.getHeight(), which stays 0 until the view has been laid out.
	 */
	public void show1() {
		int count = ((Avg) context).albumdata.getAlbumItemCount();
		// Grid position equals album item index, which isEnabled and the click handler rely on.
		// Each CGMode loads and scales its thumbnail here.
		for (int i = 0; i < count; i++) {
			gridCGModeAdapter.addItem(((Avg) context).albumdata.getThumFileName(i), i);
		}

		gridView.setSelection(0);
		gridCGModeAdapter.notifyDataSetChanged();

		// The list slides down from one layout height above into place in 250 ms. Fill-after keeps
		// it there, and input is accepted only once the end sets PTickCGList.
		TranslateAnimation transrate = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new TranslateAnimation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}

			public void onAnimationEnd(Animation animation) {
				phase = PTickCGList;
			}

			public void onAnimationRepeat(Animation animation) {
			}

		});
		layout.setAnimation(transrate);

		gridCGModeAdapter.notifyDataSetChanged();
		((Avg) context).tcanvas.invalidate();
	}

	/**
	 * Slides the list up out of view. Clearing the items at the end releases every thumbnail, and
	 * PCloseCGList lets the next tick detach the views.
	 */
	private void hideCGList() {
		TranslateAnimation transrate = new TranslateAnimation(0, 0, 0,
				-layout.getHeight());
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new TranslateAnimation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				gridCGModeAdapter.clearItem();

				phase = PCloseCGList;
			}

			public void onAnimationRepeat(Animation animation) {
			}

		});
		layout.setAnimation(transrate);
		// -1 matches no case in tick, the button or the back key, so nothing runs while the list
		// slides out.
		phase = -1;

		gridCGModeAdapter.notifyDataSetChanged();

		((Avg) context).tcanvas.invalidate();
	}

	/**
	 * Resets the slots to 0, 1, -1 and drops each view from one grid height above to slot × width
	 * in 200 ms. Only view 0 carries animationListener, so phase steps once, from PShowCGView to
	 * PTickCGView.
	 */
	public void showCGView() {
		for (int i = 0; i < flipImageView.length; i++) {
			cgviewIndex[i] = (i == (FlipImageCount - 1) ? -1 : i);
			TranslateAnimation transrate = new TranslateAnimation(cgviewIndex[i] * gridView.getWidth(),
				cgviewIndex[i] * gridView.getWidth(), -gridView.getHeight(), 0);
			transrate.setDuration(200);
			transrate.setFillAfter(true);
			transrate.setFillEnabled(true);
			if (i == 0) {
				transrate.setAnimationListener(animationListener);
			}
			flipImageView[i].setAnimation(transrate);
			flipImageView[i].setVisibility(View.INVISIBLE);
		}
		// The view that shows the current image is always slot cgviewCurrentIndex mod 3, as set in
		// setCGView. It is raised so it draws above its neighbours.
		flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();

		viewFlipper.setVisibility(View.VISIBLE);

		phase = PShowCGView;

		viewFlipper.invalidate();
	}

	/**
	 * Slides every view up by one grid height, starting from its current drag offset. View 0's
	 * listener then moves PHideCGView to PCloseCGView.
	 */
	public void hideCGView() {
		for (int i = 0; i < flipImageView.length; i++) {
			TranslateAnimation transrate = new TranslateAnimation(lastX - firstX
				+ cgviewIndex[i] * gridView.getWidth(), lastX - firstX
				+ cgviewIndex[i] * gridView.getWidth(), 0, -gridView.getHeight());
			transrate.setDuration(200);
			transrate.setFillAfter(true);
			transrate.setFillEnabled(true);
			if (i == 0) {
				transrate.setAnimationListener(animationListener);
			}
			flipImageView[i].setAnimation(transrate);
		}
		phase = PHideCGView;

		viewFlipper.invalidate();
	}

	public boolean getVisible() {
		return gridView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Grid adapter whose positions are album item indices. The locked-item mask is scaled once, in
	 * the constructor.
	 */
	private class GridCGModeAdapter extends BaseAdapter {
		private Context context;
		private List<CGMode> list;
		private Bitmap maskBitmap;

		public GridCGModeAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<CGMode>();
			
			// 未取得CG用のマスク画像を拡大して作成
			Bitmap tMaskBitmap = ((Avg) context).tstorage.loadImage(ImagePath + MaskPartsFileName + ImageExt);
			// The mask is scaled like the thumbnails: an 80×60 source becomes 120×90 at
			// magnification 1.5.
			int bitmapWidth = (int) (tMaskBitmap.getWidth() * ((Avg) context).tScreenStatus.magnification);
			int bitmapHeight = (int) (tMaskBitmap.getHeight() * ((Avg) context).tScreenStatus.magnification);
			maskBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(maskBitmap);
			canvas.drawBitmap(tMaskBitmap, new Rect(0, 0, tMaskBitmap.getWidth(),
					tMaskBitmap.getHeight()), new Rect(0, 0, maskBitmap.getWidth(),
					maskBitmap.getHeight()), null);
			
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * An item is enabled only if it has a name and at least one of its images has its album
		 * flag set. Flags are looked up through getAlbumGlobalIndex, not a running sum.
		 */
		public boolean isEnabled(int position) {
			try {
				CGMode cgmode = (CGMode) getItem(position);
				if (cgmode.getItem() != null) {
					boolean flag = false;
					int albumImageCount = ((Avg) context).albumdata.getAlbumImageCount(position);
					for (int i = 0; i < albumImageCount; i++) {
						if (((Avg) context).globaldata.flags
							.getAlbumFlag(((Avg) context).albumdata
							.getAlbumGlobalIndex(position, i)) == true) {
							flag = true;
							break;
						}
					}
					return flag;
				}
			} catch (IndexOutOfBoundsException e) {
				return false;
			}
			return false;
		}

		/**
		 * Unlocked items show their thumbnail with its count, and named but locked items show the
		 * mask. Nameless items get a fresh blank view even when convertView is given, so no
		 * recycled image shows through.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			CGMode cgmode = (CGMode) getItem(position);
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}

			if (isEnabled(position) == true) {
				imageView.setImageBitmap(cgmode.getBitmap());
			} else if (cgmode.getItem() != null) {
				imageView.setImageBitmap(maskBitmap);
			} else {
				imageView = new ImageView(context);
				imageView.setPadding(8, 8, 8, 8);
			}

			return imageView;
		}

		public void addItem(String item, int position) {
			list.add(new CGMode(item, position));
		}

		public void clearItem() {
			list.clear();
		}

	}

	/**
	 * Acts only while the list is idle and the item is unlocked. It collects the local indices of
	 * unlocked images: flags T, F, T, T give [0, 2, 3] and three file names. Bitmaps start null
	 * and are loaded by setCGView, and the next tick takes the PLoadImageCGView branch.
	 */
	private AdapterView.OnItemClickListener cglistOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (phase == PTickCGList && gridCGModeAdapter.isEnabled(position) == true) {
				// CGモード表示
				List<Integer> list = new ArrayList<Integer>();
				int count = ((Avg) context).albumdata.getAlbumImageCount(position);

				for (int i = 0; i < count; i++) {
					if (((Avg) context).globaldata.flags.getAlbumFlag(((Avg) context).albumdata.getAlbumGlobalIndex(
							position, i)) == true) {
						list.add(i);
					}
				}

				cgviewBitmaps = new Bitmap[list.size()];
				cgviewFiles = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					cgviewFiles[i] = ((Avg) context).albumdata.getAlbumFileName(position, list.get(i));
				}
				cgviewCurrentIndex = 0;
				phase = PLoadImageCGView;
			}
		}
	};

	/**
	 * A grid entry. A non-null name yields a magnified thumbnail with "unlocked/total" drawn in
	 * its top-left corner, and a null name yields no bitmap.
	 */
	public class CGMode {
		private String item;

		private Bitmap bitmap;

		public CGMode(String item, int index) {
			this.item = item;
			if (item != null) {
				Bitmap tBitmap = ((Avg) context).tstorage.loadImage(ImagePath + item + ImageExt);
				int bitmapWidth = (int) (tBitmap.getWidth() * ((Avg) context).tScreenStatus.magnification);
				int bitmapHeight = (int) (tBitmap.getHeight() * ((Avg) context).tScreenStatus.magnification);
				bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(tBitmap, new Rect(0, 0, tBitmap.getWidth(),
						tBitmap.getHeight()), new Rect(0, 0, bitmap.getWidth(),
						bitmap.getHeight()), null);

				// 文字を描写
				int explainCount = 0;
				// Uses the same flat flag layout as show(). With counts 2, 3 and 4, item 2 starts
				// at flag 5 and owns flags 5..8.
				int firstFlag = 0;
				int flagCount = ((Avg) context).albumdata.getAlbumImageCount(index);

				// このアイテムより前のフラグ数
				for (int i = 0; i < index; i++) {
					firstFlag += ((Avg) context).albumdata.getAlbumImageCount(i);
				}

				for (int i = 0; i < flagCount; i++) {
					if (((Avg) context).globaldata.flags.getAlbumFlag(firstFlag + i) == true) {
						explainCount++;
					}
				}

				String explainText = String.valueOf(explainCount) + "/" + flagCount;
				// fontMetrics.top is negative above the baseline, so its absolute value puts the
				// text's top near y = 0 before the small offsets.
				int textY = Math.abs((int) fontMetrics.top);
				// An outline is drawn first, as a black 2 px stroke at +3, then white fill at +2.
				// The paint ends in the fill and white state that the next thumbnail expects.
				textPaint.setStrokeWidth(2.0f);
				textPaint.setColor(0xFF000000);
				textPaint.setStyle(Paint.Style.STROKE);
				canvas.drawText(explainText, 3, textY + 3, textPaint);
				textPaint.setStrokeWidth(0.0f);
				textPaint.setColor(0xFFFFFFFF);
				textPaint.setStyle(Paint.Style.FILL);
				canvas.drawText(explainText, 2, textY + 2, textPaint);
			}

		}

		public String getItem() {
			return item;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

	}

	/**
	 * Attached only to view 0's animation in showCGView and hideCGView, so each show or hide
	 * advances phase exactly once.
	 */
	private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			phase++;
		}

	};

	/**
	 * Attached to view 0's swipe slide. Setting cgViewCount to 1 starts tick's countdown: it
	 * reaches 2, then 3, where setCGView runs.
	 */
	private final Animation.AnimationListener cgviewAnimationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			cgViewCount = 1;
		}

	};

	/**
	 * Only defers to the default handling. The touch listener returns false, so the grid keeps its
	 * own scrolling and item clicks.
	 */
	private GestureDetector.OnGestureListener cglistOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

	};

	private View.OnTouchListener cglistOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			cglistGestureDetector.onTouchEvent(event);
			return false;
		}
	};

	private View.OnTouchListener cgviewOnTouchListener = new View.OnTouchListener() {
		// True once the drag has left the 32 px dead zone around the touch-down point.
		private boolean isScroll;
		// True only after an accepted touch-down. UP and MOVE events are ignored otherwise.
		private boolean onTouch = false;
		private int velocityX;
		private int velocityY;

		public boolean onTouch(View v, MotionEvent event) {
			// Touches are handled only while the viewer is idle. Returning false leaves the event
			// to the flipper as well.
			if (phase == PTickCGView) {
				viewFlipper.invalidate();

				float nowX = event.getRawX();
				float nowY = event.getRawY();
				int action = event.getAction();
				int status;
				switch (action) {
				case MotionEvent.ACTION_DOWN:

					// Touch-down is ignored during a slide, so a gesture cannot start
					// mid-animation.
					if (isAnimation == false && phase == PTickCGView) {
						firstX = lastX = nowX;
						lastY = nowY;
						this.velocityY = 0;
						this.velocityX = 0;
						this.isScroll = false;
						onTouch = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (onTouch == false) {
						break;
					}
					onTouch = false;

					// With a 480 px wide grid, a drag of -250 gives -10 and moves to the next
					// image, while +250 gives 490 and moves to the previous one.
					status = 0;

					// 半画面以上ずらしていれば切り替え
					if (nowX - firstX + gridView.getWidth() / 2 <= 0) {
						status = 1;
					} else if (nowX - firstX + gridView.getWidth() / 2 >= gridView
							.getWidth()) {
						status = -1;
					}

					// The last MOVE delta can override distance. A horizontal delta of +12 against
					// a vertical 3 moves to the previous image even after a short drag. When
					// vertical dominates, only an upward move of 10 px or more acts, closing the
					// viewer and skipping the slide.
					if ((velocityX >= 0 ? velocityX : -velocityX) > (velocityY >= 0 ? velocityY
							: -velocityY)) {
						if (velocityX >= CGViewFlipLimit) {
							status = -1;
						} else if (velocityX <= -CGViewFlipLimit) {
							status = 1;
						}
					} else {
						// 上方向のフリックで閉じる
						if (velocityY <= -CGViewFlipLimit) {
							hideCGView();
							break;
						}
					}

					// No move past the first or last image.
					if (cgviewCurrentIndex == 0 && status == -1) {
						status = 0;
					} else if (cgviewCurrentIndex == cgviewFiles.length - 1 && status == 1) {
						status = 0;
					}

					int i;
					// Every slot shifts against status. Status 1 turns 0, 1, -1 into -1, 0, -2,
					// and the view animates toward the unwrapped value. -2 then wraps to 1 and
					// becomes the new next slot.
					cgviewCurrentIndex += status;
					for (i = 0; i < flipImageView.length; i++) {
						float fromXDelta = lastX - firstX + cgviewIndex[i] * gridView.getWidth();
						cgviewIndex[i] -= status;
						float toXDelta = cgviewIndex[i] * gridView.getWidth();
						if (cgviewIndex[i] >= flipImageView.length - 1) {
							cgviewIndex[i] = -1;
						} else if (cgviewIndex[i] < -1) {
							cgviewIndex[i] = flipImageView.length - 2;
						}
						// 画像切り替え
						TranslateAnimation transrate = new TranslateAnimation(fromXDelta,
							toXDelta, 0, 0);
						transrate.setDuration(CGViewScrollSpeed);
						transrate.setFillAfter(true);
						transrate.setFillEnabled(true);
						if (i == 0) {
							transrate.setAnimationListener(cgviewAnimationListener);
						}
						flipImageView[i].setAnimation(transrate);
					}
					flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length]
							.bringToFront();
					// Clearing the offset makes a later hideCGView, for example from the back key,
					// start from the resting positions.
					lastX = firstX = 0;
					break;
					case MotionEvent.ACTION_MOVE:
						if (onTouch == false) {
							break;
						}
						int j;
						nowX = event.getRawX();
						nowY = event.getRawY();
						// The deltas come from raw movement, before any clamping below.
						velocityX = (int)(nowX - lastX);
						velocityY = (int)(nowY - lastY);
						// 端の画像ではそれ以上スクロールしない
						if (cgviewCurrentIndex == 0 && nowX > firstX) {
							nowX = firstX;
						} else if (cgviewCurrentIndex == cgviewFiles.length - 1 && nowX < firstX) {
							nowX = firstX;
						}
						// Until the drag first exceeds 32 px either way, the images stay put.
						if (isScroll == false) {
							if (firstX - nowX < 32.0f && (firstX - nowX) > -32.0f) {
								nowX = firstX;
							} else {
								isScroll = true;
							}
						}
						// The drag is limited to one screen width each way.
						if (nowX - firstX < -gridView.getWidth()) {
							nowX = firstX - gridView.getWidth();
						}
						if (nowX - firstX > gridView.getWidth()) {
							nowX = firstX + gridView.getWidth();
						}
						// Each zero-duration, filled translation just places view j at drag offset
						// + slot × width.
						for (j = 0; j < flipImageView.length; j++) {
							// 画像切り替え
							TranslateAnimation transrate = new TranslateAnimation(lastX
									- firstX + cgviewIndex[j] * gridView.getWidth(), nowX
									- firstX + cgviewIndex[j] * gridView.getWidth(), 0, 0);
							transrate.setDuration(0);
							transrate.setFillAfter(true);
							transrate.setFillEnabled(true);
							flipImageView[j].setAnimation(transrate);
						}
						flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length]
								.bringToFront();
						lastX = nowX;
						lastY = nowY;
						break;
				}
			}
			return false;
		}
	};

	private View.OnClickListener cgviewOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
		}
	};

	/**
	 * Fills views for neighbours -1, 0 and +1 with wraparound. With 5 files and current 0, view 2
	 * gets bitmap 4, view 0 gets bitmap 0 and view 1 gets bitmap 1. With a single file, all three
	 * show bitmap 0.
	 */
	private void setCGView() {
		boolean[] flag = new boolean[cgviewBitmaps.length];
		int i;
		for (i = -1; i < flipImageView.length - 1; i++) {
			int index = (cgviewCurrentIndex + i + cgviewBitmaps.length) % cgviewBitmaps.length;
			if (cgviewBitmaps[index] == null) { 
				cgviewBitmaps[index] = ((Avg) context).tstorage.loadImage(ImagePath + cgviewFiles[index] + ImageExt);
			}
			flag[index] = true;
			flipImageView[(cgviewCurrentIndex + i + flipImageView.length) % flipImageView.length].setImageBitmap(cgviewBitmaps[index]);
		}
		
		// 表示されている
		flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();

		// Bitmaps outside the three-image window are dropped, so at most three stay loaded.
		for (i = 0; i < cgviewBitmaps.length; i++) {
			if (flag[i] == false) {
				cgviewBitmaps[i] = null;
			}
		}
		// Ends the post-swipe countdown.
		cgViewCount = PNone;
	}
	
	
	/**
	 * Handles back by phase. An idle list closes, a pending load cancels its request and closes
	 * the list, and an idle viewer slides away. Any other phase returns false so tick proceeds
	 * normally.
	 */
	private boolean operationReturnKey() {
		switch (phase) {
		case PTickCGList:
			hideCGList();
			return true;
		case PLoadImageCGView:
			if (((Avg) context).tHttp.isBusy() == true) {
				((Avg) context).tHttp.cancel(false);
			}
			phase = PTickCGList;
			hideCGList();
			return true;
		case PTickCGView:
			LogUtil.log("key.getKeyBack():PTickCGView");
			hideCGView();
			return true;
		}
		return false;
	}
	
	/**
	 * Called once per frame with the current key. It returns false only on the tick that removes
	 * the overlay.
	 */
	public boolean tick(TKey key) {
		
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (operationReturnKey() == true) {
				return true;
			}
		}

		// Checked in order: a busy request or a running slide pauses everything, a running
		// countdown comes next, and only then is phase handled.
		if (((Avg) context).tHttp.isBusy()) {
		} else if (isAnimation) {
		} else if (cgViewCount > PNone) {
			cgViewCount++;
			if (cgViewCount == 3) {
				setCGView();
			}
			
		} else {
		switch (phase) {
		case PCloseCGList:
			// Key state is cleared so the closing press does not reach the caller.
			absoluteLayout.removeView(viewFlipper);
			absoluteLayout.removeView(layout);
			((Avg) context).tKey.clear();
			((Avg) context).tKey.clearKeyCode();
			return false;
		case PLoadImageCGView:
			// The error status is cleared on every pass.
			int status = ((Avg) context).tHttp.getErrorStatus();
			((Avg) context).tHttp.clearErrorStatus();
			// 通信エラー時は一覧に戻る
			if (status == THttp.ErrorCommunication) {
				// Any spinner left from a download attempt is closed before returning to the list.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				phase = PTickCGList;
				return true;
			}
			
			// For the first file whose isFileExistsPack result is non-zero, a download of the
			// lowercased path is requested and the spinner is shown once. While tHttp is busy tick
			// does nothing, so this case reruns and checks every file again after the request
			// ends.
			for (int i = 0; i < cgviewBitmaps.length; i++) {
				if(((Avg) context).tstorage.isFileExistsPack(ImagePath + cgviewFiles[i] + ImageExt) != 0)
				{
					((Avg) context).tHttp.executeCgi((ImagePath + cgviewFiles[i] + ImageExt).toLowerCase(), "this", "pack", true);
					
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("しばらくお待ちください");
						progressDialog.setCancelable(true);
						progressDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									
									// Cancelling acts only while the request is still running, and
									// returns to the list.
									public void onCancel(DialogInterface dialog) {
										if (((Avg) context).tHttp.isBusy() == true) {
											((Avg) context).tHttp.cancel(false);
											phase = PTickCGList;
											progressDialog = null;
										}
									}
								});
						progressDialog.show();
					}
					return true;
				}
			}
			
			// Reached only when every file passed the check.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
	
			// The views must be filled before they slide in. showCGView leaves phase at
			// PShowCGView.
			setCGView();
			showCGView();
			
			break;
	
		case PShowCGList:
			phase = PShowCGList1;
			break;
	
		case PShowCGList1:
			show1();
			phase = PShowWaitCGList;
			break;

		// Runs after the hide slide. The viewer's bitmaps and names are released and the list
		// becomes active again.
		case PCloseCGView:
			viewFlipper.setVisibility(View.INVISIBLE);
			cgviewBitmaps = null;
			cgviewFiles = null;
			phase = PTickCGList;
			break;
		}
		}
		return true;
	}

}
