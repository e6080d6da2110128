// Stand-in for the InMobi SDK (not available): a plain solid box where the ad would be. No ad
// network is reachable, so every load is already done and has failed.
package com.inmobi.androidsdk.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.View;

import com.inmobi.androidsdk.InMobiAdDelegate;
import com.inmobi.androidsdk.InMobiAdRenderer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A view as wide as offered and 50 pixels tall where the parent allows; addInMobiBGTag paints it
 * green, and the setters and worker calls only store values.
 */
public class InMobiAdView extends View implements InMobiAdRenderer {
	private static final int HEIGHT = 50;
	private Activity parentActivity;
	private InMobiAdDelegate delegate;
	private Context appContext;
	private Display display;
	private boolean workersRunning;

	public InMobiAdView(Context context) {
		super(context);
	}

	public void setParentActivity(Activity activity) { parentActivity = activity; }

	public void setSDKDelegate(InMobiAdDelegate sdkDelegate) { delegate = sdkDelegate; }

	public void setAppContext(Context context) { appContext = context; }

	public void setDefaultDisplay(Display d) { display = d; }

	public void addInMobiBGTag() {
		setBackgroundColor(Color.rgb(0x30, 0x80, 0x30));
	}

	public void startBackgroundWorkers() { workersRunning = true; }

	public Future<Boolean> loadNewAd() {
		return CompletableFuture.completedFuture(false);
	}

	public View getViewArea() { return this; }

	public void shutdown() { workersRunning = false; }

	public String getSDKVersion() { return "stand-in"; }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(HEIGHT, heightMeasureSpec));
	}
}
