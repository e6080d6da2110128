/*
 * Checks the pencil effects on flat or two-colour pictures. The black-and-white, texture, colour
 * and colour-two sketches are run from the viewer menu and checked by channel balance, grey levels
 * near and away from the border, and texture repeats. Stroke threshold behaviour is checked
 * directly through Pictures.effect. A helper confirms which texture was loaded by comparing pixel
 * arrays.
 */
package com.solvevia.PhoneSketchFree;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PencilTest extends ViewerFixture {
	private static final int W = 320, H = 240;
	private static final int RED = Color.rgb(220, 60, 60), BLUE = Color.rgb(30, 30, 160);

	@Test
	public void blackWhiteDrawsGreyStrokesAlongTheBorderOnLightPaper() {
		open(Pictures.split(W, H, W / 2, RED, BLUE));
		Bitmap sketch = run(R.id.pencil_text, R.id.pencil1_text);
		for (int x = 0; x < W; x += 7) {
			int p = sketch.getPixel(x, 100);
			// grey, within what RGB_565 keeps
			assertEquals(Color.red(p), Color.green(p), 4);
			assertEquals(Color.blue(p), Color.green(p), 4);
		}
		// Away from the border at x 160 the paper must be light, above grey 180. The stroke on the
		// border itself must be below 120.
		assertTrue(Pictures.grey(sketch.getPixel(40, 100)) > 180);
		assertTrue(Pictures.grey(sketch.getPixel(W / 2, 100)) < 120);
	}

	@Test
	public void textureShadesThePictureWithTheTiledTexture() {
		open(Pictures.split(W, H, W, Color.rgb(90, 90, 90), 0));
		Bitmap sketch = run(R.id.pencil_text, R.id.pencil2_text);
		int tw = BitmapRGB.textureWW;
		// loadedTexture answers with a resource id rather than a boolean, so a failure shows which
		// texture was expected.
		assertEquals(R.drawable.texture, loadedTexture());
		// the texture's disc and ground show, and repeat every texture width
		assertNotEquals(sketch.getPixel(tw / 2, tw / 2), sketch.getPixel(1, 1));
		// The two points lie three texture widths apart, so they fall at the same place in their
		// tiles.
		assertEquals(sketch.getPixel(tw / 2, 100 + tw / 2), sketch.getPixel(tw / 2 + 3 * tw, 100 + tw / 2));
	}

	@Test
	public void textureIsLoadedAgainAfterTheBackButton() {
		open(Pictures.split(W, H, W, Color.rgb(90, 90, 90), 0));
		Bitmap first = run(R.id.pencil_text, R.id.pencil2_text);
		// The back button nulls the shared image buffers, as PhoneSketchImageViewTest checks. A
		// texture left stale or missing after reopening would make the second result differ from
		// the first.
		click(R.id.back);
		close();
		show(Pictures.split(W, H, W, Color.rgb(90, 90, 90), 0));
		assertTrue(first.sameAs(run(R.id.pencil_text, R.id.pencil2_text)));
	}

	private int loadedTexture() {
		Bitmap t = android.graphics.BitmapFactory.decodeResource(viewer.getResources(), R.drawable.texture);
		int[] px = new int[t.getWidth() * t.getHeight()];
		t.getPixels(px, 0, t.getWidth(), 0, 0, t.getWidth(), t.getHeight());
		// BitmapRGB.xPixels must hold exactly the decoded texture's pixels, in row order.
		return java.util.Arrays.equals(px, BitmapRGB.xPixels) ? R.drawable.texture : 0;
	}

	@Test
	public void colorDrawsTheStrokesInThePicturesColours() {
		open(Pictures.split(W, H, W / 2, RED, BLUE));
		Bitmap sketch = run(R.id.pencil_text, R.id.pencil3_text);
		int left = sketch.getPixel(40, 100), right = sketch.getPixel(280, 100);
		// The left half stays reddish and the right half bluish, each by more than 30 levels.
		assertTrue(Color.red(left) > Color.blue(left) + 30);
		assertTrue(Color.blue(right) > Color.red(right) + 30);
		assertTrue(Pictures.grey(sketch.getPixel(W / 2, 100)) < Pictures.grey(left) - 40);
	}

	@Test
	public void colorTwoBlendsThePicturesColoursWithSketchLines() {
		open(Pictures.split(W, H, W / 2, RED, BLUE));
		Bitmap sketch = run(R.id.pencil_text, R.id.pencil4_text);
		int left = sketch.getPixel(40, 100), right = sketch.getPixel(280, 100);
		assertTrue(Color.red(left) > Color.blue(left) + 30);
		assertTrue(Color.blue(right) > Color.red(right) + 30);
		// The stroke on the border must be darker than both coloured sides.
		assertTrue(Pictures.grey(sketch.getPixel(W / 2, 100)) < Math.min(Pictures.grey(left), Pictures.grey(right)));
	}

	@Test
	public void flatPictureGivesNoStrokes() {
		// A flat red picture has no gradient, so the sketch must be a single colour.
		Bitmap sketch = Pictures.effect(Pictures.split(64, 48, 64, RED, 0), 21, 7, 127, 30, 50, -1);
		assertEquals(1, Pictures.colours(sketch));
	}

	@Test
	public void strokesFollowTheBorderAndAHigherThresholdDrawsFewer() {
		// a strong border at x 20 and a weak one at x 44
		Bitmap picture = Pictures.split(64, 48, 20, Color.BLACK, Color.rgb(200, 200, 200));
		// The left 20 columns are black next to grey 200, a step of 200. From x 44 on the picture
		// is grey 160, a step of only 40.
		for (int y = 0; y < 48; y++) for (int x = 44; x < 64; x++) picture.setPixel(x, y, Color.rgb(160, 160, 160));
		Bitmap low = Pictures.effect(picture, 21, 7, 127, 30, 128, -1);
		// Threshold 60 drops the 40-level border, leaving plain white at x 44, yet it must still
		// draw some dark pixels at the strong one.
		Bitmap high = Pictures.effect(picture, 21, 60, 127, 30, 128, -1);
		assertTrue(Pictures.grey(low.getPixel(20, 24)) < 100);
		assertTrue(Pictures.grey(low.getPixel(44, 24)) < 250);
		assertEquals(255, Pictures.grey(high.getPixel(44, 24)));
		assertTrue(Pictures.darkerThan(high, 250) < Pictures.darkerThan(low, 250));
		assertTrue(Pictures.darkerThan(high, 250) > 0);
	}
}
