package daltaria.binghan.com.pillowsdk;

/**
 * Describ:枕头蓝牙操作接口回调
 */

public interface PillowBleCallBack {


    /**
     * 枕头操作结果
     *
     * @param isSuccess
     * @param opCode
     */
    void onOperateResult(boolean isSuccess, int opCode);

    /**
     * 带回实时心率
     *
     * @param onBedTime
     * @param rate
     * @param isOnBed
     */
    void onHeartRateResult(int onBedTime, int rate,boolean isOnBed);

    /**
     * 回调电量
     * @param level
     */
    void onBatteryLevelResult(int level);

    /**
     * 固件版本号返回
     * @param version
     */
    void onVersionResult(String version);


    /**
     * 枕头数据同步进度
     * @param number
     */
    void onSyncProgressResult(int number);

}
