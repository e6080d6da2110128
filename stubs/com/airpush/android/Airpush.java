// Stand-in for the Airpush SDK (not available): no push service is reached; the client only
// logs that it was started.
package com.airpush.android;

import android.content.Context;
import android.util.Log;

public class Airpush {
	public Airpush(Context context, String appId, String apiKey, boolean testMode,
			boolean enablePush, boolean enableIcon) {
		Log.i("Airpush", "client started for app " + appId);
	}
}
