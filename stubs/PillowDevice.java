/*
 * A stand-in for the Bluetooth LE pillow, which is a device and is not rebuilt: it runs on
 * Robolectric's Bluetooth shadows, under the phone's adapter, for one MAC address. The SDK's own
 * connectGatt reaches it through the device's gatt connection interceptor; it offers the pillow's
 * services, answers reads, writes and notification switches on the main looper as a device does,
 * and shows itself to a running LE scan when advertise() is called.
 *
 * What it answers: 0x54 and a time (kept); 0x52 and a page index: that page as a notification on
 * ...0003 (0x0e, the index in 2 bytes, 20 data bytes; the last page with 0xff in place of 0x0e);
 * 0x4c: a heart-rate notification on ...0004 every second ([time low, time high, rate, on-bed])
 * until 0x4d. Like the phone's stack, it takes one read or write at a time: one that comes while
 * another is unanswered is lost.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

public class PillowDevice {
    private static final String PILLOW_UUID = "6e40000%d-b5a3-f393-e0a9-e50e24dcca9e";
    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PAGE_SIZE = 20;

    private final BluetoothDevice device;
    private final byte[] data;
    private final int[] heartRates;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services;
    private final BluetoothGattCharacteristic pages;
    private final BluetoothGattCharacteristic heartRate;
    private final Set<UUID> notifying = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private long clock;
    private int heartRateSample = -1;
    private boolean failing;
    private boolean busy;

    /**
     * @param heartRates the real-time samples, sent in turn (0: off the bed)
     */
    public PillowDevice(String address, String name, byte[] data, int battery, String firmware, int... heartRates) {
        this.data = data;
        this.heartRates = heartRates;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);

        BluetoothGattService pillow = new BluetoothGattService(pillowUuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        pillow.addCharacteristic(characteristic(pillowUuid(2), BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        pages = notifier(pillowUuid(3));
        heartRate = notifier(pillowUuid(4));
        pillow.addCharacteristic(pages);
        pillow.addCharacteristic(heartRate);
        int count = (data.length + PAGE_SIZE - 1) / PAGE_SIZE;
        pillow.addCharacteristic(characteristic(pillowUuid(5), BluetoothGattCharacteristic.PROPERTY_READ,
                new byte[]{(byte) count, (byte) (count >> 8)}));
        services = List.of(pillow,
                service("0000180f", "00002a19", new byte[]{(byte) battery}),
                service("0000180a", "00002a26", firmware.getBytes(StandardCharsets.UTF_8)));
    }

    /** The time the phone last wrote with 0x54, in seconds. */
    public long clock() {
        return clock;
    }

    /** Shows the pillow, at this signal strength, to every LE scan now running. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** From now on every read and write is answered with GATT_FAILURE. */
    public void failRequests() {
        failing = true;
    }

    /** The link drops as when the pillow goes out of range. */
    public void drop() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private static UUID pillowUuid(int n) {
        return UUID.fromString(String.format(PILLOW_UUID, n));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        return characteristic;
    }

    private static BluetoothGattCharacteristic notifier(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static BluetoothGattService service(String service, String characteristic, byte[] value) {
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString(service + "-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(characteristic(
                UUID.fromString(characteristic + "-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, value));
        return gattService;
    }

    /** A new link from the phone: offer the services, then report it connected. */
    private void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(pages);
        shadow.allowCharacteristicNotification(heartRate);
        notifying.clear();
        heartRateSample = -1;
        busy = false;
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The pillow's reaction to what the phone wrote on ...0002. */
    private void received(byte[] value) {
        if (value[0] == 0x54 && value.length >= 5) {
            clock = (value[1] & 0xffL) | (value[2] & 0xffL) << 8 | (value[3] & 0xffL) << 16 | (value[4] & 0xffL) << 24;
        } else if (value[0] == 0x52 && value.length >= 3) {
            int index = (value[1] & 0xff) | (value[2] & 0xff) << 8;
            int from = Math.min(index * PAGE_SIZE, data.length);
            int to = Math.min(from + PAGE_SIZE, data.length);
            byte[] packet = new byte[3 + to - from];
            packet[0] = (byte) (to == data.length ? 0xff : 0x0e);
            packet[1] = value[1];
            packet[2] = value[2];
            System.arraycopy(data, from, packet, 3, to - from);
            main.post(() -> notify(pages, packet));
        } else if (value[0] == 0x4c && heartRateSample < 0) {
            heartRateSample = 0;
            main.postDelayed(this::sendHeartRate, 1000);
        } else if (value[0] == 0x4d) {
            heartRateSample = -1;
        }
    }

    private void sendHeartRate() {
        if (heartRateSample < 0 || heartRates.length == 0) {
            return;
        }
        int rate = heartRates[heartRateSample % heartRates.length];
        notify(heartRate, new byte[]{(byte) heartRateSample, (byte) (heartRateSample >> 8), (byte) rate, (byte) (rate > 0 ? 1 : 0)});
        heartRateSample++;
        main.postDelayed(this::sendHeartRate, 1000);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt != null && shadowOf(gatt).isConnected() && notifying.contains(characteristic.getUuid())) {
            characteristic.setValue(value);
            phone.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** Answers a request later, unless another is still unanswered: then it is lost. */
    private boolean answer(Runnable callback) {
        if (busy) {
            return false;
        }
        busy = true;
        main.post(() -> {
            busy = false;
            callback.run();
        });
        return true;
    }

    /**
     * Between the gatt and the phone's callback: every callback reaches the phone later on the main
     * looper, as from a real device, so a disconnect the phone asks for inside the "disconnected"
     * callback finds the link already down.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                heartRateSample = -1;
            }
            main.post(() -> phone.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> phone.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            answer(() -> phone.onCharacteristicRead(g, characteristic, failing ? BluetoothGatt.GATT_FAILURE : status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            if (answer(() -> phone.onCharacteristicWrite(g, characteristic, failing ? BluetoothGatt.GATT_FAILURE : status))
                    && !failing) {
                received(value);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (!answer(() -> phone.onDescriptorWrite(g, descriptor, status))) {
                return;
            }
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
        }
    }
}
