/*
 * Gives Robolectric tests of the SDK a bound service against the stub pillow and health server.
 * The static block starts the server stub on a free port and publishes its address as a system
 * property. bind() turns on the shadow Bluetooth adapter and LE feature before calling
 * deviceSupportBle4_0, and unbind() undoes the binding and resets the SDK's statics. Subclasses
 * drive the SDK through manager, move the main looper with idle, idleFor or await, and assert on
 * codes and values, which the callbacks fill in arrival order.
 */
package daltaria.binghan.com.pillowsdk.entity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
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
import daltaria.binghan.com.pillowsdk.utils.AppUtils;
import daltaria.binghan.com.pillowsdk.utils.PrfUtils;
import stubs.HealthServer;
import stubs.PillowDevice;

/**
 * Binds the SDK's service as an app does, against the pillow and health-server stand-ins, and
 * records what the callbacks receive. The SDK's statics outlive a test, so each test ends unbound
 * with them reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PillowTestBase implements PillowBleCallBack, ServiceStatusCallBack {
    protected static final String MAC = "C4:7C:8D:6A:11:22";
    /** The night the test pillow holds: 23:00 to 07:00 UTC. */
    protected static final String NIGHT_START = "2026-12-15 23:00:00";

    static {
        // Runs once when the class loads, so the property is set before any instance field,
        // manager included, is initialised. Port 0 lets the system pick a free port, and the
        // checked IOException is wrapped because a static initialiser cannot throw it.
        try {
            System.setProperty("pillowsdk.server.url", HealthServer.start(0).baseUrl());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final PillowManager manager = PillowManager.getInstance();
    protected final List<Integer> codes = new ArrayList<>();
    protected final List<String> values = new ArrayList<>();
    private boolean bound;

    @Before
    public void bind() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The status callback is set before deviceSupportBle4_0 and idle(), so statuses delivered
        // while the looper runs are recorded.
        manager.setServiceStatusCallback(this);
        manager.deviceSupportBle4_0(app);
        bound = true;
        idle();
        manager.setBleCallBack(this);
    }

    @After
    public void unbind() {
        // Skipped when unbindNow() has already unbound, so the service is never unbound twice.
        if (bound) {
            manager.unbindService(app);
            idle();
        }
        // These statics persist across tests in one JVM, so a connection flag, auto-connect
        // address or pillowOtaBegin left by one test would leak into the next.
        PillowManager.mPillowBleConnStat = false;
        PillowBleService.setmAutConnPillowAddr("");
        PillowBleService.pillowOtaBegin = false;
        PrfUtils.exit();
    }

    protected void unbindNow() {
        manager.unbindService(app);
        bound = false;
        idle();
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock. idleFor also
     * advances the clock, so delayed posts such as the stub pillow's one-second heart-rate
     * notifications run.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as replies come from the server's threads. */
    protected static void await(BooleanSupplier condition) {
        // Uses real time, not looper time, because the server answers on its own threads. After 10
        // seconds the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A night of 480 minutes: its start in seconds, then a heart rate a minute. */
    protected static byte[] night() {
        long seconds = AppUtils.getDateTimestampLong(NIGHT_START) / 1000;
        byte[] data = new byte[4 + 480];
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (seconds >> (8 * i));
        }
        for (int i = 4; i < data.length; i++) {
            // Rates cycle from 48 to 87 and are never 0, so every minute is on the bed: index 4
            // gives 52, index 39 gives 87, and index 40 wraps to 48.
            data[i] = (byte) (48 + i % 40);
        }
        return data;
    }

    protected static PillowDevice pillow(String address, byte[] data, int battery) {
        // The trailing 62 and 0 are the real-time samples, so heart-rate notifications alternate
        // between on the bed at 62 and off it.
        return new PillowDevice(address, PillowBleService.PILLOW_NAME, data, battery, "V1.2.3", 62, 0);
    }

    /** Scans for and connects the pillow, as connectDevice does when it is near. */
    protected void connect(PillowDevice pillow, String address) {
        // connectDevice must start the scan before advertise(), since the stub reports only to LE
        // scans registered at that moment. After idle(), opCode 1 must have been recorded.
        manager.connectDevice(address);
        pillow.advertise(-50);
        idle();
        assertTrue(codes.contains(1));
    }

    @Override
    public void onOperateResult(boolean isSuccess, int opCode) {
        codes.add(opCode);
    }

    @Override
    public void onHeartRateResult(int onBedTime, int rate, boolean isOnBed) {
        values.add("heart rate " + onBedTime + " " + rate + " " + isOnBed);
    }

    @Override
    public void onBatteryLevelResult(int level) {
        values.add("battery " + level);
    }

    @Override
    public void onVersionResult(String version) {
        values.add("version " + version);
    }

    @Override
    public void onSyncProgressResult(int number) {
        values.add("progress " + number);
    }

    @Override
    public void onServiceStatusResult(int status) {
        values.add("status " + status);
    }
}
