/*
 * Stores one pixel's alpha, red, green and blue as separate ints, and keeps pixel grids indexed
 * [row][column]. The static helpers fill a grid with one value, deep-copy a grid, and pack a grid
 * into an RGB_565 Android Bitmap. The static buffers and the shared Random belong to the class, so
 * every caller sees the same instances.
 */
package com.solvevia.PhoneSketchFree;

import android.graphics.Bitmap;

import java.util.Random;

public class BitmapRGB {
	public static final String TAG = "PhoneSketch";
//*************************************************************************************
	public static int textureWW; 
	public static int textureHH; 
//---- simulation image buffer
	public static Bitmap mImage = null; 	
//---- work image buffer
	public static int[] mPixels=null;
	public static BitmapRGB[][]sourceBitmapRGB=null;
//---- texture map ID buffer
	public static int loadedTextureID=-1;
	public static int[] xPixels=null;
	public int color;
	
	public int A;	
	public int R;	
	public int G;
	public int B;
	
	BitmapRGB(int a, int r, int g, int b){A=a;R=r;G=g;B=b;}
	
    public static Random aRandom = new Random();
    /**
     * Returns a value from 0 to aRange-1; nextInt throws IllegalArgumentException when aRange is
     * zero or negative.
     */
    public static int random(int aRange){	return aRandom.nextInt(aRange);}   

    public static void collectMemory(String s){
    }	
    
//---------------------------------------------
	public static BitmapRGB[][] InitBitmapRGB(int WW, int HH, int aColor){ 
		BitmapRGB[][] temp = new BitmapRGB[HH][WW];

		for(int h=0; h<HH; h++){
			for(int w=0; w<WW; w++){
				// All four channels get the same value, so aColor 128 gives a mid gray with alpha
				// 128.
				temp[h][w] = new BitmapRGB(aColor,aColor,aColor,aColor);
			}
		}	
		return temp;
	}
	
//---------------------------------------------
	public static BitmapRGB[][] CopyRGBTriple(BitmapRGB[][] source, int WW, int HH){
		BitmapRGB[][] temp = new BitmapRGB[HH][WW];
		
		for(int h=0; h<HH; h++){
			for(int w=0; w<WW; w++){
				// Builds new objects rather than copying references, so later edits to the copy
				// leave the source unchanged; the source must be at least HH rows by WW columns.
				temp[h][w] = new BitmapRGB(source[h][w].A,source[h][w].R,source[h][w].G,source[h][w].B);
			}
		}				
		
		return temp;
	}
	
 //---------------------------------------------
	public static Bitmap BitmapRGB2Bitmap(BitmapRGB[][] rgbs,  int WW, int HH){
		int ii;		
		
		final int picsize = WW*HH;
		int[] out= new int[picsize];		
		for(int h=0; h<HH; h++){
			for(int w=0; w<WW; w++){
				ii = h*WW+w;				
				// Packs as 0xAARRGGBB, so A=255, R=16, G=32, B=48 gives 0xFF102030; because it
				// adds rather than ORs, each channel must stay within 0..255 or it spills into its
				// neighbour.
				out[ii] = (rgbs[h][w].A<<24) + (rgbs[h][w].R<<16) + (rgbs[h][w].G<<8) + (rgbs[h][w].B);
			}
		}		 		
  		
		// RGB_565 keeps 5, 6 and 5 bits for red, green and blue and has no alpha.
		Bitmap temp = Bitmap.createBitmap( out,	WW,HH, Bitmap.Config.RGB_565);
		
		return temp;
		
	}
 
}
