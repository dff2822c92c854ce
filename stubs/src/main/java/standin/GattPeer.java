// Stand-in for the card-reader terminal's Bluetooth LE radio: a GATT peer on Robolectric's GATT
// shadows that offers the terminal's service, reads the command frames the phone writes, has
// Terminal.current() answer them and sends each reply back as notifications. A new command ends what
// the terminal waits for, and the reply of the command it ends is dropped.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class GattPeer extends BluetoothGattCallback {
	// The terminal's GATT layout and frame header, the same as the SDK's BleUuidConfig and
	// PacketUtils: [0] 0x02 data, [1..4] payload length big-endian; a wait frame has 0x80 at [0]
	// and [7]. Notifications carry at most 20 bytes.
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int HEADER = 10;
	private static final int CHUNK = 20;

	/** A terminal whose service lacks the write characteristic. */
	public volatile boolean withoutWriteCharacteristic;
	/** Wait frames a slow terminal sends ahead of each reply. */
	public volatile int waitFrames;
	/** Each reply waits for release(), as while the terminal still works on the command. */
	public volatile boolean hold;

	private final String address;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final Semaphore replyReleased = new Semaphore(0);
	private final AtomicInteger latest = new AtomicInteger();
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback phone;
	private volatile BluetoothGattCharacteristic notifyCharacteristic;

	private GattPeer(String address) {
		this.address = address;
	}

	/** Puts the terminal in reach at this address: the phone's connectGatt reaches this peer. */
	public static GattPeer start(String address) {
		GattPeer peer = new GattPeer(address);
		ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		device.setGattConnectionInterceptor(peer::open);
		return peer;
	}

	private void open(BluetoothGatt g) {
		ShadowBluetoothGatt shadow = Shadow.extract(g);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		if (!withoutWriteCharacteristic) {
			service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		gatt = g;
		notifyCharacteristic = notify;
		phone = shadow.getGattCallback();
		shadow.setGattCallback(this);
		// The link comes up a moment later, once the phone waits for it (connectGatt has returned).
		Thread caller = Thread.currentThread();
		new Thread(() -> {
			while (caller.isAlive() && caller.getState() != Thread.State.TIMED_WAITING) {
				pause();
			}
			shadow.notifyConnection(address);
		}).start();
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
		phone.onConnectionStateChange(g, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		phone.onServicesDiscovered(g, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
		phone.onDescriptorWrite(g, descriptor, status);
	}

	/** A chunk the phone wrote: collect the frame; a whole command is answered on a thread of its own. */
	@Override
	public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
		byte[] chunk = characteristic.getValue().clone();
		phone.onCharacteristicWrite(g, characteristic, status);
		received.write(chunk, 0, chunk.length);
		byte[] frame = received.toByteArray();
		if (frame.length < HEADER || frame.length - HEADER < length(frame)) {
			return;
		}
		received.reset();
		byte[] command = Arrays.copyOfRange(frame, HEADER, frame.length);
		int id = latest.incrementAndGet();
		new Thread(() -> answer(id, command)).start();
	}

	private void answer(int id, byte[] command) {
		byte[] reply = Terminal.current().process(command);
		if (id != latest.get()) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < waitFrames; i++) {
			out.write(waitFrame(), 0, HEADER);
		}
		byte[] header = new byte[HEADER];
		header[0] = 0x02;
		for (int i = 0; i < 4; i++) {
			header[1 + i] = (byte) (reply.length >> (24 - 8 * i));
		}
		out.write(header, 0, HEADER);
		out.write(reply, 0, reply.length);
		if (hold) {
			try {
				replyReleased.tryAcquire(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
		}
		byte[] stream = out.toByteArray();
		for (int i = 0; i < stream.length; i += CHUNK) {
			notifyPhone(Arrays.copyOfRange(stream, i, Math.min(stream.length, i + CHUNK)));
		}
	}

	public void release() {
		replyReleased.release();
	}

	/** The terminal goes out of range: the link drops with a connection timeout (status 8). */
	public void goOutOfRange() {
		phone.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** A wait frame on its own, as the terminal sends while it works on a command. */
	public void sendWaitFrame() {
		notifyPhone(waitFrame());
	}

	private synchronized void notifyPhone(byte[] chunk) {
		notifyCharacteristic.setValue(chunk);
		phone.onCharacteristicChanged(gatt, notifyCharacteristic, chunk);
	}

	private static byte[] waitFrame() {
		byte[] frame = new byte[HEADER];
		frame[0] = (byte) 0x80;
		frame[7] = (byte) 0x80;
		return frame;
	}

	private static int length(byte[] header) {
		return ((header[1] & 0xFF) << 24) | ((header[2] & 0xFF) << 16) | ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
	}

	private static void pause() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
