/*
 * Full-screen activity that shows one TalroroView, configured entirely from intent extras. Client
 * and AdUnitId are required, and the activity throws during creation if either is missing. When
 * the extras carry HTML source, its impression tracker URL is rewritten before the view renders
 * it. The view is centred in a RelativeLayout that fills the window.
 */
package com.talroro.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class TalroroActivity extends Activity {
	private TalroroView mTalroroView;
	private RelativeLayout mLayout;
	
	public static final int TALRORO_ACTIVITY_NO_AD = 1234;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // This must run before setContentView; requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String adUnitId = getIntent().getStringExtra("com.talroro.ads.AdUnitId");
		String client = getIntent().getStringExtra("com.talroro.ads.Client");
		String keywords = getIntent().getStringExtra("com.talroro.ads.Keywords");
		String source = getIntent().getStringExtra("com.talroro.ads.Source");
		// A default of 0 means no timeout extra was given, and the view keeps its own timeout.
		int timeout = getIntent().getIntExtra("com.talroro.ads.Timeout", 0);
		
		if (client == null) {
			throw new RuntimeException("Client isn't set in com.talroro.ads.TalroroActivity");
		}
		
		if (adUnitId == null) {
			throw new RuntimeException("AdUnitId isn't set in com.talroro.ads.TalroroActivity");
		}
		
		mTalroroView = new TalroroView(this);
		mTalroroView.setAdUnitId(adUnitId);
		mTalroroView.setClient(client);
		
		if (keywords != null) {
			mTalroroView.setKeywords(keywords);
		}
		
		if (timeout > 0) {
			mTalroroView.setTimeout(timeout);
		}
		
		if (source != null) {
			// The interstitial is loaded from HTML that has already been fetched, so its
			// impression pixel is neutralised here, and TalroroInterstitial counts the impression
			// itself.
			source = sourceWithImpressionTrackingDisabled(source);
			mTalroroView.loadHtmlString(source);
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mLayout = new RelativeLayout(this);
		
		// Full width and content height, centred both ways, so a short ad sits in the middle of
		// the screen.
		RelativeLayout.LayoutParams adViewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLayout.addView(mTalroroView, adViewLayout);

		setContentView(mLayout);		
	}
	
	/**
	 * This override only calls super; it is reached only when the manifest declares that the
	 * activity handles configuration changes itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// mTalroroView is always set before onCreate can return, since the earlier failure paths
		// throw.
		mTalroroView.destroy();
		super.onDestroy();
	}
	
	/**
	 * replaceAll treats the first argument as a regular expression, so each '.' in the tracker URL
	 * matches any character, and every occurrence in the source is replaced.
	 */
	private String sourceWithImpressionTrackingDisabled(String source) {
		// The interstitial should track its own impressions
		source = source.replaceAll("http://tracker.adserver.example/m/imp", "talroro://null");
		
		return source;
	}
}
