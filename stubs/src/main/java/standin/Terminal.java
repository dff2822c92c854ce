// Stand-in for the card-reader terminal device (the "mPOS" the SDK drives): a plain in-process
// terminal that answers the commands of device-protocol.md from the command's data and its own state.
package standin;

public class Terminal {
	private static volatile Terminal current;

	// configuration a test may set
	public String sn = "TY20240001";
	public String pn = "D20063240";
	public String version = "V1.00.00.R105";
	public String hardwareVersion = "HW1.0";
	public String csn = "1122334455667788";
	public boolean keypad = true;
	public int powerLevel = 80;
	public long amountLimit = 0;   // >0: a swipe whose amount is above it answers 8510
	public int waitMillis = 3000;  // how long a swipe or PIN waits for a card / a typed PIN

	public static synchronized Terminal start() {
		current = new Terminal();
		return current;
	}

	public static Terminal current() {
		return current;
	}

	public synchronized byte[] process(byte[] command) {
		return new byte[] {0x6D, 0x00};
	}

	public void presentCard(Card card) {
	}

	public void typePin(String pin) {
	}

	public void cancel() {
	}
}
