// Stand-in for the configuration server that ADIPlugin calls (audio/Bluetooth parameters,
// unsupported-phone reports, the Bluetooth device list): a small HTTP server on 127.0.0.1.
package standin;

import java.util.ArrayList;
import java.util.List;

public class ConfigServer {
	/** version of the device list served by queryBtAddress (compared as a string with the local one) */
	public volatile String btVersion = "20240101";
	/** the device list: {type (PN), from MAC hex, to MAC hex} */
	public final List<String[]> btDevices = new ArrayList<>();
	/** every phone reported by uploadUnsupportPhone: {model, factory, OSVersion, commType, deviceType} */
	public final List<String[]> unsupportedPhones = new ArrayList<>();

	public static ConfigServer start(int port) {
		return new ConfigServer();
	}

	public void stop() {
	}
}
