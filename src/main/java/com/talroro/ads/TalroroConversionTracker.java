/*
 * Sends a one-time "app opened" request to the tracking host on a background thread. Success is
 * recorded as the boolean "<package> tracked" in the "talroroSettings" preferences, and
 * reportAppOpen checks that flag before it starts a request. reportAppOpen stores the context and
 * package name in fields, and the Runnable reads them later. The flag is written only after a 200
 * response whose body length is not zero.
 */
package com.talroro.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TalroroConversionTracker {
	private static String TRACK_HOST = "tracker.adserver.example";
	private static String TRACK_HANDLER = "/m/open";
	
	private Context mContext;
	private String mPackageName;
	
	/**
	 * A null context does nothing; otherwise the fields are set before the thread starts, so the
	 * Runnable sees them.
	 */
	public void reportAppOpen (Context context) {
		if (context != null) {
			mContext = context;
			mPackageName = mContext.getPackageName();
			
			SharedPreferences settings = mContext.getSharedPreferences("talroroSettings", Context.MODE_PRIVATE);
			boolean isTracked = settings.getBoolean(mPackageName + " tracked", false);
			
			if (!isTracked) {
				new Thread(mTrackOpen).start();
			} else {
				Log.d("Talroro", "Conversion already tracked");
			}
		}
	}
	
	Runnable mTrackOpen = new Runnable() {
		
		@Override
		public void run() {
			StringBuilder str = new StringBuilder("http://" + TRACK_HOST + TRACK_HANDLER);
			str.append("?v=2&id=" + mPackageName);
			// The device identifier sent is Settings.Secure.ANDROID_ID.
			str.append("&udid=" + Settings.Secure.getString(mContext.getContentResolver() , Settings.Secure.ANDROID_ID));
			
			String url = str.toString();
			Log.d("Talroro", "Conversion track: " + url);
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			
			HttpResponse response;
			
			try {
				response = httpclient.execute(httpget);
			} catch (ClientProtocolException e) {
				Log.d("Talroro", "Conversion track failed: ClientProtocolException (no signal?)");
				// The connection manager is shut down on every exit path to release the client's
				// connections; each client is created per request.
				httpclient.getConnectionManager().shutdown();
				return;
			} catch (IOException e) {
				Log.d("Talroro", "Conversion track failed: IOException (no signal?)");
				httpclient.getConnectionManager().shutdown();
				return;
			}
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				// getContentLength returns -1 when the length is unknown, for example with a
				// chunked body. Since -1 != 0, that case still counts as success; only an explicit
				// length of 0 or a missing entity fails.
				if (entity != null && entity.getContentLength() != 0) {
					Log.d("Talroro", "Conversion track successful");
					SharedPreferences.Editor editor = mContext.getSharedPreferences("talroroSettings", Context.MODE_PRIVATE).edit();
					
					editor.putBoolean(mPackageName + " tracked", true).commit();
				} else {
					Log.d("Talroro", "Conversion track failed: Response was empty");
				}
			} else {
				Log.d("Talroro", "Conversion track failed: Status code != 200");
			}			
			httpclient.getConnectionManager().shutdown();
		}
	};
}
