package com.inmobi.androidsdk;

import android.view.View;

import java.util.concurrent.Future;

/**
 * This is the interface which has the set functions to play around with Renderer
 */
public interface InMobiAdRenderer {
	
	/**
	 * This is a method which loads a new ad
	 * @return a {@link Future} with the Boolean result of the request
	 */
	public Future<Boolean> loadNewAd();
	
	/**
	 * Fetches the View to which the rendered ad belongs to.
	 * @return the view to which the rendered ads belong
	 */
	public View getViewArea();
	
	
	/**
	 * Stops the worker threads of SDK and shuts down running ad acquisition tasks
	 */
	public void shutdown();
	
	/**
	 * Fetches the SDK version of the SDK used by the Renderer
	 * @return the SDK version
	 */
	public String getSDKVersion();

}
