/*
 * Shows a full-screen ad in two steps: a hidden TalroroInterstitialView loads the ad, then a
 * TalroroActivity displays it. showAd starts the load. On success, the listener is told and
 * TalroroActivity is launched with the view's response HTML. Ads of type "interstitial" go to a
 * BaseInterstitialAdapter instead, which calls back interstitialLoaded, interstitialFailed or
 * interstitialClicked on this object.
 */
package com.talroro.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

public class TalroroInterstitial {
	private Activity		 				mActivity;
	private TalroroInterstitialListener		mListener;
	private String							mAdUnitId;
	private String							mClient;
	private TalroroInterstitialView			mInterstitialView;
	
	public TalroroInterstitial(Activity activity, String adUnitId, String client) {
		mActivity = activity;
		mAdUnitId = adUnitId;
		mClient = client;
		mInterstitialView = new TalroroInterstitialView(mActivity);
		
		mInterstitialView.setAdUnitId(mAdUnitId);
		mInterstitialView.setClient(mClient);
		
		mInterstitialView.setOnAdLoadedListener(new TalroroView.OnAdLoadedListener() {
			@Override
			public void OnAdLoaded(TalroroView ad) {
				// mListener is read when the callback fires, so setListener may be called after
				// construction as long as it is called before the load completes.
				if (mListener != null) {
					mListener.OnInterstitialLoaded();
				}

				if (mActivity != null) {
					String source = mInterstitialView.getResponseString();
					
					Intent i = new Intent(mActivity, TalroroActivity.class);
					i.putExtra("com.talroro.ads.Client", mClient);
					i.putExtra("com.talroro.ads.AdUnitId", mAdUnitId);
					// The activity renders this already-fetched response rather than requesting
					// the ad again.
					i.putExtra("com.talroro.ads.Source", source);
					
					mActivity.startActivity(i);
				}
			}
		});
		
		mInterstitialView.setOnAdFailedListener(new TalroroView.OnAdFailedListener() {
			@Override
			public void OnAdFailed(TalroroView ad) {
				if (mListener != null) {
					mListener.OnInterstitialFailed();
				}
			}
		});
	}
	
	public Activity getActivity() {
		return mActivity;
	}
	
	/**
	 * Loading is asynchronous; the ad is shown later, from the OnAdLoaded callback.
	 */
	public void showAd() {
		mInterstitialView.loadAd();
	}
	
	public void setListener(TalroroInterstitialListener listener) {
		mListener = listener;
	}
	
	public TalroroInterstitialListener getListener() {
		return mListener;
	}
	
	/**
	 * Used by native adapters, whose ads bypass TalroroActivity, so the impression is recorded
	 * here.
	 */
	protected void interstitialLoaded() {
		mInterstitialView.trackImpression();	
		
		if (mListener != null) {
			mListener.OnInterstitialLoaded();
		}
	}
	
	protected void interstitialFailed() {
		// Reached from loadNativeSDK when the type is not "interstitial" or no adapter could be
		// built.
		mInterstitialView.loadFailUrl();
	}
	
	protected void interstitialClicked() {
		mInterstitialView.registerClick();
	}
	
	public void destroy() {
		mInterstitialView.destroy();
	}
	
	public interface TalroroInterstitialListener {
		public void OnInterstitialLoaded();
		public void OnInterstitialFailed();
	}

	public class TalroroInterstitialView extends TalroroView {	
		public TalroroInterstitialView(Context context) {
			super(context);
		}
				
		@Override
		protected void loadNativeSDK(HashMap<String, String> paramsHash) {
			// The inner class is non-static, so this is the interstitial that owns the view;
			// adapters are given that owner rather than the view.
			TalroroInterstitial parent = TalroroInterstitial.this;
			String type = paramsHash.get("X-Adtype");
			
			// Only the "interstitial" ad type is handed to a native adapter
			if (type != null && type.equals("interstitial")) {
				Log.i("Talroro", "Loading native adapter for type: " + type);
				BaseInterstitialAdapter anInterstitialAdapter = BaseInterstitialAdapter.getAdapterForType(parent, type, paramsHash);
				
				// A null adapter drops through to the failure path below, just like an unsupported
				// type does.
				if (anInterstitialAdapter != null) {
					anInterstitialAdapter.loadInterstitial();
					return;
				}
			}
			
			Log.i("Talroro", "Couldn't load native adapter. Trying next ad...");
			parent.interstitialFailed();
		}
		
		protected void trackImpression() {
			Log.d("Talroro", "Tracking impression for interstitial.");
			
			// mAdView may be null, and then no impression is recorded.
			if (mAdView != null) {
				mAdView.trackImpression();
			}
		}
	}
}
