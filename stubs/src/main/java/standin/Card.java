// Stand-in for a payment card held to the card-reader terminal stand-in (Terminal): what the
// terminal reads when the SDK asks it to swipe or insert a card. Plain data, no behaviour.
package standin;

import java.util.List;

public class Card {
	public boolean ic;            // IC (chip) card; false = magnetic stripe
	public String pan;            // primary account number, digits
	public String expiry;         // YYMM
	public String serviceCode;    // 3 digits (magnetic stripe)
	public String track2, track3; // track data, digits with '=' (track 3 optional)
	public String icData;         // the 55-field: EMV BER-TLV as hex, each TLV under 128 bytes
	public String cardSeqNum;     // card sequence number, e.g. "01"
	public boolean fallback;      // chip unreadable: the terminal reads the magnetic stripe (type 00)
	public List<String[]> applications; // non-null: the card asks for application selection (8521), {aid hex, label}
	public String signAndPin;     // non-null: the read is type 02 and carries it (hex) as isSignAndPin

	public static Card magnetic(String pan, String expiry, String serviceCode, String track2, String track3) {
		Card c = new Card();
		c.pan = pan;
		c.expiry = expiry;
		c.serviceCode = serviceCode;
		c.track2 = track2;
		c.track3 = track3;
		return c;
	}

	/** A magnetic card whose track 2 follows from its PAN, expiry and service code. */
	public static Card magnetic(String pan, String expiry, String serviceCode) {
		return magnetic(pan, expiry, serviceCode, pan + "=" + expiry + serviceCode + "0000000000", null);
	}

	public static Card ic(String pan, String expiry, String icData, String cardSeqNum) {
		Card c = magnetic(pan, expiry, "201");
		c.ic = true;
		c.icData = icData;
		c.cardSeqNum = cardSeqNum;
		return c;
	}

	/** An IC card with several applications: the swipe answers 8521 with their list first. */
	public static Card icWithApplications(String pan, String expiry, String icData, String cardSeqNum, List<String[]> applications) {
		Card c = ic(pan, expiry, icData, cardSeqNum);
		c.applications = applications;
		return c;
	}

	/** The chip of this card fails: the terminal falls back to its magnetic stripe. */
	public Card fallback() {
		fallback = true;
		return this;
	}
}
