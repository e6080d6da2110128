// Stand-in for the Talroro ad view (its loader is not available): holds a WebView that shows the
// HTML it is given; no ad server is asked.
package com.talroro.ads;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class TalroroView extends FrameLayout {
	private WebView mWebView;
	private String mAdUnitId;
	private String mClient;
	private String mKeywords;
	private int mTimeout;

	public TalroroView(Context context) {
		super(context);
		mWebView = new WebView(context);
		addView(mWebView);
	}

	public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }

	public void setClient(String client) { mClient = client; }

	public void setKeywords(String keywords) { mKeywords = keywords; }

	public void setTimeout(int timeout) { mTimeout = timeout; }

	public void loadHtmlString(String html) {
		mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	public void destroy() {
		removeView(mWebView);
		mWebView.destroy();
	}
}
