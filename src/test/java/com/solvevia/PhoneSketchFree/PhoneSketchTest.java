/*
 * Drives the start screen through synthesized touches. The buttons must show pressed and released
 * states and cancel when the finger leaves. The camera, pick and demo paths must open the viewer
 * with the right picture in BitmapRGB.mImage, or open nothing for an unreadable one. A separate
 * test checks the Polygon centroid for clockwise, small and flat outlines.
 */
package com.solvevia.PhoneSketchFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneSketchTest {
	private PhoneSketch activity;

	@Before
	public void setUp() {
		// The picture is held in a static field that outlives a test, so it is cleared first;
		// otherwise a null check could see a picture from an earlier test.
		BitmapRGB.mImage = null;
		activity = Robolectric.buildActivity(PhoneSketch.class).setup().get();
	}

	/**
	 * The event's coordinates are in the target view's own frame.
	 */
	private void touch(int id, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private int backgroundOf(int id) {
		// Reads the drawable resource id the background was made from, through Robolectric's
		// shadow.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void buttonsShowPressedStateActOnUpAndCancelWhenMovedOut() {
		touch(R.id.txt_demo, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(R.drawable.wel_button_pressed3, backgroundOf(R.id.cmd_demo));
		// Moving to x 150 takes the finger off the demo button, so the release must restore the
		// normal background and start nothing.
		touch(R.id.txt_demo, MotionEvent.ACTION_MOVE, 150, 10);
		touch(R.id.txt_demo, MotionEvent.ACTION_UP, 150, 10);
		assertEquals(R.drawable.wel_button3, backgroundOf(R.id.cmd_demo));
		assertNull(shadowOf(activity).getNextStartedActivity());

		touch(R.id.txt_pick, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(R.drawable.wel_button_pressed, backgroundOf(R.id.cmd_pick));
		// Unlike (150, 10) on demo, (140, 79) still counts as inside the pick button, so its
		// release starts the picker.
		touch(R.id.txt_pick, MotionEvent.ACTION_MOVE, 140, 79);
		touch(R.id.txt_pick, MotionEvent.ACTION_UP, 140, 79);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
	}

	@Test
	public void snapOpensViewerOnTheTurnedQuarterSizeShot() throws Exception {
		touch(R.id.txt_snap, MotionEvent.ACTION_DOWN, 10, 10);
		touch(R.id.txt_snap, MotionEvent.ACTION_UP, 10, 10);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = new File(output.getPath());
		assertTrue(shot.getPath().endsWith("/DCIM/Camera/snap_temp.png"));
		shot.delete();
		// This removes the camera start from the plain started-activity queue, so the next check
		// sees only what the result starts.
		shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The shot file was deleted, so a result with no file must open no viewer.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// top half red, bottom half blue; turned 90 degrees clockwise the red half is on the right
		Bitmap photo = Pictures.split(40, 80, 40, Color.RED, Color.RED);
		for (int y = 40; y < 80; y++) for (int x = 0; x < 40; x++) photo.setPixel(x, y, Color.BLUE);
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

		assertEquals(PhoneSketchImageView.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// 40 by 80 turned becomes 80 by 40, and a quarter of each side gives 20 by 10.
		assertEquals(20, BitmapRGB.mImage.getWidth());
		assertEquals(10, BitmapRGB.mImage.getHeight());
		// Turned clockwise, the blue bottom ends up on the left, at x 2, and the red top on the
		// right, at x 17.
		assertEquals(Color.BLUE, BitmapRGB.mImage.getPixel(2, 5));
		assertEquals(Color.RED, BitmapRGB.mImage.getPixel(17, 5));
	}

	@Test
	public void polygonCentroidHoldsForClockwiseSmallAndFlatOutlines() {
		Point[] square = { new Point(2, 2), new Point(2, 8), new Point(8, 8), new Point(8, 2) };
		assertEquals(new Point(5, 5), new Polygon(square).centroid());
		// half a square unit of area
		assertEquals(new Point(0, 0), new Polygon(new Point[] { new Point(0, 0), new Point(1, 0), new Point(0, 1) }).centroid());
		// The three points lie on one line, so the outline has no area; (4, 2) is the middle of
		// their 0 to 8 by 0 to 4 extent.
		assertEquals(new Point(4, 2), new Polygon(new Point[] { new Point(0, 0), new Point(8, 4), new Point(2, 1) }).centroid());
	}

	@Test
	public void pickOpensViewerOnReadablePictureOnly() throws Exception {
		touch(R.id.txt_pick, MotionEvent.ACTION_DOWN, 10, 10);
		touch(R.id.txt_pick, MotionEvent.ACTION_UP, 10, 10);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).getNextStartedActivity();

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "missing.png"))));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(BitmapRGB.mImage);

		File file = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Pictures.split(30, 20, 15, Color.GREEN, Color.YELLOW).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(PhoneSketchImageView.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(30, BitmapRGB.mImage.getWidth());
		// The split is at x 15, so (20, 10) lies in the yellow right half.
		assertEquals(Color.YELLOW, BitmapRGB.mImage.getPixel(20, 10));
	}

	@Test
	public void demoOpensViewerOnABundledPictureAtScreenWidth() {
		touch(R.id.txt_demo, MotionEvent.ACTION_DOWN, 10, 10);
		touch(R.id.txt_demo, MotionEvent.ACTION_UP, 10, 10);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		PhoneSketchImageView v = Robolectric.buildActivity(PhoneSketchImageView.class, viewer).setup().get();
		// The viewer loads the demo picture after setup, so the test waits until the source buffer
		// exists and the latest dialog has closed.
		Pictures.waitFor(() -> BitmapRGB.sourceBitmapRGB != null
				&& !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		int screenWidth = v.getWindowManager().getDefaultDisplay().getWidth();
		// The demo picture is scaled to the screen width, and the height follows from its aspect.
		assertEquals(screenWidth, BitmapRGB.mImage.getWidth());
		// bundled pictures are 4:3
		assertEquals(screenWidth * 3 / 4, BitmapRGB.mImage.getHeight());
		assertEquals(View.VISIBLE, v.findViewById(R.id.main_layout).getVisibility());
	}
}
