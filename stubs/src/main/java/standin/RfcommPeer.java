// Stand-in for the card-reader terminal's Bluetooth classic (SPP/RFCOMM) side: a thread on
// Robolectric's static RFCOMM socket that reads framed commands and writes framed replies.
// Frames both ways: [length hi][length lo][bytes]. A new command cancels what the terminal waits for
// (Terminal.cancel()), and the reply of a command cancelled that way is dropped, so every command gets
// exactly one reply.
// The socket's input side is swapped for a plain buffer (Feed): Robolectric's pipe refuses writes once
// the thread that last read it has ended ("Read end dead"), and the SDK reads from ever new threads.
// So start the peer before the SDK connects.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RfcommPeer {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final long READ_TIMEOUT_MS = 2000;

	private final Terminal terminal;
	private final InputStream fromSdk;
	private final Feed toSdk = new Feed();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final AtomicInteger latest = new AtomicInteger();
	private final Thread reader;
	private volatile boolean running = true;

	private RfcommPeer(Terminal terminal) throws IOException {
		this.terminal = terminal;
		// Robolectric hands out one RFCOMM socket for every device and UUID: the SDK's socket
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
				.createRfcommSocketToServiceRecord(SPP_UUID);
		fromSdk = shadowOf(socket).getOutputStreamSink();
		try {
			Field in = ShadowBluetoothSocket.class.getDeclaredField("inputStream");
			in.setAccessible(true);
			in.set(shadowOf(socket), toSdk);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		reader = new Thread(this::readLoop, "rfcomm-peer");
		reader.setDaemon(true);
	}

	public static RfcommPeer start(Terminal terminal) {
		try {
			RfcommPeer peer = new RfcommPeer(terminal);
			peer.reader.start();
			return peer;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		running = false;
		terminal.cancel();
		try {
			reader.join(READ_TIMEOUT_MS);
			worker.shutdownNow();
			worker.awaitTermination(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void readLoop() {
		byte[] head = new byte[2];
		while (running) {
			try {
				if (!read(head, true)) {
					continue;
				}
				byte[] command = new byte[(head[0] & 0xFF) << 8 | (head[1] & 0xFF)];
				if (!read(command, false)) {
					continue; // a frame cut short: drop it
				}
				int id = latest.incrementAndGet();
				terminal.cancel(); // a command still waiting for a card or PIN gives way to this one
				worker.execute(() -> answer(id, command));
			} catch (IOException e) {
				sleep(); // the SDK's writing thread went away; a new one will write the next frame
			}
		}
	}

	private void answer(int id, byte[] command) {
		byte[] reply = terminal.process(command);
		if (reply == null || id != latest.get() || !running) {
			return;
		}
		byte[] frame = new byte[reply.length + 2];
		frame[0] = (byte) (reply.length >> 8);
		frame[1] = (byte) reply.length;
		System.arraycopy(reply, 0, frame, 2, reply.length);
		toSdk.add(frame);
	}

	/** Fills buf; false when nothing came (idle) or, once begun, the rest did not come in time. */
	private boolean read(byte[] buf, boolean idle) throws IOException {
		int got = 0;
		long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
		while (got < buf.length) {
			int n = fromSdk.available();
			if (n > 0) {
				got += fromSdk.read(buf, got, Math.min(n, buf.length - got));
				continue;
			}
			sleep();
			if (got == 0 && idle || !running || System.currentTimeMillis() > deadline) {
				return false;
			}
		}
		return true;
	}

	/** What the SDK reads from the socket: bytes the peer added, with no thread bookkeeping. */
	private static final class Feed extends InputStream {
		private byte[] bytes = new byte[0];

		synchronized void add(byte[] b) {
			bytes = Arrays.copyOf(bytes, bytes.length + b.length);
			System.arraycopy(b, 0, bytes, bytes.length - b.length, b.length);
			notifyAll();
		}

		@Override
		public synchronized int available() {
			return bytes.length;
		}

		@Override
		public synchronized int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			try {
				while (bytes.length == 0) {
					wait();
				}
			} catch (InterruptedException e) {
				throw new java.io.InterruptedIOException();
			}
			int n = Math.min(len, bytes.length);
			System.arraycopy(bytes, 0, b, off, n);
			bytes = Arrays.copyOfRange(bytes, n, bytes.length);
			return n;
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
