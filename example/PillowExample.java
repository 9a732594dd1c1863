/*
 * Walks one SDK session from service binding to unbinding under Robolectric, with a local
 * HealthServer and a PillowDevice for the pillow. The class is its own callback target:
 * onServiceStatusResult sets bound and onOperateResult appends to codes, and run waits on those
 * two fields through runUntil before each next call. The order matters, because each wait lets the
 * main looper deliver the callbacks that the following step needs.
 */
package example;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import daltaria.binghan.com.pillowsdk.PillowBleCallBack;
import daltaria.binghan.com.pillowsdk.ServiceStatusCallBack;
import daltaria.binghan.com.pillowsdk.entity.PillowManager;
import daltaria.binghan.com.pillowsdk.entity.RateData;
import daltaria.binghan.com.pillowsdk.entity.SleepData;
import daltaria.binghan.com.pillowsdk.entity.StatisticSleepData;
import stubs.HealthServer;
import stubs.PillowDevice;

/**
 * What an app does with the SDK, from binding to unbinding, with Robolectric as the phone and
 * the stand-ins from stubs/ as the pillow and the health server. Prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PillowExample implements PillowBleCallBack, ServiceStatusCallBack {
    private static final String PILLOW = "C4:7C:8D:6A:20:01";
    private final List<Integer> codes = new ArrayList<>();
    private boolean bound;

    @Test
    public void run() throws IOException {
        HealthServer server = HealthServer.start(0);
        System.setProperty("pillowsdk.server.url", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PillowDevice pillow = new PillowDevice(PILLOW, "DALTARIA_PILLOW", night(), 80, "V1.0.7", 61, 63, 60);

        PillowManager sdk = PillowManager.getInstance();
        sdk.setServiceStatusCallback(this);
        // Binding is asynchronous, and status 39 only arrives through onServiceStatusResult, so
        // the looper must run before setBleCallBack is set and a device is connected.
        sdk.deviceSupportBle4_0(app);
        runUntil(() -> bound);
        sdk.setBleCallBack(this);

        sdk.connectDevice(PILLOW);
        pillow.advertise(-55);
        runUntil(() -> codes.contains(5));
        sdk.readBatteryLevel();
        sdk.readBLEVersion();
        // The battery and version requests are queued back to back, and only 16 is awaited, which
        // is the later of the two replies.
        runUntil(() -> codes.contains(16));
        sdk.pillowAuth("example-app", "example-secret");
        runUntil(() -> codes.contains(29));
        sdk.syncPillowAllData();
        // Any of these four codes ends the sync, so a refused step ends the wait as well. Only 22
        // passes the assertion that follows.
        runUntil(() -> codes.contains(22) || codes.contains(24) || codes.contains(25) || codes.contains(27));
        assertTrue("the sync did not end in 22", codes.contains(22));

        sdk.enableRealtimeHeartRate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        sdk.disableRealtimeHeartRate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // These queries return at once with no waiting, so they read the records that were stored
        // during the sync above.
        for (SleepData sleep : sdk.queryPillowDataByDuration("2026-12-15 12:00:00", "2026-12-16 12:00:00")) {
            System.out.println("sleep record " + sleep);
        }
        for (StatisticSleepData statistic : sdk.queryPillowStatisticSleepDateByTimeArea("2026-12-15 12:00:00", "2026-12-16 12:00:00")) {
            System.out.println("sleep statistics " + statistic);
        }
        for (RateData rate : sdk.queryHeartRateByDuration("2026-12-15 12:00:00", "2026-12-16 12:00:00")) {
            System.out.println("heart-rate record " + rate.getPeriodId() + " from " + rate.getStart() + " to " + rate.getEnd() + " rr " + rate.getRr());
        }

        sdk.disconnectDevice(PILLOW);
        shadowOf(Looper.getMainLooper()).idle();
        sdk.unbindService(app);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Lets the main looper run, as Android would, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        // The loop runs at most 1000 rounds of 100 ms looper time plus a 10 ms real sleep, which
        // lets request threads finish. If the limit is reached it returns without an error, and
        // the next wait or assertion has to notice.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The pillow's night of 2026-12-15, 23:00 to 07:00 UTC: its start in seconds, then a heart rate a minute. */
    private static byte[] night() {
        // The start is written low byte first into data[0..3]: byte i is start shifted right by
        // 8·i, keeping only its low 8 bits.
        long start = 1797375600L;
        byte[] data = new byte[4 + 480];
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (start >> (8 * i));
        }
        for (int i = 0; i < 480; i++) {
            // The first 20 minutes and the last 19 minutes are 78. In between, the value steps
            // every 30 minutes through 52, 58, 64 and 70. For example, i = 100 gives 100/30 = 3,
            // then 3 % 4 = 3, so 52 + 18 = 70.
            data[4 + i] = (byte) (i < 20 || i > 460 ? 78 : 52 + (i / 30) % 4 * 6);
        }
        return data;
    }

    @Override
    public void onServiceStatusResult(int status) {
        System.out.println("service status " + status);
        // Any later status other than 39, such as 23, sets bound back to false.
        bound = status == 39;
    }

    @Override
    public void onOperateResult(boolean isSuccess, int opCode) {
        System.out.println("opCode " + opCode + (isSuccess ? "" : " (failed)"));
        codes.add(opCode);
    }

    @Override
    public void onHeartRateResult(int onBedTime, int rate, boolean isOnBed) {
        System.out.println("heart rate " + onBedTime + ", " + rate + ", " + isOnBed);
    }

    @Override
    public void onBatteryLevelResult(int level) {
        System.out.println("battery " + level);
    }

    @Override
    public void onVersionResult(String version) {
        System.out.println("firmware " + version);
    }

    @Override
    public void onSyncProgressResult(int number) {
        System.out.println("sync progress " + number);
    }
}
