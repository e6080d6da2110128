/*
 * Fetches ads from an ad server over HTTP, caches them as text, splash and image banners, hands
 * them out in rotation and counts how often each campaign id is shown so the counts can be stored
 * and reported. A client id comes from the connect endpoint and is kept in SharedPreferences for a
 * day, together with the refresh and upload intervals the server sends. Two Handlers rerun a cache
 * refresh and an exposure upload on timers, and saveExposures stores pending counts and cancels
 * both. AsyncTasks fill the caches on demand and bind an ad to a TextView or ImageView whose click
 * calls clickAd. The refresh task and both fetch tasks hold the instance's monitor while they
 * touch the caches.
 */
package torvozo.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BCAdsClientBanner {

	/**
	 * Values a caller can pass as the section argument of SplashAds, which forwards it unchanged
	 * as the "section" extra.
	 */
	public final static int START = 0;
	public final static int MIDDLE = 1;
	public final static int EXIT = 2;

	/**
	 * While false, log() writes nothing.
	 */
	protected final static boolean debug = false;

	/**
	 * Sent as the v= parameter on the connect and fetch URLs.
	 */
	private static final int VERSION = 3;

	/**
	 * Sent as the step= parameter on the connect URL.
	 */
	private final static String step = "1.0.3";
	/**
	 * Sent as the browser= parameter of every click link built by getClickUrl.
	 */
	private final static String BROWSER_NAME = "app_android";
	/**
	 * httpCall accepts only this status and turns any other into an IOException.
	 */
	private static final int HTTP_STATUS_OK = 200;

	private Context context;
	private int partnerid;
	/**
	 * Kept in the range 1 to 4 and sent as imgsize= when a bitmap is downloaded.
	 */
	private int imgsize;

	/**
	 * Static, so every construction overwrites it for all instances; it is sent as udid= and also
	 * serves as the key passed to DataHelper for stored exposures.
	 */
	private static String deviceid;

	/**
	 * Base connect URL; initClientId cuts off any earlier query and appends a new one on each
	 * call.
	 */
	private StringBuffer connectUrl;
	/**
	 * Base fetch URL; the second constructor and both fetch tasks append the query, and
	 * RefreshTask reuses whatever query is present.
	 */
	private StringBuffer fetchAdsUrl;
	private StringBuffer mAdsClickUrl;
	/**
	 * Base for the per-ad click links built in getClickUrl.
	 */
	private String clickUrl = "http://click.adnet.example/click.php";
	private String addExposuresUrl;
	private String showPngUrl;

	private String clientid;
	/**
	 * Absolute time in milliseconds, written as the moment of assignment plus one day.
	 */
	private long clientIdExpTime;
	/**
	 * Reassigned to either the client-id file or the exposures file; getExposuresFromFile reads
	 * whichever file was set last, so its callers must point it at the exposures file first.
	 */
	private SharedPreferences sharedPrefs = null;
	/**
	 * Both key names get the partner id as a prefix in the constructors, so partner 42 uses the
	 * files "42_torvozo" and "42_exposure".
	 */
	private String sharedPrefKeyClientId = "_torvozo";
	private String sharedPrefKeyExposures = "_exposure";

	/**
	 * Each successful fetch clears all three caches and refills them from the new response.
	 */
	private ArrayList<ImgBanner> imgAdsCache;
	private ArrayList<TxtBanner> txtAdsCache;
	private ArrayList<SplashBanner> splashAdsCache;

	/**
	 * Pending per-campaign show counts, raised by getBanner and by the tasks' onPostExecute and
	 * merged into storage by saveExposures.
	 */
	private HashMap<String, Integer> cidExposures;
	/**
	 * Counts getBanner calls and drives its rotation; it rises even when no ad is returned.
	 */
	private int requestNumber;

	/**
	 * The ad that clickAd acts on: the last one returned by getBanner or the one whose view was
	 * just tapped.
	 */
	private Banner banner;
	/**
	 * Each getTextAd or getGraphicalAd call raises its counter and hands the new value to its
	 * task, so consecutive calls rotate through the cache.
	 */
	private int txtAdReqNumber;
	private int imgAdReqNumber;

	private Handler timerRefreshHandler;

	private Handler timerExposureHandler;

	/**
	 * Intervals in minutes, static and so shared across instances; the server or stored
	 * preferences can replace the defaults of 10 and 17.
	 */
	private static int refreshMin = 10;
	private static int addexposureMin = 17;

	/**
	 * Runs on the Looper of the thread that built timerRefreshHandler; it refetches with the
	 * current fetchAdsUrl under the instance monitor.
	 */
	private Runnable RefreshTask = new Runnable() {
		public final void run() {

			try {
				synchronized (BCAdsClientBanner.this) {
					fetchAdsToCache(fetchAdsUrl.toString());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Rescheduled after the catch so a failed fetch does not stop the timer; refreshMin is
			// read on each run, so 10 gives 600000 ms and a value later sent by the server takes
			// effect on the next post.
			timerRefreshHandler.postDelayed(this, refreshMin * 60 * 1000);

		}
	};
	/**
	 * Uploads stored exposures and reposts itself every addexposureMin minutes, 17 giving 1020000
	 * ms.
	 */
	private Runnable ExposureTask = new Runnable() {
		@Override
		public void run() {
			sendExposures();
			timerExposureHandler.postDelayed(this, addexposureMin * 60 * 1000);
		}
	};

	/**
	 * Ads client constructor.
	 * 
	 * @param partnerid
	 * @param imgsize
	 * @param context
	 */
	public BCAdsClientBanner(int partnerid, int imgsize,
			Context context) {
		// This constructor contacts no server itself; the caches fill when a fetch task or the
		// refresh timer runs.
		if (context == null) {
			throw new RuntimeException("Context is missing");
		} else {
			this.context = context;
		}

		this.partnerid = partnerid;
		requestNumber = 0;
		txtAdReqNumber = 0;
		imgAdReqNumber = 0;

		connectUrl = new StringBuffer("http://apps.adnet.example/connect.php");
		fetchAdsUrl = new StringBuffer(
				"http://apps.adnet.example/fetchads.php");
		mAdsClickUrl = new StringBuffer("http://apps.adnet.example/click.php");
		addExposuresUrl = "http://apps.adnet.example/addexposures.php";
		showPngUrl = "http://show.adnet.example/showpng.php";

		// Any size outside 1 to 4, such as 0 or 7, falls back to 3.
		if (imgsize <= 4 && imgsize >= 1) {
			this.imgsize = imgsize;
		} else {
			this.imgsize = 3;
		}

		// getDeviceId needs the READ_PHONE_STATE permission on the platform.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceid = tm.getDeviceId();

		// Runs once per construction, so the default suffixes gain exactly one partner-id prefix.
		sharedPrefKeyClientId = partnerid + sharedPrefKeyClientId;
		sharedPrefKeyExposures = partnerid + sharedPrefKeyExposures;

		imgAdsCache = new ArrayList<ImgBanner>();
		txtAdsCache = new ArrayList<TxtBanner>();
		splashAdsCache = new ArrayList<SplashBanner>();
		cidExposures = new HashMap<String, Integer>();

		timerRefreshHandler = new Handler();
		timerExposureHandler = new Handler();

		// Both first runs come after 240000 ms; later runs use the minute fields.
		timerRefreshHandler.postDelayed(RefreshTask, 4 * 60 * 1000L);
		timerExposureHandler.postDelayed(ExposureTask, 4 * 60 * 1000L);
		// 4 minutes = 4 * 60 * 1000L;
	}

	/**
	 * Ads client constructor.
	 * 
	 * @param partnerid
	 * @param imgsize
	 * @param contxt
	 * @param isSplashAds
	 */
    public BCAdsClientBanner(int partnerid, int imgsize,
            Context contxt, boolean isSplashAds) {
        
        // This constructor blocks on two network calls, the connect and the ad fetch, before it
        // returns, so the caches are filled once it completes.
        requestNumber = 0;
        this.log("isSplash : " + isSplashAds);
        connectUrl = new StringBuffer("http://apps.adnet.example/connect.php");
        fetchAdsUrl = new StringBuffer("http://apps.adnet.example/fetchads.php");
        mAdsClickUrl = new StringBuffer("http://apps.adnet.example/click.php");
        addExposuresUrl = "http://apps.adnet.example/addexposures.php";
        showPngUrl = "http://show.adnet.example/showpng.php";
        
        if (contxt == null) {
            throw new RuntimeException("Context is missing");
        } else {
            this.context = contxt;
        }

        this.partnerid = partnerid;

        if (imgsize <= 4 && imgsize >= 1) {
            this.imgsize = imgsize;
        } else {
            this.imgsize = 3;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceid = tm.getDeviceId();

        sharedPrefKeyClientId = partnerid + sharedPrefKeyClientId;
        sharedPrefKeyExposures = partnerid + sharedPrefKeyExposures;
        
        imgAdsCache = new ArrayList<ImgBanner>();
        txtAdsCache = new ArrayList<TxtBanner>();
        splashAdsCache = new ArrayList<SplashBanner>();
        cidExposures = new HashMap<String, Integer>();
        
        // Must come before the query is built because clientid is part of it; unlike fetchClientId
        // it always contacts the server.
        initClientId();
        
        // With partner 5 the URL ends "fetchads.php?partnerid=5&clientid=<id>&v=3&mads=1", plus
        // "&get=splash" for splash ads.
        fetchAdsUrl.append("?partnerid=");
        fetchAdsUrl.append(partnerid);
        fetchAdsUrl.append("&clientid=");
        fetchAdsUrl.append(clientid);
        fetchAdsUrl.append("&v=");
        fetchAdsUrl.append(VERSION);
        fetchAdsUrl.append("&mads=1");
        
        if(isSplashAds){
            fetchAdsUrl.append("&get=splash");
        }
        
        fetchAdsToCache(fetchAdsUrl.toString());
      
        timerRefreshHandler = new Handler();
        timerExposureHandler = new Handler();
        
        // Here the first runs wait the full intervals, which the connect reply may already have
        // changed.
        timerRefreshHandler.postDelayed(RefreshTask, refreshMin*60 * 1000);
        timerExposureHandler.postDelayed(ExposureTask, addexposureMin*60 * 1000);
        
    }

	/**
	 * Reuses a stored, unexpired client id and its stored intervals; with no stored id or an
	 * expired one it asks the server through initClientId.
	 */
	private void fetchClientId() {
		sharedPrefs = context.getSharedPreferences(sharedPrefKeyClientId,
				Context.MODE_PRIVATE);

		// Checking for previously assigned client ID
		if (!sharedPrefs.contains("clientid" + partnerid)) {
			// no stored clientid yet, request a new one
			initClientId();
			return;
		}

		// A missing expiry reads as 0, which is always in the past, so the id is renewed.
		clientIdExpTime = sharedPrefs.getLong("clientIdExpTime", 0);

		// if the system time is past the clientid expiry time, reassign it.
		if (clientIdExpTime < System.currentTimeMillis()) {
			initClientId();
		} else {
			sharedPrefs = context.getSharedPreferences(sharedPrefKeyClientId,
					Context.MODE_PRIVATE);
			clientid = sharedPrefs
					.getString("clientid" + partnerid, null);
			
			refreshMin = sharedPrefs.getInt("refreshMin", 10);
			addexposureMin = sharedPrefs.getInt("addexposureMin", 17);
		}
	}

	/**
	 * Builds the connect query, sends any stored id back as clientid=, and reads a
	 * semicolon-separated reply such as "clientid=abc;refresh_min=5;addexposure_min=20", which
	 * sets clientid to "abc", refreshMin to 5 and addexposureMin to 20.
	 */
	private void initClientId() {
		// first prepare for connect URL, dropping the query of an earlier call
		if (connectUrl.indexOf("?") >= 0)
			connectUrl.setLength(connectUrl.indexOf("?"));
		connectUrl.append("?partnerid=");
		connectUrl.append(partnerid);
		connectUrl.append("&v=");
		connectUrl.append(VERSION);
		connectUrl.append("&udid=");
		connectUrl.append(deviceid);
		connectUrl.append("&step=");
		connectUrl.append(step);
		connectUrl.append("&platform=");
		connectUrl.append("android_" + Build.VERSION.RELEASE);

		sharedPrefs = context.getSharedPreferences(sharedPrefKeyClientId,
				Context.MODE_PRIVATE);

		// Also sets clientid from storage, so it keeps the old value if the reply carries none.
		if (sharedPrefs.contains("clientid" + partnerid)) {
			clientid = sharedPrefs.getString("clientid" + partnerid,
					null);

			// we have to put the old clientid
			connectUrl.append("&clientid=");
			connectUrl.append(clientid);
		}

		try {
			InputStream in = httpCall(connectUrl.toString());
			String out = getTextFromInputStream(in);
			in.close();

			// Keys are matched anywhere in a token and removed with replace; a non-numeric
			// interval makes parseInt throw NumberFormatException, which the IOException handler
			// below does not catch.
			StringTokenizer st = new StringTokenizer(out, ";", false);
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				if (token.indexOf("clientid=") >= 0) {
					clientid = token.replace("clientid=", "");
				}
				if (token.indexOf("refresh_min=") >= 0) {
					refreshMin = Integer.parseInt(token.replace("refresh_min=", ""));
				}
				if (token.indexOf("addexposure_min=") >= 0) {
					addexposureMin = Integer.parseInt(token.replace("addexposure_min=", ""));
				}
			}

			// Saves the id with an expiry 86400000 ms, one day, ahead, and the intervals, so
			// fetchClientId can restore them without a network call.
			if (clientid != null) {
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

				prefsEditor.putString("clientid" + partnerid, clientid);
				prefsEditor.putLong("clientIdExpTime",
						System.currentTimeMillis() + (86400000L));
				
				prefsEditor.putInt("refreshMin", refreshMin);
				prefsEditor.putInt("addexposureMin", addexposureMin);
				
				prefsEditor.commit();
			}

		} catch (IOException e) {
			// On I/O failure clientid keeps its stored value or null and nothing is saved.
			Log.e("AdNet Android SDK", "Unable to fetch client id from server.");
		}
	}

	/**
	 * Parses one ad per line; each field is a "key=value" token separated by ";" and read by
	 * position, so a line with fewer tokens than its kind needs makes nextToken throw
	 * NoSuchElementException.
	 */
	private void fetchAdsToCache(String url) {
		

		try {

			InputStream in = httpCall(url);
			String out = getTextFromInputStream(in);
			in.close();
			this.log(out);

			// the list replaces the ads cached before
			imgAdsCache.clear();
			// The caches are cleared only after the response was read, so a failed request keeps
			// the old ads.
			txtAdsCache.clear();
			splashAdsCache.clear();

			StringTokenizer rows = new StringTokenizer(out, "\n", false);

			while (rows.hasMoreTokens()) {
				String row = rows.nextToken();

				// Kinds by shape: "text=" present gives a text ad, with nine more tokens making it
				// a mobile text ad; otherwise "url_show=" with extra tokens gives a splash ad,
				// extra tokens alone a mobile image ad, and just "cntr=7;cid=12" a plain image ad
				// with cntr "7" and cid "12".
				if (row.indexOf("text=") == -1) { // it means its not text ads

					StringTokenizer st = new StringTokenizer(row, ";", false);
					String cntr = st.nextToken().replace("cntr=", "");
					String cid = st.nextToken().replace("cid=", "");

					if (st.hasMoreTokens()) {
						// means Mobile Ads

						if (row.indexOf("url_show=") == -1) {

							ImgBanner imgAd = new ImgBanner(cntr, cid,
									getClickUrl(cntr, cid));
							MAdInfo mAdInfo = getMAdInfo(st);

							imgAd.setmAdInfo(mAdInfo);
							imgAdsCache.add(imgAd);
						} else {
							// it means it is Splash Ads

							SplashBanner splashAd = getSplashAd(st, cntr, cid);
							splashAdsCache.add(splashAd);
						}
					} else {
						// it means its a normal Image Ads

						ImgBanner imgAd = new ImgBanner(cntr, cid,
								getClickUrl(cntr, cid));

						// Image ads are cached without a bitmap; getImage downloads it on first
						// use.
						imgAdsCache.add(imgAd);
					}

				} else {

					// Its text Ads

					StringTokenizer st = new StringTokenizer(row, ";", false);
					String cntr = st.nextToken().replace("cntr=", "");
					String cid = st.nextToken().replace("cid=", "");
					String text = st.nextToken().replace("text=", "");

					// Further tokens carry mobile ad info
					if (st.hasMoreTokens()) {
						// means its a mobile ads

						MAdInfo mAdInfo = getMAdInfo(st);

						TxtBanner textAd = new TxtBanner(cntr, cid,
								getClickUrl(cntr, cid), text);
						textAd.setmAdInfo(mAdInfo);

						txtAdsCache.add(textAd);
					} else {

						// it means normal Text Ads
						TxtBanner textAd = new TxtBanner(cntr, cid,
								getClickUrl(cntr, cid), text);
						txtAdsCache.add(textAd);
					}

				}

			}

		} catch (IOException e) {
			Log.e("AdNet Android SDK", "Unable to fetch ads from server.");
		}
	}

	/**
	 * Consumes exactly the next nine tokens in a fixed order; the one-argument URLDecoder.decode
	 * uses the platform default charset.
	 */
	private MAdInfo getMAdInfo(StringTokenizer st) {

		// Extracting all mobile ads data
		String mtype = URLDecoder.decode(st.nextToken().replace("mtype=", ""));
		String mtitle = URLDecoder
				.decode(st.nextToken().replace("mtitle=", ""));
		String mmsg = URLDecoder.decode(st.nextToken().replace("mmsg=", ""));
		String mmtype = URLDecoder
				.decode(st.nextToken().replace("mmtype=", ""));
		String mmurl = URLDecoder.decode(st.nextToken().replace("mmurl=", ""));
		String murl = URLDecoder.decode(st.nextToken().replace("murl=", ""));
		String mcall = URLDecoder.decode(st.nextToken().replace("mcall=", ""));
		String msmsto = URLDecoder
				.decode(st.nextToken().replace("msmsto=", ""));
		String msmsmsg = URLDecoder.decode(st.nextToken().replace("msmsmsg=",
				""));

		return new MAdInfo(mtype, mtitle, mmsg, mmtype, mmurl, murl, mcall,
				msmsto, msmsmsg);
	}

	/**
	 * Consumes seven tokens in a fixed order; unlike the other kinds, the click link comes from
	 * the server's url_click value and not from getClickUrl.
	 */
	private SplashBanner getSplashAd(StringTokenizer st, String cntr, String cid) {

		String question = URLDecoder.decode(st.nextToken().replace("question=",
				""));
		String bgColor = URLDecoder
				.decode(st.nextToken().replace("bgcolor=", ""));
		String showURL = URLDecoder.decode(st.nextToken()
				.replace("url_show=", ""));
		String clickURL = URLDecoder.decode(st.nextToken().replace("url_click=",
				""));
		String redirectURL = URLDecoder.decode(st.nextToken().replace(
				"url_redirect=", ""));
		String imgWidth = URLDecoder.decode(st.nextToken().replace("img_width=",
				""));
		String imgHeight = URLDecoder.decode(st.nextToken().replace(
				"img_height=", ""));

		SplashBanner splashAd = new SplashBanner(cntr, cid, clickURL, question,
				bgColor, showURL, redirectURL, imgWidth, imgHeight);

		return splashAd;
	}

	/**
	 * The link is built at fetch time, so its ts= holds the hour of the fetch, not of the click.
	 */
	private String getClickUrl(String cntr, String cid) {
		StringBuffer clickURL = new StringBuffer(clickUrl);

		clickURL.append("?partnerid=");
		clickURL.append(partnerid);
		clickURL.append("&cid=");
		clickURL.append(cid);
		clickURL.append("&cntr=");
		clickURL.append(cntr);
		clickURL.append("&udid=");
		clickURL.append(deviceid);
		clickURL.append("&browser=");
		clickURL.append(BROWSER_NAME);
		clickURL.append("&ts=");
		clickURL.append(createTs());

		return clickURL.toString();
	}

	/**
	 * returns a banner object for a static ad banner or null when no ad is
	 * available
	 * 
	 * @return banner
	 */

	public Banner getBanner() {

		// Rotation index is (n-1) % min(size, n): with three ads, calls 1 to 4 give 0, 1, 2, 0,
		// the same as (n-1) % size.
		requestNumber++;

		// Only one cache is used: text ads first, then splash ads, then image ads, and null when
		// all are empty.
		if (!txtAdsCache.isEmpty()) {
			int index = (requestNumber - 1)
					% Math.min(txtAdsCache.size(), requestNumber);
			this.log(Integer.toString(index));
			banner = txtAdsCache.get(index);
		} else {

			if (!splashAdsCache.isEmpty()) {
				int index = (requestNumber - 1)
						% Math.min(splashAdsCache.size(), requestNumber);
				banner = splashAdsCache.get(index);
			} else {
				if (!imgAdsCache.isEmpty()) {
					int index = (requestNumber - 1)
							% Math.min(imgAdsCache.size(), requestNumber);
					// A missing bitmap is downloaded here on the calling thread before the banner
					// is returned.
					if (imgAdsCache.get(index).getItem() == null) {
						getImage(index);
					}
					banner = imgAdsCache.get(index);
				} else {
					return null;
				}
			}
		}

		// Every returned banner counts as one exposure of its campaign id.
		String cid = banner.getCid();

		if (cidExposures.containsKey(cid)) {
			cidExposures.put(cid, cidExposures.get(cid) + 1);
		} else {
			cidExposures.put(cid, 1);
		}

		return banner;
	}

	/**
	 * Fetch a text ad and display it on the TextView
	 * 
	 * @param txtView
	 */
	public void getTextAd(TextView txtView) {
		// The task holds the view through a WeakReference, so a view that is gone by the time the
		// ad arrives is skipped.
		txtAdReqNumber++;
		FetchTxtAdsTask fetchadstask = new FetchTxtAdsTask();
		fetchadstask.textViewReference = new WeakReference<TextView>(txtView);
		fetchadstask.reqNumber = txtAdReqNumber;
		fetchadstask.execute();
	}

	/**
	 * Fetch an image ad and display it on the ImageView
	 * 
	 * @param imgView
	 */
	public void getGraphicalAd(ImageView imgView) {
		imgAdReqNumber++;
		FetchImgAdsTask fetchadstask = new FetchImgAdsTask();
		fetchadstask.imageViewReference = new WeakReference<ImageView>(imgView);
		fetchadstask.reqNumber = imgAdReqNumber;
		fetchadstask.execute();
	}

	/**
	 * Launches the default web browser and navigates to the Ad referenced by
	 * the banner, or opens the mobile ad landing page for mobile ads.
	 */
	public void clickAd() {

		// Plain ads open their link with ACTION_VIEW; mobile ads first report the click to the
		// server and then open mAdsLandingPage with the ad's nine fields as extras.
		Intent viewIntent;
		
		if(banner.getmAdInfo() == null){
		    
		    this.log(banner.getLink());
			viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(banner.getLink()));
		
		} else {
		    
			viewIntent = new Intent();
	
			// register the click with the server, on a copy so that each click sends its own query
			StringBuffer mAdsClickUrl = new StringBuffer(this.mAdsClickUrl);
			mAdsClickUrl.append("?partnerid=");
			mAdsClickUrl.append(partnerid);
			mAdsClickUrl.append("&cid=");
			mAdsClickUrl.append(banner.getCid());
			mAdsClickUrl.append("&clientid=");
			mAdsClickUrl.append(clientid);
	
			InputStream in;
			try {
				in = httpCall(mAdsClickUrl.toString());
				in.close();
			} catch (IOException e) {
				Log.e("AdNet Android SDK", "mAds Clicks register failed.");
			}
	
			Bundle mAdsData = new Bundle();
	
			// put all the information in the bundle
			mAdsData.putString("mtype", banner.getmAdInfo().getMtype());
			mAdsData.putString("mtitle", banner.getmAdInfo().getMtitle());
			mAdsData.putString("mmsg", banner.getmAdInfo().getMmsg());
	
			mAdsData.putString("mmtype", banner.getmAdInfo().getMmtype());
			mAdsData.putString("mmurl", banner.getmAdInfo().getMmurl());
			mAdsData.putString("murl", banner.getmAdInfo().getMurl());
			mAdsData.putString("mcall", banner.getmAdInfo().getMcall());
			mAdsData.putString("msmsto", banner.getmAdInfo().getMsmsto());
			mAdsData.putString("msmsmsg", banner.getmAdInfo().getMsmsmsg());
	
			// Names the activity class explicitly within the package of the given context.
			viewIntent.setClassName(context, mAdsLandingPage.class.getName());
			viewIntent.putExtras(mAdsData);
		}
		
		context.startActivity(viewIntent);

	}

	/**
	 * Only starts the SplashAds activity with section, skip and partner id as extras; no network
	 * call happens here.
	 */
	public static void SplashAds(int partnerid, Context contxt, int section,
			boolean skip) {

		// Launches the SplashAds activity.

		Intent splashAdsIntent = new Intent();
		Bundle data = new Bundle();
		data.putInt("section", section);
		data.putBoolean("skip", skip);
		data.putInt("partnerid", partnerid);
		splashAdsIntent.putExtras(data);
		splashAdsIntent.setClassName(contxt, SplashAds.class.getName());
		contxt.startActivity(splashAdsIntent);

	}

	/**
	 * Downloads the bitmap from showPngUrl, for example "showpng.php?cid=12&imgsize=3"; on
	 * failure, or when decodeStream returns null, null is stored, so the next request tries again.
	 */
	private void getImage(int index) {
		// Populates an image ads with bitmap data.
		ImgBanner imgAd = imgAdsCache.get(index);

		if (imgAd != null) {
			Bitmap img = imgAd.getItem();
			if (img == null) {
				try {
					InputStream in = httpCall(showPngUrl + "?cid="
							+ imgAd.getCid() + "&imgsize=" + imgsize);
					img = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					Log.e("AdNet Android SDK", "Unable to fetch image for ad from server.");
				}

				imgAdsCache.get(index).setAd(img);
			}

		}
	}

	/**
	 * Saves the contents of exposures cache to file storage using the local
	 * deviceID as key and stops the refresh and exposure timers.
	 */
	public void saveExposures() {
		// Must be set before getExposuresFromFile, which reads the "exposures" entry through this
		// field.
		sharedPrefs = context.getSharedPreferences(sharedPrefKeyExposures,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

		String cidnum = "";
		HashMap<String, Integer> exposuresFromFile = getExposuresFromFile();

		// If reading the stored counts failed, getExposuresFromFile returns null and the stored
		// counts are overwritten without being merged.
		if (exposuresFromFile != null) {
			// counts already saved are added to the ones counted since
			for (String key : exposuresFromFile.keySet()) {
				Integer count = cidExposures.get(key);
				// Merging stored {12:2} with pending {12:1, 9:4} gives 12:3 and 9:4, serialized as
				// "12:3,9:4" in HashMap order.
				cidExposures.put(key, exposuresFromFile.get(key) + (count == null ? 0 : count));
			}
		}

		Set<String> keySet = cidExposures.keySet();

		if (!keySet.isEmpty()) {
			for (String key : keySet) {
				Integer value = cidExposures.get(key);
				cidnum += key + ":" + value + ",";
			}
		}

		// Any entry is at least four characters, such as "9:1,", so this only skips an empty
		// string; the trailing comma is cut before the string is stored.
		if (cidnum.length() > 3) {
			cidnum = cidnum.substring(0, cidnum.length() - 1);
			String save;
			try {
				save = DataHelper.encrypt("*" + cidnum, deviceid);
				prefsEditor.putString("exposures", save);
				prefsEditor.commit();
				// Pending counts are cleared only after a successful commit, so a failed save
				// keeps them in memory.
				cidExposures.clear();
			} catch (Exception e) {
				Log.e("AdNet Android SDK", "Unable to save exposures.");
			}
		}

		// The timers are cancelled even when nothing was saved.
		timerRefreshHandler.removeCallbacks(RefreshTask);
		timerExposureHandler.removeCallbacks(ExposureTask);

	}

	/**
	 * Parses "cid:count" pairs separated by commas; a pair without exactly two parts is skipped,
	 * and the inner loop runs at most once because it consumes both tokens.
	 */
	private HashMap<String, Integer> getExposuresFromFile() {
		// Gets exposures from file.
		HashMap<String, Integer> exposuresFromFile = new HashMap<String, Integer>();
		String cidnum = sharedPrefs.getString("exposures", null);
		String cid;
		int exposures;

		try {
			if (cidnum != null) {
				cidnum = DataHelper.decrypt(cidnum, deviceid);

				StringTokenizer cidnumTokenizer = new StringTokenizer(cidnum,
						",", false);
				while (cidnumTokenizer.hasMoreTokens()) {
					StringTokenizer st = new StringTokenizer(
							cidnumTokenizer.nextToken(), ":", false);
					while (st.countTokens() == 2) {
						cid = st.nextToken();
						exposures = Integer.parseInt(st.nextToken());
						exposuresFromFile.put(cid, exposures);
					}

				}
			}
		} catch (Exception e) {
			// Any failure, whether in DataHelper.decrypt or a non-numeric count, discards the
			// whole result as null.
			exposuresFromFile = null;

		}
		return exposuresFromFile;

	}

	/**
	 * Sends the stored count string as cidnum= with clientid and ts, then clears the exposures
	 * file only if the request succeeded.
	 */
	private void sendExposures() {

		sharedPrefs = context.getSharedPreferences(sharedPrefKeyExposures,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

		String cidnum = sharedPrefs.getString("exposures", null);

		if (cidnum != null) {
			try {
				cidnum = DataHelper.decrypt(cidnum, deviceid);

				try {
					httpCall(addExposuresUrl + "?partnerid=" + partnerid
							+ "&clientid=" + clientid + "&cidnum=" + cidnum
							+ "&ts=" + createTs()).close();

					prefsEditor.clear();

				} catch (IOException e) {
					Log.e("AdNet Android SDK", "Unable to send exposures to server.");
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// After a failure the editor holds no changes, so this commit leaves the stored counts
			// in place for the next run.
			prefsEditor.commit();
		}
	}

	/**
	 * Hour precision in the default time zone: minutes and seconds are always "00", and URL
	 * encoding turns the space into "+" and each colon into "%3A".
	 */
	private String createTs() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:00:00");
		String timeStamp = URLEncoder.encode(dateFormat.format(new Date()));
		return timeStamp;
	}

	/**
	 * Uses a new client per call with a 1000 ms connect and 3000 ms read timeout; timeouts surface
	 * as IOException, and the caller must close the returned stream.
	 */
	private InputStream httpCall(String url) throws IOException {

		this.log("httpCall to url : " + url);

		HttpGet request = new HttpGet(url);
		// Timeout
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 1000);
		HttpConnectionParams.setSoTimeout(params, 3000);

		HttpClient client = new DefaultHttpClient(params);

		// set the User-Agent header
		request.setHeader("User-Agent", "Android/" + Build.MODEL
				+ " Android_SDK");

		InputStream content = null;
		HttpResponse response = client.execute(request);
		
		if (response.getStatusLine().getStatusCode() == HTTP_STATUS_OK) {
			content = response.getEntity().getContent();
		} else {
			throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
		}
		
		return content;

	}

	/**
	 * Decodes the stream as UTF-8 one character at a time until end of stream; closing it is left
	 * to the caller.
	 */
	private String getTextFromInputStream(InputStream in) throws IOException {
		StringBuffer stringBuffer = new StringBuffer();
		InputStreamReader r = new InputStreamReader(in, "UTF-8");

		for (;;) {
			int ch = r.read();
			if (ch < 0)
				break;
			stringBuffer.append((char) ch);
		}

		return stringBuffer.toString();
	}

	private void log(String string) {

		if (debug) {
			Log.d("AdNet SDK", string);
		}
	}

	/**
	 * doInBackground runs on a worker thread: under the monitor it fetches ads when the image
	 * cache is empty, picks the ad for this request's number and downloads its bitmap;
	 * onPostExecute then shows it on the UI thread.
	 */
	private class FetchImgAdsTask extends AsyncTask<Void, Void, ImgBanner> {
		protected WeakReference<ImageView> imageViewReference;
		protected int reqNumber;

		protected ImgBanner doInBackground(Void... imgView) {

			ImgBanner imgBanner = null;

			synchronized (BCAdsClientBanner.this) {
				if (imgAdsCache.isEmpty()) {
					fetchClientId();

					// the query is set anew, so an earlier one is dropped
					if (fetchAdsUrl.indexOf("?") >= 0)
						fetchAdsUrl.setLength(fetchAdsUrl.indexOf("?"));
					// The rebuilt query has no get=splash, and RefreshTask reuses it for later
					// refreshes.
					fetchAdsUrl.append("?partnerid=");
					fetchAdsUrl.append(partnerid);
					fetchAdsUrl.append("&clientid=");
					fetchAdsUrl.append(clientid);
					fetchAdsUrl.append("&v=");
					fetchAdsUrl.append(VERSION);
					fetchAdsUrl.append("&mads=1");
					fetchAdsToCache(fetchAdsUrl.toString());
				}
				// read under the lock too, as a refresh refills the caches
				if (!imgAdsCache.isEmpty()) {
					int index = (reqNumber - 1)
							% Math.min(imgAdsCache.size(), reqNumber);
					getImage(index);

					// Null stays the result when the fetch also left the cache empty, and
					// onPostExecute then does nothing.
					imgBanner = imgAdsCache.get(index);
				}
			}

			return imgBanner;
		}

		protected void onPostExecute(final ImgBanner imgBanner) {

			if (imgBanner != null && imageViewReference != null) {

				ImageView imageView = imageViewReference.get();

				if (imageView != null) {
					imageView.setImageBitmap(imgBanner.getItem());

					// A tap makes this ad the current banner before clickAd runs, so the click
					// acts on the ad shown in this view.
					imageView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							BCAdsClientBanner.this.banner = imgBanner;
							clickAd();
						}
					});

					// An exposure is counted only once the ad is actually set on a live view.
					String cid = imgBanner.getCid();
					if (cidExposures.containsKey(cid))

					{
						cidExposures.put(cid, cidExposures.get(cid) + 1);
					} else {
						cidExposures.put(cid, 1);
					}
				}
			} else {
				return;
			}

		}
	}

	/**
	 * Mirrors the image task for text ads: it fetches when the text cache is empty, picks by
	 * request number and needs no bitmap download.
	 */
	private class FetchTxtAdsTask extends AsyncTask<Void, Void, TxtBanner> {

		protected WeakReference<TextView> textViewReference;
		protected int reqNumber;

		@Override
		protected TxtBanner doInBackground(Void... textView) {

			TxtBanner txtBanner = null;

			synchronized (BCAdsClientBanner.this) {
				if (txtAdsCache.isEmpty()) {

					fetchClientId();

					// the query is set anew, so an earlier one is dropped
					if (fetchAdsUrl.indexOf("?") >= 0)
						fetchAdsUrl.setLength(fetchAdsUrl.indexOf("?"));
					fetchAdsUrl.append("?partnerid=");
					fetchAdsUrl.append(partnerid);
					fetchAdsUrl.append("&clientid=");
					fetchAdsUrl.append(clientid);
					fetchAdsUrl.append("&v=");
					fetchAdsUrl.append(VERSION);
					fetchAdsUrl.append("&mads=1");
					fetchAdsToCache(fetchAdsUrl.toString());
				}
				// read under the lock too, as a refresh refills the caches
				if (!txtAdsCache.isEmpty()) {
					int index = (reqNumber - 1)
							% Math.min(txtAdsCache.size(), reqNumber);
					txtBanner = txtAdsCache.get(index);
				}
			}

			return txtBanner;
		}

		protected void onPostExecute(final TxtBanner txtBanner) {

			if (txtBanner != null && textViewReference != null) {
				TextView txtView = textViewReference.get();

				if (txtView != null) {
					// getItem supplies the text that is shown; the image task uses the same call
					// for its bitmap.
					txtView.setText(txtBanner.getItem());

					txtView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							BCAdsClientBanner.this.banner = txtBanner;
							clickAd();
						}
					});

					String cid = txtBanner.getCid();
					if (cidExposures.containsKey(cid)) {
						cidExposures.put(cid, cidExposures.get(cid) + 1);
					} else {
						cidExposures.put(cid, 1);
					}
				}
			} else {
				return;
			}
		}
	}

}
