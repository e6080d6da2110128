/*
 * Runs a full-screen welcome screen whose three text buttons start a camera capture, an image
 * pick, or the sketch viewer directly. One touch listener serves all three buttons. It swaps the
 * pressed backgrounds, and a click counts only if the finger never moves out of a fixed rectangle.
 * Camera and pick results come back through onActivityResult, which puts the decoded image in the
 * static BitmapRGB.mImage before starting PhoneSketchImageView.
 */
package com.solvevia.PhoneSketchFree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URI;

public class PhoneSketch extends Activity {
	private final String TAG = "PhoneSketch";
	private static final int NO_ANIMATION = 0;
	/**
	 * Request code that onActivityResult matches to treat a result as a camera capture; PICK_CODE
	 * plays the same role for the picker.
	 */
	private static final int SNAP_CODE = 1335;
	/**
	 * The camera writes its full image to this file, and onActivityResult decodes it back from the
	 * same path.
	 */
	private static final String TMPFILE_PATH = Environment
			.getExternalStorageDirectory().toString()+"/DCIM/Camera/snap_temp.png";
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment
			.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	private static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);
	private static final int PICK_CODE = 1336;
	private static final int INCLUDE_IMAGES = 1;
	// Touch area of a welcome button; moving outside it cancels the click
	private Polygon myPolygon;

	/**
	 * These containers only show the pressed or normal background, while the text views inside
	 * them receive the touches.
	 */
	private RelativeLayout cmd_snap = null;
	private RelativeLayout cmd_pick = null;
	private RelativeLayout cmd_demo = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.init);

		// The corners are in the touched view's own coordinates, because MotionEvent getX and getY
		// are relative to that view, so the same rectangle serves all three buttons.
		Point[] p = { new Point(0, 0), new Point(142, 0), new Point(142, 80),
				new Point(0, 80) };
		myPolygon = new Polygon(p);

		cmd_snap = (RelativeLayout) findViewById(R.id.cmd_snap);
		cmd_pick = (RelativeLayout) findViewById(R.id.cmd_pick);
		cmd_demo = (RelativeLayout) findViewById(R.id.cmd_demo);

		snap = (TextView) findViewById(R.id.txt_snap);
		snap.setOnTouchListener(mTouchListener);
		pick = (TextView) findViewById(R.id.txt_pick);
		pick.setOnTouchListener(mTouchListener);
		demo = (TextView) findViewById(R.id.txt_demo);
		demo.setOnTouchListener(mTouchListener);

	}

	/**
	 * Gives the decimal string of the lowercased path's hash, so two paths that differ only in
	 * case get the same id.
	 */
	private static String getBucketId(String path) {
		return String.valueOf(path.toLowerCase().hashCode());
	}

	private void startCameraActivity(Activity activity, String action) {
		Intent intent = new Intent(action);
		// Without EXTRA_OUTPUT the capture app would not save to TMPFILE_PATH, and the decode
		// below would find no file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(TMPFILE_PATH)));
		activity.startActivityForResult(intent, SNAP_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			final Intent i) {
		if (debug) {
			Log.e(TAG, requestCode + " : " + resultCode + " " + RESULT_OK);
		}

		if (requestCode == SNAP_CODE && resultCode == RESULT_OK) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of the width and height, so a 2048x1536 shot becomes 512x384,
			// about a sixteenth of the memory.
			options.inSampleSize = 4;

			final Bitmap bm = BitmapFactory.decodeFile(TMPFILE_PATH, options);
			// A shot that is missing or can't be read opens no viewer, as a failed pick does.
			if (bm == null) {
				return;
			}
			if (debug) {
				Log.e(TAG, bm.getWidth() + " X " + bm.getHeight());
			}
			
			Matrix matrix = new Matrix();
			// A 90 degree turn swaps the sides, so 512x384 becomes 384x512. The rotated copy is a
			// separate bitmap, which lets the decoded one be recycled.
			matrix.postRotate(90);
			final Bitmap rbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm
					.getHeight(), matrix, true); 
			BitmapRGB.mImage = rbm;
			bm.recycle();
			if (debug){
				Log.e(TAG, rbm.getWidth() + " X " + rbm.getHeight());
			}
			
			Intent aIntent = new Intent(this,
					 PhoneSketchImageView.class);
			startActivity(aIntent);
		} else if(requestCode == PICK_CODE &&  resultCode == RESULT_OK && i != null) {
            Uri uri = i.getData();  
            
            String type = i.getType();
            
            if (debug){
            	Log.e(TAG, "type = "+type);
            }
            if ( uri != null) {   
                String path = uri.toString();  
                
                if (debug){
                	Log.e(TAG, "path = "+path);
                }
                if( path.toLowerCase().startsWith("file://")) {
                    path = new File(URI.create(path)).getAbsolutePath();  
                    
                    if (debug){
                    	Log.e(TAG, "path = "+path);
                    }
                }    
                try {
                	// Unlike the camera path, this loads the image at full size. Any exception is
                	// logged and ends the method without opening the viewer.
                	Bitmap  bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);  
                	
                	if (debug){
                		Log.e(TAG, bm.getWidth() + " X " + bm.getHeight());
                	}
                	
                	BitmapRGB.mImage = bm;

                	Intent aIntent = new Intent(this,
                			PhoneSketchImageView.class);
                	startActivity(aIntent);
                	return;
				}
                catch(Exception e) {
                	Log.e(TAG, "Exception: "+e.toString());                  
                	return;
				}   
            } 
            // A pick with no uri also returns here, so only request codes that neither branch
            // handles reach super.
            return;
        }         
		super.onActivityResult(requestCode, resultCode, i);
	}

	private void startGalleryActivity(Activity activity, String windowTitle,
			int mediaTypes) { 
		Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(intent,PICK_CODE);  
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Back finishes the activity and ends the whole process. Every other key goes to the
		// default handling.
		boolean call_default = false;
		int keycode = event.getKeyCode();
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			System.exit(0);
			call_default = true;
			return true;
		default:
			call_default = true;
		}
		if (call_default) {
			return super.dispatchKeyEvent(event);
		} else {
			return true;
		}
	}

	private TextView snap = null;
	private TextView pick = null;
	private TextView demo = null;

	/**
	 * Each flag is set on touch down, cleared when a move leaves the rectangle, and read on touch
	 * up to decide whether the button fires.
	 */
	private boolean isClickSnap = false;
	private boolean isClickPick = false;
	private boolean isClickDemo = false;

	/**
	 * While false, all the diagnostic logging in onActivityResult is skipped.
	 */
	private boolean debug = false; 

	/**
	 * The view's identity picks the button. Returning true consumes every event, which Android
	 * needs so the later move and up events keep arriving after the down.
	 */
	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent e) {

			if (v == snap) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					isClickSnap = true;
					cmd_snap
							.setBackgroundResource(R.drawable.wel_button_pressed);
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					cmd_snap.setBackgroundResource(R.drawable.wel_button);
					if (isClickSnap) {
						startCameraActivity(PhoneSketch.this,
								MediaStore.ACTION_IMAGE_CAPTURE);
					}
				} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
					Point temp = new Point((int) e.getX(), (int) e.getY());
					if (!myPolygon.contains(temp)) {
						isClickSnap = false;
					}
				}
			}
			else if(v == pick) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					isClickPick = true;
					cmd_pick
							.setBackgroundResource(R.drawable.wel_button_pressed);
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					cmd_pick.setBackgroundResource(R.drawable.wel_button);
					if (isClickPick) {
						startGalleryActivity(PhoneSketch.this, "Pick Picture",
								INCLUDE_IMAGES);
					}
				} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
					Point temp = new Point((int) e.getX(), (int) e.getY());
					if (!myPolygon.contains(temp)) {
						isClickPick = false;
					}
				}
			}
			else if(v == demo){
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					isClickDemo = true;
					cmd_demo
							.setBackgroundResource(R.drawable.wel_button_pressed3);
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					cmd_demo.setBackgroundResource(R.drawable.wel_button3);
					if (isClickDemo) { 
						// Demo opens the viewer without setting BitmapRGB.mImage, so it keeps
						// whatever this activity last stored there.
						Intent aIntent = new Intent(PhoneSketch.this,
								 PhoneSketchImageView.class);
           	 			startActivity(aIntent);
					}
				} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
					Point temp = new Point((int) e.getX(), (int) e.getY());
					if (!myPolygon.contains(temp)) {
						isClickDemo = false;
					}
				}
			}
			return true;
		}
	};
}
