/*
 * Tests mAdsLandingPage built from the extras a mobile ad click sends: the title, message, media
 * and link views with ids 1 to 4, and the call and SMS buttons that start dial and messaging
 * intents. Empty fields leave the four views empty and add no buttons; image media shows a fetched
 * image and text media shows the link.
 */
package torvozo.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class mAdsLandingPageTest extends AdServerFixture {
	private static Intent ad(String title, String msg, String mmtype, String mmurl, String murl,
			String mcall, String msmsto) {
		// mtype is always "product" and the SMS text is fixed; the other fields vary by test.
		return new Intent().putExtra("mtype", "product").putExtra("mtitle", title).putExtra("mmsg", msg)
				.putExtra("mmtype", mmtype).putExtra("mmurl", mmurl).putExtra("murl", murl)
				.putExtra("mcall", mcall).putExtra("msmsto", msmsto).putExtra("msmsmsg", "Send me Brush Pro");
	}

	private static ViewGroup page(mAdsLandingPage p) {
		// Content, its first child, then that child's first child: the column that holds the
		// fields and buttons.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static String text(mAdsLandingPage p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheAdsFieldsImageAndCallAndSmsButtons() throws Exception {
		// Needed only for the media image fetched from show.adnet.example.
		serveAds();
		mAdsLandingPage p = Robolectric.buildActivity(mAdsLandingPage.class, ad("Brush Pro", "All the brushes",
				"image", "http://show.adnet.example/media/102.png", "http://www.example.com/brush", "5550100", "5550101"))
				.setup().get();
		assertEquals("Brush Pro", text(p, 1));
		assertEquals("All the brushes", text(p, 2));
		assertNotNull(((ImageView) p.findViewById(3)).getDrawable());
		assertEquals("http://www.example.com/brush", text(p, 4));

		((Button) p.findViewById(5)).performClick();
		// The button with id 5 dials the mcall number with ACTION_DIAL.
		Intent dial = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		// The SMS button is found as the column's last child.
		View sms = page(p).getChildAt(page(p).getChildCount() - 1);
		assertEquals("Click to SMS", ((Button) sms).getText().toString());
		sms.performClick();
		Intent send = shadowOf(p).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", send.getType());
		assertEquals("5550101", send.getStringExtra("address"));
		assertEquals("Send me Brush Pro", send.getStringExtra("sms_body"));
	}

	@Test
	public void emptyFieldsLeaveTheirViewsEmptyAndNoButtons() {
		mAdsLandingPage p = Robolectric.buildActivity(mAdsLandingPage.class, ad("", "", "", "", "", "", ""))
				.setup().get();
		for (int id = 1; id <= 4; id++) assertEquals("", text(p, id));
		// With every field empty the column holds only the four field views.
		assertEquals(4, page(p).getChildCount());
	}

	@Test
	public void textMediaShowsTheMediaLink() {
		mAdsLandingPage p = Robolectric.buildActivity(mAdsLandingPage.class, ad("Frame It", "Frames",
				"text", "http://www.example.com/frames", "", "", "")).setup().get();
		// With text media, view 3 shows the media URL as text.
		assertEquals("http://www.example.com/frames", text(p, 3));
	}
}
