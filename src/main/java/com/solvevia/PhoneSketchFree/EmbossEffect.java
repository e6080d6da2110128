/*
 * Embosses a packed RGB pixel array: each pixel becomes bias plus its own channel value minus its
 * neighbour's, clamped to 0..255. The constructor copies the input, so the caller's array is
 * untouched. getDestBmp filters the copy in place and wraps it in an RGB_565 Bitmap, or returns
 * null if memory runs out. The direction picks which neighbour is used.
 */
package com.solvevia.PhoneSketchFree;

import android.graphics.Bitmap;

public class EmbossEffect {
	
	private int bias;
	private int WW,HH, direction;
	private int[] rgbArray;

//---------------------------------------------
	EmbossEffect(int[] in, int w, int h, int dir, int v){		
		WW=w; HH=h; direction = dir; bias=v;
		rgbArray = new int[WW*HH];
		// The input must hold at least w*h ints.
		System.arraycopy(in,0,rgbArray,0,rgbArray.length);
	}
	
//---------------------------------------------
	public Bitmap getDestBmp(){
		
		long s = System.currentTimeMillis();
		
		convolveLuminance();			
		
		s = System.currentTimeMillis();
		
	    BitmapRGB.collectMemory("EmbossEffect");

		Bitmap temp=null;
		try{
			temp = Bitmap.createBitmap( rgbArray,WW,HH,Bitmap.Config.RGB_565);
		}catch(OutOfMemoryError e) {
			temp = null;
		}		
		return temp;
	}	

//---------------------------------------------
	private void convolveLuminance(){
        // Direction encodes a 3x3 neighbour offset: 5 gives row offset 0 and column offset +1,
        // which is the pixel to the right.
        int iMaxR = direction / 3 - 1;
        int jMaxR = direction % 3 - 1;
        int iStart, iEnd, iIncr;
        int jStart, jEnd, jIncr;
        
        if (iMaxR == 0) {
            iStart = 0;
            iEnd = HH;
            iIncr = 1;
        } else if (iMaxR == -1) {
            iStart = HH - 1;
            iEnd = 0;
            iIncr = -1;
        } else {
            iStart = 0;
            iEnd = HH - 1;
            iIncr = 1;
        }
        if (jMaxR == 0) {
            jStart = 0;
            jEnd = WW;
            jIncr = 1;
        } else if (jMaxR == -1) {
            jStart = WW - 1;
            jEnd = 0;
            jIncr = -1;
        } else {
            jStart = 0;
            jEnd = WW - 1;
            jIncr = 1;
        }       
        
    	int cHere, cMax, rHere, rMax, gHere, gMax, bHere, bMax;
    	for (int i=iStart; i!=iEnd; i+=iIncr) {
    		for (int j=jStart; j!=jEnd; j+=jIncr) {
    			cHere = rgbArray[i*WW + j];
    			cMax = rgbArray[(i+iMaxR)*WW + j + jMaxR];

    			rHere = ((cHere >> 16) & 0xff);
    			rMax = ((cMax >> 16) & 0xff);
    			rHere = Math.max(0, Math.min(255, bias+rHere-rMax));  
    			
    			gHere = ((cHere >> 8) & 0xff);
    			gMax = ((cMax >> 8) & 0xff);
    			gHere = Math.max(0, Math.min(255, bias+gHere-gMax));
    			
    			bHere = ((cHere >> 0) & 0xff);
    			bMax = ((cMax >> 0) & 0xff);
    			bHere = Math.max(0, Math.min(255, bias+bHere-bMax));
    			
    			// Alpha is dropped; the result goes into the same array that later pixels still
    			// read from.
    			rgbArray[i*WW + j] = (rHere<<16)+(gHere<<8)+bHere;
    		}
    	}
     }	
}
