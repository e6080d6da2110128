package torvozo.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * SplashAds is an activity class which loads Ads banners, displays them and
 * forwards clicks on the banners to the ad client. The activity finishes
 * itself after a fixed time, like a splash screen.
 */
public class SplashAds extends Activity {
    /**
     * Used by HTTP Call
     * */
    private static final int HTTP_STATUS_OK = 200;

    /**
     * Splash Timer in millisecond
     */
    private static final long SPLASHTIME = 5000;

    /**
     * Stop splash Timer message
     */
    private static final int STOPSPLASH = 0;

    // Hold the instance of BCAdsClientBanner to fetch ads banner.
    private BCAdsClientBanner splashAdsClient;

    Bundle data;

    private int partnerid;

    private Banner banner;

    private Bitmap adBanner;

    // ImageView to show the ads banner in the activity
    private ImageView ads;
    private ImageView ads1;
    private ImageView ads2;

    /**
     * Show progressbar while loading app.
     * 
     */
    private ProgressDialog myProgressDialog = null;

    /**
     * AlertDialog Instance
     * */
    private AlertDialog alert;

    /**
     * AsyncTask to do ad banner retrieve and initialization in the background
     * and update ui task in foreground. This AsynTask worker thread is ended
     * once the banner is retrieve and initialized.
     */
    private fetchDataTask fd;

    /**
     * A handler class implementation to control TIMER.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case STOPSPLASH:
                // dismiss any open dialog and finish the activity
                if(alert != null)
                {
                    alert.dismiss();
                }
                stopActivity();
                break;
            }
            super.handleMessage(msg);
        }

    };

    private Handler countdownHandler;

    /**
     * Polls once a second for a banner. count starts at 1 and is increased on each run, so it
     * passes 10 on the tenth run, about 9 seconds after the first post. At that point the check
     * stops and the fetch task is cancelled.
     */
    private Runnable checkBanner = new Runnable() {
        private int count = 1;

        public void run() {
            log("Check Banner " + Integer.toString(count++));
            if (SplashAds.this.banner != null) {
                log("Banner retrieved");
                // Banner retrieved, no need to check anymore
                SplashAds.this.countdownHandler.removeCallbacks(this);
            } else {
                if (count > 10) {
                    log("Banner retrival expired");
                    // the retrial time has expired, stoping here

                    // removing the check from the queue
                    SplashAds.this.countdownHandler.removeCallbacks(this);

                    // cancelling async task
                    SplashAds.this.fd.cancel(true);
                } else {
                    log("Banner not retrieved, try again");
                    // the banner hasn't been download, trying again in 1s
                    SplashAds.this.countdownHandler.postDelayed(this, 1000);
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetch the content from Intent.
        data = this.getIntent().getExtras();
        // Extras must be present. The "section" and "skip" keys are read later from the same
        // bundle.
        partnerid = data.getInt("partnerid");

        // The task gets this activity as its context because onPreExecute shows the progress
        // dialog with it.
        fd = new fetchDataTask();
        fd.aContect = this;
        fd.execute();

        // trying to download the banner, checking once a second. If the banner
        // doesn't download within about 10 seconds, the ad will be cancelled
        countdownHandler = new Handler();
        // The first check runs as soon as the main thread is free. After that, checkBanner posts
        // itself again.
        countdownHandler.post(checkBanner);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Inflate the views with the Ad banner.
     */
    private void showAds() {
        // We need the layout as scrollview because landscape orientation will
        // not fit in the display.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.LTGRAY);
        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.LTGRAY);
        sv.addView(rl);

        // Check if banner retrieved is of type SplashBanner or other type.
        // If it is splash type ad then only one banner is to be displayed.
        if (banner instanceof SplashBanner) {
            ads = new ImageView(this);
            Bitmap img = getImage(((SplashBanner) banner).getShowURL());
            ads.setImageBitmap(img);

            ads.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopService(getIntent());
                    splashAdsClient.clickAd();
                }
            });
            // add ads banner to the Activity
            RelativeLayout.LayoutParams adsLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            adsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adsLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            rl.addView(ads, adsLayout);
        }
        // otherwise three image banners are displayed.
        else {

            ads = new ImageView(this);
            // The ID is what lets the second and third banners place themselves above and below
            // this one.
            ads.setId(1);
            adBanner = (Bitmap) banner.getItem();
            ads.setImageBitmap(adBanner);
            ads.setPadding(0, 20, 0, 20);
            ads.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopService(getIntent());
                    splashAdsClient.clickAd();
                }
            });
            // add ads banner to the Activity
            RelativeLayout.LayoutParams adsLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            adsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adsLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            rl.addView(ads, adsLayout);

            // below is 2nd ads banner
            ads1 = new ImageView(this);
            ads1.setId(2);
            // Each extra banner comes from a fresh getBanner call, and banner is overwritten.
            // After this, banner refers to the last one fetched, not the first.
            banner = splashAdsClient.getBanner();
            adBanner = (Bitmap) banner.getItem();
            ads1.setImageBitmap(adBanner);
            ads1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopService(getIntent());
                    splashAdsClient.clickAd();
                }
            });
            // add ads banner to the Activity
            RelativeLayout.LayoutParams adsLayout1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            adsLayout1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Placed above the centred first banner, and the third is placed below it. This gives
            // a vertical stack of three.
            adsLayout1.addRule(RelativeLayout.ABOVE, ads.getId());
            rl.addView(ads1, adsLayout1);

            // below is 3rd ads banner
            ads2 = new ImageView(this);
            banner = splashAdsClient.getBanner();
            adBanner = (Bitmap) banner.getItem();
            ads2.setImageBitmap(adBanner);
            ads2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopService(getIntent());
                    splashAdsClient.clickAd();
                }
            });
            // add ads banner to the Activity
            RelativeLayout.LayoutParams adsLayout2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            adsLayout2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adsLayout2.addRule(RelativeLayout.BELOW, ads.getId());
            rl.addView(ads2, adsLayout2);

        }

        // The scroll view becomes the whole content, replacing anything shown before.
        setContentView(sv);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for Back consumes the key, so the default back handling never runs. This
        // activity decides itself whether to finish.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If section is set 2 and a splash banner is shown, ask the banner's
            // question before leaving.
            if ((data.getInt("section") == 2)
                    && (banner instanceof SplashBanner)) {
                SplashBanner splashBanner = (SplashBanner) banner;
                if (splashBanner.getQuestion() != null) {
                    String redirectUrl;
                    redirectUrl = splashBanner.getRedirectURL();
                    showAlertDialog(splashBanner.getQuestion(), redirectUrl);
                } else {
                    stopActivity();
                }
            } else {
                stopActivity();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void showAlertDialog(String msg, final String redirectUrl) {
        // Create the Alert dialog for skiping the splash ads.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        // The dialog cannot be dismissed with Back, so the user must answer Yes or No.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent viewIntent = new Intent(
                                Intent.ACTION_VIEW, Uri
                                        .parse(redirectUrl));
                        // Yes opens the redirect URL but does not finish this activity; the splash
                        // timer still ends it later.
                        startActivity(viewIntent);
                    }
                }).setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    private InputStream httpCall(String url) throws IOException {

        log("httpCall to url : " + url);
        HttpGet request = new HttpGet(url);
        HttpParams params = new BasicHttpParams();

        // The connection times out after 1 s and a read stalls out after 3 s, both in
        // milliseconds.
        HttpConnectionParams.setConnectionTimeout(params, 1000);
        HttpConnectionParams.setSoTimeout(params, 3000);

        HttpClient client = new DefaultHttpClient();
        request.setHeader("User-Agent", "Android/" + Build.MODEL
                + " Android_SDK");
        // Only a 200 response yields a stream. Any other status returns null.
        InputStream data = null;
        // client.execute always return an HttpResponse
        HttpResponse response = client.execute(request);
        // to know what you receive the response carries the status
        if (response.getStatusLine().getStatusCode() == HTTP_STATUS_OK) {
            // the content of the response
            data = response.getEntity().getContent();
        }

        return data;
    }

    private Bitmap getImage(String url) {
        Bitmap img = null;
        try {
            InputStream in = httpCall(url);
            img = BitmapFactory.decodeStream(in);
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            Log.e("Splash Ads", "Unable to fetch image for ad from server.");
        }

        // an image that could not be had leaves the banner empty
        return (img == null) ? null : resizeBitmap(img);

    }

    private Bitmap resizeBitmap(Bitmap img) {
        // get width and height of the display
        int width;
        int height;
        Display display = getWindowManager().getDefaultDisplay();

        // Orientation values 1 and 3 are the rotated positions, so the reported width and height
        // are swapped before use.
        if ((Surface.ROTATION_90 == display.getOrientation()) || (Surface.ROTATION_270 == display.getOrientation())) {
            // width and height are interchanged if the orientation is 1 or 3
            width = display.getHeight();
            height = display.getWidth();
        } else {
            // orientation is either 0 or 2, in which case width and height are
            // used in correct manner
            width = display.getWidth();
            height = display.getHeight();
        }

        Bitmap resizedBitmap;
        // check if image is already of the screen resolution
        if ((img.getWidth() == width) && (img.getHeight() == height)) {
            resizedBitmap = img;
        } else {

            // resize the image
            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();

            // Width and height are scaled separately, so the aspect ratio is not kept. For
            // example, a 320x480 image on a 480x800 screen is scaled by 1.5 and about 1.667.
            float scaleWidth = ((float) width / imgWidth);
            float scaleHeight = ((float) height / imgHeight);

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            resizedBitmap = Bitmap.createBitmap(img, 0, 0, imgWidth, imgHeight,
                    matrix, true);
        }

        return resizedBitmap;
    }

    /**
     * Fetches the first banner off the UI thread. The pre- and post-execute steps run on the UI
     * thread and own the progress dialog.
     */
    private class fetchDataTask extends AsyncTask<Void, Banner, Banner> {

        protected Context aContect;

        protected void onPreExecute() {
            myProgressDialog = ProgressDialog.show(this.aContect,
                    "Please wait", "Loading...", true);
        }

        protected Banner doInBackground(Void... params) {
            // A worker thread has no Looper by default. One is prepared, only if missing, so
            // objects built here that need a Looper on this thread can be created.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            
            // Create the ad client and fetch the first banner.
            splashAdsClient = new BCAdsClientBanner(
                    partnerid, 4, SplashAds.this, true);
            
            banner = splashAdsClient.getBanner();
            
            // The cancel check comes after getBanner returns, so a cancel during the fetch only
            // takes effect at this point.
            if (isCancelled()) {
                return null;
            }
            
            return banner;
        }

        /**
         * A null banner, whether none was fetched or the task was cancelled, finishes the activity
         * without showing anything.
         */
        protected void onPostExecute(Banner bn) {
            if (bn != null) {
                // if the first banner retrieved is not a splash banner and
                // skipping is requested, stop the check and the activity
                if (!(banner instanceof SplashBanner)) {
                    if (SplashAds.this.data.getBoolean("skip")) {
                        countdownHandler.removeCallbacks(SplashAds.this.checkBanner);
                        // finish() only schedules the close, so nothing more is shown or fetched
                        stopActivity();
                        return;
                    }
                }
                                
                //populate the view with the retrieved banners
                showAds();

                // The dialog is cleared to null so that onStop and onCancelled do not dismiss it a
                // second time.
                if (myProgressDialog != null) {
                    myProgressDialog.dismiss();
                    myProgressDialog = null;
                }

                // send show ads to handler and finish the activity after that.
                Message msg1 = new Message();
                msg1.what = STOPSPLASH;
                // stop activity after SPLASHTIME, like splash screen.
                messageHandler.sendMessageDelayed(msg1, SPLASHTIME);

            } else {
                stopActivity();
            }
        }

        @Override
        protected void onCancelled() {
            if (myProgressDialog != null) {
                myProgressDialog.dismiss();
                myProgressDialog = null;
            }
            stopActivity();
        }

    }

    private void stopActivity() {
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop keeps the dialog from outliving the activity window.
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
            myProgressDialog = null;
        }
    }
    
    private void log(String message) {
    }

}
