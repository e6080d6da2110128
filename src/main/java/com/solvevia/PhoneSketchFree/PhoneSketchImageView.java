/*
 * Runs a photo-effects screen. It loads a picture, scaled to the screen width, into the shared
 * BitmapRGB buffers. It then runs the chosen sketch, painting, cartoon or misc effect on a worker
 * thread and shows the result in the SampleView. Menu taps set menuIndex and pIndex. The
 * processing methods read the shared buffers, store the result in bm and post UPDATE_VIEW or
 * HANDLE_VIEW to myViewUpdateHandler, which updates the layouts on the UI thread. Per-effect
 * parameters come from tables whose row is picked by map(pIndex). Separately, an ad refresher
 * thread started in onResume and stopped in onPause loads InMobi ads, and swaps in the MMAdView
 * banner when a load fails or times out.
 */
package com.solvevia.PhoneSketchFree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inmobi.androidsdk.EducationType;
import com.inmobi.androidsdk.EthnicityType;
import com.inmobi.androidsdk.GenderType;
import com.inmobi.androidsdk.InMobiAdDelegate;
import com.inmobi.androidsdk.InMobiAdRenderer;
import com.inmobi.androidsdk.InMobiRuntime;
import com.millennialmedia.android.MMAdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class PhoneSketchImageView extends Activity implements InMobiAdDelegate {
	/**
	 * Log tag; most log calls in this class only run when debug is true.
	 */
	private final String TAG = "PhoneSketch";
	private SampleView sv;
	private boolean debug = false;
	/**
	 * Result of the last effect run, written by the worker threads and read by
	 * change_menu_background and change_VISIBLE; null until an effect finishes.
	 */
	private Bitmap bm = null;      //processed Image
	/**
	 * Menu number the current bm belongs to (1 to 4, or 5 for every misc effect); -1 until an
	 * effect has run. change_menu_background shows bm only when this equals menuIndex.
	 */
	private int bmIndex=-1;
	// loading progress
	private ProgressDialog pd;
	// use this constant to define any of our custom messages
	private static final int UPDATE_VIEW = 0x101;
	/**
	 * Message codes for myViewUpdateHandler: REDRAW re-runs the current effect with paramValues,
	 * HANDLE reports a null result as out of memory, and SWITCH puts the MMAdView banner into the
	 * ad area.
	 */
	private static final int REDRAW_VIEW = 0x102;
	private static final int HANDLE_VIEW = 0x103;
	private static final int SWITCH_VIEW = 0x104;
	
	/**
	 * Size of the scaled working image, set in Initialize; the background init and every effect
	 * read it, so Initialize must finish before either starts.
	 */
	private int mWidth, mHeight;
	/**
	 * Screen size read in onCreate before Initialize, which uses screenWW as the target width when
	 * scaling the picture.
	 */
	private int screenWW, screenHH;
	
	/**
	 * One row of label and number field per parameter slot, rebuilt by createParameterDialog; only
	 * slots with a non-empty label get a row.
	 */
	private LinearLayout[] hLayout = new LinearLayout[5];
	private EditText[] pValue = new EditText[5];
	private TextView[] pLabel = new TextView[5];
	
	// Back Button 
	private Button mBackButton=null;
	private Button mSettingButton=null;
	private Button mSaveButton=null;
	
	// Menu
	private RelativeLayout main_layout=null;
	//Home
	private RelativeLayout button_home = null;
	private RelativeLayout button_pencil = null;
	private RelativeLayout button_paint = null;
	private RelativeLayout button_cartoon = null;
	private RelativeLayout button_misc = null;
	private TextView text_home=null;
	private TextView text_pencil=null;
	private TextView text_paint=null;
	private TextView text_cartoon=null;
	private TextView text_misc=null;
	
	//Pencil
	private RelativeLayout pencil_layout=null;
	private Button mPencilButton=null;
	private TextView text_pencil1=null;
	private TextView text_pencil2=null;
	private TextView text_pencil3=null;
	private TextView text_pencil4=null;
	
	//Paint
	private RelativeLayout paint_layout=null;
	private Button mPaintButton=null;
	private TextView text_paint1=null;
	private TextView text_paint2=null;
	private TextView text_paint3=null;
	private TextView text_paint4=null;
	
	//Cartoon
	private RelativeLayout cartoon_layout=null;
	private Button mCartoonButton=null;
	private TextView text_cartoon1=null;
	private TextView text_cartoon2=null;
	private TextView text_cartoon3=null;
	private TextView text_cartoon4=null;
	
	//Misc
	private RelativeLayout misc_layout=null;
	private Button mMiscButton=null;
	private TextView text_misc1=null;
	private TextView text_misc2=null;
	private TextView text_misc3=null;
	private TextView text_misc4=null;
		
	// Bottom
	private RelativeLayout bottom_layout=null;
	private Button mBottomButton=null;
	
	/**
	 * Selected top-menu entry: 1 home, 2 pencil, 3 paint, 4 cartoon, 5 misc.
	 */
	private int menuIndex = 1;
	/**
	 * Selected effect as two digits: the tens digit is the menu (2 to 5) and the units digit is
	 * the item (1 to 4), so 33 is the third paint entry. 11 is the starting home value, which
	 * map() turns into -1.
	 */
	private int pIndex = 11;
	
	/**
	 * Values typed into the parameter dialog, or copied from parameterVal for canny and emboss;
	 * processing51, processing54 and processingReDraw read them instead of the default table.
	 */
	int[]   paramValues = new int[5];
	/**
	 * Labels for the five parameter slots, one row per value of map(pIndex); an empty string marks
	 * a slot the effect doesn't use.
	 */
	private String[][] parameterStr = {{"Edge Threshold[0-255]", "Edge Intensity[0-255]", "Stroke Length[0-100]","Darken Lighten[0-255]",""},
			{"Edge Threshold[0-255]", "Edge Intensity[0-255]", "Color Intensity[0-100]","Darken Lighten[0-255]","Contrast Level[0-255]"},
			{"Edge Threshold[0-255]", "Edge Intensity[0-255]", "Stroke Length[0-100]","Darken Lighten[0-255]","Color Intensity[0-255]"},
			{"Color Blending[0-255]", "Edge Intensity[0-255]", "Effect Strength[0-100]","Darken Lighten[0-255]",""},
			{"Color Blending[0-255]", "Edge Intensity[0-255]", "Effect Strength[0-100]","Darken Lighten[0-255]",""},
			{"Color Blending[0-255]", "Paintbrush Size[1-10]", "Effect Strength[0-100]","Darken Lighten[0-255]",""},
			{"Effect Strength[0-255]", "Image Simplify[0-255]", "Color Intensity[0-100]","Darken Lighten[0-255]","Brush Intensity[0-255]"},
			{"Effect Strength[0-255]", "Image Simplify[0-255]", "Color Intensity[0-100]","Darken Lighten[0-255]","Brush Intensity[0-255]"},
			{"Effect Strength[0-255]", "Image Simplify[0-255]", "Color Intensity[0-100]","Darken Lighten[0-255]","Brush Intensity[0-255]"},
			{"Brush Size[1-8]","Coarseness[3-255]","","",""},
			{"Thickness[1-200]","Intensity[1-100]","","",""},
			{"Bulge Size","Center OffsetX[-160-160]","Center OffsetY[-240-240","",""},
			{"Low Threshold[0-255]", "High Threshold[0-255]", "Gaussian Kernel[3-40]","",""},
			{"Direction[0-3,5-8]", "Brightness[0-255]","","",""}
	};
	/**
	 * Dialog titles, indexed by the same row number as parameterStr.
	 */
	private String[] parameterTitle = {
			"Sketch: Black White Setting", "Sketch: Texture Setting", "Sketch: Color Setting", "Sketch: Color Setting",
			"Painting: Recursive Setting", "Painting: Median Setting", "Painting: Water Setting",  "Painting: Oil Setting",
			"Artistic: Cartoon Setting", "Artistic: Region Setting", "Artistic: Outline Setting", "Artistic: Bulge Setting",
			"Misc: Canny Edge",   "Misc: Emboss"};
	
	/**
	 * Lower bounds per row and slot. -1 means no bound is checked, so a real lower bound of -1
	 * can't be written here. The bulge row uses negative minimums such as -200.
	 */
	private int[][] parameterMin = {{0,0,0,0,-1},{0,0,0,0,0},{0,0,0,0,0},
			{0,0,0,0,-1},{0,0,0,0,-1},{0,1,0,0,-1},{0,0,0,0,0},{0,0,0,0,0},{0,0,0,0,0},
			{1,3,-1,-1,-1},{1,1,-1,-1,-1},{-200,-160,-240,-1,-1},{0,0,3,-1,-1},{0,0,-1,-1,-1}};
	/**
	 * Upper bounds, read the same way as parameterMin: -1 skips the check. For example, row 0 slot
	 * 2 allows 0 to 100, so 120 is rejected.
	 */
	private int[][] parameterMax = {{255,255,100,255,-1},{255,255,100,255,255},{255,255,100,255,255},
			{255,255,100,255,-1},{255,255,100,255,-1},{255,10,100,255,-1},{255,255,100,255,255},{255,255,100,255,255},{255,255,100,255,255},
			{8,255,-1,-1,-1},{200,100,-1,-1,-1},{100,160,240,-1,-1},{255,255,40,-1,-1},{8,255,-1,-1,-1}};
	
	/**
	 * Default parameter values per row. processing() passes them for menu taps, and the dialog
	 * uses them to prefill its fields.
	 */
	private int[][] parameterVal = {{7,127,30,50,-1},{25,100,80,160,25},{10,200,20,50,50},
			{40,150,20,150,-1},{40,230,20,150,-1},{35,5,30,140,0},{200,10,60,160,70},{200,10,60,140,50},{250,20,60,140,30},
			{3,50,-1,-1,-1},{3,50,-1,-1,-1},{-120,0,0,-1,-1},{100,230,15,-1,-1},{0,128,-1,-1,-1}};
	
	/**
	 * to create the parameter change dialog
	 */	
	private void createParameterDialog() {
		 // The dialog body is a vertical stack of label/field rows. For pIndex 42 the row is
		 // map(42)=9, which has two labels, so two rows are built and prefilled with 3 and 50.
		 LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        
	        int p = map(pIndex);
	        if (debug) Log.e(TAG, "pIndex="+pIndex+" p="+p);
	        
	        int i;
	        for (i=0; i<5; i++) {
	        	// Empty labels are skipped, so unused slots get no view at all.
	        	if (parameterStr[map(pIndex)][i]!="") {
	        		pLabel[i] = new TextView(this);
	        		pLabel[i].setTextColor(Color.WHITE);
	        		pLabel[i].setWidth(200);
	        		pLabel[i].setTextSize(18);
	        		pLabel[i].setText(parameterStr[p][i]);
	        		
	        		pValue[i] = new EditText(this);
	        		// Signed numeric input, because the bulge row accepts negative offsets.
	        		pValue[i].setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED); 
	                pValue[i].setWidth(70);
	                pValue[i].setText(""+parameterVal[p][i]);
	                
	        		hLayout[i] =  new LinearLayout(this);
	        		hLayout[i].setOrientation(LinearLayout.HORIZONTAL);
	                hLayout[i].setGravity(Gravity.CENTER_HORIZONTAL);
	                hLayout[i].addView(pLabel[i]);
	                hLayout[i].addView(pValue[i]);
	                layout.addView(hLayout[i]);
	        	}
	        }
	        
	     AlertDialog ad =  new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(parameterTitle[map(pIndex)])
            .setView(layout)
            .setPositiveButton("ReDraw", new DialogInterface.OnClickListener() {

				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					// Reads all five slots and checks each against the bounds of the current row.
					// Any parse failure or other exception leaves that slot at 0 instead of
					// marking the input as out of range.
					boolean parameterIsInRange = true;
					for (int i=0; i<5; i++) {
						paramValues[i] = 0;
						try {
							paramValues[i] = Integer.parseInt(pValue[i].getText().toString());
							if ( (parameterMin[map(pIndex)][i]!=-1 && paramValues[i]<parameterMin[map(pIndex)][i]) ||
								 (parameterMax[map(pIndex)][i]!=-1 && paramValues[i]>parameterMax[map(pIndex)][i]) ) {
								parameterIsInRange = false;
								if (debug) Log.e(TAG, "pIndex="+pIndex+" "+i+" "+paramValues[i]+" "+parameterMin[map(pIndex)][i]+" "+parameterMax[map(pIndex)][i]);	
							}
							// For emboss, a direction of 0 to 8 passes the bounds check, but 4 is
							// excluded as its label says, so it is rejected here.
							if (pIndex==54 && paramValues[0]==4) {
								parameterIsInRange = false;
							}
						}  catch (NumberFormatException nfe) {
							paramValues[i] = 0;
						}  catch(Exception e) {
							paramValues[i] = 0;
						}
					}		
					// Only valid input triggers a redraw. The redraw goes through the handler, so
					// the effect starts from the UI thread after the dialog click returns.
					if (parameterIsInRange) {
						Message m = new Message();
				     	m.what = REDRAW_VIEW;
				     	myViewUpdateHandler.sendMessage(m);
					} else {
						showAlert(PhoneSketchImageView.this, "Error: ", 0, "Parameters are not in range!", "OK", false);
					}	
				}
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					/* User clicked Cancel */
				}
            })
            .create();
	     ad.show();    
	}
	
	/**
	 * Shows a dialog with only a title, message and one button; the button has no listener and
	 * just dismisses.
	 */
	public void showAlert(Context context, String title, int id, String message, String btn1, boolean btn2) {
		new AlertDialog.Builder(context) 
        .setTitle(title) 
        .setMessage(message) 
        .setPositiveButton(btn1,null)
        .show();
	}
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN 
                , WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        setTheme(android.R.style.Theme_Light); 

        ActivityManager activityManager =
       	        (ActivityManager) getSystemService(ACTIVITY_SERVICE);
     	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
     	activityManager.getMemoryInfo(mi);
     	
     	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	int ori = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    	screenWW = display.getWidth(); // screen width for the device
    	screenHH = display.getHeight(); // screen height for the device
    	if (debug) Log.e(getString(R.string.app_name), ori+" screenWW="+display.getWidth()+" screenHH="+display.getHeight());
    	   
    	// The layout has to be inflated before Initialize, because Initialize looks up every view
    	// with findViewById.
    	setContentView(R.layout.main);      
    	BitmapRGB.collectMemory("Before-Initialize");

        // Initialize loads and scales the picture and sets mWidth and mHeight, which the
        // background init below depends on.
        Initialize();
        
        BitmapRGB.collectMemory("After-Initialize");

        // The ad area and a zero-margin wrap-content layout are shared by the InMobi view and the
        // MMAdView banner.
        parentView = (RelativeLayout)findViewById(R.id.ad_view);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        
        Hashtable<String, String> map = new Hashtable<String, String>();
        // The banner is only built and given its listener here; it is added to the screen by the
        // SWITCH_VIEW case of the handler.
        adview = new MMAdView(this, MYAPID, "MMBannerAdBottom",60, false, map);
        listener = new MyAdListener();
        adview.setListener(listener);

        // make long task a thread
        final Runnable Init = new Runnable() {
        	public void run() {
        		// Indeterminate and non-cancelable, so the user can't act on the picture until the
        		// pixel buffers exist.
        		pd = ProgressDialog.show(PhoneSketchImageView.this, "'Initializing...", "Please be patient!", true, false);
				// create a thread to do long task in background
				new Thread(new Runnable() {
					public void run() {
						// do long task here
						Looper.prepare();
						// Fills BitmapRGB.mPixels and sourceBitmapRGB from the scaled image; every
						// effect reads these buffers.
						init(mWidth, mHeight);
						pd.dismiss();
						// quit first, so loop() returns and the thread ends
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
        	}
        };
        // show up
        Init.run();
    }
    
    // sample class for MMAdView.MMAdListener interface
	public class MyAdListener implements  MMAdView.MMAdListener {
		
		/**
		 * Each callback only writes to the log, and only when debug is true; none of them change
		 * ad or view state.
		 */
		public void MMAdFailed ( MMAdView adview )
		{
			// failed to pick up an ad
			if (debug)
                Log.e(TAG, "Millennial Ad View Failed");
		}
		
		public void MMAdReturned ( MMAdView adview )
		{
			// ad was successfully picked up
			if (debug)
                Log.e(TAG, "Millennial Ad View Success");
		}
		
		public void MMAdClickedToNewBrowser ( MMAdView adview )
		{
			// user clicked on the ad and the default web-browser was launched
			if (debug)
                Log.e(TAG, "Millennial Ad clicked, new browser launched");
		}
		
		public void MMAdClickedToOverlay ( MMAdView adview )
		{
			// user clicked on the ad and the ad-overlay has been called
			if (debug)
                Log.e(TAG, "Millennial Ad Clicked to overlay");
		}
		
		public void MMAdOverlayLaunched ( MMAdView adview ) 
		{
			if (debug)
                Log.e(TAG, "Millennial Ad Overlay Launched");
		}
	}
	
	//ad view
    private static final String INMOBI_ADVIEW_TAG = "InMobiAdViewArea";
    /**
     * Ad unit id passed to the MMAdView constructor in onCreate.
     */
    static final String MYAPID = "YOUR_MILLENNIAL_APID";
    private InMobiAdRenderer adRenderer;
    /**
     * Loop flag for adRefresher: onResume sets it true, and onPause and onDestroy set it false.
     */
    private volatile boolean execute;
    private Thread adRefresher;
    private RelativeLayout parentView;
    private RelativeLayout.LayoutParams params;
    MMAdView adview;
    MMAdView.MMAdListener listener;
    
    @Override
    public void onPause(){
		super.onPause();
		// Stops the ad refresher, waking it from its sleep. The field is volatile so the worker
		// thread sees the change.
		execute = false;
		// halt() stops the MMAdView banner's own activity along with the InMobi loop.
		adRefresher.interrupt();
		adview.halt();
	}
   
    /**
     * to map the menu item index to its parameter row
     * @param index: a 2-digit value: e.g. 42
     * @return      the row in the parameter tables, or -1 if the item has none
     */
    private int map(int index) {
    	// Maps each two-digit effect code that has parameters to its table row. Codes 52, 53, the
    	// home value 11 and any other value give -1, so callers must not index the tables with it.
    	// For example, 51 (canny) gives 12 and 54 (emboss) gives 13.
    	int result = -1;
    	switch (index) {
    	case 21:
       		result=0;
    		break;
    	case 22:
    		result=1;
    		break;
    	case 23:
    		result=2;
    		break;
    	case 24:
    		result=3;
    		break;
    	case 31:
    		result=4;
    		break;
    	case 32:
    		result=5;
    		break;
    	case 33:
    		result=6;
    		break;
    	case 34:
    		result=7;
    		break;
    	case 41:
    		result=8;
    		break;
    	case 42:
    		result=9;
    		break;
    	case 43:
    		result=10;
    		break;
    	case 44:
    		result=11;
    		break;
    	case 51:
    		// canny edge
    		result=12;
    		break;
    	case 54:
    		// emboss
    		result=13;
    		break;
		}
    	return result;
    }
    
    /**
     * release the memory when the user press back button or press back key it home screen
     */
    void releaseMemory() {
    	// Requires BitmapRGB.mImage to be non-null. These buffers are static, so clearing them
    	// frees the picture for the whole process, not just this activity.
    	BitmapRGB.mImage.recycle();
		BitmapRGB.mImage = null;
		if (bm!=null) {
			bm.recycle();
			bm=null;
		}
		BitmapRGB.mPixels = null;
		BitmapRGB.sourceBitmapRGB = null;
		BitmapRGB.xPixels = null;
		// Resetting the texture id makes the next texture effect decode its texture again, because
		// xPixels has just been dropped.
		BitmapRGB.loadedTextureID = -1;
		
		BitmapRGB.collectMemory("releaseMemory");
    }
    
    /**
     * this function will become invisible all the pop up windows so they really won't show up
     */
    private void hideLayout()
    {
	    // Hides all four effect popups; the top menu and bottom bar are left as they are.
	    pencil_layout.setVisibility(View.INVISIBLE);
	    paint_layout.setVisibility(View.INVISIBLE);
	    cartoon_layout.setVisibility(View.INVISIBLE);
	    misc_layout.setVisibility(View.INVISIBLE);
    }
    
    /**
     * setVisible or Invisible for some Buttons
     */
    private void change_VISIBLE() {
    	// Settings is hidden on the home menu and for effects without a parameter row (11, 52 and
    	// 53, where map returns -1).
    	if (menuIndex==1 || pIndex==11 || pIndex==52 || pIndex==53)
    		mSettingButton.setVisibility(View.INVISIBLE);
    	else
    		mSettingButton.setVisibility(View.VISIBLE);
    	
    	// Save only makes sense when an effect result exists and the user isn't on the home menu.
    	if (menuIndex==1 || pIndex==11 || bm==null)
    		mSaveButton.setVisibility(View.INVISIBLE);
    	else
    		mSaveButton.setVisibility(View.VISIBLE);
    	
    }
    
    // ============================================
    // make long task a thread
 	Handler myViewUpdateHandler = new Handler() {
 		// Runs on the main thread and is the only place the workers' results reach the layouts.
 		// Worker threads send messages here instead of touching most views themselves.
 		public void handleMessage(Message msg) {
 			switch (msg.what) {
 			case UPDATE_VIEW:
 				sv.invalidate();
 				hideLayout();
 				try {
 					// The dialog may already be dismissed by the worker, so a failure here is
 					// ignored.
 					pd.dismiss();
				} catch (Exception e) {
					
				}
				// After an effect finishes, the top menu is swapped for the bottom bar.
				// mBottomButton reverses this swap.
				main_layout.setVisibility(View.INVISIBLE);
				bottom_layout.setVisibility(View.VISIBLE);
				change_VISIBLE();
 				break;
 			case REDRAW_VIEW:
 				// Canny and emboss take their parameters from paramValues through their own
 				// methods. Every other code goes through Sketch in processingReDraw.
 				if (pIndex == 51) {
					// canny
 					processing51();
				}	else if (pIndex == 54) {
					// emboss
 					processing54();
				}	else {
					processingReDraw();
				}					
 				break;
 			case HANDLE_VIEW:
 				MyUtil.showAlert(PhoneSketchImageView.this, "Error: ", 0, "OutOfMemoryError", "OK", false);
 				break;
 			case SWITCH_VIEW:
 				// Clears the ad area, including any InMobi view, before adding the banner.
 				if (parentView!=null)
 					parentView.removeAllViewsInLayout();
 				parentView.addView(adview, params);
 				break;
 			default:
 				break;
 			}
 			super.handleMessage(msg);
 		}
 		};
	    
 	// ============================================
 	/**
 	 * DetectEdge with Canny edge detection
 	 */
 	void processing51() {

		// Each effect method follows the same pattern: show the dialog on the UI thread, compute
		// on a new thread, store bm, then post UPDATE_VIEW, or HANDLE_VIEW if no bitmap came back.
		pd = ProgressDialog.show(this, null, "processing, please wait...");

		new Thread(new Runnable() {
			public void run() {
				// do long task here
				Looper.prepare();
				// The three canny values come from paramValues; the misc menu copies row 12 of
				// parameterVal there before calling this method, so a first run uses 100, 230 and
				// 15.
				EdgeDetector edgeDetector = new EdgeDetector(
						BitmapRGB.sourceBitmapRGB, mWidth, mHeight,
						paramValues[0], paramValues[1], paramValues[2]);
				bm = edgeDetector.getDestBmp();

				pd.dismiss();
				// The result is tagged as belonging to the misc menu (5), even when bm is null.
				bmIndex = 5;

				if (bm == null) {
					Message m = new Message();
					m.what = PhoneSketchImageView.HANDLE_VIEW;
					myViewUpdateHandler.sendMessage(m);
				} else {
					sv.setBM(bm);

					// update Image

					Message m = new Message();
					m.what = UPDATE_VIEW;
					myViewUpdateHandler.sendMessage(m);
				}
				// quit first, so loop() returns and the thread ends
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
 	}	
 	
 	/**
	 * DetectEdge with Sobel edge detection
	 */
	void processing52() {

		pd = ProgressDialog.show(this, null, "processing, please wait...");

		new Thread(new Runnable() {
			public void run() {
				// do long task here
				Looper.prepare();
				// Sobel has no parameter row and takes only the source matrix and its size.
				SobelEdgeDetection mEdge = new SobelEdgeDetection(
						BitmapRGB.sourceBitmapRGB, mWidth, mHeight);
				bm = mEdge.getDestBmp();

				pd.dismiss();
				bmIndex = 5;
				
				if (bm == null) {
					Message m = new Message();
					m.what = PhoneSketchImageView.HANDLE_VIEW;
					myViewUpdateHandler.sendMessage(m);
				} else {
					sv.setBM(bm);

					// update Image
					Message m = new Message();
			     	m.what = UPDATE_VIEW;
			     	myViewUpdateHandler.sendMessage(m);
				}
			     	
				// quit first, so loop() returns and the thread ends
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}
 	
	/**
	 * build the tile effect, using a 64 pixel wide copy of the image as tile source
	 */
	 void processing53() {
    	 pd = ProgressDialog.show(this, null, "processing, please wait...");
    	    // make long task a thread
			new Thread(new Runnable() {
				public void run() {
					// do long task here
					Looper.prepare();

					// The tile source keeps the picture's aspect ratio at 64 pixels wide. For a
					// 480x640 image the height is 640*64/480 = 85, because integer division drops
					// the .33.
					int finalImgWidth = 64;
					int finalImgHeight = BitmapRGB.mImage.getHeight() * finalImgWidth / BitmapRGB.mImage.getWidth();
					Bitmap temp = Bitmap.createScaledBitmap(BitmapRGB.mImage, finalImgWidth, finalImgHeight, true);
				 
					// getPixels writes row by row with stride 64, so pixel (h, w) is at index
					// h*64+w.
					int[] pix = new int[finalImgWidth*finalImgHeight];
					temp.getPixels(pix, 0, finalImgWidth, 0, 0, finalImgWidth, finalImgHeight);
					
					BitmapRGB[][] pixTemp = new BitmapRGB[finalImgHeight][finalImgWidth];
					int index;
					int alpha, red, green, blue;
					for (int h=0; h<finalImgHeight; h++) {
						for (int w=0; w<finalImgWidth; w++) {
							index = h*finalImgWidth+w;
							int pixel = pix[index];
							// Splits a packed ARGB int into its four 0-255 channels; for example
							// 0xFF336699 gives alpha 255, red 51, green 102 and blue 153.
							alpha = (pixel >> 24 ) & 0xff;
							red = (pixel >> 16 ) & 0xff;
							green = (pixel >> 8 ) & 0xff;
							blue = (pixel ) & 0xff;
							pixTemp[h][w] = new BitmapRGB(alpha, red, green,blue);
						}
					}
					// The scaled copy is only needed for its pixels, so it is freed before the
					// effect runs to lower peak memory.
					temp.recycle();
					TileEffect p = new TileEffect(BitmapRGB.sourceBitmapRGB, mWidth, mHeight, pixTemp, finalImgWidth,finalImgHeight);
					bm = p.getDestBmp();
					bmIndex = 5;
					sv.setBM(bm);
						
					pd.dismiss();
					
					Message m = new Message();
					m.what = UPDATE_VIEW;
					myViewUpdateHandler.sendMessage(m);						
					// quit first, so loop() returns and the thread ends
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();		
    }
	
    /**
     * do emboss filter
     */
    void processing54() {
    	pd = ProgressDialog.show(PhoneSketchImageView.this, null, "processing, please wait...");

		new Thread(new Runnable() {
			public void run() {
				// do long task here
				Looper.prepare();
				// Emboss reads the flat pixel array filled by init rather than the BitmapRGB
				// matrix; paramValues[0] is the direction and [1] the brightness.
				EmbossEffect p = new EmbossEffect(BitmapRGB.mPixels, mWidth, mHeight,paramValues[0],paramValues[1]);
				// The previous result is recycled on the UI thread once sv holds the new one, so
				// no draw uses it.
				final Bitmap old = bm;
				bm = p.getDestBmp();
				
				sv.setBM(bm);
				if (old!=null)
					myViewUpdateHandler.post(new Runnable() { public void run() { old.recycle(); } });
				pd.dismiss();
				
				bmIndex = 5;
				Message m = new Message();
				m.what = UPDATE_VIEW;
				myViewUpdateHandler.sendMessage(m);
				// quit first, so loop() returns and the thread ends
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}
    
    
    /**
     * called to update affects after parameter reset
     */
    void processingReDraw() {
    	// Same flow as processing(), but it uses the parameters accepted in the dialog instead of
    	// the table defaults.
    	pd = ProgressDialog.show(PhoneSketchImageView.this, null, "processing, please wait...");
		new Thread(new Runnable() {
			public void run() {
				// do long task here
				Looper.prepare();
				
				// Texture, water and oil effects need a texture in BitmapRGB.xPixels. It is
				// decoded only when a different texture is loaded, so running water colour twice
				// decodes it once.
				if ((pIndex==22||pIndex==33||pIndex==34) && pIndex!=BitmapRGB.loadedTextureID)
					initTexture();

				// Sketch receives pIndex itself, so it chooses the effect. The five ints follow
				// the slot order of parameterStr.
				Sketch p = new Sketch(mWidth, mHeight,pIndex, paramValues[0], paramValues[1], paramValues[2], paramValues[3],paramValues[4] );
				p.process();
				bm = p.getDestBmp();
				// Pencil, paint and cartoon results are tagged with the current menu, so leaving
				// that menu shows the original picture again.
				bmIndex = menuIndex;
				sv.setBM(bm);
				
				pd.dismiss();
				
				Message m = new Message();
		     	m.what = UPDATE_VIEW;
		     	myViewUpdateHandler.sendMessage(m);	
				// quit first, so loop() returns and the thread ends
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
    }
    
    /**
     * called when user pick up a parameter
     */
    void processing() {
    	pd = ProgressDialog.show(PhoneSketchImageView.this, null, "processing, please wait...");
		new Thread(new Runnable() {
			public void run() {
				// do long task here
				Looper.prepare();
				
				if ((pIndex==22||pIndex==33||pIndex==34) && pIndex!=BitmapRGB.loadedTextureID)
					initTexture();
				
				// The row has to exist: this path is only reached from the pencil, paint and
				// cartoon listeners, whose codes 21 to 44 are all in map. For example, 34 gives
				// row 7, so oil painting runs with 200, 10, 60, 140 and 50.
				int paramRow = map(pIndex);
				Sketch p = new Sketch(mWidth, mHeight,pIndex, parameterVal[paramRow][0], 
						parameterVal[paramRow][1], parameterVal[paramRow][2], parameterVal[paramRow][3],parameterVal[paramRow][4] );
				p.process();
				bm = p.getDestBmp();
				
				bmIndex = menuIndex;
				sv.setBM(bm);
				pd.dismiss();
				
				Message m = new Message();
		     	m.what = UPDATE_VIEW;
		     	myViewUpdateHandler.sendMessage(m);	
		     	// quit first, so loop() returns and the thread ends
		     	Looper.myLooper().quit();
		     	Looper.loop();
			}
		}).start();
    }
   
    /**
     * setBgClick for each buttons
     */
    View.OnClickListener mButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// The back button frees the shared picture buffers before finishing, so the next
        	// activity that uses BitmapRGB.mImage finds it null.
        	if (v==mBackButton) {
        		releaseMemory();
        		PhoneSketchImageView.this.finish();
        	} else if (v==mSettingButton) {
    			// In this build the settings button only shows a purchase prompt; it doesn't open
    			// the parameter dialog.
    			new AlertDialog.Builder(PhoneSketchImageView.this)
    			.setTitle("INFO")
				.setMessage(
						"You can't customize the parameters for the free version. If you really like it, buy it?")
						.setPositiveButton("Buy", yListener)
    			.setNegativeButton("Cancel", null).show();
    			
        	} else if (v==mPencilButton) {
        		// Each popup's handle button just closes that popup.
        		pencil_layout.setVisibility(View.INVISIBLE);
        	} else if (v==mPaintButton) {
        		paint_layout.setVisibility(View.INVISIBLE);
        	} else if (v==mCartoonButton) {
        		cartoon_layout.setVisibility(View.INVISIBLE);
        	} else if (v==mMiscButton) {
        		misc_layout.setVisibility(View.INVISIBLE);
        	} else if (v==mBottomButton) {
        		// Brings the top menu back; UPDATE_VIEW does the reverse swap after an effect
        		// finishes.
        		bottom_layout.setVisibility(View.INVISIBLE);
        		main_layout.setVisibility(View.VISIBLE);
        	}
        }
    };
    
    /**
     * Menu Onclick
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// A view that matches none of the five entries leaves menuIndex unchanged, and the
    		// popups are still refreshed below.
    		if (v==text_home) 
    			menuIndex = 1;     
    		else if (v==text_pencil) 
    			menuIndex = 2;
    		else if (v==text_paint) 
    			menuIndex = 3;
    		else if (v==text_cartoon) 
    			menuIndex = 4;
    		else if (v==text_misc) 
    			menuIndex = 5;
    		
    		// Settings and Save are hidden on every menu change; change_VISIBLE shows them again
    		// after the next effect finishes.
    		hideLayout();
    		change_menu_background();
    		mSettingButton.setVisibility(View.INVISIBLE);
    		mSaveButton.setVisibility(View.INVISIBLE);
        }
    };
    
    /**
     * Pencil Menu Onclick
     */
    View.OnClickListener pencilClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// A tap sets the effect code and then runs it at once with the defaults from
    		// parameterVal.
    		if (v==text_pencil1) 
    			pIndex = 21;     // do black white sketch
    		else if (v==text_pencil2) 
    			pIndex = 22;     // do texture sketch
    		else if (v==text_pencil3) 
    			pIndex = 23;     // do simple colored sketch
    		else if (v==text_pencil4) 
    			pIndex = 24;     // do simple colored sketch
    		
    		processing();
        }   	
    };
    
    /**
     * Paint Menu onClick
     */
    View.OnClickListener paintClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		if (v==text_paint1) 
    			pIndex = 31;     // do recursive painting
    		else if (v==text_paint2) 
    			pIndex = 32;     // do median painting
    		else if (v==text_paint3) 
    			pIndex = 33;     // do water color
    		else if (v==text_paint4) 
    			pIndex = 34;     // do oil painting
    		
    		processing();
        }
    };
    
    /**
     * Cartoon Menu onClick
     */
    View.OnClickListener cartoonClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		if (v==text_cartoon1) 
    			pIndex = 41;     // do cartoon
    		else if (v==text_cartoon2) 
    			pIndex = 42;     // do region
    		else if (v==text_cartoon3) 
    			pIndex = 43;     // do outline
    		else if (v==text_cartoon4) 
    			pIndex = 44;     // do bulge
    		
    		processing();
        }
    };
    
    /**
     * Misc Menu onClick
     */
    View.OnClickListener miscClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Canny and emboss read paramValues, so their default row is copied in first; sobel
    		// and tile take no parameters.
    		if (v==text_misc1) {
    			pIndex = 51;     // canny
    			int p = map(pIndex);
    	        for (int i=0; i<5; i++)
    	        	paramValues[i] = parameterVal[p][i];
    	        processing51();
    		} else if (v==text_misc2) {
    			pIndex = 52;     // sobel
    			processing52();
    		} else if (v==text_misc3) {
    			pIndex = 53; 		// deal with tile texture
    			processing53();
    			return;
    		} else if (v==text_misc4) {
    			pIndex = 54; 		// emboss
    			int p = map(pIndex);
    	        for (int i=0; i<5; i++)
    	        	paramValues[i] = parameterVal[p][i];
    	        processing54();
    		}
        }
    };
    
    DialogInterface.OnClickListener yListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Opens the store listing of the paid package, then finishes the activity and ends the
			// whole process with System.exit.
			Uri uri = Uri
					.parse("market://details?id=com.solvevia.PhoneSketch");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PhoneSketchImageView.this.startActivity(intent);
			PhoneSketchImageView.this.finish();
			System.exit(0);
		}
	};
    
    /**
     * Show background for selected item
     */
    private void change_menu_background() {
    	// All five entries are reset to the normal background first, so only the selected one ends
    	// up marked as pressed.
    	button_home.setBackgroundResource(R.drawable.bk);
    	button_pencil.setBackgroundResource(R.drawable.bk);
    	button_paint.setBackgroundResource(R.drawable.bk);
    	button_cartoon.setBackgroundResource(R.drawable.bk);
    	button_misc.setBackgroundResource(R.drawable.bk);
    	
    	switch (menuIndex) {
    		case 1:
    	    	button_home.setBackgroundResource(R.drawable.bk_pressed);
    			// Home always shows the original picture. The check below gives the same result
    			// unless bmIndex is 1, which the shown code never sets.
    			sv.setBM(BitmapRGB.mImage);
    			sv.invalidate();
    			break;
    		case 2:
    	    	button_pencil.setBackgroundResource(R.drawable.bk_pressed);
    			pencil_layout.setVisibility(View.VISIBLE);
    			break;
    		case 3:
    	    	button_paint.setBackgroundResource(R.drawable.bk_pressed);
    			paint_layout.setVisibility(View.VISIBLE);
    			break;
    		case 4:
    	    	button_cartoon.setBackgroundResource(R.drawable.bk_pressed);
    			cartoon_layout.setVisibility(View.VISIBLE);
    			break;
    		case 5:
    	    	button_misc.setBackgroundResource(R.drawable.bk_pressed);
    			misc_layout.setVisibility(View.VISIBLE);
    			break;
    		default:
    			break;
    	}
    	
    	// Shows the last result only when it was made from the menu now selected. For example,
    	// after an oil painting (bmIndex 3), opening the pencil menu shows the original.
    	if (menuIndex==bmIndex && bm!=null) {
    		sv.setBM(bm);
			sv.invalidate();
    	} else {
    		sv.setBM(BitmapRGB.mImage);
			sv.invalidate();
    	}
    }
    
    /**
     * init all the buttons
     */
    void Initialize() {
    	try {
    		// Back Button
        	mBackButton = (Button)findViewById(R.id.back);
        	mBackButton.setOnClickListener(mButtonListener);
        	mSettingButton = (Button)findViewById(R.id.setting);
        	mSettingButton.setOnClickListener(mButtonListener);
        	// Settings and Save start hidden until an effect has produced a result.
        	mSettingButton.setVisibility(View.INVISIBLE);
        	mSaveButton = (Button)findViewById(R.id.save);
        	mSaveButton.setOnClickListener(SaveButtonListener);
        	mSaveButton.setVisibility(View.INVISIBLE);
        	
        	// Menu
			main_layout = (RelativeLayout)findViewById(R.id.main_layout);
			//Home
			button_home = (RelativeLayout)findViewById(R.id.home_button);
			button_pencil = (RelativeLayout)findViewById(R.id.pencil_button);
			button_paint = (RelativeLayout)findViewById(R.id.paint_button);
			button_cartoon = (RelativeLayout)findViewById(R.id.cartoon_button);
			button_misc = (RelativeLayout)findViewById(R.id.misc_button);
			
			text_home = (TextView)findViewById(R.id.home_text);
			text_pencil = (TextView)findViewById(R.id.pencil_text);
			text_paint = (TextView)findViewById(R.id.paint_text);
			text_cartoon = (TextView)findViewById(R.id.cartoon_text);
			text_misc = (TextView)findViewById(R.id.misc_text);
			
			text_home.setOnClickListener(mClickListener);
			text_pencil.setOnClickListener(mClickListener);
			text_paint.setOnClickListener(mClickListener); 
			text_cartoon.setOnClickListener(mClickListener);
			text_misc.setOnClickListener(mClickListener);
			
			//Pencil
			pencil_layout = (RelativeLayout)findViewById(R.id.pencil_layout);
			mPencilButton = (Button)findViewById(R.id.pencil_handle);
			mPencilButton.setOnClickListener(mButtonListener);
			
			
			text_pencil1 = (TextView)findViewById(R.id.pencil1_text);
			text_pencil2 = (TextView)findViewById(R.id.pencil2_text);
			text_pencil3 = (TextView)findViewById(R.id.pencil3_text);
			text_pencil4 = (TextView)findViewById(R.id.pencil4_text);
			text_pencil1.setOnClickListener(pencilClickListener);
			text_pencil2.setOnClickListener(pencilClickListener);
			text_pencil3.setOnClickListener(pencilClickListener); 
			text_pencil4.setOnClickListener(pencilClickListener); 
			text_pencil1.setText("B & W");
			
			//Paint
			paint_layout = (RelativeLayout)findViewById(R.id.paint_layout);
			mPaintButton = (Button)findViewById(R.id.paint_handle);
			mPaintButton.setOnClickListener(mButtonListener);
			
			text_paint1 = (TextView)findViewById(R.id.paint1_text);
			text_paint2 = (TextView)findViewById(R.id.paint2_text);
			text_paint3 = (TextView)findViewById(R.id.paint3_text);
			text_paint4 = (TextView)findViewById(R.id.paint4_text);
			text_paint1.setOnClickListener(paintClickListener);
			text_paint2.setOnClickListener(paintClickListener);
			text_paint3.setOnClickListener(paintClickListener); 
			text_paint4.setOnClickListener(paintClickListener); 
			
			//Cartoon
			cartoon_layout = (RelativeLayout)findViewById(R.id.cartoon_layout);
			mCartoonButton = (Button)findViewById(R.id.cartoon_handle);
			mCartoonButton.setOnClickListener(mButtonListener);
			
			text_cartoon1 = (TextView)findViewById(R.id.cartoon1_text);
			text_cartoon2 = (TextView)findViewById(R.id.cartoon2_text);
			text_cartoon3 = (TextView)findViewById(R.id.cartoon3_text);
			text_cartoon4 = (TextView)findViewById(R.id.cartoon4_text);
			text_cartoon1.setOnClickListener(cartoonClickListener);
			text_cartoon2.setOnClickListener(cartoonClickListener);
			text_cartoon3.setOnClickListener(cartoonClickListener); 
			text_cartoon4.setOnClickListener(cartoonClickListener); 
			
			//Misc
			misc_layout = (RelativeLayout)findViewById(R.id.misc_layout);
			mMiscButton = (Button)findViewById(R.id.misc_handle);
			mMiscButton.setOnClickListener(mButtonListener);
			
			text_misc1 = (TextView)findViewById(R.id.misc1_text);
			text_misc2 = (TextView)findViewById(R.id.misc2_text);
			text_misc3 = (TextView)findViewById(R.id.misc3_text);
			text_misc4 = (TextView)findViewById(R.id.misc4_text);
			text_misc1.setOnClickListener(miscClickListener);
			text_misc2.setOnClickListener(miscClickListener);
			text_misc3.setOnClickListener(miscClickListener); 
			text_misc4.setOnClickListener(miscClickListener); 
				
			// Bottom
			bottom_layout = (RelativeLayout)findViewById(R.id.bottom_layout);
			mBottomButton = (Button)findViewById(R.id.bottom);
			mBottomButton.setOnClickListener(mButtonListener);
			
			// init original Bitmap
			int[] id = {R.drawable.ff, R.drawable.mm, R.drawable.test1, R.drawable.test2, R.drawable.test3, R.drawable.test4, R.drawable.test5, R.drawable.test6, R.drawable.test7, R.drawable.test8, R.drawable.test9, R.drawable.test10, R.drawable.test11, R.drawable.test12, R.drawable.test13, R.drawable.test14};
			// With no picture yet, one of the sixteen built-in drawables is picked at random.
			// nextInt(id.length) returns 0 to 15, so every index is valid.
			if (BitmapRGB.mImage==null) {
				Random random = new Random();
				int ii = random.nextInt(id.length);
				
				Bitmap temp = BitmapFactory.decodeResource(getResources(), id[ii]);
				int finalImgWidth = screenWW;
				// Scales to the screen width and keeps the aspect ratio: a 1024x768 drawable on a
				// 320-wide screen becomes 320x240 (768*320/1024).
				int finalImgHeight = temp.getHeight() * finalImgWidth / temp.getWidth();
				BitmapRGB.mImage = Bitmap.createScaledBitmap(temp, finalImgWidth, finalImgHeight, true);
			} else {
				// A picture already held in the static BitmapRGB.mImage is rescaled to the current
				// screen width instead of being replaced.
				int finalImgWidth = screenWW;
				int finalImgHeight = BitmapRGB.mImage.getHeight() * finalImgWidth / BitmapRGB.mImage.getWidth();
				BitmapRGB.mImage = Bitmap.createScaledBitmap(BitmapRGB.mImage, finalImgWidth, finalImgHeight, true);
			}
			
			mWidth = BitmapRGB.mImage.getWidth();
			mHeight = BitmapRGB.mImage.getHeight();
			if (debug) Log.e(TAG, mWidth+"X"+mHeight+" "+mWidth*mHeight*3*4/1024/1024+"MB");

			sv = (SampleView) findViewById(R.id.sv);
			sv.setBM(BitmapRGB.mImage);
			sv.invalidate();
		}  catch(Exception e) {
			Log.e(TAG, e.toString());
			MyUtil.showAlert(this, "Initialize Fail:", 0, e.toString(), "OK", false);
		} catch (OutOfMemoryError oe) {
			MyUtil.showAlert(this, "Error: ", 0, oe.toString(), "OK", false);
		}
    }
    
    /** 
     * handle the key press event 
     * @param KeyEvent event 
     * @return boolean 
     */  
   public boolean dispatchKeyEvent(KeyEvent event) {
       int keycode = event.getKeyCode();  
      // Back frees the shared buffers, finishes, and ends the process; every other key goes on to
      // the default dispatch.
      switch(keycode) { 
          case KeyEvent.KEYCODE_BACK: 
        	    releaseMemory();
          		PhoneSketchImageView.this.finish();
                System.exit(0);
              break; 
      }  
      return super.dispatchKeyEvent(event); 
   }  
   
   @Override
   protected void onResume() {
	   super.onResume();
	   // Asks for garbage collection before new ad work starts; both calls only request it.
	   System.gc();
	   Runtime.getRuntime().gc();
	   // The renderer is created on the first resume. On later resumes the existing ad view is put
	   // back, if it is missing, by addInMobiAdView.
	   if(adRenderer == null) {
           adRenderer = InMobiRuntime.initializeAdRenderer(this, this);
       } else {
           this.addInMobiAdView();
       }
       execute = true;
       // Each resume starts a new refresher: load an ad (up to about 30 s), then wait 40 s. An
       // interrupt during the 40 s sleep ends the thread at once. Otherwise it stops when execute
       // is false at the next loop check.
       adRefresher = new Thread() {
           @Override
           public void run() {
               while (execute) {
                   try {
                	   loadNewInMobiAd();
                	   Thread.sleep(40000);
                   } catch (InterruptedException ie) {
                	   return;
                   }
               }
           }
       };
       adRefresher.start();
	   
   }
   
    /**
     * open and get the stream out which can be used to write the contents of the Bitmap object
     * @return			the output stream
     */
	private OutputStream getNewPhotoOutputStream(String fileName) {
		OutputStream out = null;

		// Failures are reported in a dialog and give a null stream, so a caller must check for
		// null and close any stream it gets back.
		File sdcard = new File("/sdcard");
		if (sdcard.exists()) {
			File ff = new File(sdcard, "PhoneSketch");
			if (debug) Log.e(TAG, ""+ff.exists()+" "+ff.isDirectory()+" "+ff.canWrite());
			// Creates the PhoneSketch folder on first use. A plain file with that name stops the
			// save instead of being overwritten.
			if (!ff.exists()) {
				if (!ff.mkdir()) {
					MyUtil.showAlert(this, "Save Failure:", 0, "Could not create /sdcard/PhoneSketch directory", "OK", false);
					if (debug) Log.e(TAG, "Could not create /sdcard/PhoneSketch directory");
					return out;
				}
			} else {
				if (!ff.isDirectory()) {
					if (debug) Log.e(TAG, "/sdcard/PhoneSketch exists but is not a directory");
					MyUtil.showAlert(this, "Save Failure:", 0, "/sdcard/PhoneSketch exists but is not a directory", "OK", false);
					return out;
				}
			}
			try {
				out = new FileOutputStream(new File(ff, fileName));
			} catch (FileNotFoundException e) {
				MyUtil.showAlert(this, "Save Failure:", 0, "Could not create FileOutputStream", "OK", false);
				Log.e(TAG, "Could not create FileOutputStream "+e.toString());
			} catch (Exception ie) {
				MyUtil.showAlert(this, "Save Failure:", 0, "Could not create new file!", "OK", false);
				Log.e(TAG, ie.toString());
			}
		} else {
			MyUtil.showAlert(this, "Save Failure:", 0, "/sdcard does not exist", "OK", false);
			if (debug) Log.e(TAG, "/sdcard does not exist");
		}
		
		return out;
	}
    
	/**
	 * initialize the sourceBitmapRGB[] based on mImage 
	 */
	 private void init(int WW, int HH) {
		long start = System.currentTimeMillis();
					
		// Called on a worker thread after Initialize; WW and HH must be the size of mImage, or
		// getPixels throws.
		BitmapRGB.mPixels = new int[WW * HH];
		BitmapRGB.mImage.getPixels(BitmapRGB.mPixels, 0, WW, 0, 0, WW, HH);
			
		// convert pixels to Matrix
		// original picture
		BitmapRGB.sourceBitmapRGB = new BitmapRGB[HH][WW];
					
		int index;
		int alpha, red, green, blue;
		for (int h=0; h<HH; h++) {
			for (int w=0; w<WW; w++) {
				// Row-major index: with WW 320, pixel (h=2, w=5) is at 2*320+5 = 645.
				index = h*WW+w;
				int pixel = BitmapRGB.mPixels[index];
				alpha = (pixel >> 24 ) & 0xff;
				red = (pixel >> 16 ) & 0xff;
				green = (pixel >> 8 ) & 0xff;
				blue = (pixel ) & 0xff;
				// Non-opaque pixels are only logged; the alpha is still kept in the matrix.
				if (alpha!=255)
					if (debug) Log.e(TAG, h+" "+w+" alpha="+alpha);
				BitmapRGB.sourceBitmapRGB[h][w] = new BitmapRGB(alpha, red, green,blue);
			}
		}
			 
		BitmapRGB.collectMemory("init");
			 
		long end = System.currentTimeMillis();
		if (debug) Log.e(TAG, "init: " + (end - start) + " msec");
    }
    
    /**
     * load different TextureImage
     */
    private void initTexture() {
    	Bitmap temp = null;
		// Only codes 22, 33 and 34 have a texture; any other code returns early and leaves
		// loadedTextureID unchanged.
		if (pIndex==22)
			temp = BitmapFactory.decodeResource(getResources(), R.drawable.texture);
		else if (pIndex==33)
			temp = BitmapFactory.decodeResource(getResources(), R.drawable.water);
		else if (pIndex==34)
			temp = BitmapFactory.decodeResource(getResources(), R.drawable.oil);
		else 
			return;
					
		BitmapRGB.textureWW = temp.getWidth();
		BitmapRGB.textureHH = temp.getHeight();
		BitmapRGB.xPixels = new int[BitmapRGB.textureWW * BitmapRGB.textureHH];
		temp.getPixels(BitmapRGB.xPixels, 0, BitmapRGB.textureWW, 0, 0, BitmapRGB.textureWW, BitmapRGB.textureHH);
		temp.recycle();
		// Recording the id lets processing() and processingReDraw() skip decoding when the same
		// texture is needed again.
		BitmapRGB.loadedTextureID = pIndex;
    }
    View.OnClickListener SaveButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Saving in this build only shows the purchase prompt; it shares yListener with the
        	// settings button.
        	new AlertDialog.Builder(PhoneSketchImageView.this)
			.setTitle("INFO")
			.setMessage(
					"You can't save image for the free version. If you really like it, buy it?")
					.setPositiveButton("Buy", yListener)
			.setNegativeButton("Cancel", null).show();
        }
    };
    
    protected void onDestroy() {
    	// Stops the refresher loop at its next check, and removes both ad views from the ad area.
    	execute = false;
        if (parentView != null)
                parentView.removeAllViewsInLayout();
       
        if (adRenderer != null) {
        	adRenderer = null;
        }
       
        super.onDestroy();
    }
    
    /**
     * Delegate callbacks that configure InMobi requests: the site id, no location, no test mode,
     * and none, null or -1 for each targeting field below.
     */
    public String siteId() {
        return "YOUR_INMOBI_SITE_ID";
    }

    /**
     * Location is neither looked up by the library nor supplied by this class.
     */
    public boolean isLocationInquiryAllowed() {
        return false;
    }

    public Location currentLocation() {
        return null;
    }

    public boolean isPublisherProvidingLocation() {
        return false;
    }

    public boolean testMode() {
        return false;
    }

    public String postalCode() {
        return null;
    }

    public String areaCode() {
        return null;
    }

    public Date dateOfBirth(){
        return null;
    }

    /**
     * Targeting answers from here to interests() all report no value.
     */
    public GenderType gender() {
        return GenderType.G_None;
    }

    public String keywords() {
        return null;
    }

    public String searchString() {
        return null;
    }

    public int income() {
        return -1;
    }

    public EducationType education() {
        return EducationType.Edu_None;
    }

    public EthnicityType ethnicity() {
        return EthnicityType.Eth_None;
    }

    public int age() {
        return -1;
    }

    public String interests() {
        return null;
    }

    /**
     * Loads a new InMobiAd from the server. This method blocks till the Ad
     * request times out, or the Ad is loaded successfully.
     */
    private void loadNewInMobiAd() {
        //  Call InMobiAdRenderer.loadNewAd() to load a new Ad
        final Future<Boolean> adLoadResult = adRenderer.loadNewAd();
        // Polls every 500 ms for at most 60 polls, so the wait is capped at about 30 seconds; an
        // interrupt is logged and the polling continues.
        boolean isRequestSuccessful;

        //  wait for a 30 seconds for the Ad to load
        int secondsWaitingForAdLoad = 0;
        final int TIMEOUT_AD_REFRESH_IN_SECS = 60;
        while (secondsWaitingForAdLoad < TIMEOUT_AD_REFRESH_IN_SECS && !adLoadResult.isDone()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e("InMobiSampleApp", "interrupted exception, waiting for ad to load");
            }
            secondsWaitingForAdLoad++;
        }

        // A request still pending after the wait counts as failed, because retrieveAdLoadResult
        // only reads a finished future.
        isRequestSuccessful = retrieveAdLoadResult(adLoadResult);

        // The ad is only shown if the refresher is still meant to run; otherwise, or on failure,
        // the handler puts the MMAdView banner in the ad area.
        if (isRequestSuccessful && execute) {
            addInMobiAdView();
        } else {
        	Message m = new Message();
	     	m.what = SWITCH_VIEW;
	     	myViewUpdateHandler.sendMessage(m);
        }
    }

    /**
     * Adds the InMobiAdView provided by InMobiAdRenderer to the parent layout.
     */
    private void addInMobiAdView() {
        // The tag check stops a second InMobi view from being added on every refresh or resume.
        // The add itself runs on the UI thread because this is called from the refresher thread.
        if (parentView.findViewWithTag(INMOBI_ADVIEW_TAG) == null) {
            runOnUiThread(new Runnable() {

                public void run() {
                    final View adViewArea = adRenderer.getViewArea();
                    adViewArea.setTag(INMOBI_ADVIEW_TAG);
                    parentView.addView(adViewArea, params);
                }
            });
        }
    }
    
    /**
     * Retrieves the ad load result from a future and returns a boolean result
     * which is true if the Ad load was a success, false otherwise.
     *
     * @param future the Future representing the ad load operation
     * @return boolean result for the ad load operation
     */
    private static boolean retrieveAdLoadResult(Future<Boolean> future) {
        // Returns false when the future isn't done or the load threw. Because isDone() is checked
        // first, get() never blocks here.
        boolean status = false;
        try {
            if (future.isDone()) {
                status = future.get();
            }
        } catch (InterruptedException e) {
            Log.e("InMobiSampleApp", "error loading ad", e);
        } catch (ExecutionException e) {
            Log.e("InMobiSampleApp", "error loading ad", e);
        }
        return status;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        // Only the state the base class saves is kept; the picture lives in static BitmapRGB
        // fields rather than in the bundle.
        super.onSaveInstanceState(icicle);
    }
}
