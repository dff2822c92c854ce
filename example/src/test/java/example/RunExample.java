package example;

import android.app.Application;

import com.cylalix.device.utils.GPMethods;
import com.cylalix.tymposapi.Constant;
import com.cylalix.tymposapi.DeviceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import standin.Card;
import standin.ConfigServer;
import standin.RfcommPeer;
import standin.Terminal;

/**
 * The app's part, run under Robolectric (the Android host): a terminal stand-in on the Bluetooth
 * side with a card held to it, then 003's DeviceApi as an app drives it. Run with
 * mvn -q -pl example -am test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// The path is relative to the working directory, which Maven sets to the example module.
		app.getAssets().addAssetPath(new File("target/robolectric-assets.apk").getAbsolutePath());

		Terminal terminal = Terminal.start();
		RfcommPeer peer = RfcommPeer.start(terminal);
		ConfigServer server = ConfigServer.start(15001); // where the SDK fetches the terminal's Bluetooth parameters
		// With no track 2 given, Card builds it from the PAN, '=', expiry, service code and ten
		// zeros: 6222021234567890=28121010000000000.
		terminal.presentCard(Card.magnetic("6222021234567890", "2812", "101"));
		terminal.typePin("123456"); // what the holder will type on the terminal's keypad

		DeviceApi api = new DeviceApi(app);
		api.initDevice("BlueToothDevice");
		System.out.println("connected: " + api.connectDevice("00:11:22:33:44:55"));
		// working keys as the host sends them: each encrypted under the terminal's main key, with its check value
		byte[] key = GPMethods.str2bytes("0123456789ABCDEF0123456789ABCDEF");
		// The same block is passed as all three working keys.
		String block = Terminal.keyBlock(terminal.mainKey, key);
		api.updateWorkingKey(block, block, block);

		System.out.println("SN: " + GPMethods.hexStr2Str(api.getDeviceSN()));
		String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		HashMap<String, String> card = api.readCard("100", now, (byte) 0, (byte) 60);
		System.out.println("card: " + card.get("cardNumber") + ", expiry " + card.get("expiryDate")
				+ ", track 2 " + card.get("encTrack2Ex") + ", PIN block " + card.get("pin"));
		byte[] message = "0200 6222021234567890 000000000100".getBytes();
		System.out.println("MAC: " + api.getMac(message, Constant.MacAlgorithm.X99).get("resultMac"));

		api.disconnectDevice();
		peer.stop();
		server.stop();
	}
}
