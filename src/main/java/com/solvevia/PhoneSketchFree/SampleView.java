/*
 * An image view that clears to black, draws the held bitmap centred horizontally at the top, and
 * overlays a status message. setBM decides the message: a null bitmap, as returned when building a
 * result runs out of memory, sets an out-of-memory notice, and a non-null one clears it.
 */
package com.solvevia.PhoneSketchFree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SampleView extends ImageView {
    private Paint   mPaint, rPaint, bPaint;
    
    private String status = "";
    
    private int []rgbArray = null;
    private int WW, HH;
    
    private Bitmap bm;
    
    public SampleView(Context context, AttributeSet as) {
        super(context, as);
        setFocusable(true);

        // White, anti-aliased, centred serif text paint used for the status message.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(18);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setTypeface(Typeface.SERIF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        
        rPaint = new Paint();
        rPaint.setColor(0xFF0000FF);
        rPaint.setStyle(Paint.Style.STROKE);
        
        bPaint = new Paint();
        bPaint.setColor(0xFFFF0000);
        bPaint.setStyle(Paint.Style.STROKE);
    }
    
    public void setBM(Bitmap bmImg) {
    	bm = bmImg;
    	if (bm == null) {
            status = "OutOfMemory, Please Exit!";
    	} else {
    		status = "";
    	}
    }

    public void setRGBArray(int[] a, int w, int h) {
    	rgbArray = a;
    	WW = w; HH = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        int posX, posY;
        
        posX = 0; posY = 0;
        // Skips a bitmap that has been recycled, since drawing one throws.
        if (bm != null && bm.isRecycled() == false) {
        	// A 320-wide bitmap on a 480-wide canvas gives posX 80; a bitmap wider than the canvas
        	// gives a negative offset and is cropped equally on both sides.
        	posX = (canvas.getWidth() - bm.getWidth()) / 2;
    		canvas.drawBitmap(bm, posX, posY, null);
        }   
        
        if (status != "") {
        	canvas.drawText(status, 160, 240, mPaint);
        }
    }

}
