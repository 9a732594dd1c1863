/*
 * Android bound service that drives one Bluetooth LE pillow and reports every outcome to a single
 * PillowBleCallBack. A client binds, calls checkDeviceSupportBle4_0 first so the adapter is set,
 * then scans, connects and queues reads, writes and notification changes through MyBinder.
 * sendPillowData issues queued requests one at a time, and each GATT callback clears the pending
 * flag and issues the next. GATT and scan events become numbered messages on handler, which calls
 * the callback on the thread that created the service. Server replies arrive through CallBus: an
 * upload reply fans out one heart-rate request per period id plus one list request, replies are
 * stored through PillowSleepSqlUtil and PillowRateSqlUtil, and completion is reported once the
 * list reply and all heart-rate replies have arrived.
 */
package daltaria.binghan.com.pillowsdk.entity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import daltaria.binghan.com.pillowsdk.PillowBleCallBack;
import daltaria.binghan.com.pillowsdk.callbus.CallBus;
import daltaria.binghan.com.pillowsdk.callbus.CallEntity;
import daltaria.binghan.com.pillowsdk.callbus.CallEvent;
import daltaria.binghan.com.pillowsdk.model.PillowModel;
import daltaria.binghan.com.pillowsdk.utils.AppUtils;
import daltaria.binghan.com.pillowsdk.utils.PrfUtils;

/**
 * Implements CallEvent so that CallBus can deliver the server responses for the four event types
 * registered in onCreate.
 */
public class PillowBleService extends Service implements CallEvent {
    private final static String TAG = "PillowBleService";

    /**
     * DFU服务产品名称
     */
    public final static String GLDFU_NAME = "DALTARIA_DFU";
    /**
     * 产品名称
     */
    public final static String PILLOW_NAME = "DALTARIA_PILLOW";
    /**
     * 定义广播
     */
    public final static String ACTION_FUNC_ENA = "PillowBleService.ACTION_FUNC_ENA";
    public final static String ACTION_FUNC_DIS = "PillowBleService.ACTION_FUNC_DIS";
    public final static String ACTION_SCAN_BGN = "PillowBleService.ACTION_SCAN_BGN";
    public final static String ACTION_SCAN_END = "PillowBleService.ACTION_SCAN_END";
    public final static String ACTION_SCAN_INIT = "PillowBleService.ACTION_SCAN_INIT";
    public final static String ACTION_SYNC_ALL_PILLOW_DATA = "PillowBleService.ACTION_SYNC_ALL_PILLOW_DATA";

    public final static String ACTION_SCAN_RES = "PillowBleService.ACTION_SCAN_RES";
    public final static String EXTRA_SCAN_TOUT = "PillowBleService.EXTRA_SCAN_TOUT";
    /**
     * Both extras go only on the ACTION_SCAN_RES_DFU broadcast sent from the scan callback in DFU
     * mode.
     */
    public final static String EXTRA_DEVS_SCAN_ADDR = "PillowBleService.EXTRA_DEVS_SCAN_ADDR";
    public final static String EXTRA_DEVS_ADDR = "PillowBleService.EXTRA_DEVS_ADDR";
    public final static String ACTION_CONN_DEV = "PillowBleService.ACTION_CONN_DEV";
    public final static String ACTION_DISC_DEV = "PillowBleService.ACTION_DISC_DEV";
    public final static String ACTION_SERV_DIS = "PillowBleService.ACTION_SERV_DIS";
    public final static String EXTRA_AUTO_CONN = "PillowBleService.EXTRA_AUTO_CONN";
    /**
     * ACTION_READ_DEV, ACTION_WRIT_DEV and ACTION_WRIT_NTF also serve as boolean Bundle keys that
     * mark a queued request's kind. EXTRA_SERV_UUID, EXTRA_CHAR_UUID and EXTRA_DEVS_DATA carry the
     * request's target and payload.
     */
    public final static String ACTION_WRIT_DEV = "PillowBleService.ACTION_WRIT_DEV";
    public final static String ACTION_READ_DEV = "PillowBleService.ACTION_READ_DEV";
    public final static String ACTION_WRIT_NTF = "PillowBleService.ACTION_WRIT_NTF";
    public final static String ACTION_NTFY_CHG = "PillowBleService.ACTION_NTFY_CHG";
    public final static String EXTRA_SERV_UUID = "PillowBleService.EXTRA_SERV_UUID";
    public final static String EXTRA_CHAR_UUID = "PillowBleService.EXTRA_CHAR_UUID";
    public final static String EXTRA_DEVS_DATA = "PillowBleService.EXTRA_DEVS_DATA";

    /**
     * ACTION DFU SCAN RESULT广播
     */
    public final static String ACTION_SCAN_RES_DFU = "PillowBleService.ACTION_SCAN_RES_DFU";


    //注册Callback
    public final static String ACTION_SET_CALLBACK = "PillowBleService.ACTION_SET_CALLBACK";
    public final static String SERIALIZABLE_CALLBACK = "PillowBleService.SERIALIZABLE_CALLBACK";

    //PILLOW Characteristic UUID
    public final static String PILLOW_SERV_UUID_EXT0 = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Notifications from this characteristic are handed on unchanged to
     * PillowManager.receiveNotifyData.
     */
    public final static String PILLOW_CHAR_UUID_DATA_FLASH = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Write completions on this characteristic are reported according to the first byte of the
     * value written.
     */
    public final static String PILLOW_CHAR_UUID_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * A successful read of this characteristic is decoded as a little-endian page count.
     */
    public final static String PILLOW_CHAR_UUID_READ = "6e400005-b5a3-f393-e0a9-e50e24dcca9e";

    public final static int SCAN_RLS_TOUT = 20000;

    /**
     * 定时重新请求数据的消息
     */
    private final static int REQUEST_AGAIN = 500;
    /**
     * CLIENT CHARACTERISTIC CONFIG UUID
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG_PILLOW = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * BLE默认包大小
     */
    private final static int DEFAULT_PACKAGE_SIZE = 20;

    /**
     * 正在OTA数据吗
     */
    public static boolean pillowOtaBegin = false;

    private BluetoothAdapter mBtAptr = null;

    private BluetoothGatt mBtGatt = null;

    /**
     * Holds only Bundles built by the three passUuid methods. It is locked on itself even though
     * it is a concurrent queue, because the same lock must also cover the isRequestPending check
     * in sendPillowData.
     */
    private final ConcurrentLinkedQueue<Object> mQueu = new ConcurrentLinkedQueue<Object>();

    /**
     * Set while an issued read, write or descriptor write waits for its callback.
     */
    private boolean isRequestPending;

    /**
     * Used only to post and remove the scan timeout mScan, so removeCallbacks(mScan) never touches
     * the numbered messages on handler.
     */
    private final Handler mHdlr = new Handler();

    /**
     * Set by scanBegin and compared with each scan result. It is also saved as KEY_PILLOW_MY_ADDR
     * after the first successful service discovery.
     */
    private String mScanPillowAddr = "";

    /**
     * A non-empty value makes the service reconnect to this address 5 s after a disconnect. The
     * field is static so that setmAutConnPillowAddr can set it without an instance.
     */
    private static String mAutConnPillowAddr = "";

    /**
     * May be null; every place that dispatches to it checks first, so events are simply dropped
     * until a callback is set.
     */
    private PillowBleCallBack pillowBleCallBack;

    /**
     * Period ids whose list entry had generate 2. The minute timer posts them again until a later
     * list reply brings them with another generate value.
     */
    private List<String> signPeriodId = new ArrayList<>();


    /**
     * Records whether the last scanDevice call started or stopped a scan. It is read when
     * Bluetooth turns back on.
     */
    private boolean isStartScan;

    //定时器
    private Timer timer = new Timer();
    //定时任务是否已经启动
    private boolean isRetryScheduled;
    /**
     * Runs on the Timer's own thread and only posts a message, so the list request is made on
     * handler's thread. msg.obj reads the signPeriodId field at each run, so the list sent is the
     * current one even after removeAllSuccessRemain replaces it.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            msg.what = REQUEST_AGAIN;
            msg.obj = signPeriodId;
            handler.sendMessage(msg);
        }
    };

    /**
     * Turns each numbered message into onOperateResult(success, code). The first argument is fixed
     * per code, for example true for 1 and false for 13. Codes 14, 16 and 20 also carry a payload.
     * A message triggers only the block whose code matches its what value.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REQUEST_AGAIN) {
                List<String> tempPeriodId = (List<String>) msg.obj;
                // An empty retry list stops the timer for good, because a cancelled
                // java.util.Timer accepts no new tasks.
                if (tempPeriodId.size() == 0) {
                    timer.cancel();
                } else {
                    Gson gson = new Gson();
                    // Rebuilds the same list request as UploadPillowDataProcess, with the saved
                    // user address and token, but only for the ids still waiting.
                    ListDataJson listDataJson = new ListDataJson(PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR),
                            PrfUtils.get(PrfUtils.KEY_PILLOW_AUTH),tempPeriodId);
                    PillowModel.getInstance().postPillowList(gson.toJson(listDataJson));
                }
            }
            if (msg.what == 2 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(true, 2);
            }

            if (msg.what == 1 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(true, 1);
            }

            if (msg.what == 13 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(false, 13);
            }

            if (msg.what == 6 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(true, 6);
            }

            if (msg.what == 11 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(true, 11);
            }

            if (msg.what == 8 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(false, 8);
            }

            if (msg.what == 14) {
                // The level was already clamped to 0..100 in onCharacteristicRead.
                int batteryLevel = msg.arg1;
                if (pillowBleCallBack != null) {
                    pillowBleCallBack.onOperateResult(true, 14);
                    pillowBleCallBack.onBatteryLevelResult(batteryLevel);
                }
            }

            if (msg.what == 15 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(false, 15);
            }

            if (msg.what == 16) {
                // Falls back to "0" when the bundle has no version entry.
                String version = msg.getData().getString("version", "0");
                if (pillowBleCallBack != null) {
                    pillowBleCallBack.onOperateResult(true, 16);
                    pillowBleCallBack.onVersionResult(version);
                }
            }

            if (msg.what == 17 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(false, 17);
            }

            if (msg.what == 5 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(true, 5);
            }

            if (msg.what == 7 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(false, 7);
            }

            if (msg.what == 4 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(true, 4);
            }

            if (msg.what == 9 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(false, 9);
            }

            if (msg.what == 20) {
                // The keys match those written by the heart-rate branch of
                // onCharacteristicChanged.
                Bundle heartRateBundle = msg.getData();
                int timeNum = heartRateBundle.getInt("onBedTime");
                int heartRate = heartRateBundle.getInt("rateValue");
                boolean onBedStatus = heartRateBundle.getBoolean("state");
                if (pillowBleCallBack != null) {
                    pillowBleCallBack.onOperateResult(true, 20);
                    pillowBleCallBack.onHeartRateResult(timeNum,heartRate,onBedStatus);
                }
            }

            //开始扫描
            if (msg.what == 18 && pillowBleCallBack != null) {
                //开始扫描
                pillowBleCallBack.onOperateResult(true, 18);
            }

            //停止扫描
            if (msg.what == 3 && pillowBleCallBack != null) {
                //停止搜索
                pillowBleCallBack.onOperateResult(true, 3);
            }

            //扫描超时
            if (msg.what == 19 && pillowBleCallBack != null) {
                //扫描超时, 搜索失败
                pillowBleCallBack.onOperateResult(true, 19);
            }

            //回调结果
            if (msg.what == 0 && pillowBleCallBack != null) {
                //有设备被搜索到
                pillowBleCallBack.onOperateResult(true, 0);
            }
            //不支持BLE
            if (msg.what == 21 && pillowBleCallBack != null) {
                pillowBleCallBack.onOperateResult(true, 21);
            }
        }
    };

    /**
     * 扫描超时处理
     */
    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            // Runs only when no stop came before the deadline, because stopping a scan removes
            // this runnable from mHdlr. It stops the scan, then reports code 19.
            doScan(false, 0);

            //扫描超时
            Message msg = handler.obtainMessage();
            msg.what = 19;
            handler.sendMessage(msg);

        }
    };

    /**
     * 扫描回调
     */
    private final BluetoothAdapter.LeScanCallback mPillowCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            //扫描到蓝牙设备
            Message msg = handler.obtainMessage();
            // Code 0 is posted for every scan result, before any filtering, so nameless, weak and
            // unrelated devices trigger it too.
            msg.what = 0;
            handler.sendMessage(msg);

            // A result without a name or an address cannot be matched by either branch below, so
            // it is ignored.
            if (TextUtils.isEmpty(bluetoothDevice.getName()) || TextUtils.isEmpty(bluetoothDevice.getAddress())) {
                return;
            }

            // 过低的信号强度直接丢弃
            if (rssi < -70) {
                // RSSI is in dBm. A result at -71 is dropped, while one at -70 is kept.
                return;
            }

            // The static pillowOtaBegin flag picks the mode: in normal mode the scan looks for one
            // pillow by name and address, in DFU mode it reports every device with the DFU name.
            if (!pillowOtaBegin) {
                //找到一个设备,比较地址名称是否相等
                if (PILLOW_NAME.equals(bluetoothDevice.getName()) &&
                        mScanPillowAddr.equals(bluetoothDevice.getAddress())) {
                    // In normal mode, finding the target only stops the scan. Connecting is a
                    // separate call through connectBleDevice.
                    doScan(false, 0);
                    Log.d(TAG, "停止扫描设备");
                }
            } else {
                Log.d(TAG, "进入搜索到DFU的回调里面了");
                // 扫描到DFU设备
                if (GLDFU_NAME.equals(bluetoothDevice.getName())) {
                    // In DFU mode every device named DALTARIA_DFU is broadcast, with no address
                    // filter; EXTRA_DEVS_SCAN_ADDR carries the name.
                    LocalBroadcastManager.getInstance(PillowBleService.this).sendBroadcast(
                            new Intent(ACTION_SCAN_RES_DFU).putExtra(EXTRA_DEVS_SCAN_ADDR,
                                    bluetoothDevice.getName()).putExtra(EXTRA_DEVS_ADDR, bluetoothDevice.getAddress()));
                }
            }
        }
    };


    /**
     * Each bind gets a fresh MyBinder. All binders call into the same service instance, so they
     * share its queue, gatt and callback.
     */
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The utilities are initialised before the receiver is registered, so an adapter state
        // broadcast can already read PrfUtils.
        PillowUtils.init(getApplicationContext());
        PrfUtils.init(getApplicationContext());
        PillowSleepSqlUtil.init(getApplicationContext());
        PillowRateSqlUtil.init(getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // The same array is handed to CallBus.unregister in onDestroy, so both calls cover the
        // same four event types.
        event = new String[]{
                CallEntity.BUS_HTTP_UPLOAD_FILE,
                CallEntity.BUS_PILLOW_HEART_RATE,
                CallEntity.BUS_PILLOW_LIST_DATA,
                CallEntity.BUS_PILLOW_GET_AUTH
        };
        CallBus.getInstance().register(event, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending retry task before the service goes away.
        timer.cancel();
        unregisterReceiver(mReceiver);
        CallBus.getInstance().unregister(event, this);
        PillowSleepSqlUtil.exit();
        PillowRateSqlUtil.exit();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding disconnects the saved pillow and clears its saved address. After that, turning
        // Bluetooth back on no longer reconnects to it.
        if (!TextUtils.isEmpty(PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR))) {
            disconnectDevice(PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR));
            PrfUtils.set(PrfUtils.KEY_PILLOW_MY_ADDR, "");
        }
        return super.onUnbind(intent);
    }


    /**
     * Counts heart-rate replies, successes and failures alike, since the last reset. It is
     * compared with callTime to detect that the sync has finished.
     */
    private int heartRateCount = 0;
    private int callTime;

    /**
     * The response must be an UploadPillowData, since it is cast without a check. An empty id list
     * posts nothing and leaves all counters unchanged.
     */
    private void UploadPillowDataProcess(BaseResponse response) {
        UploadPillowData pillowData = (UploadPillowData) response;
        List<PeriodIdData> periodIdDatas = pillowData.getData();
        Gson gson = new Gson();
        List<String> periodIdList = new ArrayList<>();
        if (periodIdDatas.size() > 0) {
            // callTime is the number of heart-rate requests posted, one per periodId. For example,
            // 3 ids mean completion waits for 3 heart-rate responses. An empty result posts
            // nothing and leaves callTime unchanged. A new upload's ids start the counting again,
            // so a sync that never completed leaves nothing behind.
            callTime = periodIdDatas.size();
            // The counters are reset before any request goes out, so a reply from this batch
            // cannot be counted against an older batch's total.
            heartRateCount = 0;
            isFinishSleepData = false;
            for (PeriodIdData idData : periodIdDatas) {
                try {
                    periodIdList.add(idData.getPeriodId());
                    JSONObject json = new JSONObject();
                    json.put("token", PrfUtils.get(PrfUtils.KEY_PILLOW_AUTH));
                    json.put("userId", PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR));
                    json.put("periodId", idData.getPeriodId());
                    // Each reply comes back as a BUS_PILLOW_HEART_RATE event and increments
                    // heartRateCount.
                    PillowModel.getInstance().postPillowHeartRate(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // One list request covers all ids. Its reply arrives as BUS_PILLOW_LIST_DATA and may
            // come before or after the heart-rate replies.
            ListDataJson listDataJson = new ListDataJson(PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR),
                    PrfUtils.get(PrfUtils.KEY_PILLOW_AUTH), periodIdList);
            PillowModel.getInstance().postPillowList(gson.toJson(listDataJson));
        }
    }

    /**
     * MyBinder
     */
    class MyBinder extends Binder {
        /**
         * Replaces the single callback. Messages handled after this call go to the new one.
         */
        public void setCallBack(PillowBleCallBack callBack) {
            setICallback(callBack);
        }

        /**
         * The timeout is in milliseconds and is posted as the delay of mScan. With 0, the scan
         * stops on the next turn of mHdlr.
         */
        public void scanBleBegin(String macAdress, long timeout) {
            scanBegin(macAdress, timeout);
        }

        /**
         * Stopping also cancels the pending timeout and reports code 3.
         */
        public void endBleScan() {
            doScan(false, 0);
        }

        /**
         * With setAutoConnect true, the address is kept for the 5 s reconnect after every
         * disconnect. With false, any earlier auto address is cleared.
         */
        public void connectBleDevice(String macAdress, boolean setAutoConnect) {
            connectDevice(macAdress, setAutoConnect);
        }

        public void syncBleAllData() {
            syncAllData();
        }

        public void disconnectBleDevice(String macAdress) {
            disconnectDevice(macAdress);
        }

        /**
         * Must run before scanning or connecting: scanDevice and doConn do nothing while mBtAptr
         * is null, and this is the only place it is set.
         */
        public void checkDeviceSupportBle4_0() {
            isSupportBle4_0();
        }

        /**
         * Empty UUID strings are rejected. Other UUID strings must still parse, because RdData
         * passes them to UUID.fromString.
         */
        public void passUuidReadBleDevice(String serviceUuid, String characteristicsUuid) {
            passUuidReadDevice(serviceUuid, characteristicsUuid);
        }

        /**
         * Only a null payload is rejected. The UUIDs are checked only when the request is issued.
         */
        public void passUuidWriteBleDevice(String serviceUuid, String characteristicsUuid, byte[] writeData) {
            passUuidWriteDevice(serviceUuid, characteristicsUuid, writeData);
        }

        public void passUuidWriteNotifyBleDevice(String serviceUuid, String characteristicsUuid, boolean enableNotify) {
            passUuidWriteNotifyDevice(serviceUuid, characteristicsUuid, enableNotify);
        }

        /**
         * The reply arrives as BUS_PILLOW_GET_AUTH. On success its token is saved as
         * KEY_PILLOW_AUTH, which every later upload and list request reads.
         */
        public void getPillowAuth(String appId, String appSecret) {
            obtainPillowAuth(appId, appSecret);
        }
    }

    private void obtainPillowAuth(String appId, String appSecret) {
        try {
            JSONObject json = new JSONObject();
            json.put("appId", appId);
            json.put("appSecret", appSecret);
            // A JSONException can only come from put, and it is logged without reporting anything
            // to the callback.
            PillowModel.getInstance().postPillowAuth(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始同步数据
     */
    private void syncAllData() {
        // All work is delegated to PillowManager. Its reads and writes come back through the GATT
        // callbacks below.
        PillowManager.getInstance().readPillowPageNumber();
    }

    /***
     * 开始扫描
     */
    private void scanBegin(String macAdress, long timeout) {
        // Stored before scanning starts, so the scan callback compares results with the new
        // target.
        mScanPillowAddr = macAdress;
        doScan(true, timeout);
    }

    /**
     * 连接设备
     */
    private void connectDevice(String macAdress, boolean setAutoConnect) {
        // The auto-reconnect address is chosen before connecting, so a disconnect during the
        // attempt already uses the new value.
        if (setAutoConnect) {
            mAutConnPillowAddr = macAdress;
        } else {
            mAutConnPillowAddr = "";
        }
        doConn(macAdress);
    }

    /***
     * 断开连接
     */
    private void disconnectDevice(String macAdress) {
        // Cleared before disconnecting: when the 5 s reconnect runs, it finds an empty address and
        // does nothing.
        mAutConnPillowAddr = "";
        doDisc(macAdress);
    }

    /***
     * 读操作
     */
    private void passUuidReadDevice(String serviceUuid, String characteristicsUuid) {
        if (TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicsUuid)) {
            return;
        }
        Bundle data = new Bundle();
        data.putBoolean(ACTION_READ_DEV, true);
        data.putString(EXTRA_SERV_UUID, serviceUuid);
        data.putString(EXTRA_CHAR_UUID, characteristicsUuid);
        // Adding happens under the queue lock, so sendPillowData sees the queue and the pending
        // flag in one consistent state.
        synchronized (mQueu) {
            mQueu.add(data);
        }
        // Issues the request at once if nothing is pending. Otherwise it waits until the callback
        // that answers the current request calls sendPillowData again.
        sendPillowData();
    }

    /***
     * 写操作
     */
    private void passUuidWriteDevice(String serviceUuid, String characteristicsUuid, byte[] writeData) {
        if (writeData == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putBoolean(ACTION_WRIT_DEV, true);
        data.putString(EXTRA_SERV_UUID, serviceUuid);
        data.putString(EXTRA_CHAR_UUID, characteristicsUuid);
        data.putByteArray(EXTRA_DEVS_DATA, writeData);
        synchronized (mQueu) {
            mQueu.add(data);
        }
        sendPillowData();
    }

    /***
     * 通知操作
     */
    private void passUuidWriteNotifyDevice(String serviceUuid,
                                           String characteristicsUuid, boolean enableNotify) {
        Bundle data = new Bundle();
        data.putBoolean(ACTION_WRIT_NTF, true);
        data.putString(EXTRA_SERV_UUID, serviceUuid);
        data.putString(EXTRA_CHAR_UUID, characteristicsUuid);
        // The enable flag is stored as a boolean under EXTRA_DEVS_DATA, the same key that holds
        // the byte payload of a write.
        data.putBoolean(EXTRA_DEVS_DATA, enableNotify);
        synchronized (mQueu) {
            mQueu.add(data);
        }
        sendPillowData();
    }

    /**
     * 广播接收器
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra counts as STATE_OFF.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        //关闭
                        doScan(false, 0);
                        // Stops scanning and drops the link, and clears the auto address, so no
                        // reconnect is scheduled when the disconnect callback follows.
                        disconnectDevice(PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR));
                        break;
                    case BluetoothAdapter.STATE_ON:
                        //打开
                        if (!TextUtils.isEmpty(PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR))) {
                            // With a saved pillow, Bluetooth coming back on starts a 30 s scan and
                            // a connect with auto-reconnect.
                            scanBegin(PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR), 30000);
                            connectDevice(PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR), true);
                        } else {
                            // Without a saved pillow, the temporary address is used, but only when
                            // the last scanDevice call had started a scan.
                            if (isStartScan && !TextUtils.isEmpty(PrfUtils.get(PrfUtils.KEY_TEMP_PILLOW_ADDR))) {
                                disconnectDevice(PrfUtils.get(PrfUtils.KEY_TEMP_PILLOW_ADDR));
                                scanBegin(PrfUtils.get(PrfUtils.KEY_TEMP_PILLOW_ADDR), 30000);
                                connectDevice(PrfUtils.get(PrfUtils.KEY_TEMP_PILLOW_ADDR), true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }


    };

    /**
     * 蓝牙回调
     */
    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Every callback stores the gatt it was given, so later requests go to the current
            // connection.
            mBtGatt = gatt;
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    //连接
                    Log.d(TAG, "BluetoothGattCallback >> CONN");
                    // Requests queued before this connection are dropped, and the pending flag is
                    // cleared, so sendPillowData starts fresh.
                    synchronized (mQueu) {
                        mQueu.clear();
                        isRequestPending = false;
                    }
                    // Services are discovered right after connecting, and requests need them:
                    // RdData, WrData and WrNtfy all look up services on mBtGatt.
                    mBtGatt.discoverServices();
                    Log.d(TAG, "蓝牙连接上了");
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    //断开连接
                    Log.d(TAG, "BluetoothGattCallback >> DISC");
                    try {
                        // Calls the gatt's refresh method by reflection when it exists; any
                        // exception is only printed and does not stop the disconnect handling.
                        Method refresh = mBtGatt.getClass().getMethod("refresh");
                        if (refresh != null) {
                            refresh.invoke(gatt);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The static flag in PillowManager is set back to false here and set to true
                    // only after services are discovered.
                    PillowManager.mPillowBleConnStat = false;
                    mBtGatt.disconnect();
                    mBtGatt.close();
                    synchronized (mQueu) {
                        mQueu.clear();
                        isRequestPending = false;
                    }
                    // Uses the main looper, so the reconnect runs on the main thread, whichever
                    // thread delivered this callback.
                    final Handler reconnectHandler = new Handler(getMainLooper());
                    reconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //断开后延时重连
                            reconnectHandler.removeCallbacks(this);
                            Log.d(TAG, "BluetoothGattCallback >> re-connecting ... @ %s:" + mAutConnPillowAddr);
                            // The address is read when the delayed task runs, not when it was
                            // posted. A disconnectDevice call during the 5 s wait therefore
                            // cancels the reconnect.
                            if (!TextUtils.isEmpty(mAutConnPillowAddr)) {
                                Log.d(TAG, "BluetoothGattCallback >> re-connecting ...");
                                doConn(mAutConnPillowAddr);
                            }
                        }
                    }, 5000);
                    //通知断开
                    Message msg = handler.obtainMessage();
                    // Code 2 reports the disconnect to the callback.
                    msg.what = 2;
                    handler.sendMessage(msg);
                    Log.d(TAG, "蓝牙断开连接");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            mBtGatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //连接成功
                doScan(false, 0);
                // Lists every discovered service and characteristic in the log.
                for (BluetoothGattService serv : mBtGatt.getServices()) {
                    Log.d(TAG, "*** %s ***:" + serv.getUuid().toString());

                    for (BluetoothGattCharacteristic chas : serv.getCharacteristics()) {
                        Log.i(TAG, "\t### %s ###:" + chas.getUuid().toString());
                    }
                }
                //连接成功
                PillowManager.mPillowBleConnStat = true;

                // Only the first successful discovery stores an address. It stores the last
                // address given to scanBegin, and later connections keep the saved one.
                if (TextUtils.isEmpty(PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR))) {
                    PrfUtils.set(PrfUtils.KEY_PILLOW_MY_ADDR, mScanPillowAddr);
                    Log.d(TAG, "记住了蓝牙的Mac地址，第一次连接成功");
                }
                //同步时间
                PillowManager.getInstance().syncBLETime();

                //通知连接成功
                Message msg = handler.obtainMessage();
                // Code 1 is sent after the time sync has been started, not after it completes.
                msg.what = 1;
                handler.sendMessage(msg);

            } else if (status == BluetoothGatt.GATT_FAILURE) {
                //连接失败
                Message msg = handler.obtainMessage();
                // Only GATT_FAILURE reports code 13. Any other non-success status reports nothing.
                msg.what = 13;
                handler.sendMessage(msg);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            mBtGatt = gatt;
            // Reads are told apart by their service and characteristic UUIDs. A read matching none
            // of the branches still releases the queue below.
            if (PILLOW_SERV_UUID_EXT0.equals(characteristic.getService().getUuid().toString())
                    && PILLOW_CHAR_UUID_READ.equals(characteristic.getUuid().toString())) {
                //读页数
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] overNumber = characteristic.getValue().clone();
                    // For example, bytes {0x15, 0x00} give 0x15 = 21, which is above 20 and
                    // reports code 6. A value of 20 or less reports code 11.
                    int number = byteToInt(overNumber);
                    if (number > 20) {
                        //有数据
                        Message msg = handler.obtainMessage();
                        msg.what = 6;
                        handler.sendMessage(msg);
                        Log.d(TAG, "读取页数操作成功，并且有足够的数据");
                    } else {
                        //无数据
                        Message msg = handler.obtainMessage();
                        msg.what = 11;
                        handler.sendMessage(msg);
                        Log.d(TAG, "读取页数操作成功，无数据可读");
                    }

                    // The raw value goes to PillowManager whatever the count, so it decides what
                    // to read next.
                    PillowManager.getInstance().enableReadData(characteristic.getService().getUuid().toString(),
                            characteristic.getUuid().toString(), characteristic.getValue().clone());
                } else if (status == BluetoothGatt.GATT_FAILURE) {
                    //读失败
                    Message msg = handler.obtainMessage();
                    // As with discovery, only GATT_FAILURE reports code 8. Other failure statuses
                    // report nothing for this read.
                    msg.what = 8;
                    handler.sendMessage(msg);
                    Log.d(TAG, "读取页数操作失败");
                }

            } else if ("0000180f-0000-1000-8000-00805f9b34fb".equals(characteristic.getService().getUuid().toString())
                    && "00002a19-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                //读电量
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] battery = characteristic.getValue().clone();
                    int batteryLevel;
                    // The first byte is read as unsigned and capped at 100. For example, 0x64
                    // gives 100, and 0xC8, which is -56 as a signed byte, becomes 200 and is
                    // capped to 100.
                    if ((battery[0] & 0xff) > 100) {
                        batteryLevel = 100;
                    } else {
                        batteryLevel = battery[0] & 0xff;
                    }

                    Message msg = handler.obtainMessage();
                    msg.what = 14;
                    msg.arg1 = batteryLevel;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 15;
                    handler.sendMessage(msg);
                }
            } else if ("0000180a-0000-1000-8000-00805f9b34fb".equals(characteristic.getService().getUuid().toString())
                    && "00002a26-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                //读版本
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] versionTemp = characteristic.getValue().clone();
                    // The bytes are decoded with the platform's default charset.
                    String version = new String(versionTemp);
                    Bundle bundle = new Bundle();
                    bundle.putString("version", version);
                    Message msg = handler.obtainMessage();
                    msg.what = 16;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 17;
                    handler.sendMessage(msg);
                }
            }


            // The queue advances once the read is answered, whether it succeeded or failed.
            isRequestPending = false;
            // Releasing the pending flag and issuing the next request happen on the Bluetooth
            // callback thread.
            sendPillowData();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            mBtGatt = gatt;
            if (PILLOW_SERV_UUID_EXT0.equals(characteristic.getService().getUuid().toString())
                    && PILLOW_CHAR_UUID_WRITE.equals(characteristic.getUuid().toString())) {
                byte[] data = characteristic.getValue().clone();
                // The value needs at least one byte. Only the two first-byte values handled below
                // report a result, and any other write just releases the queue.
                if (data[0] == 0x54) {
                    //写时间
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        //OK
                        Message msg = handler.obtainMessage();
                        msg.what = 5;
                        handler.sendMessage(msg);
                        Log.d(TAG, "写入时间成功");
                    } else {
                        //失败
                        Message msg = handler.obtainMessage();
                        msg.what = 7;
                        handler.sendMessage(msg);
                        Log.d(TAG, "写入时间失败");
                    }
                } else if (data[0] == 0x52) {
                    //写读命令
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        //ok
                        Message msg = handler.obtainMessage();
                        msg.what = 4;
                        handler.sendMessage(msg);
                        Log.d(TAG, "写入读取数据命令成功");
                    } else {
                        //失败
                        Message msg = handler.obtainMessage();
                        msg.what = 9;
                        handler.sendMessage(msg);
                        Log.d(TAG, "写入读取数据命令失败");
                    }
                }
            }
            // The queue advances once the write is answered, whether it succeeded or failed.
            isRequestPending = false;
            sendPillowData();
            Log.d(TAG, "onCharacteristicWrite: ~~~status: " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            mBtGatt = gatt;
            if (PILLOW_SERV_UUID_EXT0.equals(characteristic.getService().getUuid().toString())
                    && PILLOW_CHAR_UUID_DATA_FLASH.equals(characteristic.getUuid().toString())) {
                // The value is cloned before it is handed on, so later changes to the
                // characteristic do not alter what PillowManager received.
                PillowManager.getInstance().receiveNotifyData(characteristic.getService().getUuid().toString(),
                        characteristic.getUuid().toString(), characteristic.getValue().clone());
                Log.d(TAG, "正在同步数据中.....");
            } else if (PILLOW_SERV_UUID_EXT0.equals(characteristic.getService().getUuid().toString())
                    && "6e400004-b5a3-f393-e0a9-e50e24dcca9e".equals(characteristic.getUuid().toString())) {
                //实时心率
                byte[] allData = characteristic.getValue().clone();
                byte[] timeData = new byte[2];
                byte heartRate;
                byte onBed;
                boolean onBedStatus;
                // The value needs at least four bytes. Bytes 0-1 give a little-endian time, byte 2
                // an unsigned rate, and byte 3 equal to 1 means on bed. For example, {0x10, 0x02,
                // 0x48, 0x01} gives time 16 + 2*256 = 528, rate 72, and on bed true.
                heartRate = allData[2];
                onBed = allData[3];
                if (onBed == 0x01) {
                    //在床
                    onBedStatus = true;
                } else {
                    //没在床
                    onBedStatus = false;
                }
                System.arraycopy(allData, 0, timeData, 0, 2);
                int timeNum = byteToInt(timeData);
                Bundle bundle = new Bundle();
                bundle.putInt("onBedTime", timeNum);
                bundle.putInt("rateValue", heartRate & 0xff);
                bundle.putBoolean("state", onBedStatus);


                Message msg = handler.obtainMessage();
                msg.what = 20;
                msg.setData(bundle);
                handler.sendMessage(msg);

            }
            // Every notification, from any characteristic, also issues the next queued request when
            // none is pending.
            sendPillowData();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The queue advances once the descriptor write is answered, whether it succeeded or
            // failed.
            isRequestPending = false;
            sendPillowData();
        }
    };

    /**
     * Reads the bytes as an unsigned little-endian number: byte i is weighted by 256 to the power
     * i. For example, {0x34, 0x12} gives 0x34 + 0x12*256 = 4660. Four bytes at or above 0x80 in
     * the last place overflow int.
     */
    private int byteToInt(byte[] bytes) {
        int addr = 0;
        for (int i = 0; i < bytes.length; i++) {
            int y = (int) Math.pow(0x100, i);
            addr += (bytes[i] & 0xff) * y;
        }
        return addr;
    }


    /***
     * 开始搜索设备，或停止
     *
     * @param flg 开始=true, 停止=false
     */
    private void doScan(boolean flg, long tms) {
        // Every start and stop of a scan, including those from the timeout and the callbacks, goes
        // through this method.
        Log.d(TAG, "doScan: ~~~");
        scanDevice(flg, tms);
    }

    private void scanDevice(boolean flg, long tms) {
        if (null != mBtAptr) {
            // The flag changes only when an adapter exists, so it keeps its old value until
            // checkDeviceSupportBle4_0 has run.
            isStartScan = flg;
            if (flg) {
                //开始扫描
                Log.d(TAG, "doScan: start~~~");

                //开始扫描
                mBtAptr.startLeScan(mPillowCallback);
                //扫描时间超时
                mHdlr.removeCallbacks(mScan);
                // Any earlier timeout is removed first, so a restarted scan gets one full window.
                // For example, a 30000 ms window restarted after 10 s ends 30 s after the restart.
                mHdlr.postDelayed(mScan, tms);
                //开始扫描广播
                Message msg = handler.obtainMessage();
                msg.what = 18;
                handler.sendMessage(msg);
            } else {
                //停止扫描
                Log.d(TAG, "doScan: stop ~~~");
                // Stopping removes the timeout as well, so code 19 never follows a scan that was
                // stopped early.
                mBtAptr.stopLeScan(mPillowCallback);
                //清空扫描超时
                mHdlr.removeCallbacks(mScan);
                //停止扫描广播
                Message msg = handler.obtainMessage();
                msg.what = 3;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Stores the callback as given; a later call replaces it.
     */
    private void setICallback(PillowBleCallBack cal) {
        pillowBleCallBack = cal;
    }

    /**
     * 判断手机硬件是否支持BLE,并初始化蓝牙适配器
     */
    private void isSupportBle4_0() {
        // Code 21 is reported but the method goes on. When both checks fail, code 21 is sent
        // twice.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Message msg = handler.obtainMessage();
            msg.what = 21;
            handler.sendMessage(msg);
        }
        //初始化蓝牙适配器
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fetched on every call, and later calls replace the stored one.
        mBtAptr = bluetoothManager.getAdapter();
        if(mBtAptr == null){
            Message msg = handler.obtainMessage();
            msg.what = 21;
            handler.sendMessage(msg);
        }
    }

    /**
     * 连接
     */
    private void doConn(String addr) {
        // An empty address is ignored, which is how the reconnect task skips when auto-connect is
        // off.
        if (TextUtils.isEmpty(addr)) {
            return;
        }
        if (mBtAptr != null) {
            BluetoothDevice devi = mBtAptr.getRemoteDevice(addr);
            if (devi != null) {
                // An earlier gatt client is closed first, so it does not keep its connection slot.
                if (mBtGatt != null) {
                    // An earlier gatt client is closed first, so connectGatt never leaves two
                    // clients open at once.
                    mBtGatt.close();
                }
                // autoConnect is false, so this is a direct connection attempt. Reconnecting after
                // a loss is left to the delayed task in onConnectionStateChange.
                mBtGatt = devi.connectGatt(this, false, mCallback);
            }
        }
    }

    /**
     * 断开连接
     */
    private void doDisc(String addr) {
        // The address argument is not read; the current gatt is disconnected. Closing it and
        // clearing the queue happen in the STATE_DISCONNECTED callback.
        if (mBtGatt != null) {
            mBtGatt.disconnect();
        }
    }

    /**
     * 处理外部请求
     */
    private void sendPillowData() {
        // Only one GATT operation may be in flight at a time, so nothing is issued while one is
        // pending; the read, write or descriptor callback that answers it calls this again. A
        // request that fails to issue returns false here and is not retried; the next one is issued
        // in its place. Nothing is issued before the first connection, and the connection clears
        // what was queued before it.
        synchronized (mQueu) {
            while (mBtGatt != null && !isRequestPending && !mQueu.isEmpty()) {
                // Only the three passUuid methods add to the queue, and each adds a Bundle, so the
                // cast holds. The isEmpty check under the same lock means poll is not null.
                Bundle data = (Bundle) mQueu.poll();
                Log.d(TAG, "mQueu >>> " + data.toString());
                boolean rslt = false;

                // A Bundle that matches no branch leaves rslt false, so it is dropped and the loop
                // goes on to the next one.
                if (data.containsKey(ACTION_READ_DEV) && data.getBoolean(ACTION_READ_DEV)) {
                    //读数据
                    rslt = RdData(data.getString(EXTRA_SERV_UUID, ""), data.getString(EXTRA_CHAR_UUID, ""));
                } else if (data.containsKey(ACTION_WRIT_DEV) && data.getBoolean(ACTION_WRIT_DEV) &&
                        data.containsKey(EXTRA_DEVS_DATA)) {
                    //写数据
                    rslt = WrData(data.getString(EXTRA_SERV_UUID, ""), data.getString(EXTRA_CHAR_UUID, ""),
                            data.getByteArray(EXTRA_DEVS_DATA));
                    Log.d(TAG, "WrData results: " + Boolean.toString(rslt));
                } else if (data.containsKey(ACTION_WRIT_NTF) && data.getBoolean(ACTION_WRIT_NTF) &&
                        data.containsKey(EXTRA_DEVS_DATA)) {
                    //写通知
                    rslt = WrNtfy(data.getString(EXTRA_SERV_UUID, ""), data.getString(EXTRA_CHAR_UUID, ""),
                            data.getBoolean(EXTRA_DEVS_DATA));
                }
                // The flag becomes true only when the Bluetooth call was accepted. That ends the
                // loop until a read, write or descriptor callback sets it back to false.
                isRequestPending = rslt;
            }
        }
    }


    /**
     * 写通知
     */
    private boolean WrNtfy(String servUUID, String charUUID, boolean flg) {
        // Every exit before writeDescriptor returns false, so the request counts as not issued and
        // the queue moves on at once.
        boolean rslt = false;
        BluetoothGattService service = mBtGatt.getService(UUID.fromString(servUUID));
        if (null == service) {
            return rslt;
        }
        // The UUID strings must parse: UUID.fromString throws IllegalArgumentException on
        // malformed text.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(charUUID));
        if (null == characteristic) {
            return rslt;
        }
        //设置特征的通知
        if (mBtGatt.setCharacteristicNotification(characteristic, flg)) {
            //设置启用通知
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_PILLOW);
            // Without the client configuration descriptor only the local notification setting
            // changes, and false is returned, so nothing waits for onDescriptorWrite.
            if (descriptor == null) {
                return rslt;
            }
            if (flg) {
                Log.d(TAG, "Enable notification: " + characteristic.getUuid().toString());
                rslt = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                Log.d(TAG, "Disable notification: " + characteristic.getUuid().toString());
                rslt = descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            if (rslt) {
                // Returns true only when the descriptor write was issued, and onDescriptorWrite
                // then releases the queue.
                rslt = mBtGatt.writeDescriptor(descriptor);
                Log.d(TAG, "writeDescriptor: " + characteristic.getUuid().toString() + "rslt: " + rslt);
            }
        }
        return rslt;
    }

    /**
     * 写数据
     */
    private boolean WrData(String servUUID, String charUUID, byte[] data) {
        Log.d(TAG, "WrData: ~~~" + Arrays.toString(data));
        BluetoothGattService service = mBtGatt.getService(UUID.fromString(servUUID));
        if (null != service) {
            Log.d(TAG, "WrData: service OK ~~~");
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(charUUID));
            if (null != characteristic) {
                Log.d(TAG, "WrData: characteristic OK ~~~");
                //修改characteristic的值,默认使用characteristic原有的WRITE_TYPE_DEFAULT类型发送修改后的value
                characteristic.setValue(data);
                // The value is set on the shared characteristic object before writing. The boolean
                // tells whether the write was issued, not whether it succeeded.
                return mBtGatt.writeCharacteristic(characteristic);
            }
        }
        return false;
    }

    /**
     * 读数据
     */
    private boolean RdData(String servUUID, String charUUID) {
        BluetoothGattService service = mBtGatt.getService(UUID.fromString(servUUID));
        if (null != service) {
            Log.d(TAG, "RdData: service ~~~");
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(charUUID));
            if (null != characteristic) {
                Log.d(TAG, "RdData: characteristic ~~~");
                // A true result means onCharacteristicRead will fire and release the queue.
                return mBtGatt.readCharacteristic(characteristic);
            }
        }
        return false;
    }

    /**
     * Set once a successful list response arrives; cleared when a new upload's period ids are
     * processed and when the sync is reported complete.
     */
    private boolean isFinishSleepData;
    /**
     * Each event type is handled in its own block. Code 1 in a response means success, and each
     * failure path reports a type-specific code to the callback.
     */
    @Override
    public void CallEvent(String eventType, BaseResponse response, Object... objs) {
        //处理返回的数据
        if (eventType.equals(CallEntity.BUS_HTTP_UPLOAD_FILE)) {
            // A failed upload reply reports code 27, and no heart-rate or list requests are made.
            if (response.getCode() == 1) {
                UploadPillowDataProcess(response);
            } else {
                if (pillowBleCallBack != null) {
                    pillowBleCallBack.onOperateResult(false, 27);
                }
            }
        }

        if (eventType.equals(CallEntity.BUS_PILLOW_LIST_DATA)) {
            if (response.getCode() == 1) {
                // Set before the entries are processed, so the heart-rate handler can also check
                // for completion from now on.
                isFinishSleepData = true;
                PillowSleepInformation pillowSleepInformation = (PillowSleepInformation) response;
                List<PillowSleepData> pillowSleepDatas = pillowSleepInformation.getData();
                List<String> targetData = new ArrayList<>();
                if (pillowSleepDatas != null && pillowSleepDatas.size() > 0) {
                    List<Map<String, Object>> sleepList = new ArrayList<>();
                    for (PillowSleepData data : pillowSleepDatas) {
                        // Entries whose generate value is 2 are not stored. Their ids are kept in
                        // signPeriodId, once each, so the timer can request them again; all other
                        // entries are stored and counted as received.
                        if(Integer.parseInt(data.getGenerate()) == 2){
                            // An id already waiting is not added again, so repeated list replies
                            // do not grow the retry list.
                            if (!signPeriodId.contains(data.getPeriodId())) {
                                signPeriodId.add(data.getPeriodId());
                            }
                        }else {
                            targetData.add(data.getPeriodId());
                            Map<String, Object> map = sleepDataToMap(data);
                            sleepList.add(map);
                        }
                    }
                    if (sleepList.size() > 0) {
                        PillowSleepSqlUtil.sleepInsert(sleepList);
                    }

                    // Drops waiting ids that came back with another generate value in this reply.
                    // For example, waiting [a, b] with received [b] leaves [a].
                    signPeriodId = removeAllSuccessRemain(signPeriodId,targetData);
                    if (signPeriodId.size() > 0) {
                        //定时任务只能启动一次
                        if (!isRetryScheduled) {
                            isRetryScheduled = true;
                            // The first retry runs 60 s after scheduling, then every 60 s.
                            timer.schedule(timerTask,60000,60000);
                        }
                    } else if (isRetryScheduled) {
                        // The timer is cancelled once nothing is waiting, but only if the retry
                        // task had been scheduled.
                        timer.cancel();
                    }
                    // Handles the case where every heart-rate reply came first. For example, with
                    // callTime 3 and three replies counted, the list reply reports 100 and code 22
                    // here.
                    if(heartRateCount == callTime){
                        isFinishSleepData = false;
                        heartRateCount = 0;
                        if (pillowBleCallBack != null) {
                            pillowBleCallBack.onSyncProgressResult(100);
                            pillowBleCallBack.onOperateResult(true, 22);
                        }
                    }
                }
            } else {
                if (pillowBleCallBack != null) {
                    // A failed list reply reports code 25 and leaves the counters unchanged.
                    pillowBleCallBack.onOperateResult(false, 25);
                }
            }
        }

        if (eventType.equals(CallEntity.BUS_PILLOW_HEART_RATE)) {
            // The count goes up before the code is checked, so failed replies count toward
            // callTime as well.
            heartRateCount++;
            if (response.getCode() == 1) {
                RateInformation rateInformation = (RateInformation) response;
                RateData data = rateInformation.getData();
                // Only a reply with data and a non-empty period id is stored.
                if (data != null && !TextUtils.isEmpty(data.getPeriodId())) {
                    Map<String, Object> rateMap = rateDataToMap(data);
                    PillowRateSqlUtil.rateInsert(rateMap);
                }
            } else {
                if (pillowBleCallBack != null) {
                    pillowBleCallBack.onOperateResult(false, 24);
                }
            }
            // Completion is checked here, after a failed response too, only once the list response
            // has set isFinishSleepData. Otherwise the list handler does the check once it arrives.
            if(isFinishSleepData){
                // For example, with callTime 3: two replies arrive, then the list reply (2 is not
                // 3, so nothing is reported), then the third reply matches here and reports 100
                // and code 22.
                if(heartRateCount == callTime){
                    isFinishSleepData = false;
                    heartRateCount = 0;
                    if (pillowBleCallBack != null) {
                        pillowBleCallBack.onSyncProgressResult(100);
                        pillowBleCallBack.onOperateResult(true, 22);
                    }
                }
            }
        }

        if (eventType.equals(CallEntity.BUS_PILLOW_GET_AUTH)) {
            if (response.getCode() == 1) {
                PillowAuth auth = (PillowAuth) response;
                // The saved token replaces any earlier one and is read by every later request made
                // by this service.
                PrfUtils.set(PrfUtils.KEY_PILLOW_AUTH, auth.getData());
                if(pillowBleCallBack != null){
                    pillowBleCallBack.onOperateResult(true,29);
                }
            } else {
                if(pillowBleCallBack != null) {
                    pillowBleCallBack.onOperateResult(false,30);
                }
            }
        }
    }

    /**
     * 去掉已经获取完的
     */
    private List<String> removeAllSuccessRemain(List<String> orgRemain, List<String> newData){
        // Returns a new list and leaves both inputs unchanged. The HashSet makes each membership
        // check constant-time, and order and duplicates in orgRemain are kept for ids not removed.
        LinkedList<String> res = new LinkedList<>(orgRemain);
        HashSet<String> hash = new HashSet<String>(newData);
        if(res.size()>0){
            Iterator<String> iter = res.iterator();
            while(iter.hasNext()){
                if(hash.contains(iter.next())){
                    iter.remove();
                }
            }
        }
        return res;
    }

    /**
     * Copies each field under the same key name as its getter, so PillowSleepSqlUtil receives one
     * map per entry.
     */
    private Map<String, Object> sleepDataToMap(PillowSleepData data) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", data.getUserId());
        map.put("periodId", data.getPeriodId());
        map.put("date", data.getDate());
        map.put("utc", data.getUtc());
        map.put("deepTime", data.getDeepTime());
        map.put("lightTime", data.getLightTime());
        map.put("remTime", data.getRemTime());
        map.put("wakeTime", data.getWakeTime());
        map.put("sleepTime", data.getSleepTime());
        map.put("bedTime", data.getBedTime());
        map.put("start", data.getStart());
        map.put("end", data.getEnd());
        map.put("enterSleep", data.getEnterSleep());
        map.put("sleepEfficiency", data.getSleepEfficiency());
        map.put("score", data.getScore());
        map.put("restHr", data.getRestHr());
        map.put("maxHr", data.getMaxHr());
        map.put("avgHr", data.getAvgHr());
        map.put("awakeCount", data.getAwakeCount());
        map.put("tossCount", data.getTossCount());
        map.put("isGoalReaching", data.getIsGoalReaching());
        map.put("generate", data.getGenerate());
        map.put("createTime", data.getCreateTime());
        map.put("modifyTime", data.getModifyTime());
        map.put("sleepGraph", data.getSleepGraph());
        return map;
    }

    private Map<String, Object> rateDataToMap(RateData rateData) {
        // end must be a numeric string, since it goes through Long.parseLong. It is then turned
        // into a date string by AppUtils and back into a timestamp, and the result is stored both
        // on rateData and in the map.
        String data = String.valueOf(AppUtils.getDateTimestampLong(AppUtils.getDateStr(Long.parseLong(rateData.getEnd()))));
        rateData.setData(data);
        Map<String, Object> map = new HashMap<>();
        map.put("data", data);
        map.put("periodId", rateData.getPeriodId());
        map.put("start", String.valueOf(rateData.getStart()));
        map.put("end", String.valueOf(rateData.getEnd()));
        map.put("rr", rateData.getRr().toString());
        return map;
    }

    private void deleteAllData() {
        // Queues a one-byte write to the pillow's write characteristic. It goes through the same
        // single-request queue as every other write.
        passUuidWriteDevice(PILLOW_SERV_UUID_EXT0, PILLOW_CHAR_UUID_WRITE, new byte[]{0x45});
    }

    /**
     * Sets the static auto-reconnect address without an instance. The next disconnect callback of
     * the running service reconnects to it after 5 s.
     */
    public static void setmAutConnPillowAddr(String bindAddr) {
        PillowBleService.mAutConnPillowAddr = bindAddr;
    }

    /**
     * Assigned in onCreate and passed to CallBus in both onCreate and onDestroy.
     */
    private String[] event;
}
