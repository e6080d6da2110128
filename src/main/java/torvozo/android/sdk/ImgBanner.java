package torvozo.android.sdk;

import android.graphics.Bitmap;

/**
 * A class extend Banner which initialize banner in an image format.
 */
public class ImgBanner extends Banner {

    // Bitmap content of the banner.
    private Bitmap img;

    /**
     * A constructor to create an image banner from the parameters. The content
     * of the banner needs to be set using setAd method.
     * 
     * @param cntr
     *            Ad channel ID
     * @param cid
     *            Ad creative ID
     * @param link
     *            URL attached with the banner
     */
    public ImgBanner(String cntr, String cid, String link) {
        // No bitmap is set here, so getItem returns null until setAd is called.
        super(cntr, cid, link);
    }

    /**
     * A constructor to create an image banner from the given parameters. This
     * constructor need additionally bitmap of the content of the Ad to display
     * the Ad.
     * 
     * @param cntr
     *            Ad channel ID
     * @param cid
     *            Ad creative ID
     * @param link
     *            URL attached to the Ad.
     * @param img
     *            Bitmap of the Ad content.
     */
    public ImgBanner(String cntr, String cid, String link, Bitmap img) {
        // Delegates to the three-argument constructor so the IDs and link are stored before the
        // bitmap is attached.
        this(cntr, cid, link);
        this.setAd(img);
    }

    /**
     * Retrieve the bitmap of the banner.
     * 
     * @return Bmp of banner.
     */
    public Bitmap getItem() {
        return img;
    }

    /**
     * Set the bitmap of the banner.
     * 
     * @param img
     *            Bmp of the banner.
     */
    public void setAd(Bitmap img) {
        this.img = img;
    }
}
