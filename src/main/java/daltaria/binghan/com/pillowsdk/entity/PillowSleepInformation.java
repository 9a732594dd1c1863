/*
 * A reply whose data is a list of PillowSleepData, or null when the JSON has no data field.
 */
package daltaria.binghan.com.pillowsdk.entity;

import java.util.List;

/**
 * 睡眠数据列表与睡眠详情的返回
 */
public class PillowSleepInformation extends BaseResponse {
    private List<PillowSleepData> data;

    public List<PillowSleepData> getData() {
        return data;
    }
}
