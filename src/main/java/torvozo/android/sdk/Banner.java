package torvozo.android.sdk;

/**
 * The base class for all type of banners, like Text banner, Image banner.
 */
public abstract class Banner {

    // Hold the Ad creative ID.
    private String cid;

    // Hold the Ad Channel ID
    private String cntr;

    // Hold the link attached to the banner.
    private String link;
    
    private MAdInfo mAdInfo;

    /**
     * Constructor to initialize the require values for banner. The argument link
     * is an URL attached to the banner.
     * 
     * @param link
     *            URL attached to the banner.
     */
    public Banner(String cntr, String cid, String link) {
        // Parameters arrive as channel ID then creative ID, the reverse of the four-argument
        // constructor.
        this.cid = cid;
        this.cntr = cntr;
        this.setLink(link);
        // A banner built this way carries no MAdInfo until setmAdInfo is called, so getmAdInfo
        // returns null for it.
        mAdInfo = null;
    }
    
    /**
     * Unlike the three-argument constructor, this one takes the creative ID first and the channel
     * ID second, so callers must match this order.
     */
    public Banner(String cid, String cntr, String link, MAdInfo mAds) {
    	this.cid = cid;
    	this.cntr = cntr;
    	this.link = link;
    	this.setmAdInfo(mAds);
    }

    /**
     * Retrieve the Ad creative ID.
     * 
     * @return Ad creative ID.
     */
    public String getCid() {
        return cid;
    }

    /**
     * Set the Ad creative ID.
     * 
     * @param cid
     *            Ad creative ID.
     */
    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * Retrieve the Ad channel ID.
     * 
     * @return Ad channel ID.
     */
    public String getCntr() {
        return cntr;
    }

    /**
     * Set the Ad channel ID.
     * 
     * @param cntr
     *            Ad channel ID.
     */
    public void setCntr(String cntr) {
        this.cntr = cntr;
    }

    /**
     * Set the URL attached to the Ad.
     * 
     * @param link
     *            URL attached to the Ad.
     */
    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Retrieve the URL attached to the Ad.
     * 
     * @return URL attached to the Ad.
     */
    public String getLink() {
        return link;
    }

    /**
     * Abstract method to retrieve the Ad banner content, based on the type of
     * banner used i.e. If the banner is type image then it returns bitmap. If
     * the banner is of text type it returns the string which needs to be
     * displayed.
     * 
     * @return The content of Ad banner.
     */
    public abstract Object getItem();


	/**
	 * Kept protected so only banner types in this package or subclasses attach or read the extra
	 * MAdInfo data.
	 */
	protected void setmAdInfo(MAdInfo mAdInfo) {
		this.mAdInfo = mAdInfo;
	}


	protected MAdInfo getmAdInfo() {
		return mAdInfo;
	}
}
