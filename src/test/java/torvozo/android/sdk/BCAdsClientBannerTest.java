package torvozo.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BCAdsClientBannerTest extends AdServerFixture {
	private static final int PARTNER = 7;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String textAd(BCAdsClientBanner client, TextView view) throws Exception {
		CharSequence before = view.getText();
		client.getTextAd(view);
		waitFor(() -> view.getText() != before);
		return view.getText().toString();
	}

	@Test
	public void fillsViewsWithTheServersAdsAndOpensAPlainAdsLinkOnClick() throws Exception {
		serveAds();
		BCAdsClientBanner client = new BCAdsClientBanner(PARTNER, 3, activity);
		TextView text = new TextView(activity);
		assertEquals("Sketch your friends", textAd(client, text));
		assertEquals(1, requestsTo("apps.adnet.example/connect.php?partnerid=7"));

		ImageView image = new ImageView(activity);
		client.getGraphicalAd(image);
		waitFor(() -> image.getDrawable() != null);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertTrue(lastRequestTo("show.adnet.example/showpng.php").endsWith("?cid=201&imgsize=3"));

		text.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://click.adnet.example/click.php?partnerid=7&cid=101&cntr=1"));
	}

	@Test
	public void bannersRotateThroughTheAdsInTheirOrder() throws Exception {
		serveAds();
		BCAdsClientBanner client = new BCAdsClientBanner(PARTNER, 3, activity);
		TextView text = new TextView(activity);
		assertEquals("Sketch your friends", textAd(client, text));
		assertEquals("Paint like a master", textAd(client, text));
		assertEquals("Free photo frames", textAd(client, text));
		assertEquals("Sketch your friends", textAd(client, text));
		assertEquals(1, requestsTo("apps.adnet.example/fetchads.php"));
	}

	@Test
	public void clickOnAMobileAdReportsItAndOpensTheLandingPage() throws Exception {
		serveAds();
		BCAdsClientBanner client = new BCAdsClientBanner(PARTNER, 3, activity);
		TextView text = new TextView(activity);
		textAd(client, text);
		textAd(client, text);
		text.performClick();
		assertTrue(lastRequestTo("apps.adnet.example/click.php").contains("?partnerid=7&cid=102&clientid=1000"));
		Intent landing = shadowOf(activity).getNextStartedActivity();
		assertEquals(mAdsLandingPage.class.getName(), landing.getComponent().getClassName());
		assertEquals("Brush Pro", landing.getStringExtra("mtitle"));
		assertEquals("http://show.adnet.example/media/102.png", landing.getStringExtra("mmurl"));
		assertEquals("5550100", landing.getStringExtra("mcall"));

		// a second mobile ad, the image one, is counted for itself
		ImageView image = new ImageView(activity);
		for (int i = 0; i < 2; i++) {
			Object before = image.getDrawable();
			client.getGraphicalAd(image);
			waitFor(() -> image.getDrawable() != before);
		}
		image.performClick();
		assertEquals("apps.adnet.example/click.php?partnerid=7&cid=202&clientid=1000",
				lastRequestTo("apps.adnet.example/click.php"));
		assertEquals("Frame It", shadowOf(activity).getNextStartedActivity().getStringExtra("mtitle"));
	}

	@Test
	public void savedExposuresAddUpAcrossSavesAndALaterClientSendsThem() throws Exception {
		serveAds();
		BCAdsClientBanner first = new BCAdsClientBanner(PARTNER, 3, activity);
		TextView text = new TextView(activity);
		textAd(first, text);
		first.saveExposures();
		String stored = activity.getSharedPreferences(PARTNER + "_exposure", Context.MODE_PRIVATE)
				.getString("exposures", null);
		assertFalse(stored.contains("101"));

		BCAdsClientBanner second = new BCAdsClientBanner(PARTNER, 3, activity);
		textAd(second, text);
		textAd(second, text);
		second.saveExposures();

		BCAdsClientBanner third = new BCAdsClientBanner(PARTNER, 3, activity);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		String sent = lastRequestTo("apps.adnet.example/addexposures.php");
		assertTrue(sent, sent.contains("&cidnum=101:2,102:1&") || sent.contains("&cidnum=102:1,101:2&"));
		assertNull(activity.getSharedPreferences(PARTNER + "_exposure", Context.MODE_PRIVATE)
				.getString("exposures", null));
	}

	@Test
	public void unreachableServerShowsNothingAndDoesNotCrash() throws Exception {
		BCAdsClientBanner client = new BCAdsClientBanner(PARTNER, 3, activity);
		TextView text = new TextView(activity);
		text.setText("none");
		client.getTextAd(text);
		ImageView image = new ImageView(activity);
		client.getGraphicalAd(image);
		Thread.sleep(1500);
		waitFor(() -> true);
		assertEquals("none", text.getText().toString());
		assertNull(image.getDrawable());
		assertNull(client.getBanner());
	}
}
