// Stand-in for the Millennial Media SDK (not available): a plain solid box where the banner
// would be; no ad is fetched, so the listener is never called.
package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.Hashtable;

public class MMAdView extends View {
	private static final int HEIGHT = 50;
	private MMAdListener listener;
	private boolean halted;

	public MMAdView(Context context, String apid, String adType, int refreshInterval,
			boolean testMode, Hashtable<String, String> metaValues) {
		super(context);
		setBackgroundColor(Color.rgb(0x80, 0x30, 0x80));
	}

	public void setListener(MMAdListener adListener) { listener = adListener; }

	public void halt() { halted = true; }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(HEIGHT, heightMeasureSpec));
	}

	public interface MMAdListener {
		void MMAdFailed(MMAdView adview);
		void MMAdReturned(MMAdView adview);
		void MMAdClickedToNewBrowser(MMAdView adview);
		void MMAdClickedToOverlay(MMAdView adview);
		void MMAdOverlayLaunched(MMAdView adview);
	}
}
