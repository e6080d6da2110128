/*
 * Exercises the Talroro ad pieces under Robolectric: the activity's HTML with its impression URL
 * rewritten, its refusal to start without the required extras, the one-time app-open report, and
 * the adapter lookup by type. Only appOpenIsReportedOnce uses the AdServer that AdServerFixture
 * starts; the other tests build their activity or view directly.
 */
package com.talroro.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torvozo.android.sdk.AdServerFixture;

@RunWith(RobolectricTestRunner.class)
public class TalroroTest extends AdServerFixture {
	/**
	 * A null client or ad unit id leaves that extra out entirely, which is how the refusal test
	 * makes each one missing in turn; the source HTML always carries an impression image on the
	 * tracker host.
	 */
	private static Intent extras(String client, String adUnitId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TalroroActivity.class);
		if (client != null) i.putExtra("com.talroro.ads.Client", client);
		if (adUnitId != null) i.putExtra("com.talroro.ads.AdUnitId", adUnitId);
		return i.putExtra("com.talroro.ads.Source",
				"<img src=\"http://tracker.adserver.example/m/imp?id=9\"><a href=\"http://www.example.com\">Ad</a>");
	}

	@Test
	public void activityShowsTheHtmlWithTheImpressionUrlDisabled() {
		TalroroActivity a = Robolectric.buildActivity(TalroroActivity.class, extras("app", "unit")).setup().get();
		// Walks content, its first child layout, the TalroroView and then its WebView by child
		// index, so a change to the view tree the activity builds breaks this path.
		android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) ((TalroroView) layout.getChildAt(0)).getChildAt(0);
		// Reads the HTML as last passed to loadDataWithBaseURL through the shadow, not what a page
		// would render.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The tracker's host and path give way to the talroro scheme while the query id=9 is kept.
		assertTrue(html.contains("src=\"talroro://null?id=9\""));
		assertFalse(html.contains("tracker.adserver.example"));
	}

	@Test
	public void activityRefusesToStartWithoutClientOrAdUnitId() {
		for (Intent i : new Intent[] {extras(null, "unit"), extras("app", null)}) {
			try {
				// create() alone is enough to reach the check on the extras.
				Robolectric.buildActivity(TalroroActivity.class, i).create();
				fail("started without " + i.getExtras().keySet());
			} catch (RuntimeException e) {
				// Only the end of the message is matched, so the name of the missing extra may
				// vary.
				assertTrue(e.getMessage().contains("isn't set in com.talroro.ads.TalroroActivity"));
			}
		}
	}

	@Test
	public void appOpenIsReportedOnce() throws Exception {
		serveAds();
		Context context = RuntimeEnvironment.getApplication();
		new TalroroConversionTracker().reportAppOpen(context);
		// The report finishes off the main thread; the test sees it end when the "<package>
		// tracked" flag in talroroSettings turns true.
		waitFor(() -> context.getSharedPreferences("talroroSettings", 0)
				.getBoolean(context.getPackageName() + " tracked", false));
		assertTrue(lastRequestTo("tracker.adserver.example/m/open").contains("?v=2&id=com.solvevia.PhoneSketchFree&udid="));
		new TalroroConversionTracker().reportAppOpen(context);
		// Gives any request from the second call time to reach the server before counting, so a
		// count of 1 shows it sent nothing.
		Thread.sleep(300);
		assertEquals(1, requestsTo("tracker.adserver.example/m/open"));
	}

	@Test
	public void adapterForTypeIsNullWhenNoneIsInTheBuild() {
		TalroroView view = new TalroroView(RuntimeEnvironment.getApplication());
		HashMap<String, String> params = new HashMap<String, String>();
		// A null type and both type names all resolve to no adapter.
		assertNull(BaseAdapter.getAdapterForType(view, null, params));
		assertNull(BaseAdapter.getAdapterForType(view, "banner_native", params));
		assertNull(BaseAdapter.getAdapterForType(view, "admob_native", params));
	}
}
