/*
 * Tests DeviceBLEApi, both directly and through AndroidDeviceApi "BleDevice", against a GattPeer
 * that plays the terminal's GATT server and feeds the Terminal. Each test gets a fresh terminal
 * and peer from setUp, and most connect first through connected(). The tests cover a plain
 * command, wait frames and fragmented replies, a wait frame restarting the reply timeout, losing
 * the link, and a missing write characteristic.
 */
package com.cylalix.tyblelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.device.utils.GPMethods;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.GattPeer;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class DeviceBLEApiTest {

    private static final String MAC = "00:11:22:33:44:55";
    private static final byte[] QUERY_DEVICESN = GPMethods.str2bytes("FE01010600");

    private final Context context = RuntimeEnvironment.getApplication();
    private Terminal terminal;
    private GattPeer peer;

    @Before
    public void setUp() {
        // Granted before each test, since Android 12 and later require it for GATT connections.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        terminal = Terminal.start();
        peer = GattPeer.start(MAC);
    }

    @Test
    public void commandOverBle() {
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<Boolean, Context, Object>();
        assertTrue(api.init(context, "BleDevice"));
        assertTrue(api.connect(MAC));
        byte[] recv = new byte[300];
        int len = api.transCommand(QUERY_DEVICESN, QUERY_DEVICESN.length, recv, 3000);
        assertSnReply(recv, len);
        assertTrue(api.disConnect());
        // A zero or negative length after disConnect means no reply was delivered.
        assertTrue(api.transCommand(QUERY_DEVICESN, QUERY_DEVICESN.length, recv, 3000) <= 0);
    }

    // Wait frames ahead of the reply (alone and sharing a notification with the header), and a
    // reply split over several notifications.
    @Test
    public void waitFramesAndSplitReply() {
        // A 38-character SN lengthens the reply so that it spans several notifications.
        terminal.sn = "SN0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Three wait frames come before the reply, and transCommand must skip them without ending
        // its wait.
        peer.waitFrames = 3;
        DeviceBLEApi ble = connected();
        byte[] recv = new byte[300];
        assertSnReply(recv, ble.transCommand(QUERY_DEVICESN, QUERY_DEVICESN.length, recv, 3000));
    }

    @Test
    public void waitFrameRestartsTheTimeout() throws InterruptedException {
        DeviceBLEApi ble = connected();
        // hold stops the peer from answering until release, so the test decides when the reply
        // arrives.
        peer.hold = true;
        int[] len = new int[1];
        Thread command = new Thread(() -> len[0] = ble.transCommand(QUERY_DEVICESN, 5, new byte[300], 1000));
        command.start();
        awaitReplyWait(command);
        // The clock moves 800 ms, then a wait frame arrives, then it moves 800 ms more. That is
        // 1600 ms in total, past the 1000 ms timeout, so a live thread shows the wait frame
        // restarted the count.
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        peer.sendWaitFrame();
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        // A real sleep lets the command thread see the advanced clock before the check.
        Thread.sleep(200);
        assertTrue(command.isAlive());
        peer.release();
        command.join(5000);
        assertTrue(len[0] > 0);

        command = new Thread(() -> len[0] = ble.transCommand(QUERY_DEVICESN, 5, new byte[300], 1000));
        command.start();
        awaitReplyWait(command);
        // No wait frame this time: 1100 ms past the 1000 ms timeout ends the call with -3.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        command.join(5000);
        assertEquals(-3, len[0]);
        peer.release();
    }

    // Out of range the link drops with a timeout status: the GATT is closed and commands fail at once.
    @Test
    public void outOfRange() {
        DeviceBLEApi ble = connected();
        peer.goOutOfRange();
        // Either flag still being set would mean the drop went unnoticed.
        assertFalse(ble.deviceReady || ble.connected);
        assertEquals(null, ble.bluetoothGatt);
        // With no GATT left, transCommand returns -1 rather than the -3 that a timeout gives.
        assertEquals(-1, ble.transCommand(QUERY_DEVICESN, 5, new byte[300], 1000));
    }

    @Test
    public void missingWriteCharacteristic() {
        // The peer offers the service without its write characteristic, so connect must fail and
        // set characteristicNotFound.
        peer.withoutWriteCharacteristic = true;
        DeviceBLEApi ble = new DeviceBLEApi();
        ble.init(context, "");
        assertFalse(ble.connect(MAC));
        assertTrue(ble.characteristicNotFound);
        assertTrue(ble.transCommand(QUERY_DEVICESN, 5, new byte[300], 1000) <= 0);
    }

    private DeviceBLEApi connected() {
        DeviceBLEApi ble = new DeviceBLEApi();
        ble.init(context, "");
        assertTrue(ble.connect(MAC));
        return ble;
    }

    private void assertSnReply(byte[] recv, int len) {
        // Both sides are upper-cased so hex letter case cannot cause a mismatch.
        String reply = GPMethods.bytesToHexString(java.util.Arrays.copyOf(recv, len)).toUpperCase();
        assertTrue(reply, reply.endsWith("9000"));
        assertTrue(reply, reply.contains(GPMethods.bytesToHexString(terminal.sn.getBytes()).toUpperCase()));
    }

    // The command is written once its thread sleeps in the receive loop.
    private static void awaitReplyWait(Thread command) throws InterruptedException {
        // Polls every millisecond with no upper bound, so a command thread that never sleeps hangs
        // the test.
        while (command.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
    }
}
