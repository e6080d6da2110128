/*
 * Checks the paint effects on flat two-colour pictures. The recursive, median, water and oil
 * effects are run from the viewer menu. Brush size and border sharpness are checked directly
 * through Pictures.effect. The results are compared by green-channel spread, grey levels and tile
 * repeats.
 */
package com.solvevia.PhoneSketchFree;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaintTest extends ViewerFixture {
	private static final int W = 320, H = 240;
	private static final int GREEN = Color.rgb(60, 160, 60), ORANGE = Color.rgb(230, 140, 40);

	/** Two flat colours with a sprinkle of slightly odd pixels. */
	private static Bitmap noisy() {
		// Odd pixels fall every 7 rows from y 3 and every 11 columns, with a per-row start of (y *
		// 3) % 11. Each one is 15 levels above its half's colour in every channel.
		Bitmap b = Pictures.split(W, H, W / 2, GREEN, ORANGE);
		for (int y = 3; y < H; y += 7)
			for (int x = (y * 3) % 11; x < W; x += 11)
				b.setPixel(x, y, x < W / 2 ? Color.rgb(75, 175, 75) : Color.rgb(245, 155, 55));
		return b;
	}

	/**
	 * This is the range of the green channel over the rows 10 to H - 10 and the columns x0 up to
	 * x1. For noisy() on the left half it is 175 - 160 = 15.
	 */
	private static int spread(Bitmap b, int x0, int x1) {
		int min = 255, max = 0;
		for (int y = 10; y < H - 10; y++)
			for (int x = x0; x < x1; x++) {
				min = Math.min(min, Color.green(b.getPixel(x, y)));
				max = Math.max(max, Color.green(b.getPixel(x, y)));
			}
		return max - min;
	}

	@Test
	public void recursiveFlattensAreasAndDarkensTheirEdges() {
		open(noisy());
		Bitmap painted = run(R.id.paint_text, R.id.paint1_text);
		// With the noisy spread of 15, the painted spread must be under 15 / 3 = 5.
		assertTrue(spread(painted, 20, 140) < spread(noisy(), 20, 140) / 3);
		// The border column 160 must be more than 30 grey levels darker than the flat orange at
		// 180.
		assertTrue(Pictures.grey(painted.getPixel(W / 2, 100)) < Pictures.grey(painted.getPixel(W / 2 + 20, 100)) - 30);
	}

	@Test
	public void medianRemovesALoneOddPixel() {
		Bitmap picture = Pictures.split(W, H, W, GREEN, 0);
		picture.setPixel(100, 100, Color.WHITE);
		open(picture);
		Bitmap painted = run(R.id.paint_text, R.id.paint2_text);
		assertEquals(painted.getPixel(90, 90), painted.getPixel(100, 100));
	}

	@Test
	public void waterAndOilEachLayTheirOwnTextureOverThePicture() {
		open(Pictures.split(W, H, W, Color.rgb(120, 100, 160), 0));
		Bitmap water = run(R.id.paint_text, R.id.paint3_text);
		// The texture width is read after the water run, and both textures are checked against
		// this one width.
		int tw = BitmapRGB.textureWW;
		Bitmap oil = run(R.id.paint_text, R.id.paint4_text);
		for (Bitmap b : new Bitmap[] {water, oil}) {
			// A tile's centre must differ from a point near its corner, and it must match the
			// point two tile widths to the right.
			assertNotEquals(b.getPixel(100 + tw / 2, 100 + tw / 2), b.getPixel(101, 101));
			assertEquals(b.getPixel(100 + tw / 2, 100 + tw / 2), b.getPixel(100 + tw / 2 + 2 * tw, 100 + tw / 2));
		}
		// water colour is light, oil keeps the paint's depth
		assertTrue(Pictures.grey(water.getPixel(101, 101)) > Pictures.grey(oil.getPixel(101, 101)) + 30);
	}

	@Test
	public void biggerPaintbrushSmoothsMore() {
		Bitmap picture = Pictures.split(48, 48, 48, GREEN, 0);
		// This puts a 5 by 5 orange square at 20 to 24 inside 48 by 48 green. Brush 1 leaves it
		// visible; brush 5 must blend it into the ground.
		for (int y = 20; y < 25; y++) for (int x = 20; x < 25; x++) picture.setPixel(x, y, ORANGE);
		Bitmap small = Pictures.effect(picture, 32, 0, 1, 0, 128, 0);
		Bitmap big = Pictures.effect(picture, 32, 0, 5, 0, 128, 0);
		assertNotEquals(small.getPixel(5, 5), small.getPixel(22, 22));
		assertEquals(big.getPixel(5, 5), big.getPixel(22, 22));
	}

	@Test
	public void recursiveKeepsASharpBorderSharp() {
		// The border is at x 24. Pixels 22 and 25, next to it on either side, must match their own
		// side's far pixels and still differ from each other.
		Bitmap painted = Pictures.effect(Pictures.split(48, 32, 24, GREEN, ORANGE), 31, 40, 0, 100, 128, -1);
		assertEquals(painted.getPixel(2, 16), painted.getPixel(22, 16));
		assertEquals(painted.getPixel(45, 16), painted.getPixel(25, 16));
		assertNotEquals(painted.getPixel(22, 16), painted.getPixel(25, 16));
	}
}
