/*
 * Tests the Bluetooth side of PillowManager against PillowDevice objects on Robolectric's shadowed
 * adapter, checking the codes and values lists kept by PillowTestBase. Each test connects, drives
 * one feature, lets the main looper run with idle or idleFor, and compares the exact code
 * sequence, so an added or reordered callback in the SDK breaks these lists. connected and links
 * read the shadow's GATT list for an address: links counts every GATT ever opened, while connected
 * asks whether any of them is still up.
 */
package daltaria.binghan.com.pillowsdk.entity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import daltaria.binghan.com.pillowsdk.utils.AppUtils;
import daltaria.binghan.com.pillowsdk.utils.PrfUtils;
import stubs.PillowDevice;

/**
 * Jobs 1 to 6, 8 (the pillow's half), 9, 14 and 15, against the pillow stand-in.
 */
public class PillowBluetoothTest extends PillowTestBase {

    /**
     * True while any GATT opened to the address is connected. After a reconnect the earlier GATT
     * stays in the list, so checking only the last one would not be the same.
     */
    private static boolean connected(String address) {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts().stream()
                .anyMatch(gatt -> shadowOf(gatt).isConnected());
    }

    /**
     * A reconnect raises this count to 2, and a disconnect that does not reconnect leaves it
     * unchanged.
     */
    private static int links(String address) {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts().size();
    }

    @Test
    public void bindReportsStatusChecksBleAndUnbindForgetsThePillow() {
        // The base setup has already bound the service, so status 39 is present before this test
        // calls anything.
        assertTrue(values.contains("status 39"));
        connect(pillow(MAC, night(), 55), MAC);
        assertEquals(MAC, PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR));

        // Unbinding has to take the link down: no GATT stays connected, and 2 is among the codes.
        unbindNow();
        assertFalse(connected(MAC));
        assertTrue(codes.contains(2));

        // With the LE feature off, a fresh support check reports only 21 and empties the saved
        // address that connect had set.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        codes.clear();
        manager.deviceSupportBle4_0(app);
        idle();
        assertEquals("", PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR));
        assertEquals(List.of(21), codes);
        // Calling the recorded ServiceConnection's onServiceDisconnected directly makes the SDK
        // report status 23, as when the system drops the service.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        idle();
        assertEquals("status 23", values.get(values.size() - 1));
        unbindNow();
    }

    @Test
    public void connectDeviceScansConnectsAndSetsTheTime() {
        PillowDevice pillow = pillow(MAC, night(), 55);
        manager.connectDevice(MAC);
        // An advertisement at -80 leaves the scan running, while the one at -50 ends it, so only
        // the stronger signal is taken.
        pillow.advertise(-80);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        pillow.advertise(-50);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        idle();

        // The exact sequence for a scan that ends in a connection. The clock check below shows
        // that the pillow's time was set to within 5 s of now along this path.
        assertEquals(List.of(18, 0, 0, 3, 3, 1, 5), codes);
        assertEquals(MAC, PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - pillow.clock()) < 5);
    }

    @Test
    public void scanTimesOutWithNoPillowAndStops() {
        // No PillowDevice advertises this address, so after 30 s of looper time the scan gives up
        // with 18, 3, 19. A later stopScanDevice still reports 3 on its own.
        manager.connectDevice("C4:7C:8D:6A:00:00");
        idleFor(30000);
        assertEquals(List.of(18, 3, 19), codes);

        codes.clear();
        manager.stopScanDevice();
        idle();
        assertEquals(List.of(3), codes);
    }

    @Test
    public void disconnectStaysDownWhileADropReconnects() {
        PillowDevice pillow = pillow(MAC, night(), 55);
        connect(pillow, MAC);
        // After drop, the SDK opens a second GATT and is connected again within 5.1 s. After
        // disconnectDevice the count stays at 2 for 6 s, so a requested disconnect must not start
        // a reconnect.
        pillow.drop();
        idleFor(5100);
        assertTrue(connected(MAC));
        assertEquals(2, links(MAC));

        codes.clear();
        manager.disconnectDevice(MAC);
        idleFor(6000);
        assertEquals(List.of(2), codes);
        assertEquals("", PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR));
        assertFalse(connected(MAC));
        assertEquals(2, links(MAC));
    }

    @Test
    public void batteryIsReadAndCappedAt100() {
        // This read comes before any connection and yields neither text nor 14. Later, 200 from
        // the pillow is reported as 100, and after switching addresses the read follows the new
        // pillow.
        manager.readBatteryLevel();
        connect(pillow(MAC, night(), 200), MAC);
        manager.readBatteryLevel();
        idle();
        manager.disconnectDevice(MAC);
        idle();
        String other = "C4:7C:8D:6A:11:33";
        connect(pillow(other, night(), 55), other);
        manager.readBatteryLevel();
        idle();
        assertEquals(List.of("battery 100", "battery 55"), values.subList(1, values.size()));
        assertEquals(2, codes.stream().filter(code -> code == 14).count());
    }

    @Test
    public void versionIsRead() {
        connect(pillow(MAC, night(), 55), MAC);
        codes.clear();
        // Two requests queued without idling in between still answer in order: 14, then 16.
        manager.readBatteryLevel();
        manager.readBLEVersion();
        idle();
        assertEquals(List.of(14, 16), codes);
        assertTrue(values.contains("version V1.2.3"));
    }

    @Test
    public void failedRequestsReportTheirCodes() {
        PillowDevice pillow = pillow(MAC, night(), 55);
        // The pillow fails its requests and the GATT write is set to fail, so the connect sequence
        // stops at 1 and the three calls add 7, 15 and 17. No value text appears beyond the bind
        // status.
        pillow.failRequests();
        connect(pillow, MAC);
        manager.readBatteryLevel();
        shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0))
                .setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED);
        manager.disableRealtimeHeartRate();
        manager.readBLEVersion();
        idle();
        assertEquals(List.of(18, 0, 3, 3, 1, 7, 15, 17), codes);
        assertEquals(List.of("status 39"), values);
    }

    @Test
    public void syncDownloadsEveryPageZipsAndUploadsThem() throws IOException {
        byte[] data = night();
        connect(pillow(MAC, data, 55), MAC);
        // A sync needs a token, so the test waits for 29, the code for a granted authorization.
        manager.pillowAuth("app", "secret");
        await(() -> codes.contains(29));
        codes.clear();
        manager.syncPillowAllData();
        idleFor(1000);
        await(() -> codes.contains(22));

        // Pages are 20 bytes, rounded up: (length + 19) / 20. For example, 480 bytes give 24 pages
        // and 481 bytes give 25.
        int pages = (data.length + 19) / 20;
        // 6 opens the sync, and 12 comes once for each page after the first.
        assertEquals(6, (int) codes.get(0));
        assertEquals(pages - 1, codes.stream().filter(code -> code == 12).count());
        List<Integer> progress = new ArrayList<>();
        values.stream().filter(value -> value.startsWith("progress ")).forEach(value -> progress.add(Integer.valueOf(value.substring(9))));
        assertEquals(List.of(95, 100), progress.subList(progress.size() - 2, progress.size()));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        // The download is kept as lowercase hex in Coding/data.txt. writeFileToSDCard also packs
        // the same text as data.txt, the first entry of downloadData.zip beside it.
        File dir = new File(Environment.getExternalStorageDirectory(), "Coding");
        String hex = AppUtils.bytesToHex(data);
        assertEquals(hex, new String(Files.readAllBytes(new File(dir, "data.txt").toPath())));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, "downloadData.zip")))) {
            assertEquals("data.txt", zip.getNextEntry().getName());
            assertEquals(hex, new String(zip.readAllBytes()));
        }
    }

    @Test
    public void syncWithTwentyPagesOrFewerDownloadsNothing() {
        // 400 bytes give (400 + 19) / 20 = 20 pages, so the sync reports 11 and nothing else
        // within 2 s.
        connect(pillow(MAC, Arrays.copyOf(night(), 400), 55), MAC);
        codes.clear();
        manager.syncPillowAllData();
        idleFor(2000);
        assertEquals(List.of(11), codes);
    }

    @Test
    public void realtimeHeartRateRunsUntilDisabled() {
        connect(pillow(MAC, night(), 55), MAC);
        codes.clear();
        manager.enableRealtimeHeartRate();
        // 2.6 s yield exactly two readings, each reported with 20. After disabling, 3 s more add
        // no code.
        idleFor(2600);
        assertEquals(List.of("heart rate 0 62 true", "heart rate 1 0 false"), values.subList(1, values.size()));
        assertEquals(List.of(20, 20), codes);

        manager.disableRealtimeHeartRate();
        idleFor(3000);
        assertEquals(2, codes.size());
    }

    @Test
    public void bluetoothOffDisconnectsAndOnReconnectsTheSavedPillow() {
        connect(pillow(MAC, night(), 55), MAC);
        codes.clear();
        // Turning Bluetooth off reports 3 then 2 and drops the link. Turning it on rescans and
        // reconnects the saved address without any connectDevice call.
        switchBluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(List.of(3, 2), codes);
        assertFalse(connected(MAC));

        codes.clear();
        switchBluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(List.of(18, 3, 1, 5), codes);
        assertTrue(connected(MAC));
    }

    /**
     * The adapter's enabled flag is changed before the broadcast, so the adapter already matches
     * EXTRA_STATE when the receiver runs.
     */
    private void switchBluetooth(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void firmwareUpdateScanBroadcastsDfuDevices() {
        List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra(PillowBleService.EXTRA_DEVS_SCAN_ADDR) + " " + intent.getStringExtra(PillowBleService.EXTRA_DEVS_ADDR));
            }
        }, new IntentFilter(PillowBleService.ACTION_SCAN_RES_DFU));
        String dfu = "C4:7C:8D:6A:11:44";
        // With pillowOtaBegin set, a device advertising under GLDFU_NAME is reported in a local
        // broadcast on ACTION_SCAN_RES_DFU that carries its name and address.
        PillowDevice updater = new PillowDevice(dfu, PillowBleService.GLDFU_NAME, new byte[0], 55, "DFU");
        PillowBleService.pillowOtaBegin = true;
        manager.connectDevice(dfu);
        updater.advertise(-50);
        idle();
        assertEquals(List.of(PillowBleService.GLDFU_NAME + " " + dfu), seen);
    }
}
