package com.inmobi.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.inmobi.androidsdk.impl.Constants;
import com.inmobi.androidsdk.impl.InMobiAdView;

/**
 * This is an InMobi Runtime class which generates instances of {@link InMobiAdRenderer}
 *
 */
public final class InMobiRuntime {

	private InMobiRuntime() {
	}
	
	/**
	 * Fetches an instance of {@link InMobiAdRenderer} bound to the activity to which the rendered ads belong
	 * 
	 * @param sdkDelegate {@link InMobiAdDelegate} to be passed
	 * @param activity this is the activity where the ads should be displayed in
	 * @return instance of {@link InMobiAdRenderer}, or null if the activity has no application context
	 */
	public static InMobiAdRenderer initializeAdRenderer(
			InMobiAdDelegate sdkDelegate, Activity activity) {
		Context cntx;
		if(sdkDelegate == null || activity == null) {
			throw new NullPointerException("Valid references must be passed for the ad delegate and the activity");
		}
		
		cntx = activity.getApplicationContext();
		
		InMobiAdView adview = null;
		
		if (cntx == null) {
			return adview;
		}

		// Width is taken from the application context's default display, and the height is fixed
		// at 50 pixels, so the ad keeps the same size whatever the activity layout is.
		adview = new InMobiAdView(cntx);
		adview.setParentActivity(activity);
		adview.setSDKDelegate(sdkDelegate);
		adview.setAppContext(cntx);
		Display display = ((WindowManager) cntx
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		adview.setDefaultDisplay(display);
		// Stores the width in a static field, so the last renderer created decides the shared
		// width for every ad view in the process.
		Constants.INMOBI_ADVIEW_WIDTH = display.getWidth();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				50);
		adview.setLayoutParams(params);
		// Tagging and starting the workers come last, so the workers always see a view with its
		// activity, delegate, display and layout already set.
		adview.addInMobiBGTag();
		adview.startBackgroundWorkers();
		return adview;
	}

}
