/*
 * Drives the viewer screen end to end. The misc effects must give the expected pixels: Canny,
 * Sobel, tile and emboss. The redrawn view must keep its old result until the new one replaces it.
 * Effect threads must end and the ad refresher must restart after a pause. The tests also cover
 * which menu group shows a result, the buy prompts behind setting and save, and the buffers freed
 * by back. A failed InMobi load must leave a Millennial banner above the picture.
 */
package com.solvevia.PhoneSketchFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.androidsdk.impl.Constants;
import com.millennialmedia.android.MMAdView;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneSketchImageViewTest extends ViewerFixture {
	private static final int W = 320, H = 240;

	/**
	 * Counts the pixels in column x that are lighter than grey 200, that is edge pixels in a
	 * black-and-white result.
	 */
	private static int whiteInColumn(Bitmap b, int x) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++) if (Pictures.grey(b.getPixel(x, y)) > 200) n++;
		return n;
	}

	@Test
	public void cannyMarksOnlyTheBorderBetweenTwoColours() {
		// light sky and dark green ground, 100 grey levels apart, with the default settings
		open(Pictures.split(W, H, W / 2, Color.rgb(150, 190, 230), Color.rgb(50, 105, 50)));
		Bitmap edges = run(R.id.misc_text, R.id.misc1_text);
		int border = 0;
		for (int x = 0; x < W; x++) {
			// Columns more than 3 pixels from the border at 160 must hold no edge pixel at all.
			if (Math.abs(x - W / 2) > 3) assertEquals("column " + x, 0, whiteInColumn(edges, x));
			else border += whiteInColumn(edges, x);
		}
		// a one-pixel line down the whole border
		assertEquals(H, border);
	}

	@Test
	public void sobelShowsGradientMagnitudeAsGrey() {
		open(Pictures.split(W, H, W / 2, Color.BLACK, Color.WHITE));
		Bitmap edges = run(R.id.misc_text, R.id.misc2_text);
		// A black-to-white step gives 4 times 255 = 1020, which clips to white in every row of the
		// border column.
		assertEquals(H, whiteInColumn(edges, W / 2));
		assertEquals(Color.BLACK, edges.getPixel(40, 100));
		assertEquals(Color.BLACK, edges.getPixel(280, 100));
	}

	@Test
	public void tileRepeatsTheShrunkPictureOverIt() {
		open(Pictures.split(W, H, W / 2, Color.rgb(128, 128, 128), Color.rgb(200, 200, 200)));
		Bitmap tiled = run(R.id.misc_text, R.id.misc3_text);
		// the 64 pixel wide copy is half dark, half light, so the result repeats every 64 pixels
		assertNotEquals(tiled.getPixel(10, 50), tiled.getPixel(40, 50));
		assertEquals(tiled.getPixel(10, 50), tiled.getPixel(74, 50));
		assertEquals(tiled.getPixel(40, 50), tiled.getPixel(104, 50));
	}

	@Test
	public void embossLeavesFlatAreasMidGreyAndLightsTheBorder() {
		open(Pictures.split(W, 8 * H, W / 2, Color.BLACK, Color.WHITE));
		Bitmap embossed = run(R.id.misc_text, R.id.misc4_text);
		// Flat areas on either side must come out at mid grey, 128 within 4, and the border at
		// full white.
		assertEquals(128, Pictures.grey(embossed.getPixel(40, 100)), 4);
		assertEquals(128, Pictures.grey(embossed.getPixel(280, 100)), 4);
		assertEquals(255, Pictures.grey(embossed.getPixel(W / 2, 100)));

		// run again, the view drawn all through keeps the shown result until the new one replaces it
		click(R.id.bottom);
		click(R.id.misc_text);
		click(R.id.misc4_text);
		Bitmap drawn = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		// The view is redrawn for 300 ms while the second run works. A blank or half-made frame
		// would break the mid-grey check on the first frame it showed.
		for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) {
			viewer.findViewById(R.id.sv).draw(new Canvas(drawn));
			assertEquals(128, Pictures.grey(drawn.getPixel(40, 100)), 4);
		}
		waitForDialog();
	}

	@Test
	public void effectWorkersEndAndAPauseStopsTheAdRefresherAtOnce() {
		// Threads that already existed are noted, so only threads started by this test are
		// counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		open(Pictures.split(W, H, W / 2, Color.BLACK, Color.WHITE));
		run(R.id.misc_text, R.id.misc2_text);
		controller.pause().resume();
		// only the new refresher is left
		Pictures.waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
				.filter(t -> !before.contains(t.getKey()) && Arrays.stream(t.getValue())
						.anyMatch(f -> f.getClassName().startsWith(PhoneSketchImageView.class.getName() + "$")))
				.count() == 1);
	}

	@Test
	public void menuShowsAResultOnlyInTheGroupThatMadeIt() {
		open(Pictures.split(W, H, W / 2, Color.BLACK, Color.WHITE));
		// Before any effect has run, setting and save are hidden.
		assertEquals(View.INVISIBLE, visibility(R.id.setting));
		assertEquals(View.INVISIBLE, visibility(R.id.save));
		run(R.id.misc_text, R.id.misc1_text);
		assertEquals(View.INVISIBLE, visibility(R.id.main_layout));
		assertEquals(View.VISIBLE, visibility(R.id.setting));
		assertEquals(View.VISIBLE, visibility(R.id.save));

		click(R.id.bottom);
		assertEquals(View.VISIBLE, visibility(R.id.main_layout));
		click(R.id.home_text);
		// Home shows the source again, whose right half is white at (280, 100).
		assertEquals(Color.WHITE, shown().getPixel(280, 100));
		assertEquals(View.INVISIBLE, visibility(R.id.save));
		click(R.id.pencil_text);
		assertEquals(View.VISIBLE, visibility(R.id.pencil_layout));
		// The pencil group has made no result, so it too shows the source.
		assertEquals(Color.WHITE, shown().getPixel(280, 100));
		click(R.id.pencil_handle);
		assertEquals(View.INVISIBLE, visibility(R.id.pencil_layout));
		click(R.id.misc_text);
		// The misc group shows its Canny result, which is black in the flat right half.
		assertEquals(Color.BLACK, shown().getPixel(280, 100));
	}

	@Test
	public void settingAndSaveAskToBuyAndGoNoFurther() {
		open(Pictures.split(W, H, W / 2, Color.BLACK, Color.WHITE));
		run(R.id.misc_text, R.id.misc1_text);
		for (int button : new int[] {R.id.setting, R.id.save}) {
			click(button);
			// Each button must open a buy prompt, and cancelling it must open nothing after it.
			AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(gate.isShowing());
			assertTrue(shadowOf(gate).getMessage().toString().endsWith("If you really like it, buy it?"));
			assertEquals("Buy", gate.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			gate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Pictures.waitFor(() -> !gate.isShowing());
			assertSame(gate, ShadowDialog.getLatestDialog());
		}
		// No save folder may be made when the prompt is cancelled.
		assertFalse(new File("/sdcard/PhoneSketch").exists());
	}

	@Test
	public void backButtonReleasesTheImageBuffersAndFinishes() {
		open(Pictures.split(W, H, W / 2, Color.BLACK, Color.WHITE));
		click(R.id.back);
		// Back must null all three shared buffers before the activity finishes.
		assertNull(BitmapRGB.mImage);
		assertNull(BitmapRGB.mPixels);
		assertNull(BitmapRGB.sourceBitmapRGB);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void failedInMobiLoadPutsTheMillennialBannerInTheAdAreaAboveThePicture() {
		open(Pictures.split(W, H, W / 2, Color.BLACK, Color.WHITE));
		// The InMobi banner width constant must equal the display width in this setup.
		assertEquals(viewer.getWindowManager().getDefaultDisplay().getWidth(), Constants.INMOBI_ADVIEW_WIDTH);
		ViewGroup adArea = (ViewGroup) viewer.findViewById(R.id.ad_view);
		// The ad area is filled later, so the test waits for one child that has been laid out with
		// a height.
		Pictures.waitFor(() -> adArea.getChildCount() == 1 && adArea.getHeight() > 0);
		assertTrue(adArea.getChildAt(0) instanceof MMAdView);
		// The banner's area must end exactly where the picture view begins.
		assertEquals(adArea.getBottom(), viewer.findViewById(R.id.sv).getTop());
	}
}
