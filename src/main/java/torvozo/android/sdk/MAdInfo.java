/*
 * Holds nine strings passed to the constructor and hands them back through getters; within this
 * class no method changes a field after construction, so an instance reads the same for its whole
 * life.
 */
package torvozo.android.sdk;

public class MAdInfo {

    public String getMtype() {
		return mtype;
	}

	public String getMtitle() {
		return mtitle;
	}

	public String getMmsg() {
		return mmsg;
	}

	public String getMmtype() {
		return mmtype;
	}

	public String getMmurl() {
		return mmurl;
	}

	public String getMurl() {
		return murl;
	}

	public String getMcall() {
		return mcall;
	}

	public String getMsmsto() {
		return msmsto;
	}

	public String getMsmsmsg() {
		return msmsmsg;
	}

	private String mtype;
    private String mtitle;
    private String mmsg;
    private String mmtype;
    private String mmurl;
    private String murl;
    private String mcall;
    private String msmsto;
    private String msmsmsg;

    /**
     * Arguments are stored in the order given, without checks, so a null stays null and is
     * returned by its getter.
     */
    public MAdInfo(String mtype, String mtitle, String mmsg, String mmtype,
                   String mmurl, String murl, String mcall, String msmsto,
                   String msmsmsg) {

        this.mtype = mtype;
        this.mtitle = mtitle;
        this.mmsg = mmsg;
        this.mmtype = mmtype;
        this.mmurl = mmurl;
        this.murl = murl;
        this.mcall = mcall;
        this.msmsto = msmsto;
        this.msmsmsg = msmsmsg;

    }
}
