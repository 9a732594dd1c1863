/*
 * Singleton entry point that binds the pillow BLE service, forwards commands to its binder and
 * runs the pillow data download. When the service binds, the connection callback stores the
 * binder, hands it any saved PillowBleCallBack and posts status 39 to the main-thread handler.
 * Every device command does nothing while the binder is null, so deviceSupportBle4_0 has to be
 * called first. The download runs as follows: enableReadData takes the page count and requests
 * page 0, and receiveNotifyData stores each packet and requests the next page until an end packet
 * arrives. A worker thread then writes the stored hex lines to a file, and the handler starts the
 * upload.
 */
package daltaria.binghan.com.pillowsdk.entity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import daltaria.binghan.com.pillowsdk.PillowBleCallBack;
import daltaria.binghan.com.pillowsdk.ServiceStatusCallBack;
import daltaria.binghan.com.pillowsdk.model.FileModel;
import daltaria.binghan.com.pillowsdk.utils.AppUtils;
import daltaria.binghan.com.pillowsdk.utils.FileUtil;
import daltaria.binghan.com.pillowsdk.utils.PrfUtils;

/**
 * Describ:枕头功能使用的入口，为单例模式
 */

public class PillowManager {
    //枕头SDK的管理类------------------------------------------------------------------

    private static volatile PillowManager pillowManager = null;
    /**
     * Kept here so onServiceConnected can pass it to a binder that arrives later; the handler also
     * reports download progress through it.
     */
    private PillowBleCallBack mBleCallBack;
    /**
     * Gets 39 when the service binds and 23 when the binding is lost, always on the main thread
     * through the handler.
     */
    private ServiceStatusCallBack statusCallBack;
    private static final String TAG = "PillowManager";
    /**
     * Null until the service binds and again after it disconnects; every command method checks it
     * and skips the call when it is null.
     */
    private PillowBleService.MyBinder myBinder;
    /**
     * One hex string per received data packet, in arrival order. It is cleared when a download
     * starts and again after writeFileRun has written it.
     */
    private ArrayList<String> totalSleepData = new ArrayList<>();
    /**
     * Stays 0 until enableReadData parses a page count; updateProgress divides by it.
     */
    private int number; //保存枕头分页的数量
    private static final int WRITE_FILE_SUCC = 4;
    /**
     * Runs on a worker thread. The handler message is sent only after the write and the clear have
     * returned, so the upload on the main thread never starts before the file is written.
     */
    private Runnable writeFileRun = new Runnable() {
        @Override
        public void run() {
            FileUtil.writeFileToSDCard(totalSleepData, "Coding", "data.txt", true, false);
            totalSleepData.clear();
            Message message = handler.obtainMessage();
            message.what = WRITE_FILE_SUCC;
            handler.sendMessage(message);
        }
    };
    /**
     * Index of the page most recently requested: enableReadData resets it to 0 and each 0x0e data
     * packet increments it.
     */
    private int sendReadPillowItem;


    private PillowManager() {

    }

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static PillowManager getInstance() {
        if (pillowManager == null) {
            synchronized (PillowManager.class) {
                if (pillowManager == null) {
                    pillowManager = new PillowManager();
                }
            }
        }
        return pillowManager;
    }


    /**
     * Bound to the main looper, so every app callback below runs on the main thread whichever
     * thread posted the message. Codes: WRITE_FILE_SUCC after the data file is written, 12 for
     * progress, 39 when the service binds, 23 when it is lost.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WRITE_FILE_SUCC) {
                       /*
               枕头数据全部处理完毕
               产生文件进行同步上传
                */
                String sdPath = Environment.getExternalStorageDirectory() + File.separator + "Coding" + File.separator + "downloadData.zip";
                File zipFile = new File(sdPath);
                //这里进行上传数据

                FileModel.getInstance().uploadPillowData(zipFile);

            }

            // arg1 carries the percentage from updateProgress, which caps it at 95; each progress
            // message also reports a successful operation with opCode 12.
            if (msg.what == 12) {
                int number = msg.arg1;
                if (mBleCallBack != null) {
                    mBleCallBack.onSyncProgressResult(number);
                    mBleCallBack.onOperateResult(true, 12);
                }

            }
            if (msg.what == 39) {
                if (statusCallBack != null) {
                    statusCallBack.onServiceStatusResult(39);
                }

            }

            if (msg.what == 23) {
                if (statusCallBack != null) {
                    statusCallBack.onServiceStatusResult(23);
                }

            }
        }
    };

    /**
     * Static and package-visible; when it is true, connectDevice disconnects the given address
     * before it scans and connects again.
     */
    static boolean mPillowBleConnStat = false;
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A callback set before binding is applied only here, so an app that registers early
            // still gets events.
            myBinder = (PillowBleService.MyBinder) service;
            if (mBleCallBack != null) {
                myBinder.setCallBack(mBleCallBack);
            }
            myBinder.checkDeviceSupportBle4_0();
            /*
            通知服务绑定成功
             */
            Message msg = handler.obtainMessage();
            msg.what = 39;
            handler.sendMessage(msg);
            Log.d(TAG, "绑定服务成功");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder turns all later device commands into no-ops until the service
            // binds again.
            myBinder = null;
            Message msg = handler.obtainMessage();
            msg.what = 23;
            handler.sendMessage(msg);
            Log.d(TAG, "绑定服务成功");
        }
    };


    /*
    将时间戳转为字节点数组，发送给枕头，进行时间同步
     */
    void syncBLETime() {
        // Seconds since the epoch, because the pillow takes a 32-bit value.
        long currentTimeStamp = System.currentTimeMillis() / 1000L;
        byte b1, b2, b3, b4;
        // Low byte first: a timestamp of 0x12345678 becomes 0x78, 0x56, 0x34, 0x12. Any bits above
        // 32 are dropped.
        b1 = (byte) (currentTimeStamp & 0x000000ff);
        b2 = (byte) ((currentTimeStamp >> 8) & 0x000000ff);
        b3 = (byte) ((currentTimeStamp >> 16) & 0x000000ff);
        b4 = (byte) ((currentTimeStamp >> 24) & 0x000000ff);

        byte timeData[] = {(byte) 0x54, b1, b2, b3, b4};
        if (myBinder != null) {
            myBinder.passUuidWriteBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, PillowBleService.PILLOW_CHAR_UUID_WRITE, timeData);
        }

    }

    /*
    设备连接成功之后，读取枕头数据的分页数量
     */
    void readPillowPageNumber() {
        // The page read goes out only when a paired address is stored; disconnectDevice clears
        // that key, which stops this read.
        String macAddr = PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR);
        if (!TextUtils.isEmpty(macAddr)) {
            if (myBinder != null) {
                myBinder.passUuidReadBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, PillowBleService.PILLOW_CHAR_UUID_READ);
            }
        }
    }

    /*
    接收外设发过来的数据，进行解析、以及同步、上报、存储
     */
    void receiveNotifyData(String uuidService, String uuidChara, byte[] data) {
        // Only notifications from the data-flash characteristic are handled; others are ignored.
        if (PillowBleService.PILLOW_SERV_UUID_EXT0.equals(uuidService) && PillowBleService.PILLOW_CHAR_UUID_DATA_FLASH.equals(uuidChara)) {
            byte[] totalData = data;
            byte headByte = totalData[0];
            /*
             收到的notify实体包含 1个字节code + 2字节的标识，所以后续的数据需要+3
             */
            if (totalData.length > 3) {
                // A 20-byte packet keeps bytes 3 to 19, which gives 17 payload bytes and a
                // 34-character hex line. A packet of 3 bytes or fewer adds nothing and, with head
                // 0x0e, does not request the next page.
                byte[] realData = new byte[totalData.length - 3];
                System.arraycopy(totalData, 3, realData, 0, totalData.length - 3);
                String result = AppUtils.bytesToHex(realData);
                totalSleepData.add(result);
            }
            //0x0e是正在返回数据包的头，当头为0xff的时候，代表是包的全部返回结束
            if (headByte == 0x0e && totalData.length > 3) {
                //请求下一页数据
                sendReadPillowItem++;
                // Next-page request: 0x52 followed by the 16-bit page index, low byte first. Index
                // 300 is sent as 0x52, 0x2C, 0x01, and indexes above 65535 wrap around.
                byte[] readPageData = new byte[3];
                readPageData[0] = (byte) 0x52;
                readPageData[1] = (byte) (sendReadPillowItem & 0xff);
                readPageData[2] = (byte) ((sendReadPillowItem >> 8) & 0xff);
                if (myBinder != null) {
                    myBinder.passUuidWriteBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, PillowBleService.PILLOW_CHAR_UUID_WRITE, readPageData);
                }
                updateProgress(sendReadPillowItem);
            } else if (headByte == (byte) 0xff) {
                /*
                在子线程中将数据写进入文本里
                 */
                if (totalSleepData != null && totalSleepData.size() > 0) {
                    // When no packet data was collected, no file is written and no WRITE_FILE_SUCC
                    // is posted, so no upload starts either.
                    Thread mThread = new Thread(writeFileRun);
                    mThread.start();
                }
                /*
                传输结束，关闭枕头数据的notify
                 */
                if (myBinder != null) {
                    // The notify is turned off only on the end packet, so an ended download stops
                    // further data-flash packets from arriving.
                    myBinder.passUuidWriteNotifyBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, PillowBleService.PILLOW_CHAR_UUID_DATA_FLASH, false);
                }
            }
        }
    }

    /**
     * The parameter hides the field, so the clamp below changes only the local copy.
     */
    private void updateProgress(int sendReadPillowItem) {
        if (sendReadPillowItem >= number) {
            sendReadPillowItem = number;
        }
        // With number 200: page 50 gives 25, and page 195 gives 97, capped to 95. A page past the
        // count is first clamped to 200, which gives 100 and then 95. The full 100 is never sent
        // from here.
        int progressNumber = (int) (((float) sendReadPillowItem / number) * 100);
        if (progressNumber >= 95) {
            progressNumber = 95;
        }
        Message message = handler.obtainMessage();
        message.what = 12;
        message.arg1 = progressNumber;
        handler.sendMessage(message);
    }

    /*
    读取的Setting的特殊值，进行打开notify功能，同时发送0x52进行枕头数据的下载
     */
    void enableReadData(String uuidService, String uuidChara, byte[] data) {
        // Only the read characteristic's value is taken as the page count; reads of other
        // characteristics are ignored.
        if (PillowBleService.PILLOW_SERV_UUID_EXT0.equals(uuidService) && PillowBleService.PILLOW_CHAR_UUID_READ.equals(uuidChara)) {
            byte[] overNumber = data;
            number = byteToInt(overNumber);
            /*
            进行数据下载的指令发送
             */
            if (number > 20) {
                if (myBinder != null) {
                    // Notify is enabled before any request is written, so the reply packets can
                    // reach receiveNotifyData.
                    myBinder.passUuidWriteNotifyBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, PillowBleService.PILLOW_CHAR_UUID_DATA_FLASH, true);
                }
                if (totalSleepData != null && totalSleepData.size() > 0) {
                    totalSleepData.clear();
                }
                //清空数据文件并删除上次的压缩包
                initSDFile();
                // Each download restarts from page 0, even if an earlier download stopped partway.
                sendReadPillowItem = 0;
                // The page 0 request (0x52, 0x00, 0x00) is written one second after notify is
                // enabled. It reads sendReadPillowItem when it runs, not when it is posted.
                handler.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        //写入提示分页的位移（16bit）
                        byte[] overReadData = new byte[3];
                        overReadData[0] = (byte) 0x52;
                        overReadData[1] = (byte) (sendReadPillowItem & 0xff);
                        overReadData[2] = (byte) ((sendReadPillowItem >> 8) & 0xff);
                        if (myBinder != null) {
                            myBinder.passUuidWriteBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, PillowBleService.PILLOW_CHAR_UUID_WRITE, overReadData);
                        }
                    }
                }, 1000);

            }
        }

    }

    public void connectDevice(String macAddress) {
        // The address is saved before the binder check, so it is stored even when no service is
        // bound and nothing connects.
        PrfUtils.set(PrfUtils.KEY_TEMP_PILLOW_ADDR, macAddress);
        if (!mPillowBleConnStat) {
            if (myBinder != null) {
                myBinder.scanBleBegin(macAddress, 30000);
                myBinder.connectBleDevice(macAddress, true);
            }
        } else {
            // Disconnecting first also clears the stored paired address, and the new connection
            // then starts the same way as in the not-connected branch.
            disconnectDevice(macAddress);
            if (myBinder != null) {
                myBinder.scanBleBegin(macAddress, 30000);
                myBinder.connectBleDevice(macAddress, true);
            }

        }

    }

    /**
     * A null argument is ignored, so the previous callback stays in place.
     */
    public void setBleCallBack(PillowBleCallBack bleCallBack) {
        if (null == bleCallBack) {
            return;
        }
        mBleCallBack = bleCallBack;

        // If the service is not yet bound, the callback is kept here and handed on when it binds.
        if (myBinder != null) {
            myBinder.setCallBack(bleCallBack);
        } else {
            Log.e(TAG, "uninitialized service binder");
        }

    }

    public void setServiceStatusCallback(ServiceStatusCallBack statusCallback) {
        if (null == statusCallback) {
            return;
        }
        statusCallBack = statusCallback;
    }

    /**
     * Binding uses the application context, so the binding does not depend on the caller's
     * lifetime. BIND_AUTO_CREATE creates the service if needed, and the result arrives in conn.
     */
    public void deviceSupportBle4_0(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, PillowBleService.class);
        context.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public void syncPillowAllData() {
        if (myBinder != null) {
            myBinder.syncBleAllData();
        }
    }

    /**
     * The stored paired address is cleared even when no binder is bound, which also stops
     * readPillowPageNumber.
     */
    public void disconnectDevice(String macAddress) {
        if (myBinder != null) {
            myBinder.disconnectBleDevice(macAddress);
        }
        PrfUtils.set(PrfUtils.KEY_PILLOW_MY_ADDR, "");
    }

    public void stopScanDevice() {
        if (myBinder != null) {
            myBinder.endBleScan();
        }
    }

    public void pillowAuth(String appId, String appSecret) {
        if (myBinder != null) {
            myBinder.getPillowAuth(appId, appSecret);
        }
    }

    public void readBatteryLevel() {
        /*
        Battery属性为0x180f
         */
        if (myBinder != null) {
            myBinder.passUuidReadBleDevice("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb");
        }
    }

    public void readBLEVersion() {
        /*
        读取DeviceInfoService中的固件版本
        00002a26-0000-1000-8000-00805f9b34fb
         */
        if (myBinder != null) {
            myBinder.passUuidReadBleDevice("0000180a-0000-1000-8000-00805f9b34fb", "00002a26-0000-1000-8000-00805f9b34fb");
        }
    }

    public void unbindService(Context context) {
        if (conn != null) {
            context.getApplicationContext().unbindService(conn);
        }
    }

    public void enableRealtimeHeartRate() {

        /*
        1、打开实时心率的notify
        2、延时写入0x4c 开始实时心率
         */
        if (myBinder != null) {
            // Notify on the heart-rate characteristic is enabled first; the start command 0x4c is
            // written 500 ms later. The delayed task reads myBinder when it runs, not when it is
            // posted.
            final byte[] data = new byte[1];
            data[0] = (byte) 0x4c;
            myBinder.passUuidWriteNotifyBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, "6e400004-b5a3-f393-e0a9-e50e24dcca9e", true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    myBinder.passUuidWriteBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, PillowBleService.PILLOW_CHAR_UUID_WRITE, data);
                }
            }, 500);
        }
    }

    /**
     * The reverse order of enableRealtimeHeartRate: the stop command 0x4d goes out first, and the
     * notify is turned off 500 ms later.
     */
    public void disableRealtimeHeartRate() {
        if (myBinder != null) {
            byte[] data = new byte[1];
            data[0] = 0x4d;
            myBinder.passUuidWriteBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, PillowBleService.PILLOW_CHAR_UUID_WRITE, data);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    myBinder.passUuidWriteNotifyBleDevice(PillowBleService.PILLOW_SERV_UUID_EXT0, "6e400004-b5a3-f393-e0a9-e50e24dcca9e", false);
                }
            }, 500);
        }
    }

    /*
    byte数组转为int数,枕头蓝牙传输过来的格式，低位在前面
     */
    private int byteToInt(byte[] overNumber) {
        // Each byte is weighted by 256 to the power of its index: {0x2C, 0x01} gives 44 + 1×256 =
        // 300. An empty array gives 0.
        int number = 0;
        for (int i = 0; i < overNumber.length; i++) {
            int pow = (int) Math.pow(256, i);
            int factor = overNumber[i] & 0xff;
            number += factor * pow;
        }
        return number;
    }

    /**
     * Runs at the start of every download, so lines and the archive from an earlier download are
     * not kept next to new data.
     */
    private void initSDFile() {
        String sdPath = Environment.getExternalStorageDirectory() + File.separator + "Coding" + File.separator + "data.txt";
        String zipPath = Environment.getExternalStorageDirectory() + File.separator + "Coding" + File.separator + "downloadData.zip";
        //清空数据文件
        FileUtil.writeFileEmpty(sdPath, "");
        //删除上次的Zip包压缩
        FileUtil.deleteFile(new File(zipPath));

    }

    /**
     * 查询心率数据接口
     *
     * @param from
     * @param to
     * @return
     */
    public List<RateData> queryHeartRateByDuration(String from, String to) {
        // Each row becomes one RateData, with its rr value wrapped in a one-element list. A key
        // missing from a row leaves that field null, and an empty query result gives an empty
        // list.
        List<RateData> rateDatas = new ArrayList<>();
        List<Map<String, Object>> rateMap = PillowRateSqlUtil.rateDateAreaQuery(from, to);
        if (rateMap.size() > 0) {
            for (Map<String, Object> dataMap : rateMap) {
                RateData data = new RateData();
                data.setData((String) dataMap.get("data"));
                data.setPeriodId((String) dataMap.get("periodId"));
                data.setStart((String) dataMap.get("start"));
                data.setEnd((String) dataMap.get("end"));
                List<String> listRate = new ArrayList<>();
                listRate.add((String) dataMap.get("rr"));
                data.setRr(listRate);
                rateDatas.add(data);
            }
        }
        return rateDatas;
    }


    /**
     * 睡眠数据实体
     *
     * @param from
     * @param to
     * @return
     */
    public ArrayList<SleepData> queryPillowDataByDuration(String from, String to) {
        ArrayList<SleepData> dataList = new ArrayList<>();
        // Only the date, start, end and sleepGraph columns are copied; other columns in the row
        // are ignored.
        List<Map<String, Object>> sleepMap = PillowSleepSqlUtil.sleepDateAreaQuery(from, to);
        if (sleepMap.size() > 0) {
            for (Map<String, Object> map : sleepMap) {
                SleepData data = new SleepData();
                data.setDate((String) map.get("date"));
                data.setStart((String) map.get("start"));
                data.setEnd((String) map.get("end"));
                data.setSleepGraph((String) map.get("sleepGraph"));
                dataList.add(data);
            }
        }
        return dataList;
    }

    /**
     * 查询时间区间内，统计睡眠的数据实体
     *
     * @return
     */
    public ArrayList<StatisticSleepData> queryPillowStatisticSleepDateByTimeArea(String from, String to) {
        ArrayList<StatisticSleepData> dataList = new ArrayList<>();
        // Uses the same range query as queryPillowDataByDuration but copies the statistics
        // columns, so both methods return one entity per matching row.
        List<Map<String, Object>> sleepMap = PillowSleepSqlUtil.sleepDateAreaQuery(from, to);
        if (sleepMap.size() > 0) {
            for (Map<String, Object> map : sleepMap) {
                StatisticSleepData data = new StatisticSleepData();
                data.setPeriodId((String) map.get("periodId"));
                data.setUserId((String) map.get("userId"));
                data.setUtc((String) map.get("utc"));
                data.setDeepTime((String) map.get("deepTime"));
                data.setLightTime((String) map.get("lightTime"));
                data.setRemTime((String) map.get("remTime"));
                data.setWakeTime((String) map.get("wakeTime"));
                data.setSleepTime((String) map.get("sleepTime"));
                data.setBedTime((String) map.get("bedTime"));
                data.setEnterSleep((String) map.get("enterSleep"));
                data.setSleepEfficiency((String) map.get("sleepEfficiency"));
                data.setScore((String) map.get("score"));
                data.setRestHr((String) map.get("restHr"));
                data.setMaxHr((String) map.get("maxHr"));
                data.setAvgHr((String) map.get("avgHr"));
                data.setAwakeCount((String) map.get("awakeCount"));
                data.setTossCount((String) map.get("tossCount"));
                data.setIsGoalReaching((String) map.get("isGoalReaching"));
                data.setGenerate((String) map.get("generate"));
                data.setCreateTime((String) map.get("createTime"));
                data.setModifyTime((String) map.get("modifyTime"));
                dataList.add(data);
            }
        }
        return dataList;
    }

}
