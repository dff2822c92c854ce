// Stand-in for the card-reader terminal's USB side: a Robolectric shadow of UsbDeviceConnection
// whose bulk OUT transfers hand each command to the terminal stand-in and whose bulk IN transfers
// return its replies; the reply of a command that a newer one ended is dropped. Tests name it in
// @Config(shadows = UsbTerminalConnection.class).
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbTerminalConnection extends ShadowUsbDeviceConnection {

	private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
	private final AtomicInteger latest = new AtomicInteger();

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			// the terminal works on its own thread: a swipe or PIN may wait for the card holder
			Terminal terminal = Terminal.current();
			byte[] command = Arrays.copyOfRange(buffer, offset, offset + length);
			int id = latest.incrementAndGet();
			Thread worker = new Thread(() -> {
				byte[] reply = terminal.process(command);
				if (id == latest.get()) {
					replies.add(reply);
				}
			}, "usb-terminal");
			worker.setDaemon(true);
			worker.start();
			// Returns the whole length at once and ignores the timeout, unlike Android, whose OUT
			// transfer returns only after the data is sent or the timeout passes.
			return length;
		}
		byte[] reply;
		try {
			// as on Android, a timeout of 0 waits for ever
			reply = timeout == 0 ? replies.take() : replies.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return -1;
		}
		if (reply == null) {
			return -1;
		}
		int n = Math.min(reply.length, length);
		System.arraycopy(reply, 0, buffer, offset, n);
		return n;
	}
}
