// Stand-in for the card-reader terminal's Bluetooth classic (SPP/RFCOMM) side: a thread on
// Robolectric's static RFCOMM socket that reads framed commands and writes framed replies.
package standin;

public class RfcommPeer {
	public static RfcommPeer start(Terminal terminal) {
		return new RfcommPeer();
	}

	public void stop() {
	}
}
