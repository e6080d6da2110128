/*
 * Tests TorvozoAD.fillADImage: it fetches the ad image from ads.torvozo.net and puts it in the
 * ImageView at the given 100 by 20, with width and height swapped when rotate is true.
 */
package torvozo.android.sdk;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.solvevia.PhoneSketchFree.TorvozoAD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorvozoADTest extends AdServerFixture {
	private Bitmap fill(boolean rotate) {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// The served image is 64 by 16, so the checked sizes come from the constructor's values.
		new TorvozoAD(100, 20, view, rotate).fillADImage();
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void fillsTheImageViewWithTheResizedAndTurnedAdImage() throws Exception {
		serveAds();
		Bitmap ad = fill(false);
		assertEquals(100, ad.getWidth());
		assertEquals(20, ad.getHeight());
		// The query is fixed: partner 0, imgsize 4 and browser app_android.
		assertEquals(1, requestsTo("ads.torvozo.net/show.php?partnerid=0&imgsize=4&browser=app_android"));
		Bitmap turned = fill(true);
		assertEquals(20, turned.getWidth());
		assertEquals(100, turned.getHeight());
	}
}
