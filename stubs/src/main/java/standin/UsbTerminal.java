// Stand-in for the card-reader terminal as a USB device: builds the device it presents (one
// vendor-specific interface with a bulk OUT and a bulk IN endpoint) and attaches it to
// Robolectric's UsbManager. Its transfers are answered by UsbTerminalConnection.
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import static org.robolectric.Shadows.shadowOf;

public class UsbTerminal {

	/** Attaches the terminal, which the app may open. */
	public static void attach(Context context) {
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface intf = new UsbInterface(0, 0, "terminal", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {out, in});
		UsbConfiguration config = new UsbConfiguration(1, "terminal", 0x80, 50);
		config.setInterfaces(new UsbInterface[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0001,
				UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "standin", "terminal", "1.0",
				new UsbConfiguration[] {config}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// The second argument gives the app permission at once, so hasPermission holds without a
		// prompt, unlike Android, where requestPermission asks the user first.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
	}
}
