/*
 * Runs one native image effect, chosen by an algorithm code, over the shared BitmapRGB.mPixels
 * buffer, then wraps the returned pixels in a bitmap. The constructor stores the size, code and
 * five tuning values, process() fills dest, and getDestBmp() reads dest, so process() must run
 * first.
 */
package com.solvevia.PhoneSketchFree;

import android.graphics.Bitmap;
import android.util.Log;

public class Sketch {
    private int WW, HH, ALGO, P1, P2, P3, P4, P5;
    private int[] dest = null;
	static {
	    System.loadLibrary("sketch-jni");
	}
	
    Sketch(int w, int h, int algo, int p1, int p2, int p3, int p4, int p5) {
    	WW = w; HH = h;
    	ALGO = algo; 
    	P1 = p1; P2 = p2; P3 = p3; P4 = p4; P5 = p5;
    }
    
    public void process() {
    	long t1 = System.currentTimeMillis();
    	// An unknown code matches no case and leaves dest unchanged, which is null if process()
    	// has not filled it before.
    	switch (ALGO) {
    	case 21: 
    		// P1 to P5 land on different named parameters for each method; here P1 is offset, but
    		// getPencil2Algo receives P1 as threshold.
    		dest = getPencil1Algo(BitmapRGB.mPixels, WW, HH, P1, P2, P3, P4, P5);
    		break;
    	case 22: 
    		// Texture-based variants also pass the shared texture pixels and the texture's own
    		// width and height.
    		dest = getPencil2Algo(BitmapRGB.mPixels, WW, HH, BitmapRGB.xPixels, BitmapRGB.textureWW, BitmapRGB.textureHH, P1, P2, P3, P4, P5);
    		break;
    	case 23: 
    		dest = getPencil3Algo(BitmapRGB.mPixels, WW, HH, P1, P2, P3, P4, P5);
    		break;
    	case 24: 
    		dest = getPencil4Algo(BitmapRGB.mPixels, WW, HH, P1, P2, P3, P4, P5);
    		break;
    	case 31: 
    		dest = getPainting1Algo(BitmapRGB.mPixels, WW, HH, P1, P2, P3, P4, P5);
    		break;
    	case 32: 
    		dest = getPainting2Algo(BitmapRGB.mPixels, WW, HH, P1, P2, P3, P4, P5);
    		break;
    	case 33: 
    		// Codes 33 and 34 call the same native method and differ only in the mode argument, 1
    		// or 0.
    		dest = getPainting56Algo(BitmapRGB.mPixels, WW, HH, BitmapRGB.xPixels, BitmapRGB.textureWW, BitmapRGB.textureHH, 1, P1, P2, P3, P4, P5);
    		break;
    	case 34: 
    		dest = getPainting56Algo(BitmapRGB.mPixels, WW, HH, BitmapRGB.xPixels, BitmapRGB.textureWW, BitmapRGB.textureHH, 0, P1, P2, P3, P4, P5);
    		break;
    	case 41: 
    		dest = getCartoon1Algo(BitmapRGB.mPixels, WW, HH, P1, P2, P3, P4, P5);
    		break;
    	case 42: 
    		dest = getCartoon2Algo(BitmapRGB.mPixels, WW, HH, P1, P2, P3, P4, P5);
    		break;
    	case 43: 
    		dest = getCartoon3Algo(BitmapRGB.mPixels, WW, HH, P1, P2, P3, P4, P5);
    		break;
    	case 44: 
    		dest = getCartoon4Algo(BitmapRGB.mPixels, WW, HH, P1, P2, P3, P4, P5);
    		break;
    	default:
    	}
    	long t2 = System.currentTimeMillis();
    	// Logs the elapsed native time, at error level, under the app tag.
    	Log.e("PhoneSketch", "process(): " + (t2-t1) + " msec");    	
    	BitmapRGB.collectMemory("process");
    }

    public Bitmap getDestBmp() {
    	Bitmap bmImg = null;
    	try {
    		// dest must hold at least WW*HH pixels; RGB_565 drops alpha and reduces colour depth.
    		// An OutOfMemoryError is swallowed, so null is returned and SampleView.setBM then
    		// shows its out-of-memory message.
    		bmImg = Bitmap.createBitmap(dest, WW, HH, Bitmap.Config.RGB_565);
    	} catch (java.lang.OutOfMemoryError e) {}
    	return bmImg;
    }
    
    public native int[] getPencil1Algo(int []pixels, int w, int h,
    		int offset, int spread, int style1, int style2, int threshold);
    public native int[] getPencil2Algo(int []pixels, int w, int h, 
    		int []patArray, int w2, int h2, int threshold, int offset, int spread, int style, int opacity);
    public native int[] getPencil3Algo(int []pixels, int w, int h,
    		int offset, int spread, int style1, int style2, int threshold);
    public native int[] getPencil4Algo(int []pixels, int w, int h,
    		int offset, int spread, int style1, int style2, int threshold);
    
    public native int[] getPainting1Algo(int []pixels, int w, int h, 
    		int range, int count, int size, int style, int threshold);
    public native int[] getPainting2Algo(int []pixels, int w, int h, 
    		int range, int count, int size, int style, int threshold);
    public native int[] getPainting56Algo(int []pixels, int w, int h,
    		int []patArray, int w2, int h2, int mode,
    		int range, int count, int size, int factor, int pixelSize);
    
    public native int[] getCartoon1Algo(int []pixels, int w, int h, 
    		int wdepth, int darkvalue, int brightvalue, int rmagni, int step);
    public native int[] getCartoon2Algo(int []pixels, int w, int h, 
    		int range, int count, int size, int threshold, int wdepth1);
    public native int[] getCartoon3Algo(int []pixels, int w, int h, 
    		int wdepth, int darkvalue, int brightvalue, int rmagni, int step);
    public native int[] getCartoon4Algo(int []pixels, int w, int h, 
    		int opaque, int count, int smoothness, int range, int wdepth);
}
