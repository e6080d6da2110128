package torvozo.android.sdk;

/**
 * A class extend Banner which initialize the banner to show the content of Ad
 * in text format.
 */
public class TxtBanner extends Banner {

	// Text content of the banner.
	private String textAd;

	/**
	 * A constructor to create text banner from the channel ID, creative ID and
	 * the URL attached to the Ad. The content of the Ad needs to be set using
	 * setAd method.
	 * 
	 * @param cntr
	 *            Ad channel ID
	 * @param cid
	 *            Ad creative ID
	 * @param link
	 *            URL attached to the Ad.
	 */
	public TxtBanner(String cntr, String cid, String link) {
		super(cntr, cid, link);
	}

	/**
	 * A constructor to create text banner from the channel ID, creative ID, URL
	 * attached to the Ad and text content of the Ad banner.
	 * 
	 * @param cntr
	 *            Ad channel ID
	 * @param cid
	 *            Ad creative ID
	 * @param link
	 *            URL attached to the Ad.
	 * @param text
	 *            Text content of the Ad.
	 */
	public TxtBanner(String cntr, String cid, String link, String text) {
		// Goes through the three-argument constructor first so the IDs and link are stored before
		// the text.
		this(cntr, cid, link);
		// replace + sign with space.
		textAd = text.replace('+', ' ');

	}

	/**
	 * Retrieve the string of text which needs to be displayed
	 * 
	 * @return String of text of the Ad.
	 */
	public String getItem() {

		return textAd;
	}

	/**
	 * Set the text to Ad banner.
	 * 
	 * @param text
	 *            String of text for banner.
	 */
	public void setAd(String text) {
		// Unlike the constructor, this stores the text unchanged, with no '+' replacement.
		textAd = text;
	}
}
