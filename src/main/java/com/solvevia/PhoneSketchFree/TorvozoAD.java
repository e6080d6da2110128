/*
 * Fetches an ad image over HTTP and shows it in an ImageView. fillADImage calls getBitmapFromURL,
 * which decodes the response, scales it to the configured size and, if asked, rotates it 90
 * degrees counter-clockwise. On an IO error or undecodable data the result is null and the view
 * keeps its current image. The download runs on whatever thread calls fillADImage.
 */
package com.solvevia.PhoneSketchFree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorvozoAD {
	public static int partnerid = 0;
	public static int imageSize = 4;
	public static String browser = "app_android";
	/**
	 * Both URLs are built once, when the class loads, so changing partnerid or imageSize later
	 * does not change them.
	 */
	public static String imageUrl  = "http://ads.torvozo.net/show.php?partnerid="+partnerid+"&imgsize="+imageSize+"&browser="+browser;
	public static String downloadUrl  = "http://click.torvozo.net/click.php?partnerid="+partnerid+"&browser="+browser;
	
	public ImageView imgViewAD = null;
	
    private int imgHeight = 48;
    private int imgWidth = 320;
	private boolean rotate = false;
	
	/**
	 * w and h are the target size used by resizeBitmap; r turns on rotation.
	 */
	public TorvozoAD( int w, int h, ImageView imgView, boolean r){imgWidth= w;imgHeight = h;imgViewAD=imgView;rotate = r;}
	
    public void fillADImage(){
        Bitmap resutlImage=null;

        resutlImage = getBitmapFromURL(imageUrl);
        if(resutlImage!=null){
            imgViewAD.setImageBitmap(resutlImage);
        }
    }
 	
    public Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data that is not an image, which leaves bitmap null.
            Bitmap temp = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            bitmap=null;
            if(temp!=null){
            	bitmap = resizeBitmap(temp);
            }
            // Rotation happens after scaling, so a 320x48 target comes out 48x320.
            if(rotate){
                if(bitmap!=null){
                	bitmap = rotateImage(bitmap);
                }
            }
        } catch (IOException e) {        	
            e.printStackTrace();
            bitmap = null;
        }    
        return bitmap;
    }
    
    private Bitmap rotateImage(Bitmap bm){

    	Matrix matrix = new Matrix();
    	matrix.postRotate(-90);
    	Bitmap rbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    	return rbm;
    }    
    
    private Bitmap resizeBitmap(Bitmap img){
        Bitmap resizedBitmap=null;

        // An image already at the target size is returned as is, with no copy.
        if(img.getWidth()==imgWidth && img.getHeight() == imgHeight){
           return img;
        }
        else{
            // A target of 0 by 0 means keep the downloaded size.
            if(imgWidth==0 && imgHeight==0){
                return img;
            }
            int width = img.getWidth();
            int height = img.getHeight();

            // Width and height scale independently, so the aspect ratio can change; a 640x96 image
            // scaled to 320x48 uses 0.5 for both.
            float scaleWidth = ((float) imgWidth) / width;
            float scaleHeight = ((float) imgHeight) / height;
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();

            matrix.postScale(scaleWidth, scaleHeight);

            // recreate the new Bitmap

            resizedBitmap = Bitmap.createBitmap(img, 0, 0, width, height,
                            matrix, true);

        }

         return resizedBitmap;
    }     	
}
