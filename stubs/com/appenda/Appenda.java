// Stand-in for the Appenda SDK (not available): the interstitial is a plain solid box with a
// word, put on the activity it was given.
package com.appenda;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class Appenda {
	public static final int DISPLAY_INSTERSTITIAL = 1;
	private Context context;
	private Activity activity;

	public Appenda(int appId, int placement, String key, String secret, Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	public void callFunction(int function) {
		if (function == DISPLAY_INSTERSTITIAL) {
			TextView box = new TextView(context);
			box.setBackgroundColor(Color.rgb(0x30, 0x60, 0x90));
			box.setTextColor(Color.WHITE);
			box.setGravity(Gravity.CENTER);
			box.setText("Interstitial ad");
			activity.setContentView(box);
		}
	}
}
