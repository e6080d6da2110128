/*
 * Builds a scrolling landing page in code from the launching intent's extras: a title, a message,
 * a media item, a link and, when numbers are given, call and SMS buttons. The views go into one
 * RelativeLayout and are stacked by BELOW rules that point at the id constants, so each view's id
 * must be set before a later view refers to it. Values are read from the extras each time they are
 * used, including inside the button listeners when a button is clicked. The extras mtitle, mmsg,
 * mmtype, murl, mcall and msmsto are dereferenced directly, so each must be present.
 */
package torvozo.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class mAdsLandingPage extends Activity {

    /**
     * Ids for the anchored views; they must stay distinct and non-zero, since RelativeLayout rules
     * look views up by id. The SMS button needs none because nothing is placed below it.
     */
    private static final int MTITLE = 1;
    private static final int MMSG = 2;
    private static final int MMEDIA = 3;
    private static final int MURL = 4;
    private static final int CLICKTOCALL = 5;
    Bundle mAdsData;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAdsData = this.getIntent().getExtras();

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.LTGRAY);
        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.LTGRAY);
        sv.addView(rl);

        // MTITLE Start
        // Create the Type TextView and control its placement within
        // the RelativeLayout by creating a RelativeLayout.LayoutParams
        // instance and setting the appropriate rule.
        TextView mTitle = new TextView(this);
        // The title view is added even when its text is empty, so the message's BELOW rule always
        // has an anchor; an empty value just leaves a blank, unstyled view.
        mTitle.setId(MTITLE);
        if(!mAdsData.getString("mtitle").equals("")){
            mTitle.setText(mAdsData.getString("mtitle"));
            mTitle.setTextSize(25);
            mTitle.setTypeface(Typeface.DEFAULT_BOLD);
            mTitle.setTextColor(Color.BLACK);
            mTitle.setPadding(0,0,0,5);
            mTitle.setShadowLayer(3, 3, 3, Color.DKGRAY);
            mTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        RelativeLayout.LayoutParams mtitleLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mtitleLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(mTitle, mtitleLayout);
        // MTITLE end

        // MMSG start
        // Below MTITLE
        TextView mMsg = new TextView(this);
        mMsg.setId(MMSG);
        if(!mAdsData.getString("mmsg").equals("")){
            mMsg.setText(mAdsData.getString("mmsg"));
            mMsg.setPadding(0,0,0,20);
            mMsg.setTextColor(Color.BLACK);
            mMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        RelativeLayout.LayoutParams mMsgLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mMsgLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mMsgLayout.addRule(RelativeLayout.BELOW, MTITLE);
        rl.addView(mMsg, mMsgLayout);
        // MMSG end

        // MMTYPE start
        // Below MMSG
        if (mAdsData.getString("mmtype").indexOf("image") != -1) {
            // Image
            ImageView mMedia = new ImageView(this);
            // Any mmtype containing "image", such as "image/png", takes this branch. Both branches
            // give the media view the id MMEDIA, so the link text can sit below it either way.
            mMedia.setId(MMEDIA);
            mMedia.setPadding(0,0,0,5);
            // getImage downloads synchronously inside onCreate; on failure it returns null and the
            // view stays empty.
            Drawable img = getImage();
            mMedia.setImageDrawable(img);

            // set img layout
            RelativeLayout.LayoutParams mMediaLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mMediaLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mMediaLayout.addRule(RelativeLayout.BELOW, MMSG);
            rl.addView(mMedia, mMediaLayout);

        } else {
            // Text
            TextView mMedia = new TextView(this);
            mMedia.setId(MMEDIA);
            // The test is on mmtype but the text shown is mmurl, so with an empty mmtype the view
            // is left blank even if mmurl is set.
            if(!mAdsData.getString("mmtype").equals("")){
                mMedia.setText(mAdsData.getString("mmurl"));
                // Linkify.WEB_URLS makes URL-like parts of the text tappable.
                Linkify.addLinks(mMedia,Linkify.WEB_URLS);
                mMedia.setPadding(0,0,0,5);
                mMedia.setTextColor(Color.BLACK);
                mMedia.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            RelativeLayout.LayoutParams mMediaLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mMediaLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mMediaLayout.addRule(RelativeLayout.BELOW, MMSG);
            rl.addView(mMedia, mMediaLayout);
        }
        // MMTYPE end


        // MURL start
        TextView mURL = new TextView(this);
        mURL.setId(MURL);
        if(!mAdsData.getString("murl").equals("")){
            mURL.setText(mAdsData.getString("murl"));
            Linkify.addLinks(mURL,Linkify.WEB_URLS);
            mURL.setPadding(0,0,0,20);
            mURL.setTextColor(Color.BLACK);
            mURL.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        RelativeLayout.LayoutParams mURLLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mURLLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mURLLayout.addRule(RelativeLayout.BELOW, MMEDIA);
        rl.addView(mURL, mURLLayout);
        // MURL end

        // Click To Call button
        if (mAdsData.getString("mcall").equals("")) {
        } else {
            // Created only for a non-empty mcall and placed below the link text; its id
            // CLICKTOCALL lets the SMS button stack under it.
            Button click2call = new Button(this);
            click2call.setId(CLICKTOCALL);
            click2call.setText("Click to Call");
            click2call.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call; an mcall of "12345" becomes the URI "tel:12345".
                    Intent callIntent = new Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse(new StringBuffer("tel:").append(mAdsData.getString("mcall"))
                                    .toString()));
                    startActivity(callIntent);
                }
            });
            RelativeLayout.LayoutParams click2callLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            click2callLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            click2callLayout.addRule(RelativeLayout.BELOW, MURL);
            rl.addView(click2call, click2callLayout);
        }

        // Click To SMS
        if (mAdsData.getString("msmsto").equals("")) {
        } else {
            Button click2sms = new Button(this);
            click2sms.setText("Click to SMS");
            click2sms.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The number and message go in as the address and sms_body extras, and the
                    // type routes the intent to a messaging app.
                    Intent sendIntent = new Intent(
                            Intent.ACTION_VIEW);
                    sendIntent.putExtra("address", mAdsData.getString("msmsto"));
                    sendIntent.putExtra("sms_body", mAdsData.getString("msmsmsg"));
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(sendIntent);
                }
            });
            RelativeLayout.LayoutParams click2smsLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            click2smsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Chooses the anchor: below the call button when one was added, otherwise below the
            // link text, so the two buttons never overlap.
            if(!mAdsData.getString("mcall").equals(""))
            {
                click2smsLayout.addRule(RelativeLayout.BELOW, CLICKTOCALL);
            }
            else
            {
                click2smsLayout.addRule(RelativeLayout.BELOW, MURL);
            }
            rl.addView(click2sms, click2smsLayout);
        }

        // Set once, after every child is in place.
        setContentView(sv);
    }
   

	/**
	 * Opens mmurl through java.net.URL and decodes what comes back as a drawable. Any exception,
	 * such as a malformed or missing URL, a failed connection or content that is not a stream, is
	 * logged and gives null.
	 */
	private Drawable getImage() {
		Drawable img = null;
		try {
			InputStream in = (InputStream) new URL(mAdsData
					.getString("mmurl")).getContent();
			img = Drawable.createFromStream(in, "src");
			in.close();
		} catch (Exception e) {
			Log.e("TorvoZo Android SDK", "Unable to fetch image for mAds.");
		}
		return img;
	}

}
