/*
 * Tests BCAdsClientBanner against the AdServer's rows: text and image ads filling views, their
 * rotation and refresh, a retry after the server fails, click reporting, and exposure counts saved
 * to preferences and uploaded later. Each test uses a plain Activity as context and partner 7;
 * timers are run forward with idleFor on the main looper.
 */
package torvozo.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BCAdsClientBannerTest extends AdServerFixture {
	/**
	 * Sent as partnerid=7 and part of the "7_exposure" preferences name.
	 */
	private static final int PARTNER = 7;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Compares the CharSequence by reference, not by content, so any new text set on the view ends
	 * the wait.
	 */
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
		// One connect request by the time the first text ad is shown.
		assertEquals(1, requestsTo("apps.adnet.example/connect.php?partnerid=7"));

		ImageView image = new ImageView(activity);
		client.getGraphicalAd(image);
		waitFor(() -> image.getDrawable() != null);
		// 64 is the width of the server's placeholder PNG.
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertTrue(lastRequestTo("show.adnet.example/showpng.php").endsWith("?cid=201&imgsize=3"));

		// The first text ad, cid 101, isn't a mobile ad, so a click opens its click URL in a
		// browser with ACTION_VIEW.
		text.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://click.adnet.example/click.php?partnerid=7&cid=101&cntr=1"));
	}

	@Test
	public void bannersRotateThroughTheAdsInTheirOrder() throws Exception {
		List<String> rows = AdServer.load("stubs/adserver/ads.txt");
		serve(rows);
		BCAdsClientBanner client = new BCAdsClientBanner(PARTNER, 3, activity);
		TextView text = new TextView(activity);
		// Text ads come in the order of the rows and wrap after the third, all from one fetch.
		assertEquals("Sketch your friends", textAd(client, text));
		assertEquals("Paint like a master", textAd(client, text));
		assertEquals("Free photo frames", textAd(client, text));
		assertEquals("Sketch your friends", textAd(client, text));
		assertEquals(1, requestsTo("apps.adnet.example/fetchads.php"));

		// the refresh takes the server's list as it is now
		rows.removeIf(r -> r.contains("cid=101;"));
		// The server holds the same list object, so removing cid 101 changes what the refresh
		// fetched after four minutes returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertEquals("Paint like a master", textAd(client, text));
		assertEquals("Free photo frames", textAd(client, text));
	}

	@Test
	public void afterTheServerFailsTheClientAsksAgainWithOneQuery() throws Exception {
		serveAds();
		server.failing.add("/connect.php");
		server.failing.add("/fetchads.php");
		BCAdsClientBanner client = new BCAdsClientBanner(PARTNER, 3, activity);
		TextView text = new TextView(activity);
		client.getTextAd(text);
		// Waits on the fetch count, since the failing fetch leaves the view as it was.
		waitFor(() -> requestsTo("apps.adnet.example/fetchads.php") == 1);
		server.failing.clear();
		assertEquals("Paint like a master", textAd(client, text));
		List<String> connects = new ArrayList<String>();
		for (String r : server.requests()) if (r.startsWith("apps.adnet.example/connect.php")) connects.add(r);
		// The retried connect carries the same query as the first one.
		assertEquals(connects.get(0), connects.get(1));
		// 1000 is the first client id the server hands out; the fetch also carries mads=1.
		assertEquals("apps.adnet.example/fetchads.php?partnerid=7&clientid=1000&v=3&mads=1",
				lastRequestTo("apps.adnet.example/fetchads.php"));
	}

	@Test
	public void clickOnAMobileAdReportsItAndOpensTheLandingPage() throws Exception {
		serveAds();
		BCAdsClientBanner client = new BCAdsClientBanner(PARTNER, 3, activity);
		TextView text = new TextView(activity);
		textAd(client, text);
		// The second text ad is cid 102, a mobile ad.
		textAd(client, text);
		text.performClick();
		// A mobile ad click is reported to click.php with the client id and opens mAdsLandingPage
		// with the ad's fields instead of a browser.
		assertTrue(lastRequestTo("apps.adnet.example/click.php").contains("?partnerid=7&cid=102&clientid=1000"));
		Intent landing = shadowOf(activity).getNextStartedActivity();
		assertEquals(mAdsLandingPage.class.getName(), landing.getComponent().getClassName());
		assertEquals("Brush Pro", landing.getStringExtra("mtitle"));
		assertEquals("http://show.adnet.example/media/102.png", landing.getStringExtra("mmurl"));
		assertEquals("5550100", landing.getStringExtra("mcall"));

		// a second mobile ad, the image one, is counted for itself
		ImageView image = new ImageView(activity);
		// Two image ads, each waiting for the drawable to change, so the second one, cid 202, is
		// shown.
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
		// The saved value doesn't hold the cid in plain text.
		assertFalse(stored.contains("101"));

		// A second client with the same partner reads the same preference, so counts add up: 101
		// once from each client, 102 once.
		BCAdsClientBanner second = new BCAdsClientBanner(PARTNER, 3, activity);
		textAd(second, text);
		textAd(second, text);
		second.saveExposures();

		// an upload that the server fails keeps them for the next one
		server.failing.add("/addexposures.php");
		BCAdsClientBanner third = new BCAdsClientBanner(PARTNER, 3, activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		// After four minutes with uploads failing, the saved counts are still there.
		assertNotNull(activity.getSharedPreferences(PARTNER + "_exposure", Context.MODE_PRIVATE)
				.getString("exposures", null));
		server.failing.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(17));
		String sent = lastRequestTo("apps.adnet.example/addexposures.php");
		// The two entries may come in either order, so both are accepted.
		assertTrue(sent, sent.contains("&cidnum=101:2,102:1&") || sent.contains("&cidnum=102:1,101:2&"));
		assertNull(activity.getSharedPreferences(PARTNER + "_exposure", Context.MODE_PRIVATE)
				.getString("exposures", null));
	}

	@Test
	public void unreachableServerShowsNothingAndDoesNotCrash() throws Exception {
		// No server is started in this test.
		BCAdsClientBanner client = new BCAdsClientBanner(PARTNER, 3, activity);
		TextView text = new TextView(activity);
		text.setText("none");
		client.getTextAd(text);
		ImageView image = new ImageView(activity);
		client.getGraphicalAd(image);
		// The sleep lets the failed connections end; waitFor with a true condition idles the main
		// looper once.
		Thread.sleep(1500);
		waitFor(() -> true);
		assertEquals("none", text.getText().toString());
		assertNull(image.getDrawable());
		assertNull(client.getBanner());
	}
}
