/*
 * Checks the cartoon effects two ways: cartoon, region fill, outline and bulge are run from the
 * viewer menu, and the bulge is also run directly through Pictures.effect. The menu runs are
 * judged by colour counts and sampled grey levels. The direct bulge runs are judged by which
 * pixels changed, compared with an RGB_565 copy of the input.
 */
package com.solvevia.PhoneSketchFree;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CartoonTest extends ViewerFixture {
	private static final int W = 320, H = 240;

	/** A smooth left-to-right colour ramp, with a dark bar from x 200 to 240. */
	private static Bitmap ramp(int w, int h) {
		// For w 320 the ramp's red runs from 80 up to 229 and its green from 200 down to 101, so
		// columns a few pixels apart differ by only one or two levels.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, x >= w * 5 / 8 && x < w * 3 / 4 ? Color.rgb(30, 20, 60)
						: Color.rgb(80 + x * 150 / w, 200 - x * 100 / w, 120));
		return b;
	}

	/** A disc of radius r in the middle of the picture. */
	private static Bitmap disc(int w, int h, int r) {
		Bitmap b = Pictures.split(w, h, w, Color.rgb(40, 60, 150), 0);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if ((x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) <= r * r) b.setPixel(x, y, Color.YELLOW);
		return b;
	}

	@Test
	public void cartoonGivesFewFlatColoursWithDarkOutlines() {
		open(ramp(W, H));
		Bitmap cartoon = run(R.id.cartoon_text, R.id.cartoon1_text);
		assertTrue(Pictures.colours(cartoon) < 20);
		// Column 200 is the first column of the dark bar, which is (30, 20, 60) in the source.
		assertTrue(Pictures.grey(cartoon.getPixel(200, 100)) < 40);
		// Column 100 of the ramp is (126, 169, 120), a light colour that must not be darkened.
		assertTrue(Pictures.grey(cartoon.getPixel(100, 100)) > 100);
	}

	@Test
	public void regionFillsLikeColoursWithTheirMean() {
		open(ramp(W, H));
		Bitmap regions = run(R.id.cartoon_text, R.id.cartoon2_text);
		assertTrue(Pictures.colours(regions) < 12);
		// Columns 10 and 12 start out as red 84 and 85. Only a fill that merges them into one
		// region's mean makes them equal.
		assertEquals(regions.getPixel(10, 20), regions.getPixel(12, 200));
	}

	@Test
	public void outlineDrawsDarkLinesOnWhite() {
		open(Pictures.split(W, H, W / 2, Color.rgb(60, 120, 60), Color.rgb(200, 200, 120)));
		Bitmap outline = run(R.id.cartoon_text, R.id.cartoon3_text);
		assertEquals(Color.WHITE, outline.getPixel(40, 100));
		assertEquals(Color.WHITE, outline.getPixel(280, 100));
		assertEquals(Color.BLACK, outline.getPixel(W / 2, 100));
	}

	@Test
	public void bulgeOfTheDefaultSizeSwellsTheMiddleOut() {
		open(disc(W, H, 60));
		Bitmap bulge = run(R.id.cartoon_text, R.id.cartoon4_text);
		assertEquals(Color.YELLOW, bulge.getPixel(W / 2, H / 2));
		// the disc's edge pushed out: a point just outside it now shows the disc
		assertEquals(Color.YELLOW, bulge.getPixel(W / 2 + 65, H / 2));
		// The source is copied to RGB_565 so that both sides of the comparison carry the same
		// reduced colour precision; the corner lies far outside the 60-pixel disc.
		assertEquals(BitmapRGB.mImage.copy(Bitmap.Config.RGB_565, false).getPixel(5, 5), bulge.getPixel(5, 5));
	}

	@Test
	public void bulgeOfSizeZeroGivesThePictureBack() {
		Bitmap picture = ramp(64, 48);
		// Size 0 with non-zero offsets (10, -7) must still leave every pixel equal to the RGB_565
		// copy of the input.
		Bitmap same = Pictures.effect(picture, 44, 0, 10, -7, -1, -1);
		Bitmap expected = picture.copy(Bitmap.Config.RGB_565, false);
		for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) assertEquals(expected.getPixel(x, y), same.getPixel(x, y));
	}

	@Test
	public void bulgeCentreMovesWithTheOffsets() {
		Bitmap picture = ramp(120, 120);
		for (int[] offset : new int[][] {{0, 0}, {20, -15}}) {
			Bitmap swelled = Pictures.effect(picture, 44, 80, offset[0], offset[1], -1, -1);
			// the changed pixels lie around the moved centre
			long sx = 0, sy = 0, n = 0;
			Bitmap expected = picture.copy(Bitmap.Config.RGB_565, false);
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 120; x++)
					if (swelled.getPixel(x, y) != expected.getPixel(x, y)) { sx += x; sy += y; n++; }
			// More than 100 changed pixels keep the mean position from resting on a few stray
			// ones.
			assertTrue(n > 100);
			// The 120-pixel picture's centre is 60, so offset (20, -15) must move the mean of the
			// changed pixels to within 6 of (80, 45).
			assertEquals(60 + offset[0], sx / n, 6);
			assertEquals(60 + offset[1], sy / n, 6);
		}
	}
}
