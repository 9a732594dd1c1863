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
     * 带回心率以及数据类型，实时心率，离线心率
     *
     * @param rate
     * @param type
     * @param isRealTime
     */
    void onHeartRateResult(int rate, int type,boolean isRealTime);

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
