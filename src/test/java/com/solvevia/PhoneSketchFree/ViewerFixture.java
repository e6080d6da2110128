package com.solvevia.PhoneSketchFree;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opens the viewer on a picture as the welcome screen does, and runs its menu items. */
public abstract class ViewerFixture {
	protected ActivityController<PhoneSketchImageView> controller;
	protected PhoneSketchImageView viewer;

	protected void open(Bitmap picture) {
		// These statics outlive an activity. Clearing them makes each test start as a first viewer
		// would; show() keeps them.
		BitmapRGB.mPixels = null;
		BitmapRGB.sourceBitmapRGB = null;
		BitmapRGB.xPixels = null;
		BitmapRGB.loadedTextureID = -1;
		show(picture);
	}

	/** Opens the viewer again on a picture, keeping what earlier viewers left behind. */
	protected void show(Bitmap picture) {
		// shown() takes its size from this picture, so it must stay the one on screen.
		BitmapRGB.mImage = picture;
		controller = Robolectric.buildActivity(PhoneSketchImageView.class).setup();
		viewer = controller.get();
		waitForDialog();
	}

	@After
	public void close() {
		// Skips a viewer the test already destroyed.
		if (controller != null && !viewer.isDestroyed()) controller.pause().stop().destroy();
	}

	protected static void waitForDialog() {
		// Expects the viewer to have shown a dialog; getLatestDialog() gives null when none was
		// shown.
		Pictures.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	protected void click(int id) {
		assertFalse(viewer.findViewById(id) == null);
		viewer.findViewById(id).performClick();
	}

	protected int visibility(int id) {
		return viewer.findViewById(id).getVisibility();
	}

	/** Opens a menu group, clicks one of its items and waits for the result on screen. */
	protected Bitmap run(int group, int item) {
		// Closes an open bottom layout first, so the group click opens its menu rather than
		// closing it.
		if (visibility(R.id.bottom_layout) == View.VISIBLE) click(R.id.bottom);
		click(group);
		click(item);
		// The result counts as shown only once the bottom layout is back and the progress dialog
		// has closed.
		Pictures.waitFor(() -> visibility(R.id.bottom_layout) == View.VISIBLE
				&& !ShadowDialog.getLatestDialog().isShowing());
		return shown();
	}

	protected Bitmap shown() {
		return Pictures.shown((SampleView) viewer.findViewById(R.id.sv),
				BitmapRGB.mImage.getWidth(), BitmapRGB.mImage.getHeight());
	}
}
