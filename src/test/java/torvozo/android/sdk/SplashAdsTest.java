/*
 * Tests the SplashAds activity as BCAdsClientBanner.SplashAds starts it: the intent it fires from
 * a caller activity is replayed into a new SplashAds. Covers the banners shown with splash rows,
 * with only image rows, with a failed image and with none, the five-second close, the back-key
 * question in section 2, and skipping.
 */
package torvozo.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import adserver.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashAdsTest extends AdServerFixture {
	private SplashAds open(int section) {
		return open(section, false);
	}

	private SplashAds open(int section, boolean skip) {
		// The caller activity only supplies the intent it starts.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		BCAdsClientBanner.SplashAds(7, caller, section, skip);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		return Robolectric.buildActivity(SplashAds.class, intent).setup().get();
	}

	private static ViewGroup banners(SplashAds splash) throws InterruptedException {
		ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
		// Waits until the activity finishes or its content becomes a ScrollView; the ScrollView's
		// first child is the banner container, and a finished activity gives null.
		waitFor(() -> splash.isFinishing() || content.getChildAt(0) instanceof android.widget.ScrollView);
		return splash.isFinishing() ? null : (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void showsTheSplashBannerAndClosesAfterFiveSeconds() throws Exception {
		serveAds();
		SplashAds splash = open(1);
		ViewGroup shown = banners(splash);
		assertEquals(1, shown.getChildCount());
		assertNotNull(((ImageView) shown.getChildAt(0)).getDrawable());
		assertEquals(1, requestsTo("show.adnet.example/splash/301.png"));
		// The splash request ends in get=splash, for which the server sends only the splash rows,
		// here one image, 301.
		assertTrue(lastRequestTo("apps.adnet.example/fetchads.php").endsWith("&get=splash"));
		// Four seconds in it is still open; one more second and it is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSplashImageTheServerFailsLeavesTheBannerEmpty() throws Exception {
		serveAds();
		server.failing.add("/301.png");
		ViewGroup shown = banners(open(1));
		assertEquals(1, shown.getChildCount());
		// The banner is still added, but its BitmapDrawable holds a null bitmap.
		assertNull(((BitmapDrawable) ((ImageView) shown.getChildAt(0)).getDrawable()).getBitmap());
	}

	@Test
	public void backInSectionTwoAsksTheBannersQuestion() throws Exception {
		serveAds();
		SplashAds splash = open(2);
		banners(splash);
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Install Sketch Pro?", shadowOf(question).getMessage().toString());
		// Yes opens the banner's web address; the second back press below answers no, which
		// finishes the activity.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://www.example.com/sketchpro", shadowOf(splash).getNextStartedActivity().getDataString());

		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withoutSplashAdsShowsThreeImageBanners() throws Exception {
		List<String> images = new ArrayList<String>();
		// Without url_show rows the server answers the splash request with the image rows that
		// aren't text ads.
		for (String row : AdServer.load("stubs/adserver/ads.txt")) if (!row.contains("url_show=")) images.add(row);
		serve(images);
		ViewGroup shown = banners(open(1));
		assertEquals(3, shown.getChildCount());
		for (int i = 0; i < 3; i++) assertNotNull(((ImageView) shown.getChildAt(i)).getDrawable());
	}

	@Test
	public void skipWithoutSplashAdsClosesShowingAndFetchingNothingMore() throws Exception {
		List<String> images = new ArrayList<String>();
		for (String row : AdServer.load("stubs/adserver/ads.txt")) if (!row.contains("url_show=")) images.add(row);
		serve(images);
		SplashAds splash = open(1, true);
		waitFor(splash::isFinishing);
		assertEquals(0, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
		// Only one showpng request is made before it closes with empty content.
		assertEquals(1, requestsTo("show.adnet.example/showpng.php"));
	}

	@Test
	public void withNoBannerItCloses() throws Exception {
		// With no rows at all the activity finishes, so banners returns null.
		serve(Collections.<String>emptyList());
		assertNull(banners(open(1)));
	}
}
