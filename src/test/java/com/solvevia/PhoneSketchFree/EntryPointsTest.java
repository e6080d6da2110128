/*
 * Checks two entry points outside the main screens. A boot broadcast must lead to exactly one
 * Airpush log line carrying the placeholder app id. WebOfferActivity's content must be a single
 * text view reading Interstitial ad.
 */
package com.solvevia.PhoneSketchFree;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
	@Test
	public void bootCompletedStartsTheAirpushClient() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The log may be written after sendBroadcast returns, so the count is polled instead of
		// read once.
		Pictures.waitFor(() -> ShadowLog.getLogsForTag("Airpush").size() == 1);
		assertTrue(ShadowLog.getLogsForTag("Airpush").get(0).msg.contains("YOUR_APP_ID"));
	}

	@Test
	public void webOfferShowsTheAppendaInterstitial() {
		WebOfferActivity offer = Robolectric.buildActivity(WebOfferActivity.class).setup().get();
		// Child 0 of the content frame is the activity's own layout root, which here must itself
		// be the TextView.
		View content = ((android.view.ViewGroup) offer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Interstitial ad", ((TextView) content).getText().toString());
	}
}
