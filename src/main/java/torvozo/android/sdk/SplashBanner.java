/*
 * Extends the image banner with six strings for a splash ad, all read-only once set. SplashAds
 * loads the picture from getShowURL and, on the back key, uses getQuestion and getRedirectURL.
 */
package torvozo.android.sdk;

public class SplashBanner extends ImgBanner {

	private String question;
	private String bgColor;
	private String showURL;
	private String redirectURL;
	private String imgWidth;
	private String imgHeight;
	
	/**
	 * Leaves all six splash fields null; a null question makes the back key close SplashAds
	 * without a dialog.
	 */
	public SplashBanner(String cntr, String cid, String link) {
		super(cntr, cid, link);
	}
	
    public SplashBanner(String cntr, String cid, String link, String question, 
    		String bgColor, String showURL, String redirectURL,
    		String imgWidth, String imgHeight) {
    	super(cntr, cid, link);
    	this.question = question;
    	this.bgColor = bgColor;
    	this.showURL = showURL;
    	this.redirectURL = redirectURL;
    	this.imgWidth = imgWidth;
    	this.imgHeight = imgHeight;
    }
    
	public String getQuestion() {
		return question;
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getShowURL() {
		return showURL;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public String getImgWidth() {
		return imgWidth;
	}

	public String getImgHeight() {
		return imgHeight;
	}

}
